/*
 * Holds fixed RGB color constants and tints drawable resources with a chosen color.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ThemeColors {
    public static final int COLOR_GREEN  = Color.rgb(0x26, 0xBB, 0x09);
    public static final int COLOR_BLUE   = Color.rgb(0x19, 0x61, 0xF3);
    public static final int COLOR_YELLOW = Color.rgb(0xFF, 0xCD, 0x04);
    public static final int COLOR_RED    = Color.rgb(0xE5, 0x09, 0x09);
    public static final int COLOR_GRAY   = Color.rgb(0x80, 0x80, 0x80);
    public static final int COLOR_BLACK  = Color.rgb(0x00, 0x00, 0x00);
    public static final int COLOR_WHITE  = Color.rgb(0xFF, 0xFF, 0xFF);

    public static Drawable tintDrawable(Context context, int resId, int color) {
        Drawable drawable = context.getResources().getDrawable(resId);
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. MULTIPLY scales each channel by the color, so white areas
        // take the full color.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
