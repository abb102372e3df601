/*
 * Wraps Android runtime-permission checks and requests, and builds the text shown in permission
 * prompts. addRuntimePermission works only with an Activity that implements
 * RuntimePermissionHelper, which stores a callback and a pending flag for each request code. The
 * check methods report which permissions are missing and whether the system would show a
 * rationale, which decides between explaining the need and sending the user to the app's settings
 * page through openAppSettings. The three text builders sort permissions into contacts, storage,
 * calendar and phone groups, and return null for a null context or a null or empty array.
 */
package com.htc.android.mail.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Trace;
import android.provider.Settings;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class PermissionUtils {

    /**
     * Adds nothing to Runnable; subclasses supply the action, and addRuntimePermission stores it
     * against a request code through setRequestCallback.
     */
    public abstract static class ActionRunnable implements Runnable {
    }

    /**
     * Contract an Activity must implement before addRuntimePermission will request anything; every
     * call is keyed by request code, so several outstanding requests are tracked separately.
     */
    public interface RuntimePermissionHelper {
        void setRequestCallback(int requestCode, ActionRunnable actionRunnable);
        void setRequestPending(int requestCode, boolean pending);
        boolean isRequestPending(int requestCode);
    }

    public static void addRuntimePermission(Activity activity, String[] permissions, int requestCode, ActionRunnable actionRunnable) {
        if (activity != null && activity instanceof RuntimePermissionHelper) {
            ((RuntimePermissionHelper) activity).setRequestCallback(requestCode, actionRunnable);
            // The callback is registered before the request is issued so it is already stored when
            // the result comes back for this request code; the pending flag is set afterwards.
            activity.requestPermissions(permissions, requestCode);
            ((RuntimePermissionHelper) activity).setRequestPending(requestCode, true);
        }
        else {
            // Reached for a null activity or one without the helper interface: no request is made
            // and the action is never run, only a debug line is logged.
            if (MailSettings.debugLog) {
                Logger.debug("RequestPermissionUtil", "addRuntimePermission> not implement RuntimePermissionHelper");
            }
        }
    }

    /**
     * Returns true only if every listed permission is granted, stopping at the first denied one; a
     * null context gives false, while a non-null context with a null or empty array gives true
     * because nothing is checked.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean b = false;
        if (context != null) {
            b = true;
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    final int status = context.checkSelfPermission(permissions[i]);
                    if (status != PackageManager.PERMISSION_GRANTED) {
                        b = false;
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Same result as hasPermissions, but it is wrapped in a systrace section named "hasPermission"
     * when MailSettings.verboseCharsetLog is set.
     */
    public static boolean hasPermissionsTraced(Context context, String[] permissions) {
        if (MailSettings.verboseCharsetLog) {
            Trace.beginSection("hasPermission");
        }

        // The finally block closes the section even if the check throws, and it tests the same
        // flag as the begin call so the two stay paired.
        try {
            return PermissionUtils.hasPermissions(context, permissions);
        } finally {
            if (MailSettings.verboseCharsetLog) {
                Trace.endSection();
            }
        }
    }

    /**
     * True as soon as any permission reports no rationale, e.g. [A, B] with A=false returns true
     * without checking B; null activity or null/empty array returns false.
     */
    public static boolean shouldShowAppSettings(final Activity activity, final String[] permissions) {
        if (activity == null || permissions == null || permissions.length < 1) {
            return false;
        }

        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission) == false) { //Never ask again is checked! OR:first time run this permission.
                if (MailSettings.debugLog) {
                    Logger.debug("RequestPermissionUtil", "isNeverAskAgain> should show rationale permission: " + permission);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of shouldShowAppSettings: true as soon as any permission reports that a rationale
     * should be shown, false for null or empty input or when none does.
     */
    public static boolean shouldShowRationale(final Activity activity, final String[] permissions) {
        if (activity == null || permissions == null || permissions.length < 1) {
            return false;
        }

        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission) == true) {
                if (MailSettings.debugLog) {
                    Logger.debug("RequestPermissionUtil", "shouldShowRationale> should show rationale permission: " + permission);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the system details page for the given package; FLAG_ACTIVITY_NEW_TASK lets this start
     * from a Context that is not an Activity.
     */
    public static void openAppSettings(Context context, String pkgName) {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("package:" + pkgName));
        context.startActivity(i);
    }

    /**
     * Filters the array down to the permissions not yet granted, keeping their order, e.g. [A, B,
     * C] with only B granted gives [A, C]; the activity is queried once per entry.
     */
    public static String[] getPermissionsToRequest(Activity activity, String[] permissions) {
        ArrayList<String> permissionList = new ArrayList<String>();

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                final int status = activity.checkSelfPermission(permissions[i]);
                if(status != PackageManager.PERMISSION_GRANTED){
                    permissionList.add(permissions[i]);
                }
            }
        }
        // An all-granted, empty or null array is treated as a caller error and throws instead of
        // returning an empty array.
        if(permissionList.size() == 0) {
            throw new RuntimeException("Request permission activity was called even though all permissions are satisfied.");
        }

        return permissionList.toArray(new String[permissionList.size()]);
    }

    /**
     * Starts from the landing-page text and appends one "\n-" line per permission group, at most
     * once each, in order of first appearance; e.g. [READ_CONTACTS, WRITE_CONTACTS, CALL_PHONE]
     * yields the base text, then the contact label line, then the phone label line.
     */
    public static String generateLandingPageBody(Context context, String[] permissions) {
        String content = null;
        if (context == null || permissions == null || permissions.length < 1) {
            return content;
        }

        content = context.getString(R.string.permission_landing_page_content);
        if (permissions != null) {
            boolean isContactAppended   = false;
            boolean isPhoneAppended     = false;
            boolean isStorageAppended   = false;
            boolean isCalendarAppended  = false;
            // Each flag blocks a second line for its group; permissions outside the four groups
            // are logged and add no line.
            for (String permission : permissions) {
                if (Manifest.permission.READ_CONTACTS.equals(permission)
                        || Manifest.permission.WRITE_CONTACTS.equals(permission)
                        || Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                    if (isContactAppended == false) {
                        content += "\n-" + context.getString(R.string.sync_type_contact_label);
                        isContactAppended = true;
                    }
                } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    if (isStorageAppended == false) {
                        content += "\n-" + context.getString(R.string.common_nn_storage);
                        isStorageAppended = true;
                    }
                } else if (Manifest.permission.READ_CALENDAR.equals(permission)
                        || Manifest.permission.WRITE_CALENDAR.equals(permission)) {
                        if (isCalendarAppended == false) {
                            content += "\n-" + context.getString(R.string.sync_type_calendar_label);
                            isCalendarAppended = true;
                        }
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)
                        || Manifest.permission.CALL_PHONE.equals(permission)) {
                    if (isPhoneAppended == false) {
                        content += "\n-" + context.getString(R.string.common_nn_phone);
                        isPhoneAppended = true;
                    }
                } else {
                    if (MailSettings.debugLog) {
                        Logger.debug("RequestPermissionUtil", "generateLandingPageBody>"+permission+"is not defined.");
                    }
                }
            }
        }
        return content;
    }

    /**
     * Builds the rationale text for the information dialog: one permission gets the
     * single-permission template filled with its group phrase, more than one gets the generic
     * multiple text.
     */
    public static String generateInformationDialogBody(Context context, String[] permissions) {
        String content = null;
        if (context == null || permissions == null || permissions.length < 1) {
            Logger.debug("RequestPermissionUtil", "generateInformaitonDialogBody>"+context+","+permissions);
            return content;
        }

        if (permissions != null) {
            // A single permission outside the four groups leaves content null, so the caller gets
            // null even though the input was non-empty.
            if (permissions.length == 1) {
                String permission = permissions[0];
                if (Manifest.permission.READ_CONTACTS.equals(permission)
                        || Manifest.permission.WRITE_CONTACTS.equals(permission)
                        || Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                    // Locale.US fixes the formatting rules of String.format; the inserted phrase
                    // still comes from the app's localized resources.
                    content = String.format(Locale.US, context.getString(R.string.permission_information_rational_single),
                            context.getString(R.string.permission_information_rational_contact));
                } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_information_rational_single),
                            context.getString(R.string.permission_information_rational_storage));
                } else if (Manifest.permission.READ_CALENDAR.equals(permission)
                        || Manifest.permission.WRITE_CALENDAR.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_information_rational_single),
                            context.getString(R.string.permission_information_rational_calendar));
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)
                        || Manifest.permission.CALL_PHONE.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_information_rational_single),
                            context.getString(R.string.permission_information_rational_phone));
                } else {
                    Logger.debug("RequestPermissionUtil", "generateInformaitonDialogBody>"+permission+"is not defined.");
                }
            } else if (permissions.length > 1) {
                // With several permissions the text names no group, whatever the permissions are.
                content = context.getString(R.string.permission_information_rational_multiple);
            }
        }
        return content;
    }

    /**
     * Same single/multiple logic as generateInformationDialogBody but with the go-to-settings
     * templates, and it reuses the group labels from the landing page, lower-cased.
     */
    public static String generateGotoSettingRationalBody(Context context, String[] permissions) {
        String content = null;
        if (context == null || permissions == null || permissions.length < 1) {
            Logger.debug("RequestPermissionUtil", "generateGotoSettingRationalBody>"+context+","+permissions);
            return content;
        }

        if (permissions != null) {
            if (permissions.length == 1) {
                String permission = permissions[0];
                if (Manifest.permission.READ_CONTACTS.equals(permission)
                        || Manifest.permission.WRITE_CONTACTS.equals(permission)
                        || Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                    // toLowerCase() without arguments uses the device default locale, so the
                    // label's case mapping follows the current language.
                    content = String.format(Locale.US, context.getString(R.string.permission_goto_setting_rational_single),
                            context.getString(R.string.sync_type_contact_label).toLowerCase());
                } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_goto_setting_rational_single),
                            context.getString(R.string.common_nn_storage).toLowerCase());
                } else if (Manifest.permission.READ_CALENDAR.equals(permission)
                        || Manifest.permission.WRITE_CALENDAR.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_goto_setting_rational_single),
                            context.getString(R.string.sync_type_calendar_label).toLowerCase());
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)
                        || Manifest.permission.CALL_PHONE.equals(permission)) {
                    content = String.format(Locale.US, context.getString(R.string.permission_goto_setting_rational_single),
                            context.getString(R.string.common_nn_phone).toLowerCase());
                } else {
                    Logger.debug("RequestPermissionUtil", "generateGotoSettingRationalBody>"+permission+"is not defined.");
                }
            } else if (permissions.length > 1) {
                // Generic text for two or more permissions; a single unknown permission still
                // yields null above.
                content = context.getString(R.string.permission_goto_setting_rational_multiple);
            }
        }
        return content;
    }
}
