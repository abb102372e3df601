// Stand-in for the theme helper of the device maker's widget library under its shrunk name (com.htc.lib1.cc.d.d): the
// colours and bar drawables come from the context's theme; a theme package is read from the file the maker's theme
// folder holds. The maker's theme packages can't be had, so contexts keep the program's own theme.
package com.htc.lib1.cc.d;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.io.File;

public final class d {

    private d() {
    }

    /** Sets up the theme of the given category on the context; it keeps the program's theme. */
    public static void a(ContextThemeWrapper context, int category) {
        context.getTheme();
    }

    private static int attrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0xFFFFFFFF;
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** A colour of the theme: 8 the window background, others the primary colour. */
    public static int b(Context context, int which) {
        return attrColor(context, which == 8 ? android.R.attr.colorBackground : android.R.attr.colorPrimary);
    }

    /** A bar drawable of the theme: 0 the status bar, 1 the tab bar, 2 the action bar. */
    public static Drawable c(Context context, int which) {
        return new ColorDrawable(attrColor(context, which == 0 ? android.R.attr.colorPrimaryDark : android.R.attr.colorPrimary));
    }

    /** The resources of the theme package file themeName in folder path, or null when there is none. */
    public static Resources a(Context context, String themeName, String path) {
        if (themeName == null || path == null) return null;
        File file = new File(path, themeName);
        if (!file.isFile()) return null;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
        if (info == null || info.applicationInfo == null) return null;
        ApplicationInfo app = info.applicationInfo;
        app.sourceDir = file.getPath();
        app.publicSourceDir = file.getPath();
        try {
            return pm.getResourcesForApplication(app);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
