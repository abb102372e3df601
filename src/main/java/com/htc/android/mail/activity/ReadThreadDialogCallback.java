/*
 * Supplies and prepares the read-thread screen's dialogs through DialogHook. createDialog builds a
 * dialog for ids 1003, 2001, 2012, 2013 and 2015 and returns null for any other id.
 * customizeDialog copies the accountID, mailboxId and messageId arguments into
 * activity.detailCallbackAlt for id 1003, or into activity.detailCallback for ids 2012 and 2015.
 * For id 1003 both methods share activity.listenerHolder: createDialog creates the
 * MailboxListAdapter, and customizeDialog reloads it with the account and mailbox from the current
 * arguments.
 */
package com.htc.android.mail.activity;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.MailboxListAdapter;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.ac;

class ReadThreadDialogCallback implements DialogHook {
    final ReadThreadActivity activity;

    ReadThreadDialogCallback(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        // This stays null for an unknown id, or for 1003 when the account or mailbox lookup fails,
        // and the caller then receives null.
        ac dialog = null;
        if(DebugFlags.debugLog)
            Logger.debug("ReadThreadActivity", "onCreateDialog>");
        switch(id) {
            case 1003: {
                // args must be non-null here and in cases 2012 and 2015. A missing accountID key
                // reads as 0 through Bundle.getLong.
                Account acc = AccountPool.AccountPoolInstance.getAccount(activity.appContext, args.getLong("accountID"));
                if(acc != null) {
                    Mailbox mailbox = acc.getMailboxById(args.getLong("mailboxId"));
                    if(mailbox != null) {
                        // The adapter is stored on the activity rather than kept locally, so
                        // customizeDialog can reload it when the dialog is prepared again.
                        activity.listenerHolder = new MailboxListAdapter(activity, acc, mailbox, activity.appContext);
                        HtcListView list = new HtcListView(activity.viewContext);
                        list.a(1, false);
                        list.setDivider(ListItemUtil.getListViewDrawableSecond(activity.viewContext));
                        list.setSelector(ListItemUtil.getListViewDrawableFirst(activity.viewContext));
                        list.setAdapter(activity.listenerHolder);
                        // Row taps go to activity.detailCallbackAlt, whose selection fields
                        // customizeDialog sets for this same id.
                        list.setOnItemClickListener(activity.detailCallbackAlt);
                        list.setDividerController(activity.listenerHolder.dividerController);
                        // The buider chain is given the move_mail string and the list, and then
                        // cancel_string with a null listener.
                        ac.a_2 buider = new ac.a_2(activity).a(R.string.move_mail).a(list);
                        buider.b(R.string.cancel_string, null);
                        dialog = buider.b();
                    }
                }
                break;
            }
            case 2001: {
                dialog = DialogUtil.createHtcAlertDialog(activity, id, args, null);
                break;
            }
            case 2012:
            case 2015: {
                // subjectText and account_id are written into the caller's own args Bundle before
                // the dialog is built. account_id copies accountID, so for accountID 42 both keys
                // hold 42.
                args.putString("subjectText", activity.subject);
                args.putLong("account_id", args.getLong("accountID"));
                // Only ids 2012 and 2015 get detailCallback as the listener; 2001 passes null, and
                // 2013 uses the overload without a listener argument.
                dialog = DialogUtil.createHtcAlertDialog(activity, id, args, activity.detailCallback);
                break;
            }
            case 2013:
                dialog = DialogUtil.createHtcAlertDialog(activity, id, args);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
        if(DebugFlags.debugLog)
            Logger.debug("ReadThreadActivity", "onPrepareDialog>" + id);
        switch(id) {
            case 1003:
                // selectedPosition receives the mailbox id here, not a row index, and
                // MoveMailItemClickListener reads it back as a mailbox id.
                activity.detailCallbackAlt.selectedId = args.getLong("accountID");
                activity.detailCallbackAlt.selectedPosition = args.getLong("mailboxId");
                activity.detailCallbackAlt.selectedIds = args.getLongArray("messageId");
                Account acc = AccountPool.AccountPoolInstance.getAccount(activity.appContext, activity.detailCallbackAlt.selectedId);
                if(acc != null) {
                    Mailbox mailbox = acc.getMailboxById(activity.detailCallbackAlt.selectedPosition);
                    // A null listenerHolder is skipped rather than reloaded, and so is a mailbox
                    // id that the account cannot resolve.
                    if(mailbox != null && activity.listenerHolder != null)
                        activity.listenerHolder.reload(activity, acc, mailbox, activity.appContext);
                }
                break;
            case 2012:
            case 2015: {
                // For 2012 and 2015 only the selection fields are set. If messageId is absent,
                // getLongArray yields null.
                activity.detailCallback.selectedId = args.getLong("accountID");
                activity.detailCallback.selectedPosition = args.getLong("mailboxId");
                activity.detailCallback.selectedIds = args.getLongArray("messageId");
                break;
            }
            default:
                break;
        }
    }
}
