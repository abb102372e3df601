package com.htc.android.mail.search;

import android.content.DialogInterface;

/**
 * Used where a dialog button only needs to dismiss the dialog.
 */
class NoOpClickListener implements DialogInterface.OnClickListener
{
	final ServerSearchHelper owner;
    NoOpClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
    }
}
