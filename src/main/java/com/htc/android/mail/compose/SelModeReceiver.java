/*
 * Carries selection info from the editor back to a SelActionModeCallback. When the index changes,
 * it switches the compose activity's tab, stores the new info in the owner and invalidates the
 * action mode so its menu is prepared again.
 */
package com.htc.android.mail.compose;

import android.view.ActionMode;
import android.webkit.ValueCallback;

import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class SelModeReceiver implements ValueCallback {
	final SelActionModeCallback owner;
	final ActionMode mode;

	SelModeReceiver(SelActionModeCallback selActionModeCallback, ActionMode mode) {
		owner = selActionModeCallback;
		this.mode = mode;
	}

	@Override
	public void onReceiveValue(Object value) {
		// The callback is raw, so the value is cast here; any value that is not an ImageInfo
		// throws ClassCastException.
		applySelection((JavaScriptHelper.ImageInfo) value);
	}

	public void applySelection(JavaScriptHelper.ImageInfo result) {
		ComposeActivity activity = owner.activityRef.get();
		if (activity == null || activity.isFinishing() || activity.cancelled) {
			if (DebugFlags.debugLog) {
				Logger.debug("SelActionModeCallback", "onReceiveValue> ComposeActivity is finishing");
			}
			return;
		}

		// Only a change of index has an effect; a report with the same index keeps the old info,
		// image fields included. owner.selection must already exist, which onCreateActionMode
		// ensures.
		if (owner.selection.index != result.index) {
			activity.setCurrentTab(result.index == 1 ? 1 : 0);
			owner.selection = result;
			mode.invalidate();

			if (DebugFlags.debugLog) {
				Logger.debug("SelActionModeCallback", "initCallback> onReceiveValue, selMode: " + result.index);
			}
		}
	}
}
