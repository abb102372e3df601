/*
 * Builds dialogs for AttachListFragment by id through the DialogUtil dialog hook. Id 1001 gives a
 * storage-full notice with one OK button. Id 2008 gives a confirmation whose ConfirmClickListener
 * receives the attachment index from the arguments. Any other id gives null.
 */
package com.htc.android.mail.accountsettings;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.ac;

class DialogCallback implements DialogUtil.AppDialogFragment.DialogHook
{

	final AttachListFragment mOwner;
	
	DialogCallback(AttachListFragment owner)
	{
		mOwner=owner;
	}
	
	@Override
	public Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;
		switch (id) 
        {
        case 1001:
            dialog = new ac.a_2(mOwner.getActivity())
            .a(mOwner.getText(R.string.storage_full))
            .b(mOwner.getText(R.string.deviceFull_desp))
            .a(true)
            .a(R.string.ok_button, null).b();
            break;
        case 2008:
        	// Defaults to -1 when the key is absent; args must not be null here, or getInt throws
        	// NullPointerException.
        	int index = args.getInt("attachInfoIndex", -1);
        	ConfirmClickListener listenerCanel= new ConfirmClickListener(this,(long)index);

        	dialog = DialogUtil.createHtcAlertDialog(
        			mOwner.getActivity(),
        			id,
        			args,
        			listenerCanel);
            break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args) {}
}
