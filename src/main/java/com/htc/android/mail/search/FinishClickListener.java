/*
 * Dialog button handler that ignores which button was pressed and finishes the helper's activity,
 * closing the search screen.
 */
package com.htc.android.mail.search;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener
{
	final ServerSearchHelper owner;
    FinishClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        owner.activity.finish ();
    }
}
