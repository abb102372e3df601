// Stand-in for the device maker's preference fragment (com.htc.lib1.cc.widget.preference.HtcPreferenceFragment): an
// android.preference.PreferenceFragment.
package com.htc.lib1.cc.widget.preference;

import android.preference.PreferenceFragment;

public class HtcPreferenceFragment extends PreferenceFragment {
}
