/*
 * Runs the fragment's UI steps on the handler's thread. Message 1, from AccountLoader, builds the
 * preferences and then registers the syncReceiver for option and scheduler broadcasts. Message 2,
 * from QueryAccountTask, applies the sync-when-open flag. Any other message code is ignored.
 */
package com.htc.android.mail.accountsettings;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.eassvc.util.EasLog;

class SettingsMessageHandler extends Handler
{
    final EasSettingFragment fragment;

    SettingsMessageHandler(EasSettingFragment eassettingfragment)
    {
        super();
        fragment = eassettingfragment;
    }

    @Override
    public void handleMessage(Message message)
    {
        // Once the fragment is marked destroyed, messages are dropped, so late results from the
        // loader tasks touch nothing.
        if(fragment.destroyed)
        {
                EasLog.warn(fragment.tag, "handleMessage: mIsDestory is true, return");
        } else
        {
            switch(message.what)
            {
            case 1:
                fragment.setupPreferences();
                // The flag is checked again while holding the fragment's lock, because
                // setupPreferences ran after the first check. Code that sets the flag under the
                // same lock cannot slip in between this check and the registration.
                synchronized(fragment)
                {
                    if(fragment.destroyed)
                    {
                        EasLog.warn(fragment.tag, "handleMessage: mIsDestory is true, drop registerReceiver");
                    }
                    else
                    {
                        fragment.receiverFilter = new IntentFilter();
                        fragment.receiverFilter.addAction("com.htc.mail.eas.optionChange");
                        fragment.receiverFilter.addAction("com.htc.mail.eas.schedulerChange");
                        // Only senders holding this permission can deliver these broadcasts to the
                        // receiver.
                        fragment.context.registerReceiver(fragment.syncReceiver, fragment.receiverFilter, "com.htc.permission.mail.EAS_BROADCAST", null);
                    }
                    break;
                }
            case 2:
                fragment.enableSyncWhenOpen((Boolean)message.obj);
                break;
            }
        }
    }
}
