/*
 * Exposes vendor-specific device policy calls and constants of Android's DevicePolicyManager
 * through reflection. Static getters read int constants, such as request codes and status values,
 * from fields resolved once in a static initializer that runs only when FeatureCheck.isSupported()
 * reports support. Instance methods forward to methods on the device policy service obtained in
 * the constructor. Each looks its Method up by name and primitive parameter types on first use,
 * with no feature check, and caches it in a static field. Failures in the getters and setters are
 * reported as HtcDeviceException, apart from a null service.
 */
package com.htc.policy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.htc.common.FeatureCheck;
import com.htc.common.FeatureCheck.HtcDeviceException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around the vendor extensions of DevicePolicyManager.
 */
public class DevicePolicyHelper {
    /**
     * Shared by all instances because it is static. Each constructor call replaces it, and every
     * setter invokes on whatever object was stored last.
     */
    private static Object policyService = null;
    /**
     * The Method caches start null and are filled on the first successful lookup. They are not
     * keyed by the service's class, so a cached Method is reused even if a later constructor
     * stores a different service object.
     */
    private static Method responseAsyncResultMethod = null;
    private static Method setAllowBrowserMethod = null;
    private static Method setAllowBTMethod = null;
    private static Method setAllowInternetSharingMethod = null;
    private static Method setAllowStorageCardMethod = null;
    private static Method setAllowTextMessagingMethod = null;
    private static Method setAllowWifiMethod = null;
    private static Method setPasswordAllowSimpleMethod = null;
    private static Method setPasswordComplexityMethod = null;
    private static Method setSDEncryptionEnabledMethod = null;
    // Declared but never used.
    private static Method reservedMethod = null;
    private static Method reservedExtraMethod = null;
    /**
     * Constant fields are resolved once in initFields; a null field means the constant was not
     * found, and its getter throws.
     */
    private static Field addEasAccountRequestCodeField = null;
    private static Field removeEasAccountRequestCodeField = null;
    private static Field getActiveSyncIdRequestCodeField = null;
    private static Field statusDisableField = null;
    private static Field statusHandsfreeOnlyField = null;
    private static Field statusAllowField = null;
    private static Field passwordQualityFingerprintField = null;
    private static Field passwordQualityLowerFingerprintField = null;

    static {
        initFields();
    }

