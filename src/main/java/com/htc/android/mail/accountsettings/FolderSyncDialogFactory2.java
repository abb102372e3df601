/*
 * Builds the dialogs that the folder-sync settings fragment requests by id. Each dialog takes its
 * strings from the owner fragment's context and its theme from a ContextThemeWrapper that wraps
 * the owner's activity with the Preference style. Two ids get local alert dialogs whose OK buttons
 * pass the preference key, and for one id the selected index, to click listeners built with this
 * factory. Every other id goes to DialogUtil.createHtcAlertDialog.
 */
package com.htc.android.mail.accountsettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class FolderSyncDialogFactory2
        implements DialogUtil.AppDialogFragment.DialogHook
{
    /**
     * Fragment that supplies the activity and the application context. It must be attached while
     * createDialog runs, because getActivity() is the base of every dialog built here.
     */
    final FolderSyncListFragment owner;

    FolderSyncDialogFactory2( FolderSyncListFragment owner )
    {
        this.owner = owner;
    }

    /*
     * Dialog factory
     */
    @Override
    public Dialog createDialog( int id, Bundle arguments )
    {
        Dialog result;
        switch (id)
        {    
            // The arguments must not be null and must hold the key under "preference_key". Cancel
            // has no listener, so it only dismisses the dialog.
            case 1066:
            	String key = arguments.getString("preference_key"); 
    	        result = new AlertDialog.Builder(new ContextThemeWrapper(owner.getActivity(),R.style.Preference))
    	                .setTitle(owner.context.getText(R.string.account_detail_fetch_mail_sync_limit))
    	                .setMessage(owner.context.getString(R.string.account_detail_fetch_mail_sync_limit_text))
    	                .setPositiveButton(R.string.ok_button, new FolderSyncModeClickListener(this,key))
    	                .setNegativeButton(R.string.cancel_string, null)
    	                .setCancelable(true)
    	                .create();
            	break;
            // FolderSyncListFragment.showSyncWarningDialog requests this id, and the bundle keys
            // it writes ("fetch_index", "preference_key", "fetchMailType") match the ones read
            // here.
            case 1023:
                int index = arguments.getInt("fetch_index");
                String prefKey = arguments.getString("preference_key");
                // select large/long data warning dialog
    	        int fetchMailType = arguments.getInt("fetchMailType");
    	        final String warningText;
                // Only 1 picks the by-days text. Any other value, including a missing key (which
                // Bundle.getInt reads as 0), gets the by-number text.
                if(fetchMailType == 1) { // by days
                    warningText = owner.context.getString(R.string.account_warning_for_sync_large_data_text);
                }
                else { // by number
                    warningText = owner.context.getString(R.string.account_warning_for_sync_large_data_text_by_number);
                }
                result = new AlertDialog.Builder(new ContextThemeWrapper(owner.getActivity(),R.style.Preference))
                        .setTitle(owner.context.getText(R.string.account_warning_for_sync_large_data_title))
                        .setMessage(warningText)
                        .setPositiveButton(R.string.ok_button, new FolderSyncDialogClickListener(this, prefKey, index))
                        .setNegativeButton(R.string.cancel_string, null).setCancelable(true).create();
                break;
            default:
                result = DialogUtil.createHtcAlertDialog(owner.getActivity(), id, arguments);
        }
        return result;
    }

    /*
     * Dialog prepper
     */
    @Override
    public void customizeDialog( int id, Dialog dialog, Bundle arguments )
    {
        // Nothing on the dialog is changed; this hook only logs the id when debug logging is on.
        if (DebugFlags.debugLog)
            Logger.debug("FolderSyncListFragment", "onPrepareDialog>" + id);
    }
}
