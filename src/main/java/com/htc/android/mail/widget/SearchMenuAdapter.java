/*
 * Adapter for the list menu of MailListActionBar. Each row is a TextView showing one entry of
 * searchMenuItems; getItem returns null and the item id is the position.
 */
package com.htc.android.mail.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.util.ListItemUtil;

final class SearchMenuAdapter extends BaseAdapter{
    final MailListActionBar listActionBar;

    /**
     * Requires buildSearchBar to have loaded searchMenuItems; otherwise this throws.
     */
    public int getCount(){
        // setMenuMode also loads this array before it sets the adapter on the menu.
        return listActionBar.searchMenuItems.length;
    }

    public Object getItem(int i){
        return null;
    }

    public long getItemId(int i){
        return (long)i;
    }

    public View getView(int i, View view, ViewGroup viewgroup){
        TextView textview;
        // A new TextView is built only when no view is offered for reuse; a reused one keeps its
        // styling and only gets new text.
        if(view == null){
            // margin_m is truncated to int pixels and used on both sides; rows fill the width (-1)
            // and wrap their height (-2), with at least the default list item height.
            int j = (int)listActionBar.context.getResources().getDimension(R.dimen.margin_m);
            textview = new TextView(listActionBar.activity2);
            textview.setGravity(Gravity.CENTER_VERTICAL);
            textview.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            textview.setPadding(j, 0, j, 0);
            textview.setMinHeight(ListItemUtil.getDefaultListItemHeight(listActionBar.context));
            textview.setTextAppearance(listActionBar.context, R.style.title_primary_m);
        } else{
            textview = (TextView)view;
        }
        textview.setText(listActionBar.searchMenuItems[i]);
        return textview;
    }

    SearchMenuAdapter(MailListActionBar maillistactionbar){
        listActionBar = maillistactionbar;
    }
}
