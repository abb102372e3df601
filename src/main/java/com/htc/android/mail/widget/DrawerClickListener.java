/*
 * Forwards a click on the drawer toggle to mainBar's performClick, so both run the same click
 * action.
 */
package com.htc.android.mail.widget;

import android.view.View;

final class DrawerClickListener implements View.OnClickListener{
    final MailListActionBar listActionBar;

    DrawerClickListener(MailListActionBar maillistactionbar){
        listActionBar = maillistactionbar;
    }

    public void onClick(View view)
    {
        listActionBar.mainBar.performClick();
    }
}
