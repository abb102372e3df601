/*
 * Item click listener for the expandable mail list helper. It forwards a click to the fragment's
 * onMailItemClick, with the fragment's listState, only when the row id is -1. Clicks with any
 * other id make no call.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class MailListItemClickListener implements AdapterView.OnItemClickListener
{
    final ExpandableMailListHelper owner;
    MailListItemClickListener(ExpandableMailListHelper helper) {
        owner = helper;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "onItemClick>" + position + "," + id);

        if (id == -1L) {
            owner.fragment.onMailItemClick(position, id, owner.fragment.listState);
        }
    }
};
