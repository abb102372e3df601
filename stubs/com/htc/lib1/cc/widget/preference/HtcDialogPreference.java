// Stand-in for the device maker's dialog preference (com.htc.lib1.cc.widget.preference.HtcDialogPreference): an android.preference.DialogPreference.
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public abstract class HtcDialogPreference extends DialogPreference {

    public HtcDialogPreference(Context context) {
        super(context);
    }

    public HtcDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
