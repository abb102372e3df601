/*
 * Builds a fixed three-entry option list and passes it to the IconListAdapter superclass at
 * construction. The entries are labelled from string resources, and each uses the R.drawable.none
 * icon.
 */
package com.htc.android.mail;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses IconListAdapter to create a list of items.
 */
public class AddContactDlg extends IconListAdapter {
    public AddContactDlg(final Context context, final int mode) {
        // getData is static so that it can build the list inside the super call, before this
        // instance exists.
        super(context, getData(mode, context));
    }

    /**
     * The entries are added in a fixed order, so a selected position of 0, 1 or 2 maps to the
     * first, second or third label.
     */
    protected static List<IconListItem> getData(final int mode, final Context context) {
        final List<IconListItem> data = new ArrayList<IconListItem>(3);
        addItem(data, context.getString(R.string.read_screen_compose_text), R.drawable.none);
        addItem(data, context.getString(R.string.compose_add_to_contact), R.drawable.none);
        addItem(data, context.getString(R.string.compose_add_to_existed_contact), R.drawable.none);
        return data;
    }

    protected static void addItem(final List<IconListItem> data, final String title, final int resource) {
        final IconListItem temp = new IconListItem(title, resource);
        data.add(temp);
    }
}
