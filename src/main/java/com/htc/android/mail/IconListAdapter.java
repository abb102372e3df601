/*
 * Adapts a list of IconListItem rows for a list view: each row shows the item's icon resource and
 * its title in a two-line text widget whose second line is hidden. Rows are bound in getView,
 * reusing the recycled view when the list offers one.
 */
package com.htc.android.mail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;

import java.util.List;

/**
 * A list of items, each a title with an icon, for menu dialogs.
 */
public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {

    /** One row: its title and the drawable of its icon. */
    public static class IconListItem {
        private final String title;
        private final int resource;

        public IconListItem(String title, int resource) {
            this.title = title;
            this.resource = resource;
        }

        public String getTitle() {
            return title;
        }

        public int getResource() {
            return resource;
        }
    }

    private final LayoutInflater inflater;

    public IconListAdapter(Context context, List<IconListItem> items) {
        // The resource id 0 is not used for inflating, because getView inflates its own layout.
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is rebound without re-inflating; the parent supplies layout
        // parameters, and attachToRoot is false because the list adds the row itself.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.common_list_item_image_text, parent, false);
        IconListItem item = getItem(position);
        HtcListItemColorIcon icon = (HtcListItemColorIcon) view.findViewById(R.id.icon);
        // Both views are looked up on each call and left alone when the layout lacks them.
        if (icon != null) {
            icon.setColorIconImageResource(item.getResource());
        }
        HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
        if (text != null) {
            text.setPrimaryText(item.getTitle());
            text.setSecondaryTextVisibility(View.GONE);
        }
        return view;
    }
}
