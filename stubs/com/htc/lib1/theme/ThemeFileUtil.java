// Stand-in for the device maker's theme file helper (com.htc.lib1.theme.ThemeFileUtil). The maker's theme of each kind
// is named by the system setting "htc_theme_<kind>" and its files lie in the folder named by "htc_theme_path_<kind>";
// a stock system has neither, so no theme is applied. What was last applied is kept in the app's preferences.
package com.htc.lib1.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ThemeFileUtil {

    /** The theme files an app can copy, each from the theme kind that holds it. */
    public enum ThemeFile {
        Avatar(8, "avatar"),
        CResources(0, "cresources");

        final int kind;
        final String fileName;

        ThemeFile(int kind, String fileName) {
            this.kind = kind;
            this.fileName = fileName;
        }
    }

    /** The result of a copy: where the files went and how long it took. */
    public static final class ThemeFileTaskInfo {
        private final String appLocalThemePath;
        private final long timeCost;

        ThemeFileTaskInfo(String appLocalThemePath, long timeCost) {
            this.appLocalThemePath = appLocalThemePath;
            this.timeCost = timeCost;
        }

        public String getAppLocalThemePath() {
            return appLocalThemePath;
        }

        public long getTimeCost() {
            return timeCost;
        }
    }

    /** Told on the main thread when getThemeFilesAsync has copied the files. */
    public abstract static class FileCallback {
        public abstract void onCompleted(Context ctx, ThemeFileTaskInfo taskInfo);
    }

    private static final String PREFS = "htc_theme_applied";

    private ThemeFileUtil() {
    }

    private static String currentTheme(Context ctx, int kind) {
        String name = Settings.System.getString(ctx.getContentResolver(), "htc_theme_" + kind);
        return name == null ? "" : name;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the theme of that kind differs from the one last saved as applied. */
    public static boolean isAppliedThemeChanged(Context ctx, int kind) {
        return !currentTheme(ctx, kind).equals(prefs(ctx).getString("kind_" + kind, ""));
    }

    /** Saves the current theme of that kind as the applied one. */
    public static void saveAppliedThemeInfo(Context ctx, int kind) {
        prefs(ctx).edit().putString("kind_" + kind, currentTheme(ctx, kind)).apply();
    }

    /** The app's own folder of theme files. */
    public static String getAppsThemePath(Context ctx) {
        return new File(ctx.getFilesDir(), "theme").getPath();
    }

    /** Copies the theme's files into the app's folder on a worker thread, then tells the callback. */
    public static void getThemeFilesAsync(final Context ctx, final FileCallback callback, final ThemeFile... files) {
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                File target = new File(getAppsThemePath(app));
                target.mkdirs();
                for (ThemeFile file : files) {
                    String dir = Settings.System.getString(app.getContentResolver(), "htc_theme_path_" + file.kind);
                    File source = dir == null ? null : new File(dir, file.fileName);
                    if (source != null && source.isFile()) {
                        try {
                            copy(source, new File(target, file.fileName));
                        } catch (IOException e) {
                            // a file that can't be copied stays out; the theme falls back to the defaults
                        }
                    }
                }
                final ThemeFileTaskInfo info = new ThemeFileTaskInfo(target.getPath(), SystemClock.elapsedRealtime() - start);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(app, info);
                    }
                });
            }
        }, "ThemeFileCopy").start();
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
