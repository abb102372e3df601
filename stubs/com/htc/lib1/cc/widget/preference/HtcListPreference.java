// Stand-in for the device maker's list preference (com.htc.lib1.cc.widget.preference.HtcListPreference): an android.preference.ListPreference.
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class HtcListPreference extends ListPreference {

    public HtcListPreference(Context context) {
        super(context);
    }

    public HtcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
