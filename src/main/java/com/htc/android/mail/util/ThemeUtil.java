/*
 * Builds and caches themed drawables for the mail app's window background, action bar, tab bar and
 * contact avatar, and tracks the path of the applied theme's files. The window background and the
 * avatar live in static fields until clearCachedDrawables() drops them; layer 0 of the window
 * background carries statusBarLayerId, so refreshTheme(Context, boolean) can swap just that layer.
 * refreshTheme(Context) either saves the current theme path at once or starts an asynchronous copy
 * whose ThemeCopyCallback saves it later, and getHtcDefaultAvatar reads that path. Tablet, wide
 * screen and special device checks choose between themed images and the plain background color.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.lib1.theme.ThemeFileUtil;

import java.lang.ref.WeakReference;

public class ThemeUtil {

    /**
     * Cached avatar, rebuilt only when it is null or when getHtcDefaultAvatar is asked to refresh.
     */
    private static Drawable avatarDrawable = null;
    private static String avatarThemeName = "Avatar";
    private static String avatarThemePackage = "com.htc.theme.avatar";
    private static String avatarResourceName = "avatar_square";

    /**
     * Built once by getWindowBackground with the Context of that first call; later calls return
     * the same instance, whatever Context they pass.
     */
    private static LayerDrawable windowBkgDrawable = null;
    /**
     * Id given to layer 0 of the window background, so its drawable can be swapped with
     * setDrawableByLayerId.
     */
    private static int statusBarLayerId = 999;
    private static int actionBarLayerId = 998;

    /**
     * Uses the given Context directly when it is already a ContextThemeWrapper; otherwise it wraps
     * it with the HtcDeviceDefault style before passing it on with the value 1.
     */
    public static void initTheme(Context cxt) {
        if (MailSettings.debugLog)
            Logger.log("ThemeUtil", "initTheme>");
        ContextThemeWrapper tw = null;
        if (cxt instanceof ContextThemeWrapper)
            tw = (ContextThemeWrapper) cxt;
        else
            tw = new ContextThemeWrapper(cxt, R.style.HtcDeviceDefault);

        com.htc.lib1.cc.d.d.a(tw, 1);
    }

    /**
     * These helpers tolerate null: a null input is logged when debugging and null or 0 is
     * returned, so callers only check the result.
     */
    private static Resources getResources(Context cxt) {
        Resources res = null;
        if (null == cxt) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getResources> Context is null.");
        } else {
            res = cxt.getResources();
        }

        return res;
    }

    /**
     * Returns 0 when the Context is null; Resources.getIdentifier also returns 0 when no such
     * resource exists, which is why callers test for a positive id.
     */
    private static int getIdentifier(Context cxt, String name, String defType, String defPackage) {
        int ret = 0;
        Resources res = getResources(cxt);
        if (null == res) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getIdentifier> Resources is null.");
        } else {
            ret = res.getIdentifier(name, defType, defPackage);
        }

        return ret;
    }

    /**
     * Null for a null reference or when the Window has already been collected.
     */
    private static Window getWindow(WeakReference<Window> weakRefWindow) {
        Window window = null;
        if (null == weakRefWindow) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getWindow> weakRefWindow is null.");
        } else {
            window = weakRefWindow.get();
        }
        return window;
    }

    /**
     * Returns null when the Window is gone or no view has that id.
     */
    private static View findViewById(int viewId, WeakReference<Window> weakRefWindow) {
        ViewGroup tabBar = null;
        Window window = getWindow(weakRefWindow);
        if (null == window) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "findViewById> Window is null.");
        } else {
            tabBar = (ViewGroup) window.findViewById(viewId);
        }

        return tabBar;
    }

    private static Configuration getConfiguration(Context cxt) {
        Configuration config = null;
        Resources res = getResources(cxt);
        if (null == res) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getConfiguration> Resources is null.");
        } else {
            config = res.getConfiguration();
        }

        return config;
    }

    /**
     * Layer 0 fills the whole window with the background color, while layer 1, the app background,
     * is inset from the top by the status bar height, so the top strip shows only layer 0. With a
     * status bar height of 72 px, for example, the app background starts 72 px down and the 72 px
     * above it show whatever layer 0 holds.
     */
    public static LayerDrawable getWindowBackground(Context cxt) {
        if (null == windowBkgDrawable) {
            Drawable[] layers = new Drawable[] { getBackgroundColorDrawable(cxt),
                    getAppBkgDrawable(cxt) };
            windowBkgDrawable = new LayerDrawable(layers);

            int statusHeight = ListItemUtil.getStatusBarHeight(cxt);
            windowBkgDrawable.setLayerInset(1, 0, statusHeight, 0, 0);
            // The id lets refreshTheme(Context, boolean) replace the status bar strip without
            // rebuilding the drawable.
            windowBkgDrawable.setId(0, statusBarLayerId);
        }

        return windowBkgDrawable;
    }

    /**
     * Takes a new instance from the drawable's constant state rather than returning the drawable
     * as is; a missing drawable, or one without a constant state, gives null. A bitmap is pinned
     * to the top and stretched across the width.
     */
    public static Drawable getStatusBarDrawable(Context cxt) {
        Drawable d = null;
        d = com.htc.lib1.cc.d.d.c(cxt, 0);
        if (null != d && null != d.getConstantState()) {
            d = d.getConstantState().newDrawable();
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
            }
        } else
            d = null;

        return d;
    }

    /**
     * Same pattern as getStatusBarDrawable, but a bitmap is stretched to fill the whole view.
     */
    public static Drawable getActionBarDrawable(Context cxt) {
        Drawable d = com.htc.lib1.cc.d.d.c(cxt, 2);
        if (null != d && null != d.getConstantState()) {
            d = d.getConstantState().newDrawable();
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).setGravity(Gravity.FILL);
            }
        } else
            d = null;

        return d;
    }

    /**
     * Same pattern with no gravity change; null when nothing is available.
     */
    public static Drawable getTabBarDrawable(Context cxt) {
        Drawable d = com.htc.lib1.cc.d.d.c(cxt, 1);
        if (null != d && null != d.getConstantState())
            d = d.getConstantState().newDrawable();
        else
            d = null;

        return d;
    }

    /**
     * Solid color from vzw_setup_ui_title_color, or null when the Context is null; used by the
     * toNewBkg paths.
     */
    private static ColorDrawable getVzwUIDrawable(Context cxt) {
        ColorDrawable vzwDrawable = null;

        Resources res = getResources(cxt);
        if (null == res) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getVzwUIDrawable> Resources is null.");
        } else {
            int color = res.getColor(R.color.vzw_setup_ui_title_color);
            vzwDrawable = new ColorDrawable(color);
        }

        return vzwDrawable;
    }

    // Default contact avatar, taken from the applied theme when it provides one
    public static Drawable getHtcDefaultAvatar(Context cxt, boolean refresh) {
        // getAppliedThemePath() may still return the previous path while an asynchronous copy
        // started by refreshTheme(Context) is running.
        if (null == avatarDrawable || refresh) {
            Resources returnRes = com.htc.lib1.cc.d.d.a(cxt,
                    avatarThemeName, getAppliedThemePath());
            if (null != returnRes) {
                int resId = returnRes.getIdentifier(avatarResourceName,
                        "drawable", avatarThemePackage);
                if (MailSettings.debugLog)
                    Logger.log("ThemeUtil", "getHtcDefalutContactAvatar> by Theme: " + resId);
                // getIdentifier gives 0 when the theme has no avatar_square drawable, so the
                // built-in photo icon is rounded instead.
                if (resId <= 0) {
                    avatarDrawable = ImageUtils.createRoundedDrawableFromResource(cxt, R.drawable.icon_category_photo);
                } else {
                    Drawable source = returnRes.getDrawable(resId);
                    avatarDrawable = ImageUtils.toRoundedDrawable(cxt, source);
                }
            } else {
                avatarDrawable = ImageUtils.createRoundedDrawableFromResource(cxt, R.drawable.icon_category_photo);
            }
        }
        // Every branch stores its result in the static cache, so later calls with a different
        // Context return the same drawable.
        return avatarDrawable;
    }

    public static ColorDrawable getBackgroundColorDrawable(Context cxt) {
        return new ColorDrawable(getBackgroundColor(cxt));
    }

    /**
     * getBackgroundColorDrawable wraps this int in a ColorDrawable, so it is treated as a color.
     */
    public static int getBackgroundColor(Context cxt) {
        return com.htc.lib1.cc.d.d.b(cxt, 8);
    }

    public static int getDefaultBackgroundColor(Context cxt) {
        return com.htc.lib1.cc.d.d.b(cxt, 8);
    }

    /**
     * Null when the Context is null or when AppBackgrounds gives no positive resource id.
     */
    public static Drawable getAppBkgDrawable(Context cxt) {
        Drawable bkg = null;
        int res = 0;

        Resources resources = getResources(cxt);
        if (null == resources) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getAppBkg> Resources is null.");
        } else {
            res = AppBackgrounds.getCommonAppBackground();

            if (res > 0)
                bkg = resources.getDrawable(res);
        }

        return bkg;
    }

    /**
     * Refreshes the theme files, then replaces only the status bar layer of the cached window
     * background. toNewBkg uses the setup
     * title color. Tablets, wide screens and special devices use the plain background color. Other
     * devices use the themed status bar image, or the background color when there is none.
     */
    public static void refreshTheme(Context cxt, boolean toNewBkg) {
        // Theme files are checked, and the path saved or a copy started, before the window
        // background is touched.
        refreshTheme(cxt);
        // Builds the cached background if needed, so the layer swap below acts on the same
        // instance that getWindowBackground returns to every caller.
        LayerDrawable wBkgDrawable = getWindowBackground(cxt);
        if (null == wBkgDrawable) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "switchStatusBarWindowBkg> windowBkg is null");
        } else {
            Configuration config = getConfiguration(cxt);
            if (null == config) {
                if (MailSettings.debugLog)
                    Logger.log("ThemeUtil", "switchStatusBarWindowBkg> Configuration is null");
            } else {
                Drawable nextBkg;
                if (toNewBkg) {
                    nextBkg = (Drawable) getVzwUIDrawable(cxt);
                    if (null == nextBkg) {
                        if (MailSettings.debugLog)
                            Logger.log("ThemeUtil", "switchStatusBarWindowBkg drawable null return");
                        // Returning here leaves the status bar layer as it was.
                        return;
                    }

                    wBkgDrawable.setDrawableByLayerId(statusBarLayerId, nextBkg);
                } else if (MailUtils.isTablet(cxt) || MailUtils.isWideScreen(cxt)
                        || MailUtils.isSpecialDevice(cxt)) {
                    nextBkg = getBackgroundColorDrawable(cxt);
                    wBkgDrawable.setDrawableByLayerId(statusBarLayerId, nextBkg);
                } else {
                    nextBkg = getStatusBarDrawable(cxt);
                    if (null != nextBkg){
                        wBkgDrawable.setDrawableByLayerId(statusBarLayerId, nextBkg);
                    } else {
                        nextBkg = getBackgroundColorDrawable(cxt);
                        wBkgDrawable.setDrawableByLayerId(statusBarLayerId, nextBkg);
                    }
                }
            }
        }
    }

    /**
     * After this, the next getWindowBackground or getHtcDefaultAvatar call rebuilds from the
     * current theme and Context.
     */
    public static void clearCachedDrawables() {
        windowBkgDrawable = null;
        avatarDrawable = null;
    }

    private static View getActionBarView(Context context, WeakReference<Window> weakRefWindow) {
        View view = null;
        Resources res = context.getResources();
        if (null == res) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getActionBarView> Resources is null.");
        } else {
            // Looks up the platform's own action_bar id; a result of 0 means there is none, and
            // the view search is skipped.
            int actionbarId = getIdentifier(context, "action_bar", "id", "android");
            if (actionbarId > 0)
                view = findViewById(actionbarId, weakRefWindow);
        }

        return view;
    }

    /**
     * Only phones get a new tab bar background, and it is set to null when the theme provides
     * none; tablets, wide screens and special devices keep whatever background the tab bar already
     * has.
     */
    public static void switchTabBarViewBkg(Context cxt, com.htc.lib1.cc.view.a.b_2 tabBar) {
        if (null == tabBar) {
            if (MailSettings.debugLog) {
                Logger.log("ThemeUtil", "switchTabBarViewBkg> not found actionbar view.");
            }
        } else {
            Configuration config = getConfiguration(cxt);
            if (null == config) {
                if (MailSettings.debugLog)
                    Logger.log("ThemeUtil", "switchTabBarViewBkg> Configuration is null");
            } else {
                if (!(MailUtils.isTablet(cxt) || MailUtils.isWideScreen(cxt)
                        || MailUtils.isSpecialDevice(cxt))) {
                    Drawable nextBkg = getTabBarDrawable(cxt);
                    tabBar.setBackground(nextBkg);
                }
            }
        }
    }

    /**
     * Makes the platform action bar view transparent; nothing happens if the Window is gone or no
     * such view exists.
     */
    public static void clearActionBarBkg(Context cxt, WeakReference<Window> weakRefWindow) {
        View actionBar = getActionBarView(cxt, weakRefWindow);
        if (null != actionBar)
            actionBar.setBackgroundColor(Color.TRANSPARENT);
    }

    private static View getActionBarContainerView(Context context,
            WeakReference<Window> weakRefWindow) {
        View view = null;
        Resources res = context.getResources();
        if (null == res) {
            if (MailSettings.debugLog)
                Logger.log("ThemeUtil", "getActionBarContainerView> Resources is null.");
        } else {
            // Same lookup as getActionBarView, for the platform's action_bar_container id.
            int actionbarId = getIdentifier(context, "action_bar_container", "id", "android");
            if (actionbarId > 0)
                view = findViewById(actionbarId, weakRefWindow);
        }

        return view;
    }

    /**
     * toNewBkg sets the setup title color and returns at once. Otherwise the choice follows the
     * same device rules as refreshTheme(Context, boolean).
     */
    public static void applyWindowTheme(Context cxt,
            WeakReference<Window> weakRefWindow, boolean toNewBkg) {
        final View view = getActionBarContainerView(cxt, weakRefWindow);
        // No elevation, so the action bar container casts no shadow
        if (null != view)
            view.setElevation(0);
        if (null == view) {
            if (MailSettings.debugLog) {
                Logger.log("ThemeUtil", "switchActionBarContainerViewBkg> not found actionbar view.");
            }
        } else {
            Configuration config = getConfiguration(cxt);
            if (null == config) {
                if (MailSettings.debugLog)
                    Logger.log("ThemeUtil", "switchActionBarContainerViewBkg> Configuration is null");
            } else {
                if (toNewBkg) {
                    Drawable nextBkg = (Drawable) getVzwUIDrawable(cxt);
                    if (null == nextBkg) {
                        if (MailSettings.debugLog)
                            Logger.log("ThemeUtil", "switchActionBarContainerViewBkg drawable null return");
                        // Without a drawable the container keeps its current background.
                        return;
                    } else {
                        // Returning here skips the device checks below, so the setup color applies
                        // on every device.
                        view.setBackgroundDrawable(nextBkg);
                        return;
                    }
                }

                if (MailUtils.isTablet(cxt) || MailUtils.isWideScreen(cxt)
                        || MailUtils.isSpecialDevice(cxt)) {
                    view.setBackground(getBackgroundColorDrawable(cxt));
                } else {
                    Drawable nextBkg = getActionBarDrawable(cxt);
                    if (null != nextBkg) {
                        view.setBackground(nextBkg);
                    } else {
                        nextBkg = getBackgroundColorDrawable(cxt);
                        view.setBackground(nextBkg);
                    }
                }
            }
        }
    }

    /**
     * Empty until the first save; written by saveAppliedThemePath and read by getHtcDefaultAvatar.
     */
    private static String appliedThemePath = "";

    /**
     * If the applied theme changed for any of the values 0, 1 or 8, the files are copied
     * asynchronously and the path is saved only when ThemeCopyCallback completes; otherwise the
     * current path from ThemeFileUtil is saved at once.
     */
    public static void refreshTheme(Context ctx) {
        boolean isThemeChanged = ThemeFileUtil.isAppliedThemeChanged(ctx, 1) ||
                ThemeFileUtil.isAppliedThemeChanged(ctx, 0) ||
                ThemeFileUtil.isAppliedThemeChanged(ctx, 8);

        if (isThemeChanged) {
            loadThemeFilesAsync(ctx);
        } else {
            saveAppliedThemePath(ctx, ThemeFileUtil.getAppsThemePath(ctx));
        }
    }

    /**
     * Copies the Avatar and CResources theme files; ThemeCopyCallback saves the local path when
     * the copy completes.
     */
    public static void loadThemeFilesAsync(Context ctx) {
        ThemeFileUtil.getThemeFilesAsync(ctx, new ThemeCopyCallback(),
                ThemeFileUtil.ThemeFile.Avatar,
                ThemeFileUtil.ThemeFile.CResources);
    }

    /**
     * Saves the applied theme info for the same three values that refreshTheme(Context) checks,
     * then records the path in memory.
     */
    public static void saveAppliedThemePath(Context ctx, String newPath) {
        ThemeFileUtil
                .saveAppliedThemeInfo(ctx, 0);
        ThemeFileUtil
                .saveAppliedThemeInfo(ctx, 1);
        ThemeFileUtil.saveAppliedThemeInfo(ctx,
                8);

        appliedThemePath = newPath;
    }

    public static String getAppliedThemePath() {
        return appliedThemePath;
    }
}
