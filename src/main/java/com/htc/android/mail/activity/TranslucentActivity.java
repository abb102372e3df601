/*
 * Base activity with a transparent, title-less window and a translucent status bar. onCreate
 * applies the theme, may hand off to a permission request, registers for theme kinds 0 and 1, and
 * records the font scale and density. onResume checks the theme-changed flag and compares the
 * current values with the recorded ones. Any difference sets the static needsFinish, which posts a
 * finish, and the next onCreate resets the theme.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.permission.RequestPermissionsActivity;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.cc.event.CcEventHub;
import com.htc.lib2.font.FontScaleHelper;

public class TranslucentActivity extends Activity {

    Context context;
    private boolean resumed = true;
    boolean themeChanged = false;

    private float lastFontScale = 0;
    private float lastDensityDpi = 0;

    /**
     * Static, so every TranslucentActivity instance shares it. One instance that detects a change
     * leaves it set, and the next onCreate resets the theme and clears it.
     */
    private static boolean needsFinish = false;

    CcEventHub.ThemeChangeListener themeListener = new TranslucentThemeListener(this);

    /**
     * Subclasses override this to name permissions; the base returns null, which is passed as is
     * to startPermissionRequest.
     */
    protected String[] getRequiredPermissions() {
        return null;
    }

    protected String[] getOptionalPermissions() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        if(needsFinish) {
            DeviceUtils.resetTheme(context);
            needsFinish = false;
        }

        ThemeUtil.initTheme(context);

        // When this returns true, onCreate stops here, so no theme listeners are registered and
        // the window is not configured.
        if(RequestPermissionsActivity.startPermissionRequest(this, getRequiredPermissions(), getOptionalPermissions())) {
            return;
        }

        CcEventHub.registerListener(context, 0, themeListener);
        CcEventHub.registerListener(context, 1, themeListener);

        // requestFeature must run before content is added, which is why it sits here ahead of any
        // setContentView a subclass makes after super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        DeviceUtils.applyStatusBarSettings(context);

        lastFontScale = getResources().getConfiguration().fontScale;
        lastDensityDpi = DeviceUtils.getDensity(context);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(DebugFlags.debugLog)
            Logger.log("MailTranslucentActivity", "onResume>" + resumed + ", " + themeChanged + ", " + isFontScaleChanged() + ", " + isDensityChanged());

        if(themeChanged) {
            needsFinish = true;
        }

        if(this.isFontScaleChanged()) {
            needsFinish = true;
        }

        if(this.isDensityChanged()) {
            needsFinish = true;
        }

        if(needsFinish) {
            // Posting to the next animation frame lets onResume return before the activity
            // finishes.
            getWindow().getDecorView().postOnAnimation(new FinishActivityRunnable(this));
        }

        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CcEventHub.unregisterListener(0, themeListener);
        CcEventHub.unregisterListener(1, themeListener);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        DeviceUtils.applyStatusBarSettings(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public boolean isFontScaleChanged() {
        boolean changed = false;
        try {
            // This is an exact float comparison; for example, a baseline of 1.0 against a current
            // 1.15 reports a change. When the values match, FontScaleHelper gets a second check.
            // Any exception is logged and yields false.
            if(lastFontScale != context.getResources().getConfiguration().fontScale) {
                changed = true;
            } else if(FontScaleHelper.hasFontScaleChanged(context, lastFontScale)) {
                changed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return changed;
    }

    public boolean isDensityChanged() {
        boolean changed = false;
        try {
            // The baseline comes from DeviceUtils.getDensity, while this reads densityDpi from the
            // configuration. Any exception yields false.
            if(lastDensityDpi != context.getResources().getConfiguration().densityDpi) {
                changed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return changed;
    }
}
