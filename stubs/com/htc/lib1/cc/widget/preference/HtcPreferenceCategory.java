// Stand-in for the device maker's preference category (com.htc.lib1.cc.widget.preference.HtcPreferenceCategory): an android.preference.PreferenceCategory.
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class HtcPreferenceCategory extends PreferenceCategory {

    public HtcPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
