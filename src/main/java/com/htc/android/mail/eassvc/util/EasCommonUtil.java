/*
 * Static helpers used by the Exchange sync service: they parse optional string values with
 * fallbacks, compare and trim strings and file names to byte limits, read string arrays from a
 * Parcel, and inspect device state such as screen, foreground process, running tasks, installed
 * packages, user serial and font or locale. A per-account marker file records a pass-certificate
 * flag, and HTTP 451 responses are turned into a SyncException after resetting contact sync tags.
 * Every method is independent and keeps no mutable state, so they can be called in any order.
 */
package com.htc.android.mail.eassvc.util;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.core.ScheduleManager;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.util.ScreenUtil;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.StatusLine;

public class EasCommonUtil {
    private static final boolean debugEnabled = EasLog.DEBUG;

    /**
     * A negative length marks a null array, matching Parcel.writeStringArray, which writes -1 for
     * null; otherwise exactly length strings are read in order.
     */
    public static String[] readStringArray(Parcel parcel) {
        int length = parcel.readInt();
        final String[] array;
        if (length < 0) {
            array = null;
        } else {
            array = new String[length];
            for (int i = 0; i < length; i++) {
                array[i] = parcel.readString();
            }
        }
        return array;
    }

    /**
     * Returns quietly for any status but 451. On 451 it resets the account's contact sync tags and
     * always throws, so callers must expect a SyncException carrying status 408 instead of a
     * return.
     */
    public static void checkHttp451Redirect(final Context context, StatusLine statusLine, String tag, long accountId) {
        if (statusLine.getStatusCode() != 451) {
            return;
        }
        
        if (debugEnabled) EasLog.info("EASCommonUtil", accountId, "performHttp451RedirectCheck, HTTP 451 occur");
        
        ContactSyncTags.resetForRedirect(context, accountId);
        final int httpStatus = 408;
        throw new SyncException(httpStatus, "HTTP Status 451, Need Redirect");
    }

    private static final Pattern mPattern = Pattern.compile("(.+)@(.+)");
    public static boolean isEmailAddress(final String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        
        int atIdx = value.lastIndexOf('@');
        if (atIdx < 0) {
            return false;
        }
        
        boolean done = false;
        Matcher m = mPattern.matcher(value);
        if (m != null) {
            done = m.matches();
        }
        return done;
    }

    /**
     * True only when fontScale is at least 1.3 and the locale string equals zh_TW, zh_CN or zh_HK
     * (any case); for example, zh_TW at 1.15 gives false.
     */
    public static boolean isChineseLargeFont(Context ctx) {
        float fontScale = ctx.getResources().getConfiguration().fontScale;
        Locale locale = ctx.getResources().getConfiguration().locale;

           final boolean isChinese = 
               locale.toString().equalsIgnoreCase("zh_tw") 
               || locale.toString().equalsIgnoreCase("zh_cn") 
               || locale.toString().equalsIgnoreCase("zh_hk");
        return (fontScale >= 1.3f) && isChinese;
    }

    public static String getHostFromUrl(final String initialUrl) {
        if (null == initialUrl) {
            return null;
        }
        
        final int iSepIdx = initialUrl.indexOf("://");
        // When "://" is missing, indexOf is -1 and the host starts at the first character.
        int iBeginIdx = iSepIdx < 0 ? 0 : iSepIdx + 3;
        
        int iEndIdx = initialUrl.indexOf("/", iBeginIdx);
        // No '/' after the host makes indexOf return -1, which is below begin, so the rest of the
        // string is taken.
        iEndIdx = iEndIdx < iBeginIdx ? initialUrl.length() : iEndIdx;
        
        final String actualHost = initialUrl.substring(iBeginIdx, iEndIdx);
        return actualHost;
    }
    
