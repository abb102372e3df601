// Stand-in for the device maker's font scale helper (com.htc.lib2.font.FontScaleHelper): tells whether the system's
// font scale setting differs from the one a screen was laid out with.
package com.htc.lib2.font;

import android.content.Context;
import android.provider.Settings;

public final class FontScaleHelper {

    private FontScaleHelper() {
    }

    public static boolean hasFontScaleChanged(Context context, float fontScale) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f) != fontScale;
    }
}
