/*
 * View click handler that closes the search screen by finishing the activity of the
 * ServerSearchHelper it was built with.
 */
package com.htc.android.mail.search;

import android.view.View;

import com.htc.android.mail.Logger;

class BackClickListener implements View.OnClickListener
{
	final ServerSearchHelper owner;
    BackClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick (View v)
    {
        if (ServerSearchHelper.debug) {
            Logger.debug ("ServerSearchHelper", "press back button");
        }

        owner.activity.finish ();
    }
}
