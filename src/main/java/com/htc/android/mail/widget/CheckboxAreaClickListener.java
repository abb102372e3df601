/*
 * Click handler for the area around a preference's checkbox. It logs the checkbox state when debug
 * logging is on, then reports the preference's stored checked value to that preference's listener.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.CheckBox;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

final class CheckboxAreaClickListener implements View.OnClickListener{
    final CheckboxPreference preference;
    final CheckBox checkBox;

    CheckboxAreaClickListener(CheckboxPreference checkboxpreference, CheckBox checkbox){
        preference = checkboxpreference;
        checkBox = checkbox;
    }

    public void onClick(View view){
        if(MailSettings.debugLog)
            Logger.debug("MailCheckboxListPreference", (new StringBuilder()).append("Checkbox area onClick: ").append(checkBox.isChecked()).toString());
        // It passes preference.checked, not the box state, and changes nothing itself; with no
        // listener set, the click has no effect.
        if(preference.onCheckedChangeListener != null)
            preference.onCheckedChangeListener.onCheckedChanged(preference, preference.checked);
    }
}
