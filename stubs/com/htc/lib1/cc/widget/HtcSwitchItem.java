// Stand-in for the switch row of the device maker's newer widget library (com.htc.lib1.cc.widget.HtcSwitchItem): a
// LinearLayout holding a Switch whose id is com.htc.lib1.cc.ResourceIds.switchWidget.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.htc.lib1.cc.ResourceIds;

public class HtcSwitchItem extends LinearLayout {

    public HtcSwitchItem(Context context) {
        this(context, null);
    }

    public HtcSwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        Switch toggle = new Switch(context);
        toggle.setId(ResourceIds.switchWidget);
        toggle.setFocusable(false);
        addView(toggle);
    }
}
