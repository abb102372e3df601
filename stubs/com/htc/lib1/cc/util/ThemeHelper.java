// Stand-in for the theme setup of the device maker's widget library (com.htc.lib1.cc.util.ThemeHelper): the maker's theme
// packages can't be had, so a context keeps the program's theme; initTheme and applyTheme only resolve it.
package com.htc.lib1.cc.util;

import android.content.Context;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void initTheme(Context context) {
        context.getTheme();
    }

    public static void applyTheme(Context context) {
        context.getTheme();
    }
}
