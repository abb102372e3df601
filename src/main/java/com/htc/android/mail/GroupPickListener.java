/*
 * Handles a choice in the contact-group dialog. If the chosen index differs from the owner's
 * current selection, it returns that group name as the contactGroup extra with RESULT_OK. In every
 * case the dialog is then dismissed and the owner finished.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class GroupPickListener implements DialogInterface.OnClickListener {

	final ContactGroupDialogPicker.GroupLoadTask picker;

	GroupPickListener(ContactGroupDialogPicker.GroupLoadTask picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (ContactGroupDialogPicker.debugLog) {
			Logger.log("ContactGroupDialogPicker", "onClick>" + which + "," + picker.owner.selectedIndex);
		}
		// Picking the row already selected sets no result, e.g. which 2 with selectedIndex 2 only
		// closes the picker.
		if (which != picker.owner.selectedIndex) {
			Intent groupIntent = new Intent();
			groupIntent.putExtra("contactGroup", picker.owner.groupNames[which]);
			if (MailSettings.verboseLog) {
				Logger.log("ContactGroupDialogPicker", "setResult>" + picker.owner.selectedIndex + "," + String.valueOf(picker.owner.groupNames[which]));
			}
			picker.owner.setResult(Activity.RESULT_OK, groupIntent);
		}
		dialog.dismiss();
		picker.owner.finish();
	}
}
