/*
 * Closes an EASSetting screen when its back-up button is clicked. When debug mode is on, it first
 * logs the press under that screen's log tag and account id.
 */
package com.htc.android.mail.easclient;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.util.EasLog;

class EASSettingBackClickListener
    implements android.view.View.OnClickListener
{
    final EASSetting easSetting;

    EASSettingBackClickListener(EASSetting eassetting)
    {
        easSetting = eassetting;
    }

    public void onClick(View view)
    {
        if(DebugFlags.debugMode)
            EasLog.accountInfo(easSetting.logTag, easSetting.accountId, "press BackUp>");
        easSetting.finish();
    }
}
