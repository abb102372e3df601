/*
 * Dialog hook for the outgoing-server edit form: each dialog id is built by
 * EcAccountUtil.createCheckDialog with the form's activity as context, and customizeDialog only
 * writes a debug log, leaving the dialog as built.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class EditAccountOutgoingDialogListener
implements DialogUtil.AppDialogFragment.DialogHook
{
    final OutgoingServerForm form;
    EditAccountOutgoingDialogListener (OutgoingServerForm form)
	{
        this.form= form;
    }
	@Override
	public Dialog createDialog(int id, Bundle args) {					
		return EcAccountUtil.createCheckDialog(form.activity,id);
	}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args) {
		
		if(DebugFlags.debugLog)
			Logger.debug("EcEditAccountOutgoingUI","onPrepareDialog>"+id);
	}

}
