/*
 * Dispatches picks from the mail list's overflow menu. The tapped row's adapter item is an Integer
 * option code. l() is called on mChinaSenseMenu, and then the switch runs the action for that
 * code. Codes outside 0 to 10 do nothing further.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.util.DialogUtil;

class OverflowMenuItemClickListener implements AdapterView.OnItemClickListener
{
    final MailListFragment owner;
    OverflowMenuItemClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id)
    {
        // Unboxing expects every adapter item to be a non-null Integer. The action follows this
        // code, not the row position.
        int option = (Integer) owner.listAdapter.getItem(position);

        if (DebugFlags.debugLog)
            Logger.debug("MailList", "mChinaSenseMenuItemClickListner> position"
                    + position);

        owner.mChinaSenseMenu.l();
        switch (option) {

            case 0:
                owner.composeNewMeeting(owner.accountId2);
                break;
            case 1:
                if (DebugFlags.threadMode) {
                    // Code 1 picks a dialog id: 1044 in thread mode, otherwise 1042 for a trash
                    // mailbox and 1043 for any other mailbox. All of them report to
                    // dialogCallback.
                    DialogUtil.showDialogFragment(owner.getActivity().getFragmentManager(), 1044, null, owner.dialogCallback);
                } else {
                    if (owner.mailbox.isTrash()) {

                        DialogUtil.showDialogFragment(owner.getActivity().getFragmentManager(), 1042, null, owner.dialogCallback);
                    } else {
                        DialogUtil.showDialogFragment(owner.getActivity().getFragmentManager(), 1043, null, owner.dialogCallback);
                    }
                }
                break;
            case 2:
                owner.launchGroupDialog();
                break;
            case 3:
                // Code 3 works like batch delete: it shows dialog 1037 when ask-before-delete is
                // on, otherwise it goes straight to mSelectionCallback.addToMailbox with the
                // current account and mailbox ids.
                if (owner.account.isAskBeforeDeleteEnabled(owner.appContext)) {
                    DialogUtil.showDialogFragment(owner.getActivity().getFragmentManager(), 1037, null, owner.dialogCallback);
                } else {
                    owner.mSelectionCallback.addToMailbox(owner.account.getAccountId(), owner.mailbox.getId());
                }
                break;
            case 4:
                owner.selectAccountForAction();
                break;
            case 5:
                Intent settingIntent = new Intent(Intent.ACTION_VIEW);
                settingIntent
                .setClass(owner.getActivity(), ProviderListScreen.class);
                // ProviderListScreen is started for a result with request code 2, and the intent
                // carries CallingActivity 95 and showbackup true.
                settingIntent.putExtra("CallingActivity", 95);
                settingIntent.putExtra("showbackup", true);
                owner.startActivityForResult(settingIntent, 2);
                break;
            case 6:
                // Code 6 calls openOutOfOffice for accounts whose protocol is 4 and starts the
                // account picker for all others.
                if (owner.account.getProtocol() == 4) {
                    owner.openOutOfOffice(owner.account.getAccountId());
                } else {
                    owner.startAccountPicker();
                }
                break;
            case 7:
                if (MailListFragment.DEBUG)
                    Logger.debug("MailList", "ChinaSense_EDIT_ACCOUNT>");
                DeviceUtils.editAccount(owner.appContext, owner,
                        owner.accountId2);
                break;
            case 8:
                owner.launchEditAccountDialog();
                break;
            case 9:
                DeviceUtils.openWebTutorial(owner.getActivity(), "mail");
                break;
            case 10:
                owner.stopRefreshCheckMore(false);
                break;
        }
    }
};
