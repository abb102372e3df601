/*
 * Handler that dismisses a dialog carried in a message. A message with what 6 must hold a
 * DialogInterface in obj, and other codes are ignored.
 */
package com.htc.android.mail;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

class DismissDialogHandler extends Handler {
    final MailListFragment owner;
    DismissDialogHandler(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 6:
                ((DialogInterface)msg.obj).dismiss();
                break;
        }
    }
};
