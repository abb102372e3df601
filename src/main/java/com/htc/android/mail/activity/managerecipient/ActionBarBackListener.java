/*
 * Click handler for the action bar's up control in ManageRecipientActivity. It calls goBack, which
 * sets the recipient result and finishes.
 */
package com.htc.android.mail.activity.managerecipient;

import android.view.View;

import com.htc.android.mail.Logger;

class ActionBarBackListener
    implements android.view.View.OnClickListener
{

    final ManageRecipientActivity activity;

    ActionBarBackListener(ManageRecipientActivity activity1)
    {
        activity = activity1;
    }

    public void onClick(View v)
    {
        if(ManageRecipientActivity.debug)
            Logger.log("ManageRecipientActivity", "ActionBar keycode_back");
        activity.goBack();
    }
}
