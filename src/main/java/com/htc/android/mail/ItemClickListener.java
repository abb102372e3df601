/*
 * Forwards a list item click to the fragment with the position reduced by one, so position 1
 * becomes index 0, along with the row ID and the list state.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MailListFragment.ListState listState;

    ItemClickListener(MailListFragment.ListState liststate) {
        listState = liststate;
    }

    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        listState.fragment.onMailItemClick(i - 1, l, listState);
    }
}
