package com.htc.android.mail.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.android.mail.R;

/**
 * Shown instead of the mail list when the device has too little free storage; it closes when the
 * dialog does.
 */
public class StorageFullDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OK has no listener of its own: pressing it dismisses the dialog, and the dismiss
        // listener below then finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_internal_memory_low)
                .setMessage(R.string.deviceFull_desp)
                .setPositiveButton(R.string.ok_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The activity shows nothing but this dialog, so it ends when the dialog
                        // is dismissed.
                        finish();
                    }
                })
                .show();
    }
}
