/*
 * Dialog hook for EcEditAccountSaveSettings: each dialog id is built by
 * EcAccountUtil.createCheckDialog with that activity as context, and customizeDialog only writes a
 * debug log, leaving the dialog unchanged.
 */
package com.htc.android.mail.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class SaveSettingsDialogListener
implements DialogUtil.AppDialogFragment.DialogHook
{
    final EcEditAccountSaveSettings settings;
    SaveSettingsDialogListener (EcEditAccountSaveSettings parent)
	{
        settings= parent;
    }
	@Override
	public Dialog createDialog(int id, Bundle args) {					
		return EcAccountUtil.createCheckDialog(settings,id);
	}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args) {
		
		if(DebugFlags.debugLog)
			Logger.debug("EcEditAccountSaveSettings","onPrepareDialog>"+id);
	}

}
