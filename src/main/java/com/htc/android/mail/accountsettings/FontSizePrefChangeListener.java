/*
 * Sets a font-size list preference's summary to the entry label for the chosen size, mapping the
 * stored size to an entry index through AccountDetailFragment.fontSizeIndex.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.widget.FontListPreference;

class FontSizePrefChangeListener implements Preference.OnPreferenceChangeListener {
    final AccountDetailFragment fragment;
    FontSizePrefChangeListener(AccountDetailFragment fragment) {
        this.fragment = fragment;
    }
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value is a size, not an index, so it is mapped before indexing entries; a
        // non-numeric string throws NumberFormatException.
        int fontSize = Integer.valueOf((String) newValue);
        int i = AccountDetailFragment.fontSizeIndex(fontSize);
        preference.setSummary(((FontListPreference) preference).getEntries()[i]);
        return true;
    }
}
