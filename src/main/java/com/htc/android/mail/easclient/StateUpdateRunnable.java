package com.htc.android.mail.easclient;

/**
 * Runs on the UI thread after AccountStateLoader; hides the sync views when sync is unsupported,
 * otherwise starts the checkbox unchecked.
 */
class StateUpdateRunnable
    implements Runnable
{

    final AccountStateLoader parent;

    @Override
    public void run()
    {
        if (!parent.setting.syncSupported)
        {
            parent.setting.defaultListItem.setVisibility(8);
            parent.setting.defaultAccountDivider.setVisibility(8);
        } else
        {
            parent.setting.defaultCheckBox.setChecked(false);
        }
    }

    StateUpdateRunnable(AccountStateLoader accountstateloader)
    {
        parent = accountstateloader;
    }
}
