// Stand-in for the device maker's check box preference (com.htc.lib1.cc.widget.preference.HtcCheckBoxPreference): an android.preference.CheckBoxPreference.
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class HtcCheckBoxPreference extends CheckBoxPreference {

    public HtcCheckBoxPreference(Context context) {
        super(context);
    }

    public HtcCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
