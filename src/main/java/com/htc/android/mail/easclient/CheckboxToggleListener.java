/*
 * Click listener that flips defaultCheckBox to the opposite state on each click, whichever view it
 * is attached to. The clicked view passed in is not used.
 */
package com.htc.android.mail.easclient;

import android.view.View;

class CheckboxToggleListener
    implements android.view.View.OnClickListener
{

    final AccountNameSetting setting;

    @Override
    public void onClick(View view)
    {
        if (setting.defaultCheckBox.isChecked())
            setting.defaultCheckBox.setChecked(false);
        else
            setting.defaultCheckBox.setChecked(true);
    }

    CheckboxToggleListener(AccountNameSetting accountnamesetting)
    {
        setting = accountnamesetting;
    }
}
