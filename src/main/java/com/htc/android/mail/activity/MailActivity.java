/*
 * Sets up theming and window styling when the activity is created and recreates the activity once
 * the theme, font scale or display density has changed. ThemeChangeListener sets themeChanged.
 * onResume also compares the font scale and density with baselines stored at the end of onCreate.
 * On any change it sets the static recreatePending flag and posts a RecreateActivityTask, which
 * notifies registered callbacks and calls recreate. The next onCreate sees the flag, calls
 * MailUtils.resetAfterRecreate and clears it. Runtime permissions are tracked per request code: a
 * pending flag, a FIFO queue of ActionRunnables, a rationale dialog before re-asking and an
 * app-settings dialog after a denial.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Window;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.activity.permission.RequestPermissionsActivity;
import com.htc.android.mail.util.AppBackgrounds;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.cc.theme.CcEventHub;
import com.htc.lib2.HtcConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MailActivity extends Activity implements PermissionUtils.RuntimePermissionHelper, AppBackgrounds.CallbackRegistrar {

	final static String TAG = "MailActivity";
    
    /**
     * Set to this at the start of onCreate. The theme listener and the recreate task reach it as
     * activity.context, so it is null until onCreate runs.
     */
    Context context;
    private boolean resumed = true;
    /**
     * When true at onResume, a pending recreate is not posted. onResume then resets it to false,
     * so setAnimating(true) defers only the recreate for the next resume.
     */
    private boolean animating = false;
    /**
     * Set by ThemeChangeListener and read in onResume. Nothing here resets it, but the instance
     * that recreate produces starts with false.
     */
    boolean themeChanged = false;
    /**
     * Static, so it is shared by every MailActivity instance in the process; the other activity
     * classes keep their own copy. It stays set until the next MailActivity onCreate consumes it,
     * even while the recreate is deferred.
     */
    private static boolean recreatePending = false;
    /**
     * Baselines for isFontScaleChanged and isDensityChanged. They are captured only at the end of
     * onCreate's setup block and stay 0 when that block is skipped.
     */
    private float fontScale = 0f;
    private float densityDpi = 0f;
    /**
     * Filled through register. completeObservers calls onComplete on each entry in registration
     * order. Nothing in this class removes entries.
     */
    private ArrayList<AppBackgrounds.Callback> configChangeObservers = new ArrayList<AppBackgrounds.Callback>();
    /**
     * True only when MailSettings.isDeviceFlagTwo() holds and the CallingActivity extra equals 94.
     * It is passed to every ThemeUtil refresh and window-theme call.
     */
    private boolean fromCallingActivity = false;

    /**
     * Called by RecreateActivityTask before notifyThemeEvent and recreate, so each observer gets
     * onComplete while the old instance still exists.
     */
    void completeObservers() {
        for (AppBackgrounds.Callback c : configChangeObservers) {
            c.onComplete();
        }
    }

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
        // Runs unconditionally, so the theme is initialised even when the setup block below is
        // skipped.
        ThemeUtil.initTheme(context);
        
        // When startPermissionRequest returns true, this instance gets no theme callbacks, no
        // window styling and no font or density baselines.
        if (!RequestPermissionsActivity.startPermissionRequest(this, getRequiredPermissions(), getDesiredPermissions()))
        {
                Intent startIntent = getIntent();
                if (null != startIntent)
                {
                        int callingActivity = startIntent.getIntExtra("CallingActivity", -1);
                        if (MailSettings.isDeviceFlagTwo() && callingActivity == 94)
                        {
                                fromCallingActivity = true;
                        }
                }
                // The same listener is registered for types 0 and 1; onDestroy unregisters both.
                CcEventHub.registerThemeChangeCallback(context, 0, themeListener);
                CcEventHub.registerThemeChangeCallback(context, 1, themeListener);
                
                ThemeUtil.initTheme(this);
                getWindow().setBackgroundDrawable(ThemeUtil.getWindowBackground(context));
                Window w = getWindow();
                // setStatusBarColor only takes effect while the window draws the system bar
                // backgrounds, so this flag is added first.
                w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(0x0);
                // Window features must be requested before any content is set. Subclasses must
                // therefore call setContentView only after this onCreate returns, or
                // requestFeature throws.
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

                MailUtils.updateConfiguration(context);
                
                // Example: with a stored fontScale of 1.0 and densityDpi of 480, switching to 1.15
                // or to 560 dpi makes the next onResume see a change and recreate.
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
        // Posting to the next animation frame keeps recreate out of onResume itself. While
        // isAnimating() is true nothing is posted, and the static flag waits for a later resume.
        if (recreatePending && !isAnimating()) {
            getWindow().getDecorView().postOnAnimation(new RecreateActivityTask(this));
        }
        resumed = true;
        animating = false;
        // Theme and window styling are reapplied on every resume, whether or not a recreate is
        // pending.
        ThemeUtil.refreshTheme(context, fromCallingActivity);
        WeakReference<Window> wrw = new WeakReference<Window>(getWindow());
        ThemeUtil.applyWindowTheme(context, wrw, fromCallingActivity);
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
        // The platform calls this only for configuration changes the activity handles itself. It
        // repeats the resume-time theme steps and updates the app configuration, but leaves the
        // font and density baselines unchanged.
        ThemeUtil.refreshTheme(context, fromCallingActivity);
        WeakReference<Window> wrw = new WeakReference<Window>(getWindow());
        ThemeUtil.applyWindowTheme(context, wrw, fromCallingActivity);
        ThemeUtil.clearActionBarBkg(context, wrw);
        MailUtils.updateConfiguration(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void register(AppBackgrounds.Callback observer) {
        // A null observer is dropped, so completeObservers never meets a null entry.
        if (observer == null) {
            if (MailSettings.debugLog)
            	Logger.debug(TAG, "registerHTCConfigChangeObserver observer is null");
        } else {
            configChangeObservers.add(observer);
        }
    }

    public boolean isThemeChanged() {
        return themeChanged;
    }
    
    /**
     * Reports a change when the configuration's fontScale is not exactly equal to the baseline, or
     * when HtcConfig.FontScale.hasChanged says so. Any exception is printed and counts as no
     * change.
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

    /**
     * The int densityDpi is widened to float for the comparison: 480f against 480 is equal, and
     * 480f against 560 is a change. Exceptions count as no change.
     */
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
    
    public void setAnimating(boolean mode) {
        animating = mode;
    }
    
    public boolean isAnimating() {
        return animating;
    }

    CcEventHub.ThemeChangeCallback themeListener = new ThemeChangeListener(this);
    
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
	 * Pops the oldest runnable queued for requestCode and runs it only if every permission was
	 * granted. On a denial the runnable is dropped, and when shouldShowAppSettings agrees, dialog
	 * 2034 offers the app settings, unless a rationale dialog came first. Example: code 3 with two
	 * queued runnables, all granted, runs the first and keeps the second for the next code-3
	 * result.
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
                    if (rationaleInProgress) {
                        rationaleInProgress = false;
                    } else {
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", permissions);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2034, args, null,
                                new OpenAppSettingsListener(this));
                    }
		        }
		    }
		} else {
		    if (MailSettings.debugLog)
		        Logger.debug(TAG, "There's no pending task of requestCode: " + requestCode);
		}
		// Cleared whether or not a task was queued, so a new request for this code can start.
		setRequestPending(requestCode, false);
	}

	/**
	 * All entries must be granted; an empty permissions array, as from an interrupted request,
	 * counts as not granted. grantResults must be at least as long as permissions.
	 */
	private boolean allGranted(String[] permissions, int[] grantResults) {
	    boolean allGranted = false;
	    if (permissions.length == 0) {
	        return allGranted;
	    }
        // Example: permissions {A, B} with grantResults {GRANTED, DENIED} returns false at i = 1.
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
		// The queue for each code is created on first use and keeps insertion order. A null arg is
		// also queued; when popped it is never run and is handled as a denial.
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
	    if (setCurrentTab(requestCode)) {
		    return requestedPermissions[requestCode];
	    }
		return false;
	}

	@Override
	public void setRequestPending(int requestCode, boolean flag)
	{
        if (setCurrentTab(requestCode)) {
		    requestedPermissions[requestCode] = flag;
        }
	}

    /**
     * Bounds check used by isRequestPending and setRequestPending. Valid codes are 0 to 6, one per
     * slot of requestedPermissions. For example, 7 or -1 logs a warning under debug logging and
     * returns false, so reads give false and writes are ignored.
     */
    private boolean setCurrentTab(int requestCode)
    {
        boolean rtn = true;
        if (requestCode < 0 || requestCode >= requestedPermissions.length)
        {
            if (MailSettings.debugLog)
                Logger.warn(TAG, "checkBoundary failed, index: " + requestCode);
            rtn = false;
        }
        return rtn;
    }

    /**
     * Returns true only when the target already holds the permission. Otherwise it returns false
     * and the work continues through arg. Nothing is requested when the target is gone, finishing
     * or destroyed, does not implement RuntimePermissionHelper, or already has a request pending
     * for requestCode.
     */
    public boolean requestPermission(WeakReference<? extends Activity> ref,String permission,
                                     int requestCode, PermissionUtils.ActionRunnable arg) {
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
                if (helper.isRequestPending(requestCode)) {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "Already request permission:" + permission);
                } else {
                    String[] permissions = new String[]{permission};
                    // With a rationale, dialog 2033 is shown through this activity's fragment
                    // manager, which may belong to a different activity than target. The system
                    // request starts only when RetryPermissionListener's onClick fires.
                    final boolean needRationale = PermissionUtils.shouldShowRationale(target, permissions);
                    if (needRationale) {
                        rationaleInProgress = true;
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", permissions);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2033, args, null,
                                new RetryPermissionListener(this, target, permissions, requestCode, arg));
                    } else {
                        PermissionUtils.addRuntimePermission(target, permissions, requestCode, arg);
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
     * Requests only the permissions the target does not hold yet. For example, {A, B} with A
     * already granted asks for {B} alone. It returns true only when none remain. The rationale
     * check and the retry listener both cover the whole remaining set.
     */
    public boolean requestMultiplePermissions(
            WeakReference<Activity> ref, String[] permissions,
            int requestCode, PermissionUtils.ActionRunnable arg) {
        boolean rtn = false;
        List<String> perms = new ArrayList<>();
        Activity target = ref.get();
        if ((null == target) || target.isFinishing() || target.isDestroyed()) {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "handleMultipleRequestPermission: target is null");
            return rtn;
        }
        for (String p : permissions) {
            if (target.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED){
                 perms.add(p);
            }
        }
        if (MailSettings.debugLog)
            Logger.debug(TAG, "handleMultipleRequestPermission");
        if (perms.isEmpty()) {
            if (MailSettings.debugLog)
                Logger.debug(TAG, "handleMultipleRequestPermission: grant all permissions");
            rtn = true;
        } else {
            if (target instanceof PermissionUtils.RuntimePermissionHelper) {
                PermissionUtils.RuntimePermissionHelper helper = (PermissionUtils.RuntimePermissionHelper) target;
                if (helper.isRequestPending(requestCode)) {
                    if (MailSettings.debugLog)
                        Logger.debug(TAG, "handleMultipleRequestPermission: Already request permission:" + perms.toArray(new String[]{}));
                } else {
                    final String[] desired = perms.toArray(new String[]{});
                    final boolean needRationale = PermissionUtils.shouldShowRationale(target, desired);
                    if (needRationale) {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "handleMultipleRequestPermission: shouldShowRationale=true");
                        rationaleInProgress = true;
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", desired);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2033, args, null,
                                new RetryMultiplePermissionListener(this, target, desired, requestCode, arg));
                    } else {
                        if (MailSettings.debugLog)
                            Logger.debug(TAG, "handleMultipleRequestPermission: shouldShowRationale=false");
                        PermissionUtils.addRuntimePermission(target, desired, requestCode, arg);
                    }
                }
            } else {
                if (MailSettings.debugLog)
                    Logger.warn(TAG, "handleMultipleRequestPermission: Need implements RuntimePermissionHelper to handle runtime permission: " + perms.toArray(new String[]{}));
            }
            if (MailSettings.debugLog)
                Logger.debug(TAG, "handleMultipleRequestPermission: return false");
        }
        return rtn;
    }

    /**
     * Set when a rationale dialog is shown and cleared by the next denied result that would
     * otherwise show the app-settings dialog. It is one flag shared by all request codes.
     */
    private boolean rationaleInProgress = false;
}
