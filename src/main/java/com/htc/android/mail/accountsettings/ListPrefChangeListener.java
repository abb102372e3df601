/*
 * Shows the chosen entry's label as the summary of an HtcListPreference and always accepts the
 * change.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.lib1.cc.widget.preference.HtcListPreference;

class ListPrefChangeListener implements Preference.OnPreferenceChangeListener {
    final AccountDetailFragment fragment;
    ListPrefChangeListener(AccountDetailFragment fragment) {
        this.fragment = fragment;
    }
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The stored value is used directly as the entries index, so it must lie between 0 and
        // entries.length-1; for example "2" shows the third entry.
        int value = Integer.valueOf((String) newValue);
        preference.setSummary(((HtcListPreference) preference).getEntries()[value]);
        return true;
    }
}
