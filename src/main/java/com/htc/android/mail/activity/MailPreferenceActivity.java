/*
 * Gives a preference screen the same theme setup and recreate-on-change cycle as the mail
 * activities. On creation it applies the theme and window styling unless a permission request
 * takes over, then stores font-scale and density baselines. PreferenceThemeChangeListener sets
 * themeChanged. onResume turns a theme, font-scale or density change into the static
 * recreatePending flag and posts a PreferenceRecreateTask. The next onCreate consumes the flag.
 * ThemeUtil always receives false for the calling-activity argument here.
 */
package com.htc.android.mail.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.activity.permission.RequestPermissionsActivity;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.cc.theme.CcEventHub;
import com.htc.lib1.cc.widget.preference.HtcPreferenceActivity;
import com.htc.lib2.HtcConfig;

import java.lang.ref.WeakReference;

public class MailPreferenceActivity extends HtcPreferenceActivity {

	final static String TAG = "MailPreferenceActivity";
    
    Context context;
    private boolean resumed = true;
    boolean themeChanged = false;
    /**
     * This static belongs to this class alone, separate from the flags in MailActivity and
     * MailSlidingActivity.
     */
    private static boolean recreatePending = false;
    private float fontScale = 0f;
    private float densityDpi = 0f;

    /**
     * Permissions required by this activity, checked in onCreate; none by default.
     */
     protected String[] getRequiredPermissions() {
        return null;
    }

    /**
     * Permissions desired by this activity, checked in onCreate; none by default.
     */
     protected String[] getDesiredPermissions() {
        return null;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        context = this;

        if (recreatePending) {
            MailUtils.resetAfterRecreate(context);
            recreatePending = false;
        }
        ThemeUtil.initTheme(context);
        
        // When startPermissionRequest returns true, the theme callbacks, window styling, baselines
        // and insets handling below are all skipped.
        if (!RequestPermissionsActivity.startPermissionRequest(this, getRequiredPermissions(), getDesiredPermissions()))
        {
                ThemeUtil.initTheme(this);
                CcEventHub.registerThemeChangeCallback(context, 0, themeListener);
                CcEventHub.registerThemeChangeCallback(context, 1, themeListener);
                getWindow().setBackgroundDrawable(ThemeUtil.getWindowBackground(context));
                Window w = getWindow();
                w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(0x0);

                MailUtils.updateConfiguration(context);
                
                fontScale = getResources().getConfiguration().fontScale;
            densityDpi = MailUtils.getDensityDpi(context);
                // The first child of the content root gets setFitsSystemWindows, so it receives
                // the system-window insets. It is skipped when no content has been added yet.
                ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
                if (root != null && root.getChildAt(0) != null) {
                    root.getChildAt(0).setFitsSystemWindows(true); 
                }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (MailSettings.debugLog)
            Logger.debug(TAG, "onResume>" + resumed + ", " + themeChanged + ", " + isFontScaleChanged() + ", " + isDensityChanged());
        if (themeChanged) {
            recreatePending = true;
        }
        if (isFontScaleChanged()) {
            recreatePending = true;
        }

        if (isDensityChanged()) {
            recreatePending = true;
        }
        // Unlike MailActivity, nothing defers the recreate here; any pending change posts it on
        // the next animation frame.
        if (recreatePending) {
            getWindow().getDecorView().postOnAnimation(new PreferenceRecreateTask(this));
        }
        resumed = true;
        ThemeUtil.refreshTheme(context, false);
        WeakReference<Window> wrw = new WeakReference<Window>(getWindow());
        ThemeUtil.applyWindowTheme(context, wrw, false);
        ThemeUtil.clearActionBarBkg(context, wrw);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CcEventHub.unregisterThemeChangeCallback(0, themeListener);
        CcEventHub.unregisterThemeChangeCallback(1, themeListener);
    }    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtil.refreshTheme(context, false);
        WeakReference<Window> wrw = new WeakReference<Window>(getWindow());
        ThemeUtil.applyWindowTheme(context, wrw, false);
        ThemeUtil.clearActionBarBkg(context, wrw);
        MailUtils.updateConfiguration(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Exact float comparison with the baseline, or HtcConfig reporting a change; an exception
     * counts as no change.
     */
    public boolean isFontScaleChanged() {
        try {
            if (fontScale == context.getResources().getConfiguration().fontScale
                    && !HtcConfig.FontScale.hasChanged(context, fontScale)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
        
    }

    public boolean isDensityChanged() {
        try {
            if (densityDpi != context.getResources().getConfiguration().densityDpi) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Created at construction, so onCreate registers and onDestroy unregisters the same instance.
     */
    CcEventHub.ThemeChangeCallback themeListener = new PreferenceThemeChangeListener(this);

}
