// Stand-in for the screen helper of the device maker's widget library (com.htc.lib1.cc.util.ScreenUtils): a tablet is a
// screen of at least 600dp on its shorter side.
package com.htc.lib1.cc.util;

import android.content.res.Resources;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isTablet(Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }
}
