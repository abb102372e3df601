/*
 * Lifecycle callback that, on onComplete, dismisses the dialog of every picker currently listed in
 * ActionPickerManager.
 */
package com.htc.android.mail.read;

import com.htc.android.mail.util.AppBackgrounds;

import java.util.Iterator;

class PickerDismissAllCallback implements AppBackgrounds.Callback {
    
    final ActionPickerManager owner;
    
    PickerDismissAllCallback(ActionPickerManager manager) {
        this.owner = manager;
    }
    
    @Override
    public void onComplete() {
        // Entries are not removed here; removing them is left to the dismiss listener set on each
        // dialog.
        Iterator<ActionPickerManager.PickerEntry> iterator = this.owner.pickers.iterator();
        while (iterator.hasNext()) {
            iterator.next().dialog.dismiss();
        }
    }

}
