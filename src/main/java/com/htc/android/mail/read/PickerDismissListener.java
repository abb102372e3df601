/*
 * Keeps ActionPickerManager's picker list in step with the screen by removing the entry whose
 * dialog was just dismissed.
 */
package com.htc.android.mail.read;

import android.content.DialogInterface;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import java.util.Iterator;

class PickerDismissListener implements DialogInterface.OnDismissListener {
    
    final ActionPickerManager owner;
    
    PickerDismissListener(ActionPickerManager manager) {
        this.owner = manager;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        Iterator<ActionPickerManager.PickerEntry> iterator = this.owner.pickers.iterator();
        while (iterator.hasNext()) {
            ActionPickerManager.PickerEntry entry = iterator.next();
            // Entries are matched by equals on the dialog. The loop breaks right after remove, so
            // the iterator is never used again once the list has changed.
            if (!entry.dialog.equals(dialog))
                continue;
            this.owner.pickers.remove(entry);
            if (MailSettings.debugLog) {
                // The logged size is the count left after the removal.
                Logger.debug("DataActionPickerHandler", "remove, type: " + entry.pickerType + ", size: " + this.owner.pickers.size());
            }
            break;
        }
    }
}
