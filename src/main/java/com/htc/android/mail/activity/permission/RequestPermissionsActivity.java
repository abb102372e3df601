package com.htc.android.mail.activity.permission;

import android.app.Activity;

public class RequestPermissionsActivity extends RequestPermissionsBaseActivity {

    /**
     * These are static because the launching code stores them before the new instance exists, and
     * that instance reads them back through the getters.
     */
    private static String[] grantedPermissions = new String[0];
    private static String[] requiredPermissions = new String[0];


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
    public static boolean startPermissionRequest(Activity currentActivity,
            String[] permissions,
            String[] permissionsRequired) {
        
        
        // Either array may be null or empty. A request starts if at least one of them has entries.
        boolean hasPermissions = (permissions != null && permissions.length > 0);
        boolean hasRequiredPermissions = (permissionsRequired != null && permissionsRequired.length > 0);
        if (hasPermissions || hasRequiredPermissions) {
            // These must be stored before the launch so the new instance sees them.
            grantedPermissions = permissions;
            requiredPermissions = permissionsRequired;
            // The check for already-held permissions uses only the first array.
            return startPermissionActivity(currentActivity, permissions, false, RequestPermissionsActivity.class);
        } else {
            return false;
        }
        
    }
}
