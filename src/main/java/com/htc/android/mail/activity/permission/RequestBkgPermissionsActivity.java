package com.htc.android.mail.activity.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.BackgroundPermissionHelper;

/**
 * Activity that requests runtime permissions on behalf of background work. Checks to see if the app
 * has the appropriate permissions and requests them if they are missing.
 */
public class RequestBkgPermissionsActivity extends RequestPermissionsBaseActivity {

    /**
     * These are static, so the values outlive the instance and are shared by every instance of
     * this class.
     */
    private static String[] grantedPermissions = new String[0];
    private static String[] requiredPermissions = new String[0];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra(BackgroundPermissionHelper.EXTRA_PERMISSIONS);
        // Without the extra, nothing is requested and the activity stays open.
        if (null != permissions) {
            // The helper is notified before the request starts so it can track the in-flight
            // request.
            BackgroundPermissionHelper.onRequestStarted(this);
            grantedPermissions = permissions;
            // Both lists get the same array, so any denied permission in it counts as a failure.
            requiredPermissions = permissions;
            // A false result means every permission is already held, so there is nothing to prompt
            // for and this screen closes.
            if (!startBackgroundPermissionRequest(this, grantedPermissions, requiredPermissions, true)) {
                finish();
            }
        }
    }

    /**
     * Return the permissions whose denial counts as a failure.
     */
    @Override
    protected String[] getRequestedPermissions() {
        return grantedPermissions;
    }

    /**
     * Return the permissions to request.
     */
    @Override
    protected String[] getDesiredPermissions() {
        return requiredPermissions;
    }

    /**
     * Will launch the activity to request runtime permissions only if the user does not
     * already have the permissions required.  If they have they required permissions then nothing
     * happens and this function returns false. 
     */
    public static boolean startBackgroundPermissionRequest(Activity currentActivity,
            String[] permissions,
            String[] permissionsRequired,
            boolean isFromNotificationService) {
        // Only the first array decides whether a prompt is needed; the required list is not passed
        // on.
        return startPermissionActivity(currentActivity, permissions, isFromNotificationService, RequestBkgPermissionsActivity.class);        
    }
}
