/*
 * Handles a pick in the move-to-folder list for a long-pressed mail. It closes open dialogs, looks
 * up the account by accountId and its source mailbox by mailboxId, and maps the tapped position to
 * a target mailbox. A null at any step ends the handler without a move. With pendingRefresh set,
 * the whole group of the current message is moved; otherwise a BatchMoveTask moves the single
 * message.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ItemSelection;
import com.htc.android.mail.util.ListResult;

import java.util.ArrayList;

class MoveMailItemClickListener implements AdapterView.OnItemClickListener
{
    final MailListFragment owner;
    MoveMailItemClickListener(MailListFragment fragment) {
        owner = fragment;

    }
    @Override
    public void onItemClick(AdapterView parent, View v, int position,
            long id)
    {
        DialogUtil.dismissDialogs(owner.getFragmentManager());
        Account picked = AccountPool.AccountLookup.getAccount(owner.appContext, owner.accountId);
        if (picked != null) {
            Mailbox originalMailbox = picked.getMailboxById(owner.mailboxId);
            if (originalMailbox != null) {
                Mailbox mailbox = owner.mailboxOps.getTargetMailbox(picked, originalMailbox, position, owner.appContext);
                if (mailbox != null) {
                    if (owner.pendingRefresh) {
                        if (MailListFragment.DEBUG)
                            Logger.debug("MailList", "collapse first if child count = 1");

                        if (MailListFragment.DEBUG)
                            Logger.debug("MailList", "confirmLongPressedMoveMail in thread>");

                        ItemSelection selectionState = new ItemSelection();
                        // The list cursor is cast to GroupCursor2, so this branch needs a grouped
                        // cursor behind the list. It collects the undeleted message ids of the
                        // current message's group within this account.
                        ListResult<ArrayList<Long>> longPressedIds = ((GroupCursor2)(owner.listState.cursor)).getUnDeletedMessageIdsByAccount(owner.accountId, owner.currentMessage.groupId);
                        // The collected ids are loaded into a new ItemSelection, which moves them
                        // together and reports through mSelectionCallback.
                        selectionState.load(owner.appContext, owner.accountId, owner.currentMessage.groupId, longPressedIds);
                        selectionState.moveTo(owner.getActivity().getApplicationContext(), owner.mSelectionCallback, mailbox.getId());

                    } else {
                        BatchMoveTask task = new BatchMoveTask();
                        // The task gets the single messageId together with its group id and is
                        // then moved to the same target mailbox id.
                        task.setup(owner.accountId, owner.mailboxId, owner.messageId, owner.currentMessage.groupId);
                        task.moveTo(owner.getActivity().getApplicationContext(), owner.mSelectionCallback, mailbox.getId());
                    }
                }
            }
        }
    }
};
