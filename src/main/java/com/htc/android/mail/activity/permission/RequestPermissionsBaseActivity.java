/*
 * Runs the runtime-permission flow for subclasses, which supply two lists: the permissions to
 * request, and the ones whose denial counts as failure. The static startPermissionActivity checks
 * the caller's permissions. If any are missing, it starts the given subclass with the caller's
 * intent as previous_intent and finishes the caller. The started activity reads those extras and
 * requests the permissions, showing rationale dialog 2033 first when needed. When the result
 * arrives, a full grant relaunches the previous intent. Otherwise a notification-service request
 * may show settings dialog 2034, and a foreground request opens LandingPageActivity.
 */
package com.htc.android.mail.activity.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Trace;
import android.provider.ContactsContract;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.util.DialogUtil;

import java.util.Arrays;

/**
 * Base activity that requests runtime permissions and handles the user's response.
 */
public abstract class RequestPermissionsBaseActivity extends Activity  {

    /**
     * The intent of the screen that asked for permissions, restarted once every failure-counting
     * permission is granted. It stays null when the extra is absent.
     */
    private Intent previousIntent;
    /**
     * Marks a request started for background work; a denial then leads to the settings dialog
     * instead of the landing page.
     */
    private boolean fromNotificationService = false;
    /**
     * Set when the rationale dialog was shown for a notification-service request. On the next
     * denial that would show the settings dialog, the activity finishes instead, so the user sees
     * only one prompt.
     */
    private boolean pendingSettingsReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugFlags.debugLog) Logger.debug("RequestPermissionsActivityBase", "onCreate>");
        Intent intent = getIntent();
        if (null != intent) {
            Bundle data = intent.getExtras();
            if (null != data) {
                 previousIntent = (Intent) data.get("previous_intent");
                 // The key spelling must match the one written in startPermissionActivity, or the
                 // flag always reads false.
                 fromNotificationService = intent.getBooleanExtra("notificaiton_service", false); 
            } else {
                // With no extras, the method returns before the theme is set and before any
                // permission is requested.
                return;
            }
        } else {
            return;
        }

        ThemeUtil.initTheme(this);
        
        // Permissions are only requested on first creation. A recreated activity with saved state
        // does not issue a second request.
        if (savedInstanceState == null) {
            try {
                requestDesiredPermissions();
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A runtime failure while requesting closes this screen instead of leaving it
                // empty.
                finish();
            }
        }
    }
    
    /**
     * Fetches the permissions whose denial counts as a failure.
     */
    protected abstract String[] getRequestedPermissions();

    /**
     * Fetches the permissions to request.
     */
    protected abstract String[] getDesiredPermissions();

    /**
     * Will launch the activity to request runtime permissions only if the user does not
     * already have the permissions required. If they have they required permissions then nothing
     * happens and this function returns false.
     */
    protected static boolean startPermissionActivity(Activity activity,
            String[] permissions, boolean isFromNotificationService, Class<?> requestActivity) {
        // Every listed permission must already be held; otherwise the request screen is launched.
        boolean mHasPermissions = PermissionUtils.hasPermissions(activity, permissions);
        if (DebugFlags.debugLog) Logger.debug("RequestPermissionsActivityBase", "startPermissionActivity> hasPermissions: " + mHasPermissions);
        if (!mHasPermissions) {
            // launch the permission prompt
            Intent newIntent = new Intent(activity, requestActivity);
            // The caller's own intent travels along so it can be relaunched after a grant.
            newIntent.putExtra("previous_intent", activity.getIntent());
            newIntent.putExtra("notificaiton_service", isFromNotificationService);
            activity.startActivity(newIntent);
            // The caller is finished right after the request screen starts, so the request screen
            // replaces it.
            activity.finish();
            return true;
        } else {
            // Permissions were flagged as missing earlier: notify the directory change once and clear the flag
            SharedPreferences miss_permission = activity.getSharedPreferences("FOTA_flag", Context.MODE_PRIVATE);
            boolean need_show_dialog = miss_permission.getBoolean("miss_permissions", false);
            if (need_show_dialog) {
                try {
                    // If this throws, the flag is not cleared, so the notification is tried again
                    // on the next call that finds the permissions held.
                    ContactsContract.Directory.notifyDirectoryChange(activity.getContentResolver());
                    SharedPreferences postFota = activity.getSharedPreferences("FOTA_flag", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = postFota.edit();
                    editor.putBoolean("miss_permissions", false);
                    editor.commit();
                    if (DebugFlags.debugLog) Logger.debug("RequestPermissionsActivityBase", "miss_permissions : false");
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }
        
        // False means nothing was launched: the permissions were already held.
        return false;                   
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // Only denials of permissions in getRequestedPermissions() count. Others in the desired
        // list may be refused without failing.
        boolean isAllGranted = isAllGranted(permissions, grantResults);

        if (DebugFlags.debugLog) Logger.debug("RequestPermissionsActivityBase", "onRequestPermissionsResult> isAllGranted: " + isAllGranted);

        if (isAllGranted) {
            // relaunch the previous intent
            if (previousIntent != null) {
                // setFlags replaces all of the intent's flags with NO_ANIMATION. Together with
                // overridePendingTransition(0, 0) below, this keeps the swap back to the earlier
                // screen free of animation.
                previousIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(previousIntent);
            } 
            finish();
            overridePendingTransition(0, 0);
            
        } else {
            if (fromNotificationService) {
                // The settings dialog is only considered when PermissionUtils says the settings
                // route applies to these permissions; otherwise the activity just finishes.
                boolean shouldDisplay = PermissionUtils.shouldShowAppSettings(this, permissions);
                if (shouldDisplay) {
                    if (pendingSettingsReturn) {
                        pendingSettingsReturn = false;
                        finish();
                    } else {
                        // The dialog gets the denied permission names so it can list them; its
                        // buttons open settings or finish.
                        Bundle args = new Bundle();
                        args.putStringArray("permission_desired", permissions);
                        DialogUtil.showDialogFragment(getFragmentManager(), 2034,
                                args, null, new SettingsDialogClickListener(this),
                                new FinishDialogClickListener(this),
                                new FinishDialogCancelListener(this));
                    }
                } else { 
                    finish();
                }
            } else { // foreground request: show the landing page
                // The full permissions array from the result goes to the landing page, including
                // any permissions that do not count as failure.
                Intent intent = new Intent(this, LandingPageActivity.class);
                intent.putExtra("permission_desired", permissions);
                startActivity(intent);
                finish();
            }
        }
    }

    private boolean isAllGranted(String[] permissions, int[] grantResults) {
        boolean isAllGranted = true;
        // A missing array counts as all granted.
        if (permissions == null || grantResults == null) {
            return isAllGranted;
        }
        // grantResults is read by the same index as permissions, because the framework delivers
        // the two as parallel arrays. Example: permissions [A, B], results [GRANTED, DENIED],
        // failure list [A] → B is not in the list, so the result is true.
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (isPermissionInList(permissions[i])) {
                    isAllGranted = false;
                    break;
                }
            }
        }
        return isAllGranted;
    }

    /**
     * request desired permissions
     */
    private void requestDesiredPermissions() {
        // A trace section is only opened when this debug flag is set. The finally block closes it
        // even if the request throws, so begin and end stay paired.
        if (DebugFlags.verboseCharsetLog) {
            Trace.beginSection("requestPermissions");
        }
        try {
            // The desired list is narrowed by PermissionUtils before the rationale check and the
            // request.
            String[] perms = PermissionUtils.getPermissionsToRequest(this, getDesiredPermissions());
            boolean shouldDisplay = PermissionUtils.shouldShowRationale(this, perms);
            if (shouldDisplay) {
                if (fromNotificationService) {
                    // Remembers that a rationale was shown, so a later denial skips the settings
                    // dialog.
                    pendingSettingsReturn = true;
                }
                Bundle args = new Bundle();
                args.putStringArray("permission_desired", perms);
                DialogUtil.showDialogFragment(getFragmentManager(), 2033,
                                args, null, new RetryPermissionClickListener(this, perms), null,
                                new RequestCancelListener(this));
            } else {
                // Request code 1 is the same code the retry button in the rationale dialog uses.
                requestPermissions(perms, 1);
            }
        } finally {
            if (DebugFlags.verboseCharsetLog) {
                Trace.endSection();
            }
        }
    }

    private boolean isPermissionInList(String permission) {
        // A linear search through the failure list, run once per denied permission.
        return Arrays.asList(getRequestedPermissions()).contains(permission);
    }        
}
