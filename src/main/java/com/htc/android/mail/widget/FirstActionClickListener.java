/*
 * Click handler that forwards any click to the list item's dispatchCheckEvent, whatever view was
 * clicked.
 */
package com.htc.android.mail.widget;

import android.view.View;

final class FirstActionClickListener implements android.view.View.OnClickListener{
    final MailListItem listItem;

    FirstActionClickListener(MailListItem maillistitem){
        listItem = maillistitem;
    }

    public void onClick(View view)
    {
        listItem.dispatchCheckEvent();
    }
}
