// Stand-in for the theme check of the device maker's widget library (com.htc.lib1.cc.util.theme.ThemeUtils): a context is
// themed when the maker's theme of the first kind is applied (system setting "htc_theme_0"), which a stock system lacks.
package com.htc.lib1.cc.util.theme;

import android.content.Context;
import android.provider.Settings;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static boolean isThemed(Context context) {
        String theme = Settings.System.getString(context.getContentResolver(), "htc_theme_0");
        return theme != null && theme.length() > 0;
    }
}
