// Stand-in for the badge helper of the device maker's widget library under its shrunk name (com.htc.lib1.cc.c.a.c_2):
// sets the overlay a QuickContactBadge draws over its photo; null draws none.
package com.htc.lib1.cc.c.a;

import android.graphics.drawable.Drawable;
import android.widget.QuickContactBadge;

public final class c_2 {

    private c_2() {
    }

    public static void a(QuickContactBadge badge, Drawable overlay) {
        badge.setOverlay(overlay);
    }
}
