/*
 * Confirms a charset choice by reading the index that ReadScreen$48 stored in tmp_charset_select,
 * applying the matching charset and redrawing the mail.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

import java.nio.charset.Charset;

class ReadScreen$47
    implements DialogInterface.OnClickListener
{

    ReadScreen$47(ReadScreen readScreen, String[] charsets)
    {
        screen = readScreen;
        charsets_arr = charsets;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Index 0 sets mCurrent_charset to null instead of looking up charsets_arr.
        if (screen.tmp_charset_select == 0)
            screen.mCurrent_charset = null;
        else if (!Charset.isSupported(charsets_arr[screen.tmp_charset_select]))
        {
            // For an unsupported name, it shows dialog 12 and returns before reShowMail, so the
            // previous charset stays.
            screen.showDialog(12);
            return;
        } else {
        	screen.mCurrent_charset = charsets_arr[screen.tmp_charset_select];
        }
        screen.reShowMail();
        if (ReadScreen.DEBUG) {
        	Logger.d("ReadScreen", "Selected Charset: " + screen.mCurrent_charset);
        }
    }

    final  ReadScreen screen;
    final  String charsets_arr[];
}
