/*
 * Static helpers for the tab bar's theme colors, dimensions, drawables and tracing. The color,
 * dimension and drawable helpers each read one value from the given Context's resources or theme
 * on every call, so results follow that Context's current configuration. The tracing helpers call
 * android.os.Trace through methods looked up once when the class is loaded, and do nothing unless
 * that lookup succeeded.
 */
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.htc.lib1.cc.CcResources;
import com.htc.lib1.cc.util.CcEventHub;
import com.htc.lib1.cc.util.FontHelper;

import java.lang.reflect.Method;

public class TabBarResources {

    public static class TabBarColors {
        public static int getMainColor(Context context) {
            // Returns exactly the theme multiply color, so callers of either method get the same
            // value.
            return getThemeMultiplyColor(context);
        }

        public static int getThemeMultiplyColor(Context context) {
            return CcEventHub.getThemeColor(context, CcResources.StyleableRes.ThemeColor_multiply_color);
        }

        public static int getCategoryColor(Context context) {
            return CcEventHub.getThemeColor(context, CcResources.StyleableRes.ThemeColor_category_color);
        }

        public static int getLightCategoryColor(Context context) {
            return CcEventHub.getThemeColor(context, CcResources.StyleableRes.ThemeColor_light_category_color);
        }

        public static int getDarkPrimaryFontColor(Context context) {
            return context.getResources().getColor(CcResources.ColorRes.dark_primaryfont_color);
        }

        public static int getTabFontColor(Context context) {
            return context.getResources().getColor(CcResources.ColorRes.tabfont_color);
        }
    }

    public static class TabBarDimens {
        public static int getTabBarHeight(Context context, boolean isPriamry) {
            // getDimensionPixelOffset truncates the converted value toward zero, while the
            // pixel-size calls below round it.
            return context.getResources().getDimensionPixelOffset(CcResources.DimenRes.tabbar_height);
        }

        public static int getMarginMiddle(Context context) {
            return context.getResources().getDimensionPixelSize(CcResources.DimenRes.margin_m);
        }

        public static int getMarginLeft(Context context) {
            return context.getResources().getDimensionPixelSize(CcResources.DimenRes.margin_l);
        }

        public static int getTabBarSize(Context context, boolean isPriamry) {
            return FontHelper.getBarHeight(context, isPriamry);
        }
    }

    public static class TabBarDrawables {
        public static Drawable getMultiplyDrawable(Context context) {
            // Creates a new ColorDrawable on each call, so callers never share one drawable's
            // state or bounds.
            return new ColorDrawable(CcEventHub.getThemeColor(context, CcResources.StyleableRes.ThemeColor_multiply_color));
        }
    }

    public static class TabBarTrace {
        /**
         * Starts true, so any failure in the static block leaves tracing off.
         */
        private static boolean disabled = true;
        private static Method traceBeginMethod;
        private static Method traceEndMethod;
        // android.os.Trace is not public API, so it is reached by reflection.
        static {
            try {
                Class<?> clazz = TabBarResources.class.getClassLoader().loadClass("android.os.Trace");
                traceBeginMethod = clazz.getDeclaredMethod("traceBegin", long.class, String.class);
                traceEndMethod = clazz.getDeclaredMethod("traceEnd", long.class);
                // Checked once at class load, so changing the TabBar log level later has no effect
                // in a running process.
                disabled = Log.isLoggable("TabBar", Log.VERBOSE) == false;
            } catch (Throwable e) {
                // Lookup failures are logged at debug level and swallowed, and the helpers below
                // become no-ops.
                Log.d("TabBar", "", e);
            }
        }

        public static void begin(String tag) {
            if (!disabled) {
                try {
                    // Failures are logged and dropped, so tracing never throws into the caller;
                    // each begin should be followed by an end on the same thread.
                    traceBeginMethod.invoke(null, 8L, tag);
                } catch (Throwable e) {
                    Log.d("TabBar", "", e);
                }
            }
        }

        public static void end() {
            if (!disabled) {
                try {
                    traceEndMethod.invoke(null, 8L);
                } catch (Throwable e) {
                    Log.d("TabBar", "", e);
                }
            }
        }

        public static void instant(String tag) {
            if (!disabled) {
                try {
                    // Begin followed at once by end records a zero-length marker section.
                    traceBeginMethod.invoke(null, 8L, tag);
                    traceEndMethod.invoke(null, 8L);
                } catch (Throwable e) {
                    Log.d("TabBar", "", e);
                }
            }
        }
    }
}
