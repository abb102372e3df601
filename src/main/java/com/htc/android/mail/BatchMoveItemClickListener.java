/*
 * Handles a pick in the batch move-to-folder list. It closes any open dialogs, maps the tapped
 * position to a target mailbox and moves the current selection there. In thread mode the move goes
 * through the fragment's accountFilter, otherwise through batchSelectionState, and both report to
 * mSelectionCallback.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.util.DialogUtil;

class BatchMoveItemClickListener implements AdapterView.OnItemClickListener
{
    final MailListFragment owner;
    BatchMoveItemClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onItemClick(AdapterView parent, View v, int position,
            long id)
    {
        DialogUtil.dismissDialogs(owner.getFragmentManager());
        // A null mailbox for this position ends the handler with nothing moved and the command bar
        // left unchanged.
        Mailbox mailbox = owner.mailboxOps.getTargetMailbox(owner.account, owner.mailbox, position, owner.appContext);

        if (mailbox != null) {
            // The command bar is updated before the move starts, using the list's current
            // listIndex.
            owner.cmdBar.update(false, owner.listState.listIndex, true);
            if (DebugFlags.threadMode) {
                if (MailListFragment.DEBUG)
                    Logger.debug("MailList", "collapse first if child count = 1");

                if (MailListFragment.DEBUG)
                    Logger.debug("MailList", "confirmBatchMoveMail in thread>");

                owner.accountFilter.moveTo(owner.getActivity().getApplicationContext(), owner.mSelectionCallback, mailbox.getId());
            } else {
                owner.batchSelectionState.moveTo(owner.getActivity().getApplicationContext(), owner.mSelectionCallback, mailbox.getId());
            }
        }
    }
};
