package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * Rows of the list action bar's menu: row 0 selects all mails, row 1 selects none, through the
 * listeners the host gave setUpDropDown. The menu closes first.
 */
final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    final MailListActionBar listActionBar;

    MenuItemClickListener(MailListActionBar maillistactionbar) {
        listActionBar = maillistactionbar;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu closes before either listener runs.
        listActionBar.overflowMenu.hideMenu();
        // Every position other than 0 goes to menuClickListener.
        View.OnClickListener listener = position == 0 ? listActionBar.titleClickListener
                : listActionBar.menuClickListener;
        // With no listener set, the row only closes the menu.
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
