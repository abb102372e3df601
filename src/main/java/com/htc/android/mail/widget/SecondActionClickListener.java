/*
 * Click handler that toggles the list item's group expansion, whatever view was clicked.
 */
package com.htc.android.mail.widget;

import android.view.View;

final class SecondActionClickListener implements android.view.View.OnClickListener{
    final MailListItem listItem;

    SecondActionClickListener(MailListItem maillistitem){
        listItem = maillistitem;
    }

    public void onClick(View view)
    {
        listItem.toggleGroupExpansion();
    }
}
