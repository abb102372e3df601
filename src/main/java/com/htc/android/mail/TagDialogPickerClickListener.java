/*
 * Handles a tap in the tag picker dialog: an entry other than the current selectedIndex returns
 * its tag id and name as RESULT_OK. Any tap, including on the current entry, then dismisses the
 * dialog and finishes the activity.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class TagDialogPickerClickListener implements DialogInterface.OnClickListener {
	final TagDialogPicker.LoadTagsTask picker;
	
	TagDialogPickerClickListener(TagDialogPicker.LoadTagsTask picker) {
		this.picker = picker;
	}
		
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes directly into the parallel tagIds and tagNames lists, so both must follow
        // the dialog's item order.
        if (which != picker.dialogPicker.selectedIndex) {
            long tagId = picker.dialogPicker.tagIds.get(which);
            String tagname = picker.dialogPicker.tagNames.get(which).toString();
            Intent intent = new Intent();
            intent.putExtra("tagId", tagId);
            intent.putExtra("tagName", tagname);
            picker.dialogPicker.setResult(Activity.RESULT_OK, intent);
        }
        dialog.dismiss();
        picker.dialogPicker.finish();
    }
}
