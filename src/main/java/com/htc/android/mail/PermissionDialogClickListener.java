/*
 * Responds to any button of the permission dialog by dismissing the fragment's dialogs, then
 * calling deleteImpMarkMail on the mail list fragment.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import com.htc.android.mail.util.DialogUtil;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {
	final MailListFragment owner;
	
	PermissionDialogClickListener(MailListFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DialogUtil.dismissDialogs(owner.getFragmentManager());	
		owner.deleteImpMarkMail();
	}

}
