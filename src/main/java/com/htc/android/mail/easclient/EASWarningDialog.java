/*
 * Shows one of two Exchange warning dialogs over a see-through activity, chosen by the dialog type
 * string extra of the launching intent. Each branch builds a bundle with a title and a message and
 * hands it to DialogUtil, together with click and dismiss listeners bound to this activity. An
 * unknown type ends the activity at once. Saved fragment state is thrown away, so a recreated
 * activity does not restore the old dialog.
 */
package com.htc.android.mail.easclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

/**
 * Provide a transparent Activity in Exchange to show warning dialog for different Exchange exception.
 */
public class EASWarningDialog extends TranslucentActivity
{
    private static final String TAG = "EASWarningDialog";
    private static final boolean debug = DebugFlags.debugBuild;
    
    ExchangeAccount account = null;
    
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (debug)
        {
            EasLog.logDebug(TAG, "- onCreate()");
        }
        context = this;
        // Removing the window background leaves only the dialog visible over whatever lies beneath
        // this activity.
        getWindow().getDecorView().setBackground(null);
        
        Intent intent = getIntent();
        String strDialogType = intent.getStringExtra("action.dialog.type");
        if ("dialog.type.abq.blocked".equals(strDialogType))
        {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.sync_error_unalbe_to_sync));
            args.putString("message", getString(R.string.sync_exception_abq_blocked));
            
            EASWarningDialogConfirmListener onClickListener = new EASWarningDialogConfirmListener(this);
            EASWarningDialogDismissListener onDismissListener = new EASWarningDialogDismissListener(this);
            DialogUtil.showDialogFragment(getFragmentManager(), 2025, 
                    args, null, onClickListener, null, onDismissListener);
        }
        else if ("dialog.type.reached.maximum.devices".equals(strDialogType))
        {
        	Bundle args = new Bundle();
        	
        	// If this extra is absent, string concatenation puts the word null into the message
        	// between the two warning texts.
        	String accountName = intent.getStringExtra("reach.maximum.devices.accountname");
        	args.putString("title", getString(R.string.sync_error_title_reach_maximum_devices));
        	args.putString("message", getString(R.string.account_reach_maximum_devices_warning) + " "
        			+ accountName + ". " + getString(R.string.account_contact_it_warning));

            EASWarningDialogOkListener onClickListener = new EASWarningDialogOkListener(this);
            EASWarningDialogBackCancelListener onDismissListener = new EASWarningDialogBackCancelListener(this);
            DialogUtil.showDialogFragment(getFragmentManager(), 2024, 
                    args, null, onClickListener, null, onDismissListener);
        }
        else
        {
            // Any other type ends up here, including a missing extra, because the constant-first
            // equals calls accept null.
            EasLog.logWarning(TAG, "onCreate(): No mapping type, finish");
            finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // drop the saved fragment state so the dialog fragments are not restored
   		if(outState.getParcelable("android:fragments") != null){
   			outState.remove("android:fragments");
   		}
    }
}
