/*
 * Applies the sync-support answer on the UI thread. Without support, the default-account item and
 * its divider are set to GONE so they take no layout space. With support, the default checkbox is
 * reset to unchecked.
 */
package com.htc.android.mail.easclient;

import android.view.View;

class StateUpdateRunnable
    implements Runnable
{

    final AccountStateLoader parent;

    @Override
    public void run()
    {
        if (!parent.setting.syncSupported)
        {
            parent.setting.defaultListItem.setVisibility(View.GONE);
            parent.setting.defaultAccountDivider.setVisibility(View.GONE);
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
