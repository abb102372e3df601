/*
 * Cursor adapter for a list mixing account rows with separator rows. The "_item_type" column picks
 * the row kind: 2 means separator, any other value an account item. newView builds the matching
 * view and tags it with a Long pair whose first value is that type, and bindView reads the tag
 * back to skip separators. getItemViewType and isEnabled read the same column, so separators are
 * recycled apart and cannot be selected.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.htc.android.mail.R;
import com.htc.lib1.popup.widget.HtcListItemSeparator;

public class SeparatorCursorAdapter extends CursorAdapter {

    long lastItemId = 0;
    /**
     * Passed to each account item's bindItem; set to true by requestRefresh.
     */
    boolean forceRefresh = false;
    boolean selectable = false;
    /**
     * Read only when views are created, so a change applies to rows built afterwards.
     */
    boolean darkMode = false;

    public SeparatorCursorAdapter(Cursor c, Context context) {
        // The third argument true turns on auto-requery for the cursor.
        super(context, c, true);
    }

    public void requestRefresh() {
        forceRefresh = true;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // The tag from newView is a Long pair; because view types keep separator and account views
        // apart, any non-separator view here is an AccountListItem and the cast holds.
        Long[] holderVals = (Long[]) view.getTag();
        // separators need no binding
        if (holderVals[0] != 2)
            ((AccountListItem) view).bindItem(view, cursor, context, forceRefresh, selectable);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        int item_type = cursor.getInt(cursor.getColumnIndexOrThrow("_item_type"));
        cursor.getInt(cursor.getColumnIndexOrThrow("_item_mode"));

        if (item_type == 2) { // separator item
            HtcListItemSeparator separator;
            if (darkMode) {
                separator = (HtcListItemSeparator)
                        LayoutInflater.from(context).inflate(
                                R.layout.common_account_separator_list_item_dark, null);
            } else {
                separator = (HtcListItemSeparator)
                    LayoutInflater.from(context).inflate(
                            R.layout.common_account_separator_list_item, null);
            }
            separator.setText(0, context.getString(R.string.recent_folder));

            separator.setTag(new Long[] {
                Long.valueOf(item_type),
                Long.valueOf(-2)
            });
            return separator;
        } else {  // account item
            AccountListItem fmp = new AccountListItem(context);
            fmp.setInverseBackgroundColor(darkMode);
            if (darkMode) {
                fmp.setBackgroundDrawable(null);
            }
            fmp.setTag(new Long[] {
                Long.valueOf(item_type),
                Long.valueOf(-3)
            });
            return fmp;
        }
    }


    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Example: a row with _item_type 2 gives view type 1, any other gives 0, matching the two
        // types counted below.
        return (2 == cursor.getInt(cursor.getColumnIndexOrThrow("_item_type"))) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return (1 == getItemViewType(position)) ? false : super.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
