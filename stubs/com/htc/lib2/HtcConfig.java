// Stand-in for the device maker's configuration helper (com.htc.lib2.HtcConfig): FontScale tells whether the system's
// font scale setting differs from the one a screen was laid out with.
package com.htc.lib2;

import android.content.Context;
import android.provider.Settings;

public final class HtcConfig {

    private HtcConfig() {
    }

    public static final class FontScale {
        private FontScale() {
        }

        public static boolean hasChanged(Context context, float fontScale) {
            return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f) != fontScale;
        }
    }
}
