/*
 * Dialog button handler that ends the search screen by finishing the helper's activity, whichever
 * button is pressed.
 */
package com.htc.android.mail.search;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener
{
	final ServerSearchHelper owner;
    ExitClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        owner.activity.finish ();
    }

}
