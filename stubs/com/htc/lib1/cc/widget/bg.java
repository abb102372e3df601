// Stand-in for the device maker's theme value reader under its shrunk name (com.htc.lib1.cc.widget.bg): a named metric of
// the maker's theme; "HtcListItemHeight" is the theme's preferred list item height in pixels.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;

public final class bg {

    private bg() {
    }

    /** The value, or null for a name this stand-in does not know. */
    public static Object a(Context context, String name) {
        if ("HtcListItemHeight".equals(name)) {
            TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemHeight });
            try {
                return a.getDimensionPixelSize(0, 0);
            } finally {
                a.recycle();
            }
        }
        return null;
    }
}
