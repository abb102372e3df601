// Stand-in for the device maker's contact badge holder (com.htc.lib1.popup.widget.HtcListItemQuickContactBadge): a
// FrameLayout holding an android QuickContactBadge.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.QuickContactBadge;

public class HtcListItemQuickContactBadge extends FrameLayout {

    private final QuickContactBadge badge;

    public HtcListItemQuickContactBadge(Context context) {
        this(context, null);
    }

    public HtcListItemQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge = new QuickContactBadge(context);
        badge.setScaleType(QuickContactBadge.ScaleType.CENTER_CROP);
        addView(badge, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public QuickContactBadge getBadge() {
        return badge;
    }
}
