// Stand-in for the device maker's preference screen activity (com.htc.lib1.cc.widget.preference.HtcPreferenceActivity):
// an android.preference.PreferenceActivity.
package com.htc.lib1.cc.widget.preference;

import android.preference.PreferenceActivity;

public class HtcPreferenceActivity extends PreferenceActivity {
}
