/*
 * Refreshes the settings UI when broadcasts arrive. SettingsMessageHandler registers this receiver
 * for two actions.
 */
package com.htc.android.mail.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OptionChangeReceiver extends BroadcastReceiver
{
    final EasSettingFragment fragment;

    OptionChangeReceiver(EasSettingFragment eassettingfragment)
    {
        super();
        fragment = eassettingfragment;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null)
            return;
        if("com.htc.mail.eas.optionChange".equals(intent.getAction()))
        {
            // An option change redraws every dependent preference, whatever account it concerns.
            fragment.updateHtmlEmailState();
            fragment.updateConflictResolveUI(null);
            fragment.updateAttachSizeUI(null);
            fragment.updateCalSyncDaysUI(null);
            fragment.updateScheduleSummary();
            fragment.updateSyncWhenOpenUI();
            fragment.updateAutoSyncSummary();
        } else
        if("com.htc.mail.eas.schedulerChange".equals(intent.getAction()))
        {
            // When the accountId extra is missing, the default of -1 matches only a fragment whose
            // accountId is -1, so the broadcast is otherwise ignored.
            long l = intent.getLongExtra("accountId", -1L);
            if(l == fragment.accountId)
            {
                fragment.updateScheduleSummary();
                fragment.updateSyncWhenOpenUI();
            }
        }
    }
}
