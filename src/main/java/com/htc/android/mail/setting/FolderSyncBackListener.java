/*
 * Handles the action bar's back-up tap for FolderSyncSettings: asks the registered callback to
 * discard pending changes, then finishes the activity.
 */
package com.htc.android.mail.setting;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class FolderSyncBackListener implements View.OnClickListener {
	final FolderSyncSettings owner;
	FolderSyncBackListener(FolderSyncSettings folderSyncSettings) {
		this.owner = folderSyncSettings;
	}

	@Override
	public void onClick(View view) {
        if (DebugFlags.debugLog) Logger.debug("FolderSyncSettings", "press BackUp>");
        // With no callback set yet, the discard is skipped and the activity still finishes.
        if (owner.callback!=null) {
            owner.callback.discardChanges();
        }
        owner.finish();
	}
}
