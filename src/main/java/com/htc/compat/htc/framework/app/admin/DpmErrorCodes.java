/*
 * Reads the constants of com.htc.app.admin.DpmErrorCode by reflection, with no compile-time
 * reference to that class. A static initializer resolves the class and its ten public fields once,
 * but only when FeatureCheck.isSupported() reports support. Each getter then reads its cached
 * Field as an int or a String. A getter whose Field or class was not resolved throws
 * HtcDeviceException instead of returning a default, so callers must treat that exception as the
 * value being unavailable on the device.
 */
package com.htc.compat.htc.framework.app.admin;

import com.htc.common.FeatureCheck;
import com.htc.common.FeatureCheck.HtcDeviceException;

import java.lang.reflect.Field;

/**
 * Reflective access to the constants of com.htc.app.admin.DpmErrorCode.
 */
public class DpmErrorCodes {
    /**
     * Resolved class. It stays null if the feature check fails or the class is absent, and every
     * getter tests it alongside its own field.
     */
    private static Class dpmErrorCodeClass = null;
    private static Field actionDpmErrorStatusField = null;
    private static Field dpmErrorAddEasAccountSuccessField = null;
    private static Field dpmErrorEasAcctAddFailedField = null;
    private static Field dpmErrorEasAcctAlreadyExistsField = null;
    private static Field dpmErrorEasAcctDeleteFailedField = null;
    private static Field dpmErrorEasGetActivesyncIdFailedField = null;
    private static Field dpmErrorGetActiveSyncIdSuccessField = null;
    private static Field dpmErrorRemoveEasAccountSuccessField = null;
    private static Field extraActiveSyncDeviceIdField = null;
    private static Field extraErrorCodeField = null;

    static {
        // Runs once, when the class is first initialized, so the lookups finish before any getter
        // can run and are never retried.
        initFields();
    }

    private static void initFields() {
        // One try covers every lookup. If getField throws for one name, the fields assigned before
        // it keep their values and all later ones stay null, so only the getters for the later
        // names fail.
        try {
            if (FeatureCheck.isSupported()) {
                dpmErrorCodeClass = Class.forName("com.htc.app.admin.DpmErrorCode");
                actionDpmErrorStatusField = dpmErrorCodeClass.getField("ACTION_DPM_ERROR_STATUS");
                dpmErrorAddEasAccountSuccessField = dpmErrorCodeClass.getField("DPM_ERROR_ADD_EAS_ACCOUNT_SUCCESS");
                dpmErrorEasAcctAddFailedField = dpmErrorCodeClass.getField("DPM_ERROR_EAS_ACCT_ADD_FAILED");
                dpmErrorEasAcctAlreadyExistsField = dpmErrorCodeClass.getField("DPM_ERROR_EAS_ACCT_ALREADY_EXISTS");
                dpmErrorEasAcctDeleteFailedField = dpmErrorCodeClass.getField("DPM_ERROR_EAS_ACCT_DELETE_FAILED");
                dpmErrorEasGetActivesyncIdFailedField = dpmErrorCodeClass.getField("DPM_ERROR_EAS_GET_ACTIVESYNC_ID_FAILED");
                dpmErrorGetActiveSyncIdSuccessField = dpmErrorCodeClass.getField("DPM_ERROR_GET_ACTIVE_SYNC_ID_SUCCESS");
                dpmErrorRemoveEasAccountSuccessField = dpmErrorCodeClass.getField("DPM_ERROR_REMOVE_EAS_ACCOUNT_SUCCESS");
                extraActiveSyncDeviceIdField = dpmErrorCodeClass.getField("EXTRA_ACTIVE_SYNC_DEVICE_ID");
                extraErrorCodeField = dpmErrorCodeClass.getField("EXTRA_ERROR_CODE");
            }
        } catch (ClassNotFoundException e) {
            // Errors are only printed; the null fields left behind are what signal the failure to
            // the getters.
            e.printStackTrace();
        } catch (NoSuchFieldException e2) {
            e2.printStackTrace();
        }
    }

    public static String getActionDpmErrorStatus() throws HtcDeviceException {
        // Checks both the field and the class, so an unsupported device yields HtcDeviceException
        // rather than a NullPointerException from the reflective call.
        if (actionDpmErrorStatusField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            // For a static field, Field.get ignores its object argument, so passing the Class
            // object has no effect. The cast sits inside the try, so a field whose value is not a
            // String surfaces as HtcDeviceException carrying the ClassCastException text.
            return (String) actionDpmErrorStatusField.get(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    /**
     * Same pattern as the String getters, but Field.getInt widens byte, short and char values to
     * int and throws IllegalArgumentException for other types, which the catch turns into
     * HtcDeviceException.
     */
    public static int getDpmErrorAddEasAccountSuccess() throws HtcDeviceException {
        if (dpmErrorAddEasAccountSuccessField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorAddEasAccountSuccessField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorEasAcctAddFailed() throws HtcDeviceException {
        if (dpmErrorEasAcctAddFailedField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorEasAcctAddFailedField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorEasAcctAlreadyExists() throws HtcDeviceException {
        if (dpmErrorEasAcctAlreadyExistsField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorEasAcctAlreadyExistsField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorEasAcctDeleteFailed() throws HtcDeviceException {
        if (dpmErrorEasAcctDeleteFailedField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorEasAcctDeleteFailedField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorEasGetActivesyncIdFailed() throws HtcDeviceException {
        if (dpmErrorEasGetActivesyncIdFailedField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorEasGetActivesyncIdFailedField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorGetActiveSyncIdSuccess() throws HtcDeviceException {
        if (dpmErrorGetActiveSyncIdSuccessField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorGetActiveSyncIdSuccessField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getDpmErrorRemoveEasAccountSuccess() throws HtcDeviceException {
        if (dpmErrorRemoveEasAccountSuccessField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return dpmErrorRemoveEasAccountSuccessField.getInt(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static String getExtraActiveSyncDeviceId() throws HtcDeviceException {
        if (extraActiveSyncDeviceIdField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return (String) extraActiveSyncDeviceIdField.get(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    /**
     * Like the other getters, this one reads the field again on every call rather than caching the
     * value.
     */
    public static String getExtraErrorCode() throws HtcDeviceException {
        if (extraErrorCodeField == null || dpmErrorCodeClass == null) {
            throw new HtcDeviceException();
        }
        try {
            return (String) extraErrorCodeField.get(dpmErrorCodeClass);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }
}
