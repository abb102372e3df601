/*
 * Applies a delete to the mail list in memory. For each message it runs the handler's per-message
 * step, marks the ID as pending under DELETE in both pending-change sets, and removes it from the
 * group cursor. It then refreshes whichever adapter the animation flag selects and sends message
 * 2018 to the handler. Nothing runs when the fragment is null or its activity is finishing.
 */
package com.htc.android.mail;

import android.widget.ListView;

import com.htc.android.mail.database.GroupCursor;
import com.htc.lib1.popup.widget.HtcExpandableListView;

import java.util.ArrayList;

class DeleteMessagesTask implements Runnable {
    
    final MailListFragment.MailListHandler handler;
    
    final MailListFragment listFragment;

    /**
     * Raw list whose elements must be MailMessage, because run casts each element in the loop; any
     * other element type throws ClassCastException.
     */
    final ArrayList messages;

    DeleteMessagesTask(MailListFragment.MailListHandler handler1, MailListFragment fragment, ArrayList arraylist) {
        handler = handler1;
        listFragment = fragment;
        messages = arraylist;
    }

    @Override
    public void run() {
        if (listFragment != null && !listFragment.isActivityFinishing2()) {
            // Value 1 is the mark stored for each message ID in the pending DELETE sets.
            Integer integer = new Integer(1);
            // With no list state, the per-message work and the adapter refresh are skipped, but
            // message 2018 is still sent.
            if (listFragment.listState != null) {
                for (MailMessage mailmessage : (ArrayList<MailMessage>) messages) {
                    handler.runMainThread2(mailmessage);
                    // Both the pre-pending and the pending change sets get the same mark, and each
                    // set is checked for null separately.
                    if (listFragment.listState.prePendingChanges != null) {
                        MailServiceBase.PendingIdSet pendingidset1 = listFragment.listState.prePendingChanges
                                .getState("DELETE");
                        if (pendingidset1 != null)
                            pendingidset1.markPending(mailmessage.id, integer.intValue());
                    }
                    if (listFragment.listState.pendingChanges != null) {
                        MailServiceBase.PendingIdSet pendingidset = listFragment.listState.pendingChanges
                                .getState("DELETE");
                        if (pendingidset != null)
                            pendingidset.markPending(mailmessage.id, integer.intValue());
                    }
                    // Removing the ID from the group cursor makes the row disappear before the
                    // data is reloaded.
                    GroupCursor groupcursor = listFragment.listState.groupCursor;
                    if (groupcursor != null)
                        groupcursor.remove(mailmessage.id);
                }

                ListView listview;
                listview = listFragment.getListView();
                // Adapter rebuild only with the animation flag on and an expandable list view that
                // already has an adapter.
                if (DebugFlags.DEBUG_MAILLIST_ANIM && listview != null
                        && listview instanceof HtcExpandableListView
                        && ((HtcExpandableListView) listview).getExpandableListAdapter() != null) 
                    listFragment.listState.refreshAdapter();
            }
            // The animation flag chooses the adapter to notify: the group adapter, called with
            // true, or the plain adapter.
            if (DebugFlags.DEBUG_MAILLIST_ANIM && listFragment.listState != null
                    && listFragment.listState.groupAdapter != null)
                listFragment.listState.groupAdapter.notifyDataSetChanged(true);
            else if (!DebugFlags.DEBUG_MAILLIST_ANIM && listFragment.listState != null
                    && listFragment.listState.adapter != null)
                listFragment.listState.adapter.notifyDataSetChanged();
            handler.obtainMessage(2018).sendToTarget();
        } else if (MailListFragment.DEBUG) {
            Logger.debug("MailList", "(target == null || target.isActivityFinishing()) return>");
        }
    }
}
