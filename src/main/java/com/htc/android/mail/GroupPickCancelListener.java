/*
 * When the group-picker dialog is cancelled, finishes the owning activity without setting any
 * result here.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class GroupPickCancelListener implements DialogInterface.OnCancelListener {

	final ContactGroupDialogPicker.GroupLoadTask picker;

	GroupPickCancelListener(ContactGroupDialogPicker.GroupLoadTask picker) {
		this.picker = picker;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		picker.owner.finish();
	}
}
