/*
 * Dispatches taps on the popup more-menu list to compose activity actions by list position, then
 * closes the popup if it is still showing.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.util.DialogUtil;

class ChinaSenseMenuItemClickListener implements AdapterView.OnItemClickListener {
    final ComposeActivity activity;

    ChinaSenseMenuItemClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "mChinaSenseMenuItemClickListner> position" + position);

        switch (position) {
        case 0:
            // Dialog 1029 appears only when a draft can be saved or content exists; otherwise
            // position 0 does nothing.
            if (activity.canSaveDraft() || activity.hasContent())
                DialogUtil.showDialogFragment(
                        activity.getFragmentManager(), 1029, null, activity.dialogListener);
            break;

        case 1:
            activity.discardMessage();
            break;

        case 2:
            // Passes false to saveDraft, the same call SmtpFailedListener makes.
            activity.saveDraft(false);
            break;

        case 3:
            activity.toggleCcVisibility();
            break;

        case 4:
            DialogUtil.showDialogFragment(activity.getFragmentManager(), 1017, null, activity.dialogListener);
            break;

        case 5:
            activity.accountHolder.requestFrequentRefresh();
            break;

        // Positions outside 0 to 5 take no action but still reach the dismiss step below.
        default:
            break;
        }

        // The null check covers a menu that was never built, because ChinaSenseMoreClickListener
        // creates it lazily.
        if (activity.chinaSenseMenu != null && activity.chinaSenseMenu.isShowing())
            activity.chinaSenseMenu.dismiss();
    }

}
