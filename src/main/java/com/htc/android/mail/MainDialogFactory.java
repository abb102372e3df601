/*
 * Builds and refreshes the main activity's dialogs through the DialogUtil fragment hook:
 * createDialog makes the dialog for an id, and customizeDialog updates it before each showing. Id
 * 1006 is the search-in options list, backed by a SearchFilterAdapter stored on the activity as
 * tabHelper. Id 1007 is a non-cancelable syncing progress dialog. Any other id gets null from
 * createDialog and no change from customizeDialog.
 */
package com.htc.android.mail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.cc.app.ProgressDialog;
import com.htc.lib1.popup.widget.BaseDialog;
import com.htc.lib1.popup.widget.HtcListView;

class MainDialogFactory implements DialogUtil.AppDialogFragment.DialogHook {
	    final MultipleActivitiesMain outer;
    /**
     * List view showing the search options; it is replaced each time dialog 1006 is created.
     */
    private HtcListView listView;

    MainDialogFactory(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        if (MultipleActivitiesMain.DEBUG)
            Logger.debug(MultipleActivitiesMain.TAG, "onCreateDialog>");
        BaseDialog builder;
        Dialog dialog = null;
        switch (id) {
            case 1006:
            {
                outer.onItemTouched();
                // searchIn dialog
                DialogInterface.OnClickListener listener = new SearchOptionClickListener(this);
                // customizeDialog uses the tabHelper set here, so dialog 1006 must be created
                // before it is customized.
                outer.tabHelper = new SearchFilterAdapter(outer);
                // The adapter starts from the search filter saved for the current account.
                outer.tabHelper.applySettings(
                        SharedPreferencesUtil.getSearchFilterPref(outer.appContext, outer.accountId));
                listView = new HtcListView(outer);
                builder = DeviceUtils.createSearchOptionDialog(outer, R.string.search_in_local_option, outer.tabHelper, listView,
                        listener);
                dialog = builder;
                break;
            }
            case 1007:
            {
                ProgressDialog syncingaccountsdialog = new ProgressDialog(outer);
                syncingaccountsdialog.setMessage(outer.getString(R.string.syncing_account_text));
                // Back cannot close this dialog; it stays until dismissed in code.
                syncingaccountsdialog.setCancelable(false);
                dialog = syncingaccountsdialog;
                break;
            }
        }
        return dialog;
    }

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
        if (MultipleActivitiesMain.DEBUG) Logger.debug(MultipleActivitiesMain.TAG, "onPrepareDialog>" + id);
        // Saved settings are applied again on every showing, so selections not confirmed in an
        // earlier showing are dropped.
        switch(id) {
            case 1006:
                // searchIn dialog
                outer.tabHelper.applySettings(
                        SharedPreferencesUtil.getSearchFilterPref(outer.appContext, outer.accountId));
                // When emptyFlag is set, the adapter's defaults override the saved preference;
                // SearchOptionClickListener clears this flag when the user confirms a choice.
                if(outer.emptyFlag) {
                    // restore the default search options
                    outer.tabHelper.resetToDefaults();
                }
                break; 
        }
    }

}
