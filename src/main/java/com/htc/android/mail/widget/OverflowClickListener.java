/*
 * Opens the menu of the clicked view when it is an ActionBarMenuPopup, so one listener works on
 * either bar; null and other views are ignored.
 */
package com.htc.android.mail.widget;

import android.view.View;

final class OverflowClickListener implements View.OnClickListener{
    final MailListActionBar listActionBar;

    OverflowClickListener(MailListActionBar maillistactionbar){
        listActionBar = maillistactionbar;
    }

    public void onClick(View view){
        if(view == null)return ;
        if(view instanceof ActionBarMenuPopup)
            ((ActionBarMenuPopup)view).showMenu();
    }
}
