/*
 * Runs on the UI thread after LoadMailAddressRunnable. It puts any chosen accountName into the
 * name field, then selects the field's text even when no name was set.
 */
package com.htc.android.mail.easclient;

class ShowMailAddressRunnable
    implements Runnable
{

    final LoadMailAddressRunnable parent;

    @Override
    public void run()
    {
        if (parent.setting.accountName != null)
            parent.setting.accountNameField.setText(parent.setting.accountName);
        parent.setting.accountNameField.selectAll();
    }

    ShowMailAddressRunnable(LoadMailAddressRunnable loadmailaddressrunnable)
    {
        parent = loadmailaddressrunnable;
    }
}
