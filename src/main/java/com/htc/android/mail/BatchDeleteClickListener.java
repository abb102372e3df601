/*
 * Deletes the fragment's selected mails from a batch-mode button. When the account's
 * ask-before-delete setting is on, it first shows a confirmation dialog fragment.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.DialogUtil;

class BatchDeleteClickListener implements View.OnClickListener {
    final MailListFragment owner;
    BatchDeleteClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View view) {
        if (MailListFragment.DEBUG)
            Logger.debug("MailList", "doBatchDelete>");
        // With confirmation on, the delete waits for dialogCallback. Otherwise it runs at once and
        // the button's background drawable is hidden.
        if (owner.account.isAskBeforeDeleteEnabled(owner.appContext)) {
            DialogUtil.showDialogFragment(owner.getActivity().getFragmentManager(), 1036, null, owner.dialogCallback);
        } else {
            owner.deleteImpMarkMail();
            view.getBackground().setVisible(false, true);
        }
    }
};
