// Stand-in for the device maker's preference entry (com.htc.lib1.cc.widget.preference.HtcPreference): an android.preference.Preference.
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class HtcPreference extends Preference {

    public HtcPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
