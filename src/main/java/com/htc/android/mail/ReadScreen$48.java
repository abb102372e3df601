/*
 * Stores the clicked item index in tmp_charset_select without applying it; ReadScreen$47 reads and
 * applies it later.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ReadScreen$48
    implements DialogInterface.OnClickListener
{
    ReadScreen$48(ReadScreen readScreen)
    {
        screen = readScreen;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        screen.tmp_charset_select = which;
    }

    final  ReadScreen screen;
}
