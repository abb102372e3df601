// Stand-in for the bar metrics of the device maker's widget library (com.htc.lib1.cc.util.FontHelper): heights and the
// background of the action bar come from the context's theme.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public final class FontHelper {

    /** Whether layouts may be mirrored for right-to-left languages. */
    public static final boolean isRtlSupported = true;

    private FontHelper() {
    }

    private static int themeDimension(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The action bar height of the theme; the secondary (non-primary) bar is the same here. */
    public static int getActionBarHeight(Context context, boolean secondary) {
        return themeDimension(context, android.R.attr.actionBarSize);
    }

    /** The height of a primary or secondary bar: the theme's action bar height. */
    public static int getBarHeight(Context context, boolean primary) {
        return themeDimension(context, android.R.attr.actionBarSize);
    }

    /** The background drawable of the theme's action bar. */
    public static Drawable getActionBarBackground(Context context, int which) {
        TypedArray style = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarStyle });
        int styleId = style.getResourceId(0, 0);
        style.recycle();
        if (styleId == 0) return null;
        TypedArray a = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.background });
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }
}
