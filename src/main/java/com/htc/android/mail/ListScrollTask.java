package com.htc.android.mail;

import android.view.View;
import android.widget.AbsListView;

import com.htc.lib1.popup.widget.HtcExpandableListView;

/**
 * Runnable that nudges the list: scrolls one item while the command bar shows, otherwise shrinks
 * the last child row.
 */
class ListScrollTask implements Runnable {
    final MailListFragment.MailListHandler handler;
    final MailListFragment listFragment;

    ListScrollTask(MailListFragment.MailListHandler handler1, MailListFragment fragment) {
        handler = handler1;
        listFragment = fragment;
    }

    public void run() {
        if (listFragment.cmdBar.isVisible()) {
            // Assumes listState and listView are non-null; this task does no null checks.
            listFragment.listState.listView.smoothScrollByOffset(1);
        } else if (listFragment.listState.listView instanceof HtcExpandableListView) {
            // Index childCount - 1 is the last visible child; with no children it is -1 and
            // getChildAt returns null, so there is nothing to shrink.
            View view = listFragment.listState.listView.getChildAt(-1
                    + listFragment.listState.listView.getChildCount());

            if (view != null) {
                ((AbsListView.LayoutParams)view.getLayoutParams()).height = 1;
                // Setting the same params again is needed so the new height triggers a relayout.
                view.setLayoutParams(view.getLayoutParams());
            }
        }
    }
}
