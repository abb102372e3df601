/*
 * Refreshes the owning AccountDetailFragment's state each time a preference is clicked, logging
 * the preference and detail key in debug builds.
 */
package com.htc.android.mail.accountsettings;

import android.preference.Preference;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class PrefClickListener implements Preference.OnPreferenceClickListener {
    final AccountDetailFragment fragment;
    PrefClickListener(AccountDetailFragment fragment) {
        this.fragment = fragment;
    }
    public boolean onPreferenceClick(Preference preference) {
        if (DebugFlags.DEBUG) Logger.debug(fragment.tag, "onPreferenceClick sig false>"+preference+","+fragment.detailKey);
        fragment.refreshState();
        // Returning false leaves the click unhandled, so the preference's default click behaviour
        // still runs.
        return false;
    }
}
