/*
 * Builds the device details an EAS account reports to its server: a device ID, a device type, the
 * model, a friendly name, the OS version and masked phone number and IMEI. Model, type and
 * friendly name come first from a mail customization bundle, loaded once into a shared
 * DeviceCustomization, and otherwise from Build values with a "NotAvailable" fallback. The device
 * ID is either the raw IMEI, when customization asks for it, or a hashed string built from the
 * user serial number and an IMEI, serial or random UUID. The customization, model and device ID
 * are cached in static fields after the first call that sets them.
 */
package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.android.mail.CustomizationProvider;
import com.htc.android.mail.eassvc.core.data.DeviceInformation;
import com.htc.android.mail.util.MailAccountCustomization;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceInfo {
    private static final String LOG_TAG = "DeviceInfo";
    private static final Charset utf8Charset = Charset.forName("UTF-8");
    private static final int MAX_ID_COUNT = 25;
    private static final int UUID_LENGTH = 19;
    private static final int HASH_MIN_LENGTH = 11;
    private static final int IMEI_VALID_MIN_LENGTH = 14;
    private static final String INVALID_IMEI_DIGITS_DEFAULT_LEVEL = "00000000000000";
    private static final String INVALID_IMEI_DIGITS_HTCMAIL_LEVEL = "000000000000000";
    private static final String DEFAULT_NO_AVAILABLE_VALUE = "NotAvailable";
    private static final String PREFIX = "HTC";

    /**
     * Created lazily by hasCustomValue on first use and never reloaded, so later changes to the
     * customization data are not picked up in this process.
     */
    private static DeviceCustomization customization = null;

    /**
     * Cached by getDeviceId; recomputed only while it is null or empty.
     */
    private static String deviceId = null; /*IMEI or Unique ID(Build.Serial,UUID)*/
    private static String cachedDeviceModel = null; /*Build.MODEL or customized model*/

    /**
     * Holds the three optional overrides read from the customization bundle; any field stays null
     * when the bundle or its nested keys are missing.
     */
    private static class DeviceCustomization {
        public String deviceModel = null;
        public String deviceFriendlyName = null;
        public String deviceName = null;

        public DeviceCustomization(final Context context) {
            loadCustomization(context);
        }

        /**
         * Walks the nested bundles in order (customization data, then "eas_sync_option", then
         * "plenty_set1") and returns early at the first missing level, leaving all three fields
         * null.
         */
        private void loadCustomization(final Context context) {
            CustomizationProvider provider = new CustomizationProvider();
            Bundle hashData = provider.getMailCustomizationData(context);

            if (hashData == null) {
                EasLog.logInfo(LOG_TAG, "getMailCustomizationData() failed.");
                return;
            }

            Bundle easData = hashData.getBundle("eas_sync_option");

            if (easData == null) {
                EasLog.logInfo(LOG_TAG, "No eas_sync_option exists.");
                return;
            }

            Bundle settingSetData = easData.getBundle("plenty_set1");
            if (settingSetData == null) {
                EasLog.logInfo(LOG_TAG, "No elements exist.");
                return;
            }

            // Model
            deviceModel = settingSetData.getString("deviceModel");

            deviceFriendlyName = settingSetData.getString("deviceFriendName");

            // Device Name and type
            deviceName = settingSetData.getString("deviceName");
        }
    }

    /**
     * Selects which override to test by flag: 0 checks deviceModel, 1 deviceName, 2
     * deviceFriendlyName; any other flag returns false. Only null counts as absent, so an empty
     * customized string still counts as present.
     */
    private static boolean hasCustomValue(int flag, final Context context) {
        boolean hasModel = false;

        if (customization == null) {
            customization = new DeviceCustomization(context);
        }

        switch (flag) {
        case 0:
            hasModel = (customization.deviceModel != null);
            break;
        case 1:
            hasModel = (customization.deviceName != null);
            break;
        case 2:
            hasModel = (customization.deviceFriendlyName != null);
            break;
        }

        return hasModel;
    }

    /**
     * The customized device name is filtered through getAlphanumericString with no empty check;
     * the model branch falls back to "NotAvailable" when the filtered model is empty.
     */
    public static final String getDeviceType(final Context context) {
        String strDeviceType = null;
        if (hasCustomValue(1, context)) {
            EasLog.logDebug(LOG_TAG,
                    "getDeviceType: use customized deviceName="
                            + customization.deviceName);
            strDeviceType = EasCommonUtil
                    .getAlphanumericString(customization.deviceName);
        } else {
            strDeviceType = EasCommonUtil
                    .getAlphanumericString(getDeviceModel(context, true));

            EasLog.logDebug(LOG_TAG, "getDeviceType: use deviceModel:"
                    + strDeviceType);
            // below case is used to check rather defaultValue or a illegal
            // value.
            if (TextUtils.isEmpty(strDeviceType)) {
                EasLog.logError(LOG_TAG, "getDeviceType is null");
                strDeviceType = DEFAULT_NO_AVAILABLE_VALUE;
            }
        }
        return strDeviceType;
    }

    /**
     * Unlike getDeviceType, the customized friendly name is returned unfiltered, and the fallback
     * uses the model with isNumbersOnly false.
     */
    private static String getDeviceFriendlyName(final Context context) {
        String strFriendlyName = null;
        if (hasCustomValue(2, context)) {
            EasLog.logDebug(LOG_TAG,
                    "getDeviceFriendlyName return customize name:"
                            + customization.deviceFriendlyName);
            strFriendlyName = customization.deviceFriendlyName;
        } else {
            strFriendlyName = getDeviceModel(context, false);
            EasLog.logDebug(LOG_TAG,
                    "getDeviceFriendlyName, use device model:"
                    + strFriendlyName);
            // below case is used to check rather defaultValue or a illegal
            // value.
            if (TextUtils.isEmpty(strFriendlyName)) {
                EasLog.logError(LOG_TAG, "deviceFriendlyName is null");
                strFriendlyName = DEFAULT_NO_AVAILABLE_VALUE;
            }
        }
        return strFriendlyName;
    }

    /**
     * Resolves the model once and caches it: the customized model if present, else Build.MODEL,
     * else strDefaultValue when Build.MODEL is empty or "unknown". Because the cache holds
     * whatever default the first caller passed, a later call with a different strDefaultValue does
     * not change the cached model.
     */
    public static final String getDeviceModel(final Context context,
            final boolean isNumbersOnly, final String strDefaultValue) {
        if (EasLog.debugEnabled) {
            EasLog.logDebug(LOG_TAG, "getDeviceModel: numberAlphabet="
                    + isNumbersOnly + ", default=" + strDefaultValue);
        }
        if (cachedDeviceModel == null) {
            if (hasCustomValue(0, context)) {
                cachedDeviceModel = customization.deviceModel;
                EasLog.logDebug(LOG_TAG,
                        "getDeviceModel, use customized data:"
                                + cachedDeviceModel);
            } else {
                cachedDeviceModel = Build.MODEL;
                EasLog.logDebug(LOG_TAG,
                        "getDeviceModel, use Build.MODEL:" + cachedDeviceModel);
                if (TextUtils.isEmpty(cachedDeviceModel)
                        || "unknown".equals(cachedDeviceModel)) {
                    EasLog.logError(LOG_TAG,
                            "getDeviceModel: DeviceModel is invalid, use default value");
                    cachedDeviceModel = strDefaultValue;
                }
            }
        }

        String strValue = cachedDeviceModel;
        // The filtering applies only to the returned copy, so the cache keeps the unfiltered model
        // for callers that pass false; an empty filtered result falls back to strDefaultValue.
        if (isNumbersOnly) {
            strValue = EasCommonUtil.getAlphanumericString(cachedDeviceModel);
            // below case is used to check rather defaultValue or a illegal
            // value.
            if (TextUtils.isEmpty(strValue)) {
                EasLog.logError(LOG_TAG,
                        "getDeviceModel: getAlphanumericString=null, use default value");
                strValue = strDefaultValue;
            }
        }

        return strValue;
    }

    /**
     * Convenience overload that uses "NotAvailable" as the default.
     */
    public static final String getDeviceModel(final Context context,
            final boolean isNumbersOnly) {

        return getDeviceModel(context, isNumbersOnly, DEFAULT_NO_AVAILABLE_VALUE);
    }

    private static final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Without the phone permission, or when the line number is empty, the result is
     * "NotAvailable".
     */
    private static final String getPhoneNumber(final Context context) {
        TelephonyManager tpm = null;
        if (EasSvcHelper.hasPermission(context, EasSvcHelper.phonePermission)) {
            tpm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            EasLog.logInfo(LOG_TAG, "getPhoneNumber: has phone permission.");
        } else {
            EasLog.logInfo(LOG_TAG,
                    "getPhoneNumber: haven't phone permission.");
        }
        StringBuilder sb = new StringBuilder();
        if (tpm != null) {
            String strPhoneNumber = tpm.getLine1Number();
            if (!TextUtils.isEmpty(strPhoneNumber)) {
                final int phoneNumberLength = strPhoneNumber.length();

                // Numbers of 4 or more characters keep only their last four digits behind six
                // stars, so "123456789012" becomes "******9012"; the length-zero test is
                // unreachable here because the number was already checked non-empty.
                if ((phoneNumberLength >= IMEI_VALID_MIN_LENGTH - 10)
                        || (phoneNumberLength <= 0)) {
                    if (phoneNumberLength < 4) {
                        sb.append(DEFAULT_NO_AVAILABLE_VALUE);
                    } else {
                        sb.append("******").append(
                                strPhoneNumber
                                        .substring(strPhoneNumber.length() - 4));
                    }
                } else {
                    // Shorter numbers are left-padded with stars to ten characters, so "123"
                    // becomes "*******123".
                    final int paddingLength = 10 - phoneNumberLength;
                    for (int i = 0; i < paddingLength; i++) {
                        sb.append('*');
                    }
                    sb.append(strPhoneNumber);
                }
            } else {
                sb.append(DEFAULT_NO_AVAILABLE_VALUE);
            }
        } else {
            sb.append(DEFAULT_NO_AVAILABLE_VALUE);
        }
        return sb.toString();
    }

    /**
     * Gathers the five reported fields; each getter falls back on its own, so none of them throws
     * for a missing value.
     */
    public static DeviceInformation getDeviceInfo(final Context context) {
        DeviceInformation deviceInfo = new DeviceInformation();
        deviceInfo.os = "Android " + getOsVersion();
        deviceInfo.model = getDeviceModel(context, true);
        deviceInfo.phoneNumber = getPhoneNumber(context);
        deviceInfo.friendlyName = getDeviceFriendlyName(context);
        deviceInfo.imei = getMaskedImei(context);
        return deviceInfo;
    }

    /**
     * Return a device specific ID, cached after the first call.
     * 
     * @param context The context.
     * @return A unique device ID.
     */
    public static String getDeviceId(final Context context) {
        // When IMEI-as-ID is enabled, the raw IMEI is used as is, without hashing, and only an
        // invalid IMEI falls through to the hashed ID.
        if (TextUtils.isEmpty(deviceId)) {
            if (MailAccountCustomization.isImeiAsDeviceId()) {
                deviceId = getImei(context);
                EasLog.logInfo(LOG_TAG, "getDeviceId: use customize:"
                        + deviceId);
                // getImei can return null or "", both of which isValidImei rejects.
                if (!isValidImei(deviceId)) {
                    deviceId = buildDeviceId(context);
                }
            } else {
                deviceId = buildDeviceId(context);
            }
        }
        EasLog.logInfo(LOG_TAG, "getDeviceId:" + deviceId);
        // Guards the case where the built ID is still empty, so callers always get a non-empty
        // string.
        if (TextUtils.isEmpty(deviceId)) {
            EasLog.logError(LOG_TAG,
                    "sDeviceId is null");
            deviceId = DEFAULT_NO_AVAILABLE_VALUE;
        }
        return deviceId;
    }

    /**
     * Return a device specific string used as the postfix of the device ID:
     * the IMEI, else the serial number, else a random UUID.
     * 
     * @param context The context.
     * @return A device specific string.
     */
    private static String getDeviceIdPostfix(final Context context) {
        // Each source is tried in order, and the first one that passes its validity check wins;
        // the random UUID is the last resort and is always non-empty.
        String id = getImei(context);
        if (isValidImei(id)) {
            EasLog.logInfo(LOG_TAG, "getDeviceIdPostfix: use IMEI");
        } else {
            id = Build.SERIAL;
            if (isValidSerial(id)) {
                EasLog.logInfo(LOG_TAG,
                        "getDeviceIdPostfix: use serialNO");
            } else {
                id = randomUuid();
                EasLog.logInfo(LOG_TAG,
                        "getDeviceIdPostfix: use UUID:" + id);
            }
        }
        return id;
    }

    private static boolean isValidSerial(final String serial) {
        return (!TextUtils.isEmpty(serial) && !"unknown".equals(serial));
    }

    /**
     * An IMEI is accepted only if it is non-empty, differs from both placeholder constants and has
     * at least 14 characters.
     */
    public static boolean isValidImei(final String strImei) {
        return (!TextUtils.isEmpty(strImei)
                && !strImei.equals(INVALID_IMEI_DIGITS_DEFAULT_LEVEL)
                && !strImei.equals(INVALID_IMEI_DIGITS_HTCMAIL_LEVEL) && (strImei
                    .length() >= IMEI_VALID_MIN_LENGTH));
    }

    /**
     * Detects the '*' masking produced by getPhoneNumber and getMaskedImei.
     */
    public static boolean isMaskedNumber(final String number) {
        return (!TextUtils.isEmpty(number) && number.contains("*"));
    }

    /**
     * Returns the UserManager serial for the calling user, or 0 when the lookup throws, so the ID
     * still builds and then hashes "0".
     */
    private static long getSerialNumber(final Context context) {

        long serialNumber = 0;
        try {
            UserHandle myUserHandle = android.os.Process.myUserHandle();
            UserManager um = (UserManager) context
                    .getSystemService(Context.USER_SERVICE);
            serialNumber = um.getSerialNumberForUser(myUserHandle);
        } catch (Exception e) {
            serialNumber = 0;
            e.printStackTrace();
        }
        return serialNumber;
    }

    /**
     * Strips everything but ASCII letters and digits, then keeps at most the first 25 characters.
     */
    private static String toAlphanumeric(final String source) {
        String alphanumeric = source.replaceAll("[^a-zA-Z0-9]", "");
        return (alphanumeric.length() > MAX_ID_COUNT) ? alphanumeric
                .substring(0, MAX_ID_COUNT) : alphanumeric;
    }

    /**
     * The ID has the shape PREFIX + hash(user serial) + '.' + hash(postfix). With two 11-character
     * hashes that is 3 + 11 + 1 + 11 = 26 characters; toAlphanumeric then drops the dot, leaving
     * exactly 25, which equals MAX_ID_COUNT, so nothing is cut. An empty hash from a missing SHA-1
     * provider gives a shorter ID.
     */
    private static String buildDeviceId(final Context context) {
        long serialNumber = getSerialNumber(context);
        final String postfix = getDeviceIdPostfix(context);
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX).append(hashDeviceString(Long.toString(serialNumber)))
                .append('.').append(hashDeviceString(postfix));
        return toAlphanumeric(sb.toString());
    }

    /**
     * Returns "" when the phone permission is missing; with the permission, the value comes
     * straight from getDeviceId and may be null.
     */
    private static String getImei(final Context context) {
        String imei = "";
        if (EasSvcHelper.hasPermission(context, EasSvcHelper.phonePermission)) {
            TelephonyManager tpm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            EasLog.logInfo(LOG_TAG, "getDeviceIMEI: has phone permission.");
            imei = tpm.getDeviceId();
        } else {
            EasLog.logInfo(LOG_TAG,
                    "getDeviceIMEI: haven't phone permission.");
        }
        return imei;
    }

    /**
     * A valid IMEI has at least 14 characters, so taking the last four is always in range; the
     * result is twelve stars plus those four.
     */
    private static String getMaskedImei(final Context context) {
        String imei = getImei(context);
        if (!isValidImei(imei)) {
            return DEFAULT_NO_AVAILABLE_VALUE;
        } else {
            StringBuilder maskedResult = new StringBuilder();
            maskedResult.append("************").append(
                    imei.substring(imei.length() - 4));
            return maskedResult.toString();
        }
    }

    /**
     * Each byte is written without zero padding, so a byte below 0x10 gives a single digit; a
     * 20-byte SHA-1 digest therefore yields 20 to 40 hex characters.
     */
    private static String toHex(final byte[] text) {
        String hexText = "";
        if (text == null) {
            return hexText;
        }
        StringBuilder strBuilder = new StringBuilder();
        for (byte element : text) {
            strBuilder.append(Integer.toHexString(element & 0xFF));
        }
        hexText = strBuilder.toString();
        return hexText;
    }

    /**
     * Hashes the UTF-8 bytes of value with SHA-1 and keeps the first 11 hex characters. At least
     * 20 characters always come out, so the result is exactly 11 characters unless SHA-1 is
     * unavailable, in which case it is "".
     */
    private static String hashDeviceString(final String value) {
        String id = "";
        if (value == null) {
            return id;
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return id;
        }

        messageDigest.update(toUtf8Bytes(value));
        id = toHex(messageDigest.digest());
        id = truncate(id, HASH_MIN_LENGTH);
        return id;
    }

    /**
     * Returns the string unchanged when it has at most length characters, otherwise its first
     * length characters; null or a length below 1 gives "".
     */
    private static String truncate(final String string, final int length) {
        if ((string == null) || (length < 1)) {
            return "";
        }
        return (string.length() < (length + 1)) ? string : (string.substring(0,
                length));
    }

    /**
     * Charset.encode can return a buffer whose backing array is larger than the encoded data, so
     * only limit() bytes are copied out.
     */
    private static byte[] toUtf8Bytes(final String string) {
        byte[] bytes;
        if (string == null) {
            bytes = null;
        } else {
            ByteBuffer buffer = utf8Charset.encode(CharBuffer.wrap(string));
            bytes = new byte[buffer.limit()];
            buffer.get(bytes);
        }
        return bytes;
    }

    /**
     * A UUID string without dashes has 32 hex characters; keeping the first 19 gives the postfix.
     */
    private static String randomUuid() {
        // Remove unsupported characters
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        // Truncate to length
        if ((id != null) && (id.length() >= UUID_LENGTH)) {
            id = (id.substring(0, UUID_LENGTH));
        }
        return id;
    }
}
