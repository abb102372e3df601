/*
 * Forwards each boolean preference change to AccountDetailFragment.applyBooleanPreference with the
 * owning fragment, and always accepts it.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

class BooleanPrefChangeListener implements Preference.OnPreferenceChangeListener {
    final AccountDetailFragment fragment;
    BooleanPrefChangeListener(AccountDetailFragment fragment) {
        this.fragment = fragment;
    }
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast expects a Boolean value; any other type throws ClassCastException.
        Boolean value = (Boolean) newValue;
        AccountDetailFragment.applyBooleanPreference(fragment, value);
        return true;
    }
}
