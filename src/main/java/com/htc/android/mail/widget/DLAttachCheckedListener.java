/*
 * Checkbox listener for MailDLAttachPreference. It writes the new state into mChecked and then,
 * when a state listener is set, passes that same value on.
 */
package com.htc.android.mail.widget;

import android.widget.CompoundButton;

final class DLAttachCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener{
    final MailDLAttachPreference preference;

    DLAttachCheckedListener(MailDLAttachPreference maildlattachpreference){
        preference = maildlattachpreference;
    }

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag){
        preference.mChecked = flag;
        if(preference.mCheckBoxStateListener != null)
            preference.mCheckBoxStateListener.onCheckStateChanged(preference.mChecked);
    }
}
