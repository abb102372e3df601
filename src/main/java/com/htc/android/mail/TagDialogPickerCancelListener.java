/*
 * Finishes the tag picker activity held by the load task when its dialog is cancelled, without
 * setting a result.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class TagDialogPickerCancelListener implements DialogInterface.OnCancelListener {
	final TagDialogPicker.LoadTagsTask picker;

	TagDialogPickerCancelListener(TagDialogPicker.LoadTagsTask picker) {
		this.picker = picker;
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
        picker.dialogPicker.finish();
    }
}
