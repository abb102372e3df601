/*
 * Returns true for every key event with key code 84, so the dialog treats that key as handled and
 * ignores it. All other keys return false and keep their default behaviour.
 */
package com.htc.android.mail.easclient;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyIgnoreListener
    implements android.content.DialogInterface.OnKeyListener
{
    final AutoDiscoverDialog owner;

    SearchKeyIgnoreListener(AutoDiscoverDialog autodiscoverdialog)
    {
        owner = autodiscoverdialog;
    }

    public boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
    {
        if(i == 84)
            return true;
        else
            return false;
    }
}