    private static void initFields() {
        try {
            if (FeatureCheck.isSupported()) {
                // Unlike DpmErrorCodes, each constant gets its own try, so a missing name leaves
                // only that field null while the others are still resolved. Only a missing
                // DevicePolicyManager class leaves all of them null.
                Class<?> dpmClass = Class.forName("android.app.admin.DevicePolicyManager");
                try {
                    addEasAccountRequestCodeField = dpmClass.getField("REQUEST_CODE_ADD_EAS_ACCOUNT");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    removeEasAccountRequestCodeField = dpmClass.getField("REQUEST_CODE_REMOVE_EAS_ACCOUNT");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    getActiveSyncIdRequestCodeField = dpmClass.getField("REQUEST_CODE_GET_ACTIVE_SYNC_ID");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    statusDisableField = dpmClass.getField("STATUS_DISABLE");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    statusHandsfreeOnlyField = dpmClass.getField("STATUS_HANDSFREE_ONLY");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    statusAllowField = dpmClass.getField("STATUS_ALLOW");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    passwordQualityFingerprintField = dpmClass.getField("PASSWORD_QUALITY_FINGERPRINT");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    passwordQualityLowerFingerprintField = dpmClass.getField("PASSWORD_QUALITY_LOWER_FINGERPRINT");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClassNotFoundException e) {
            // Printed only; callers learn of the failure through HtcDeviceException when they call
            // a getter.
            e.printStackTrace();
        }
    }

    /**
     * Reads the constant with getInt(null), which works because the argument is ignored for static
     * fields. If the field were an instance field, the resulting NullPointerException would be
     * wrapped in HtcDeviceException by the catch.
     */
    public static int getAddEasAccountRequestCode() throws HtcDeviceException {
        if (addEasAccountRequestCodeField == null) {
            throw new HtcDeviceException();
        }
        try {
            return addEasAccountRequestCodeField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getRemoveEasAccountRequestCode() throws HtcDeviceException {
        if (removeEasAccountRequestCodeField == null) {
            throw new HtcDeviceException();
        }
        try {
            return removeEasAccountRequestCodeField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getGetActiveSyncIdRequestCode() throws HtcDeviceException {
        if (getActiveSyncIdRequestCodeField == null) {
            throw new HtcDeviceException();
        }
        try {
            return getActiveSyncIdRequestCodeField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    /**
     * Same null check and getInt(null) read as the request-code getters. The setAllow* methods
     * forward their int status unchecked, so any range check on these values is left to the
     * service.
     */
    public static int getStatusDisable() throws HtcDeviceException {
        if (statusDisableField == null) {
            throw new HtcDeviceException();
        }
        try {
            return statusDisableField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getStatusHandsfreeOnly() throws HtcDeviceException {
        if (statusHandsfreeOnlyField == null) {
            throw new HtcDeviceException();
        }
        try {
            return statusHandsfreeOnlyField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    public static int getStatusAllow() throws HtcDeviceException {
        if (statusAllowField == null) {
            throw new HtcDeviceException();
        }
        try {
            return statusAllowField.getInt(null);
        } catch (Exception e) {
            throw new HtcDeviceException(e.toString());
        }
    }

    /**
     * Asks the Context for the service registered under "device_policy", the DevicePolicyManager
     * service name, and stores it in the shared static field. If that lookup returns null, later
     * setters fail with a NullPointerException from getClass, which none of their catch clauses
     * handle.
     */
    public DevicePolicyHelper(Context context) {
        policyService = context.getSystemService("device_policy");
    }

    public void responseAsyncResult(int requestCode, int resultCode, Intent data) throws HtcDeviceException {
        try {
            // Integer.TYPE is the primitive int class, so the lookup only matches a method
            // declared with int parameters. getMethod also finds only public methods, including
            // inherited ones.
            if (responseAsyncResultMethod == null) {
                responseAsyncResultMethod = policyService.getClass().getMethod("responseAsyncResult", Integer.TYPE, Integer.TYPE, Intent.class);
            }
            // invoke boxes requestCode and resultCode, and the runtime unboxes them to match the
            // int parameters. Any exception thrown by the service itself arrives as
            // InvocationTargetException and is reported only by its type name in the new message.
            responseAsyncResultMethod.invoke(policyService, requestCode, resultCode, data);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            // A missing method yields an exception with no message, and the cache stays null, so
            // the lookup is retried on every later call.
            throw new HtcDeviceException();
        }
    }

    /**
     * Resolves setAllowBrowser(ComponentName, int) lazily on the stored service and forwards admin
     * and status unchanged. For example, the first call resolves and caches the Method, and a
     * second call goes straight to invoke.
     */
    public void setAllowBrowser(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowBrowserMethod == null) {
                setAllowBrowserMethod = policyService.getClass().getMethod("setAllowBrowser", ComponentName.class, Integer.TYPE);
            }
            setAllowBrowserMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * The setters differ only in the target name and share the caching pattern. Each has its own
     * cache field, so a NoSuchMethodException for one leaves the others unaffected.
     */
    public void setAllowBT(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowBTMethod == null) {
                setAllowBTMethod = policyService.getClass().getMethod("setAllowBT", ComponentName.class, Integer.TYPE);
            }
            setAllowBTMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    public void setAllowInternetSharing(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowInternetSharingMethod == null) {
                setAllowInternetSharingMethod = policyService.getClass().getMethod("setAllowInternetSharing", ComponentName.class, Integer.TYPE);
            }
            setAllowInternetSharingMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    public void setAllowStorageCard(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowStorageCardMethod == null) {
                setAllowStorageCardMethod = policyService.getClass().getMethod("setAllowStorageCard", ComponentName.class, Integer.TYPE);
            }
            setAllowStorageCardMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * status is an int on both sides. A value the service rejects surfaces as
     * InvocationTargetException, not IllegalArgumentException, because invoke throws the latter
     * only for an argument type or count mismatch.
     */
    public void setAllowTextMessaging(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowTextMessagingMethod == null) {
                setAllowTextMessagingMethod = policyService.getClass().getMethod("setAllowTextMessaging", ComponentName.class, Integer.TYPE);
            }
            setAllowTextMessagingMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * policyService and the cached Method are static, so calling this on any instance acts on the
     * service stored by the most recent constructor call, not necessarily the one from this
     * instance's Context.
     */
    public void setAllowWifi(ComponentName admin, int status) throws HtcDeviceException {
        try {
            if (setAllowWifiMethod == null) {
                setAllowWifiMethod = policyService.getClass().getMethod("setAllowWifi", ComponentName.class, Integer.TYPE);
            }
            setAllowWifiMethod.invoke(policyService, admin, status);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * Looked up with Boolean.TYPE, so the target must take a primitive boolean; invoke unboxes the
     * boxed allow value.
     */
    public void setPasswordAllowSimple(ComponentName admin, boolean allow) throws HtcDeviceException {
        try {
            if (setPasswordAllowSimpleMethod == null) {
                setPasswordAllowSimpleMethod = policyService.getClass().getMethod("setPasswordAllowSimple", ComponentName.class, Boolean.TYPE);
            }
            setPasswordAllowSimpleMethod.invoke(policyService, admin, allow);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * level is forwarded as an int with no range check here; any validation happens in the
     * service.
     */
    public void setPasswordComplexity(ComponentName admin, int level) throws HtcDeviceException {
        try {
            if (setPasswordComplexityMethod == null) {
                setPasswordComplexityMethod = policyService.getClass().getMethod("setPasswordComplexity", ComponentName.class, Integer.TYPE);
            }
            setPasswordComplexityMethod.invoke(policyService, admin, level);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }

    /**
     * The name looked up on the service is setSDEncryptionEnable, which differs from this
     * wrapper's own name. The required flag must match a primitive boolean parameter.
     */
    public void setSDEncryptionEnabled(ComponentName admin, boolean required) throws HtcDeviceException {
        try {
            if (setSDEncryptionEnabledMethod == null) {
                setSDEncryptionEnabledMethod = policyService.getClass().getMethod("setSDEncryptionEnable", ComponentName.class, Boolean.TYPE);
            }
            // required is boxed for invoke and unboxed to the boolean parameter; the method's
            // return value, if any, is discarded.
            setSDEncryptionEnabledMethod.invoke(policyService, admin, required);
        } catch (IllegalAccessException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HtcDeviceException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            throw new HtcDeviceException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HtcDeviceException();
        }
    }
}
