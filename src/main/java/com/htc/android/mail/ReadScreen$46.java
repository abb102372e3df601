/*
 * Cancel listener that sets the screen's mShowRecipientDialog flag back to false when the dialog
 * is cancelled.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

/**
 * click Cancel: clear flag
 */
class ReadScreen$46 implements DialogInterface.OnCancelListener { 

    final  ReadScreen  screen;

    ReadScreen$46(ReadScreen readScreen)
    {
        screen = readScreen;
    }

    public void onCancel(DialogInterface paramDialogInterface)
    {
        screen.mShowRecipientDialog = false;
        // The new flag value is logged only when debug logging is on.
        if (ReadScreen.DEBUG) {
        	Logger.d("ReadScreen", "mShowRecipientDialog >>" + screen.mShowRecipientDialog);
        }
    }
}
