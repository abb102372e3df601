/*
 * Gives a sliding-menu activity the theme, window styling and recreate-on-change cycle also used
 * by MailActivity. onResume posts a RecreateRunnable whenever themeChanged is set or the font
 * scale or density has moved from the baselines. There is no deferral while animating and no
 * completion observers. It also tracks single-permission runtime requests: a pending flag per
 * request code, FIFO runnable queues, a rationale dialog before asking again and an app-settings
 * dialog after a denial. ThemeUtil always receives false for the calling-activity argument.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Window;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.activity.permission.RequestPermissionsActivity;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.cc.theme.CcEventHub;
import com.htc.lib2.HtcConfig;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;

public class MailSlidingActivity extends com.htc.lib1.cc.app.SlidingMenuActivity implements PermissionUtils.RuntimePermissionHelper {

    Context context;
    private boolean resumed = true;
    boolean themeChanged = false;
    /**
     * Static to this class. Set by onResume, it is consumed and cleared by the next onCreate after
     * MailUtils.resetAfterRecreate.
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
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        context = this;

        if (recreatePending) {
            MailUtils.resetAfterRecreate(context);
            recreatePending = false;
        }
        ThemeUtil.initTheme(context);
        
        // When startPermissionRequest returns true, callbacks, window styling and baselines are
        // all skipped, and fontScale and densityDpi stay 0.
        if (!RequestPermissionsActivity.startPermissionRequest(this, getRequiredPermissions(), getDesiredPermissions()))
        {
                CcEventHub.registerThemeChangeCallback(context, 0, themeListener);
                CcEventHub.registerThemeChangeCallback(context, 1, themeListener);
                ThemeUtil.initTheme(this);
                getWindow().setBackgroundDrawable(ThemeUtil.getWindowBackground(context));
                Window w = getWindow();
                w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(0x0);

                // The decor view flag is applied only when MailUtils.needsLayoutHideNavigation
                // reports true.
                if (MailUtils.needsLayoutHideNavigation(context)) {
                    getWindow().getDecorView().setSystemUiVisibility(0x00000200);
                }
                MailUtils.updateConfiguration(context);
                // Baselines compared on every resume; e.g. a stored 1.0 against a current 1.15
                // triggers a recreate.
                fontScale = getResources().getConfiguration().fontScale;
            densityDpi = MailUtils.getDensityDpi(context);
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
        // Posted on the next animation frame rather than recreating inside onResume.
        if (recreatePending) {
            getWindow().getDecorView().postOnAnimation(new RecreateRunnable(this));
        }
        resumed = true;
        ThemeUtil.refreshTheme(context, false);
        WeakReference<Window> wrw = new WeakReference<Window>(getWindow());
        ThemeUtil.applyWindowTheme(context, wrw, false);
        ThemeUtil.clearActionBarBkg(context, wrw);
    }

    /**
     * Both sliding-menu hooks are deliberately empty overrides.
     */
    @Override
    protected void onSlidingMenuOpened() {

    }

    @Override
    protected void onSlidingMenuClosed() {

    }

    /**
     * One instance serves both registrations in onCreate and both removals in onDestroy.
     */
    CcEventHub.ThemeChangeCallback themeListener = new ThemeChangeListener2(this);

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
     * Used by the debug logging throughout this class.
     */
    private final static String TAG = "MailSlidingActivity";

    ////////////////////////////////////////////////////////////////////////////
    //
    // Start Runtime Permission Handling part
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The arrays to maintain whether the permission is requested or not
     */
    private boolean[] requestedPermissions = new boolean[7];

    /**
     * The list of runnable to execute, it should be assigned when doing permission requesting
     * And run it when corresponding request index result returning.
     */
    private ArrayMap<Integer, LinkedList<PermissionUtils.ActionRunnable>> pendingPermissionTasks = new ArrayMap<Integer, LinkedList<PermissionUtils.ActionRunnable>>();

    /**
     * The oldest runnable for requestCode is popped and run only when every permission was
     * granted. On a denial it is discarded, and when shouldShowAppSettings agrees, dialog 2034
     * with AppSettingsClickListener is shown unless a rationale preceded the request. Example: two
     * queued runnables for code 2 and a granted result runs the first and keeps the second.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (MailSettings.debugLog)
            Logger.debug(TAG, "onRequestPermissionsResult, requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults));

        LinkedList<PermissionUtils.ActionRunnable> tasks = pendingPermissionTasks.get(requestCode);
        if (null != tasks && !tasks.isEmpty()) {
            PermissionUtils.ActionRunnable ar = tasks.removeFirst();
            if (allGranted(permissions, grantResults) && null != ar)
            {
                ar.run();
            } else {
                if (PermissionUtils.shouldShowAppSettings(this, permissions)) {
                    // A rationale dialog earlier in this flow suppresses the settings dialog for
                    // one denial and clears the flag.
                    if (rationaleInProgress) {
                        rationaleInProgress = false;
                    } else {
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", permissions);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2034, args, null,
                                new AppSettingsClickListener(this));
                    }
                }
            }
        } else {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "There's no pending task of requestCode: " + requestCode);
        }
        // Always cleared, so the next requestPermission for this code is not blocked as already
        // pending.
        setRequestPending(requestCode, false);
    }



    /**
     * An empty result counts as not granted; a shorter grantResults array would throw.
     */
    private boolean allGranted(String[] permissions, int[] grantResults) {
        boolean allGranted = false;
        if (permissions.length == 0) {
            return allGranted;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                return allGranted;
            }
        }
        allGranted = true;
        return allGranted;
    }

    /**
     * Append the new pending task to the specific requestCode
     * 
     * @param requestCode, the code of request index
     * @param arg, the runnable to execute when there's a permission granted
     */
    @Override
    public void setRequestCallback(int requestCode, PermissionUtils.ActionRunnable arg) {
        // Queues are created on demand per code and keep insertion order, so results pop runnables
        // first-in first-out.
        LinkedList<PermissionUtils.ActionRunnable> tasks = pendingPermissionTasks.get(requestCode);
        if (null == tasks) {
            tasks = new LinkedList<PermissionUtils.ActionRunnable>();
            pendingPermissionTasks.put(requestCode, tasks);
        }
        tasks.add(arg);
    }
    
    /**
     * 
     * @param requestCode, the code of request index
     * @return requestedPermissions[index] if the index is valid, false otherwise
     */
    @Override
    public boolean isRequestPending(int requestCode)
    {
        if (isValidIndex(requestCode)) {
            return requestedPermissions[requestCode];
        }
        return false;
    }

    @Override
    public void setRequestPending(int requestCode, boolean flag)
    {
        if (isValidIndex(requestCode)) {
            requestedPermissions[requestCode] = flag;
        }
    }

    /**
     * Accepts codes 0 to 6, matching the seven slots of requestedPermissions. Anything else logs a
     * warning under debug logging and returns false.
     */
    private boolean isValidIndex(int requestCode)
    {
        boolean ret = true;
        if (requestCode < 0 || requestCode >= requestedPermissions.length)
        {
            if (MailSettings.debugLog)
                Logger.warn(TAG, "checkBoundary failed, index: " + requestCode);
            ret = false;
        }
        return ret;
    }


    /**
     * Returns true only if the target already holds the permission. Otherwise callback carries the
     * work through addRuntimePermission or the rationale dialog. Nothing is requested for a
     * missing, finishing or destroyed target, a target without RuntimePermissionHelper, or a code
     * already pending.
     */
    public boolean requestPermission(WeakReference<Activity> ref,String permission,
                                     int requestIndex, PermissionUtils.ActionRunnable callback) {
        boolean rtn = false;
        Activity target = ref.get();
        if ((null == target) || target.isFinishing() || target.isDestroyed()) {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "target is null");
        } else if (target.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            rtn = true;
        } else {
            if (target instanceof PermissionUtils.RuntimePermissionHelper) {
                PermissionUtils.RuntimePermissionHelper helper = (PermissionUtils.RuntimePermissionHelper)target;
                if (helper.isRequestPending(requestIndex)) {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "Already request permission:" + permission);
                } else {
                    String[] permissions = new String[]{permission};
                    final boolean needRationale = PermissionUtils.shouldShowRationale(target, permissions);
                    // The rationale dialog 2033 is shown through this activity's fragment manager,
                    // and the request starts only from PermissionRequestClickListener.
                    if (needRationale) {
                        rationaleInProgress = true;
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", permissions);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2033, args, null,
                                new PermissionRequestClickListener(this, target, permissions, requestIndex, callback));
                    } else {
                        PermissionUtils.addRuntimePermission(target, permissions, requestIndex, callback);
                    }
                }
            } else {
                if (MailSettings.debugLog)
                    Logger.warn(TAG, "Need implements RuntimePermissionHelper to handle runtime permission: " + permission);
            }
        }
        return rtn;
    }

    /**
     * One flag for all request codes: set when a rationale dialog is shown, cleared by the next
     * denial that reaches the app-settings branch.
     */
    private boolean rationaleInProgress = false;
}
