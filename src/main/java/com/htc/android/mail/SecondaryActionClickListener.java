/*
 * Click listener that calls the fragment's onDestroy2 on every click of its view.
 */
package com.htc.android.mail;

import android.view.View;

class SecondaryActionClickListener implements View.OnClickListener
{
    final MailListFragment owner;
    SecondaryActionClickListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void onClick(View v)
    {
        owner.onDestroy2();
    }

};
