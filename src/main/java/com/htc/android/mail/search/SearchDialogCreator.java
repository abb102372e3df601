/*
 * Builds the search screen's dialogs by id, reading the activity, the filter and the saved
 * settings from its owning ServerSearchHelper; customizeDialog leaves each dialog unchanged.
 */
package com.htc.android.mail.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.HtcListView;

class SearchDialogCreator implements DialogUtil.AppDialogFragment.DialogHook {

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (ServerSearchHelper.debug)
            Logger.debug("ServerSearchHelper", "onCreateDialog>");
        switch (id) {
            case 1006:
                ConfirmClickListener listener = new ConfirmClickListener(this);
                // A positive settings value is pushed into the shared filter before the options
                // dialog reads it, so the dialog opens with those choices; zero or less keeps the
                // filter's current state.
                if (owner.settings > 0)
                    owner.searchFilter.applySettings(owner.settings);
                dialog = DeviceUtils.createSearchOptionDialog(owner.activity, R.string.search_on_server_option, owner.searchFilter, new HtcListView(owner.activity), listener);
                break;
            case 2001:
                dialog = DialogUtil.createHtcAlertDialog((Activity)owner.activity, id, (Bundle) null, (DialogInterface.OnClickListener) null);
                break;
            // Any other id leaves dialog null, so null is returned.
            default:
                break;
        }
        return dialog;
    }

    /**
     * Set once in the constructor; the dialogs read the activity, the filter and the settings
     * through this reference.
     */
    final ServerSearchHelper owner;

    SearchDialogCreator(ServerSearchHelper owner) {
        this.owner = owner;
    }
}