    /**
     * The flag is stored only as whether an empty marker file exists. Failures are printed and
     * swallowed, so after an error the flag may keep its old value.
     */
    public static void setPassCertificateExists(final Context context, final long accountId, final boolean isExist) {
        final File passCertificate = getPassCertificateFile(context, accountId);
        try {
            if (isExist) {
                if (!passCertificate.exists()) {
                    passCertificate.createNewFile();
                }
            } else {
                if (passCertificate.exists()) {
                    passCertificate.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static boolean hasPassCertificate(Context context, long accountId) {
        final File passCertificate = getPassCertificateFile(context, accountId);
        return passCertificate.exists();
    }

    /**
     * A negative accountId selects the app's private "config" directory instead of an account
     * directory, so all such ids share one marker.
     */
    private static File getPassCertificateFile(Context context, long accountId) {
        final File folder;
        if (accountId < 0) {
            folder = context.getDir("config", 0);
        } else {
            folder = AccountBuilder.getAccountDir(context, accountId);
        }
        return new File(folder, "eas_pass_certificate");
    }

    /**
     * "1" and "0" are checked first. Any other non-empty text goes to Boolean.parseBoolean, which
     * gives true only for "true" in any case, so getBoolean("yes", true) returns false rather than
     * the default. Null or empty returns the default.
     */
    public static boolean getBoolean(String flag, boolean defaultValue) {
        boolean value = defaultValue;
        if (!TextUtils.isEmpty(flag)) {
            try {
                if ("1".equals(flag)) {
                    value = true;
                } else if ("0".equals(flag)) {
                    value = false;
                } else {
                    value = Boolean.parseBoolean(flag);
                }
            } catch (Exception e) {
                EasLog.error("EASCommonUtil", "getBoolean ERROR, use default value instead: " + flag);
            }
        }
        return value;
    }
    
    /**
     * Null, empty or unparsable text such as "12a" or an out-of-range number returns defaultValue
     * after logging.
     */
    public static int getInteger(String iValue, int defaultValue) {
        int value = defaultValue;
        if (!TextUtils.isEmpty(iValue)) {
            try {
                value = Integer.parseInt(iValue);
            } catch (Exception e) {
                EasLog.error("EASCommonUtil", "getInteger ERROR, use default value instead: " + iValue);
            }
        }
        return value;
    }

    public static long getLong(String iValue, long defaultValue) {
        long value = defaultValue;
        if (!TextUtils.isEmpty(iValue)) {
            try {
                value = Long.parseLong(iValue);
            } catch (Exception e) {
                EasLog.error("EASCommonUtil", "getLong ERROR, use default value instead: " + iValue);
            }
        }
        return value;
    }

    /**
     * Double.valueOf also accepts forms such as "1e3" and "NaN"; anything it rejects falls back to
     * defaultValue.
     */
    public static double getDouble(String iValue, double defaultValue) {
        double value = defaultValue;
        if (!TextUtils.isEmpty(iValue)) {
            try {
                value = Double.valueOf(iValue);
            } catch (Exception e) {
                EasLog.error("EASCommonUtil", "getDouble ERROR, use default value instead: " + iValue);
            }
        }
        return value;
    }
    
    /**
     * Takes the text after the last '.' and strips every non-word character: "x.j-p g" gives
     * "jpg", "note." gives "", and a name without a dot or an empty name gives null.
     */
    public static String getFileExtension(String fileName) {
        String suffix = null;

        if (!TextUtils.isEmpty(fileName)) {
            try {
                int pos = fileName.lastIndexOf('.');
                if (pos >= 0) {
                    suffix = fileName.substring(pos+1, fileName.length());
                    if (suffix != null) {
                        suffix = suffix.replaceAll("\\W", "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return suffix;
    }

    /**
     * The email address becomes the account name and packageName the account type.
     */
    public static Account toAndroidAccount(ExchangeAccount account) {
        return new Account(account.emailAddress, account.packageName);
    }
    
    /**
     * Null-safe equality: two nulls are equal, and one null against a string is not.
     */
    public static boolean isSameString(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }
        
        if (s1 == null || s2 == null) {
            return false;
        }
        
        return s1.equals(s2);
    }
    
    public static boolean isSameStringIgnoreCase(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }
        
        if (s1 == null || s2 == null) {
            return false;
        }
        
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Accepts only lengths that are a multiple of four, with at most two '=' at the end: "QQ=="
     * matches, "QQ=" and "Q===" do not.
     */
    private static final Pattern base64Pattern = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
    /**
     * This function is to check whether the input string is BASE64 encoded.
     * @return true if the input is BASE64 encoded.
     */
    public static boolean isBase64Encoded(String str) {
        boolean ret = false;
        if (TextUtils.isEmpty(str)) {
            EasLog.error("EASCommonUtil", "isBase64Endoced ERROR: empty");
        } else {
            try {
                Matcher m = base64Pattern.matcher(str);
                if (m!= null && m.find()) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (EasLog.VERBOSE) {
                    EasLog.error("EASCommonUtil", "isBase64Endoced ERROR: " + str);
                }
            }
        }
        return ret;
    }
    
    /**
     * A screen that is off returns false before the process list is queried. Otherwise the app
     * counts as foreground only if a running process named exactly as the package has importance
     * 100.
     */
    public static boolean isMailInForeground(Context context) {
        if (!ScreenUtil.isScreenOn(context)) {
            if (debugEnabled) EasLog.info("EASCommonUtil", "isMailInForeground: false, screen off ");
            return false;
        }

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfoList = am.getRunningAppProcesses();
        if (procInfoList != null) {
            String myPkgName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfoList) {
                if (procInfo.importance == 100
                    && (myPkgName != null && myPkgName.equals(procInfo.processName))) {
                    EasLog.info("EASCommonUtil", "isMailInForeground: true ");
                    return true;
                }
            }
        }
        EasLog.info("EASCommonUtil", "isMailInForeground: false ");
        return false;
    }

    /**
     * When smart sync is off, the entry whose value parses to 1 is removed from both arrays, and
     * the display array is filtered by the same index, so the two resource arrays must be parallel
     * and every value must be an integer string. For example, values {"0","1","15"} give pushIdx
     * 1, values {"0","15"}, and the display entry at index 1 is dropped.
     */
    public static void setSchedulingPreferenceEntries(Context context, HtcListPreference listPref) {
        if (!ScheduleManager.isSmartSyncEnabled(context)) {
            EasLog.debug("EASCommonUtil", "Device do not support push");
            final List<String> displayWithoutPush = new ArrayList<String>();
            final List<String> valuesWithoutPush = new ArrayList<String>();
            final String[] display = context.getResources().getStringArray(R.array.scheduling_entries);
            final String[] values = context.getResources().getStringArray(R.array.scheduling_values);
            int pushIdx = -1;
            
            // remove Push from values
            for (int i = 0; i < values.length; i++) {
                int val = Integer.parseInt(values[i]);
                // remove push
                if (val == 1) {
                    pushIdx = i;
                } else {
                    valuesWithoutPush.add(values[i]);
                }
            }
            // remove Push from display
            for (int i = 0; i < display.length; i++) {
                if (i != pushIdx) {
                    displayWithoutPush.add(display[i]);
                }
            }
            listPref.setEntries(displayWithoutPush.toArray(new String[0]));
            listPref.setEntryValues(valuesWithoutPush.toArray(new String[0]));
        } else {
            listPref.setEntries(R.array.scheduling_entries);
            listPref.setEntryValues(R.array.scheduling_values);
        }
    }

    /**
     * Truncate string to byte array with the specified bytes.
     * If provided string is greater than byte array, truncate string with that got earlier.
     */
    public static String truncateToBytes(String string, int bytes) {
        // Null gives "" rather than null.
        if (string == null) {
            return "";
        }
        
        // Uses the default charset. With UTF-8, "aé" (3 bytes) cut to 2 copies 0x61 0xC3, which
        // decodes to two chars, so substring(0, 2) is still 3 bytes and one more char is dropped,
        // leaving "a".
        if (string.getBytes().length > bytes) {
            byte[] tmpbytes = new byte[bytes];
            System.arraycopy(string.getBytes(), 0, tmpbytes, 0, bytes);
            string = string.substring(0, new String(tmpbytes).length());
            if (string.getBytes().length > bytes) {
                string = string.substring(0, string.length() - 1);
            }
        }
        return string;
    }

    /**
     * fileName must not be null. Names within the limit come back unchanged.
     */
    public static String truncateFileName2(String fileName, int bytes) {
        if (fileName.getBytes().length > bytes) {
            EasLog.debug("EASCommonUtil", "truncateFileName(" + fileName + ", " + bytes + ")");
            
            String baseFileName = MailUtils.getBaseFileName(fileName);
            String extension = null;
            
            extension = MailUtils.getFileExtension(fileName);
            if (extension != null) {
                // An extension over 10 bytes is cut to 10 and marked with "~". The remaining
                // budget then subtracts the extension and one byte for the dot.
                final int estimatedMax = 10;
                
                if (extension.getBytes().length > estimatedMax) {
                    extension = truncateToBytes(extension, estimatedMax) + "~";
                }
                bytes = bytes - extension.getBytes().length - 1;
            }
            // Example: limit 20 and "reportreportreport.pdf" (22 bytes); if MailUtils splits it
            // into "reportreportreport" and "pdf", the budget becomes 16, and the base is cut to
            // its first 16 bytes plus "~", giving "reportreportrepo~.pdf".
            if (baseFileName == null) {
                baseFileName = "";
            } else if (baseFileName.getBytes().length > bytes) {
                // adds a separator
                baseFileName = truncateToBytes(baseFileName, bytes) + "~";
            }

            if (extension == null) {
                fileName = baseFileName;
                EasLog.debug("EASCommonUtil", "file name too long, truncate it to " + fileName);
            } else {
                fileName = baseFileName + "." + extension;
                EasLog.debug("EASCommonUtil", "file name too long, truncate it to " + fileName);
            }
        }
        return fileName;
    }

    /**
     * Each UTF-8 byte becomes one char from 0 to 255, so "é" gives two chars, 0xC3 and 0xA9. A
     * null src gives an empty array.
     */
    public static char[] getBytesAsChars(String src) {
        char[] retArray = null;
        if (src == null) {
            retArray = new char[0];
        } else {
            byte[] tmpByteArray = null;
            try {
                tmpByteArray = src.getBytes("UTF8");
                retArray = new char[tmpByteArray.length];
                for (int i = 0; i < tmpByteArray.length; i++) {
                    // Masking with 0xff keeps negative bytes from sign-extending: byte 0xC3 (-61)
                    // becomes char 195 instead of 0xFFC3.
                    retArray[i] = (char) (tmpByteArray[i] & 0xff);
                }
            } catch (UnsupportedEncodingException e) {
                // Wraps the checked exception so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
        return retArray;
    }

    /**
     * Existence is judged only by getPackageInfo succeeding. NameNotFoundException and any other
     * exception both lead to false.
     */
    public static boolean isPackageExist(String packageName, Context context) {
        if (context == null) {
            EasLog.error("EASCommonUtil", "isPackageExist: context is null");
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            EasLog.error("EASCommonUtil", "isPackageExist: packageName is empty");
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            EasLog.error("EASCommonUtil", "isPackageExist: PackageManager is null");
            return false;
        }
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            EasLog.debug("EASCommonUtil", "isPackageExist: " + packageName + " not exist.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the top activity of at most 5 running tasks against the given class names, ignoring
     * case and skipping empty names. A null or empty array returns false without querying the
     * system.
     */
    public static boolean isActivityExistInActivityStack(String[] arrayActivity, Context context) {
        if (arrayActivity == null || arrayActivity.length < 1) {
            EasLog.debug("EASCommonUtil", "isActivityExistInActivityStack, arrayActivity not initialized or empty");
            return false;    			
        }
        
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            int iRunningTasksNum = am.getRunningTasks(5).size();
            ComponentName cn = null;
            for (int i = 0; i < iRunningTasksNum; i++) {
                cn = am.getRunningTasks(5).get(i).topActivity;
                for (String activityName : arrayActivity) {
                    if (TextUtils.isEmpty(activityName)) {
                        continue;
                    }

                    if (activityName.equalsIgnoreCase(cn.getClassName())) {
                        EasLog.debug("EASCommonUtil", "isActivityExistInActivityStack, exist:" + activityName);
                        return true;
                    }
                }
            }
            EasLog.debug("EASCommonUtil", "isActivityExistInActivityStack, false");
            return false;
        } else {
            EasLog.debug("EASCommonUtil", "isActivityExistInActivityStack, am is null");
            return false;
        }
    }

    /**
     * Keeps only ASCII letters and digits: "a-b_1 é" gives "ab1". Null or empty gives "".
     */
    public static String getAlphanumericString(String string) {
        if (TextUtils.isEmpty(string)) {
            EasLog.error("EASCommonUtil", "getAlphanumericString, Error: string is null or empty");
            return "";
        }
        
        string = string.replaceAll("[^a-zA-Z0-9]","");
        return string;
    }

    /**
     * Returns the user serial number from UserManager, not the user handle itself. If either
     * lookup is null, it returns -1.
     */
    public static long getCurrentUserId(Context ctx) {
        final UserHandle userHandle = android.os.Process.myUserHandle();
        if (userHandle != null) {
            final UserManager userManager = (UserManager)ctx.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                return userManager.getSerialNumberForUser(userHandle);
            }
        }

        EasLog.error("EASCommonUtil", "getCurrentUserId, Error: cannot get user id");
        return -1;
    }

    // timeout
    private static final int DEFAULT_TIMEOUT = 30000;

    private static final int SYNC_TIMEOUT = 60000;
    private static final int LONG_TIMEOUT = 60000;

    public static int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public static int getConnectionTimeout(String deviceName) {
        // The long timeout applies only when both MailSettings checks pass for this device name.
        // Otherwise the default is used.
        if (MailSettings.isDeviceFlagTwo() && MailSettings.requiresLongTimeout(deviceName)) {
            return LONG_TIMEOUT;
        } else {
            return DEFAULT_TIMEOUT;
        }
    }

    public static int getSyncTimeout() {
        return SYNC_TIMEOUT;
    }

    public static int getLongTimeout() {
        return LONG_TIMEOUT;
    }
}
