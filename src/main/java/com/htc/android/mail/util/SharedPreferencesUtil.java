/*
 * Stores and reads small typed settings for the mail app as Android SharedPreferences files,
 * either directly in this process or by asking the mail content provider through
 * ContentResolver.call. Local access goes through one cached SharedPreferences instance per file
 * name, opened in multi-process mode and shared by every static method here. Provider helpers pack
 * the file name, key, a numeric type code and a value or default into a Bundle; when a provider
 * read yields no Bundle, they drop the cached instance and read the local file instead. The public
 * methods on top fix the file name, build keys from account ids or other parts, apply defaults and
 * guard against a null context or bad ids before delegating.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so the class is only a namespace. The one piece of state shared between
 * calls is the instance cache below, and every local read, write or removal passes through it.
 */
public class SharedPreferencesUtil {
    /**
     * Maps a preferences file name to the SharedPreferences instance first opened for it, so
     * repeated calls reuse one object instead of asking the Context each time. It is guarded by
     * synchronizing on the map itself, and entries leave only through removeSharedPreferences. A
     * null name is a valid HashMap key, so it is cached like any other name.
     */
    private static HashMap<String, SharedPreferences> sharedPreferencesMap = new HashMap<String, SharedPreferences>();

    /**
     * Returns the cached instance for this name, opening and caching it on the first request. The
     * Context is used only on that first request, so later calls with a different Context still
     * get the instance opened by the first one.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // The lookup and the insert must happen under one lock; otherwise two threads missing at
        // the same moment could each open the file and cache different instances for the same
        // name.
        synchronized (sharedPreferencesMap) {

            SharedPreferences sp = sharedPreferencesMap.get(name);

            if (sp == null) {
                // MODE_MULTI_PROCESS asks the platform to look for changes made by other processes
                // when getSharedPreferences is called. Because the result is cached, that check
                // happens again only after removeSharedPreferences drops the entry.
                sp = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);

                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "SharedPreferences sp not in mSharedPreferencesMap:" + name);

                // Caching only after a miss means the debug line above logs once per name, not
                // once per lookup.
                sharedPreferencesMap.put(name, sp);
            }

            return sp;
        }
    }

    /**
     * Drops only the cached instance; the file and its values stay as they are. The next
     * getSharedPreferences call for this name goes back to the Context and caches whatever
     * instance it returns then.
     */
    public static void removeSharedPreferences(String name) {
        synchronized (sharedPreferencesMap) {
            sharedPreferencesMap.remove(name);
        }
    }

    /**
     * Reads several typed values from one file in a single pass. Each non-null Bundle serves both
     * as the list of keys to read and as their defaults: for every key its current Bundle value is
     * the default, and the value read back replaces it in place. A null Bundle skips that type; an
     * empty one reads nothing.
     */
    public static void loadBundleValues(Context context, String name, Bundle arrayString, Bundle arrayInt, Bundle arrayLong, Bundle arrayFloat, Bundle arrayBoolean) {
        SharedPreferences sp = getSharedPreferences(context, name);
        if (arrayString != null) {
            for (String key : arrayString.keySet()) {
                // Example: arrayString holds "k" -> "x"; if the file stores "k" = "y", the Bundle
                // now holds "y"; if the file has no "k", the default "x" is written back
                // unchanged.
                String value = sp.getString(key, arrayString.getString(key));
                arrayString.putString(key, value);
            }
        }
        if (arrayInt != null) {
            for (String key : arrayInt.keySet()) {
                int value = sp.getInt(key, arrayInt.getInt(key));
                arrayInt.putInt(key, value);
            }
        }
        if (arrayLong != null) {
            for (String key : arrayLong.keySet()) {
                long value = sp.getLong(key, arrayLong.getLong(key));
                arrayLong.putLong(key, value);
            }
        }
        if (arrayFloat != null) {
            for (String key : arrayFloat.keySet()) {
                float value = sp.getFloat(key, arrayFloat.getFloat(key));
                arrayFloat.putFloat(key, value);
            }
        }
        if (arrayBoolean != null) {
            for (String key : arrayBoolean.keySet()) {
                boolean value = sp.getBoolean(key, arrayBoolean.getBoolean(key));
                arrayBoolean.putBoolean(key, value);
            }
        }
    }

    /**
     * Returns defaultValue without touching any file when context or key is null; otherwise reads
     * the key from the cached instance for name. If the key holds a value of another type,
     * SharedPreferences throws ClassCastException rather than returning the default.
     */
    public static String getStringValue(Context context, String name, String key, String defaultValue) {
        if (context == null || key == null)
            return defaultValue;

        SharedPreferences sp = getSharedPreferences(context, name);
        String value = sp.getString(key, defaultValue);
        // This logs the value itself, not just the key, and it is tied to featureFlagB instead of
        // debugLog like most other log lines in this class.
        if (MailSettings.featureFlagB)
            Logger.debug("SharedPreferencesUtil", "get from sharePreference, name: " + name + ", key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Same guards and lookup as getStringValue, for an int. A missing key yields defaultValue; a
     * key stored as another type makes SharedPreferences throw ClassCastException.
     */
    public static int getIntValue(Context context, String name, String key, int defaultValue) {
        if (context == null || key == null)
            return defaultValue;

        SharedPreferences sp = getSharedPreferences(context, name);
        int value = sp.getInt(key, defaultValue);
        if (MailSettings.featureFlagB)
            Logger.debug("SharedPreferencesUtil", "get from sharePreference, name: " + name + ", key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Long counterpart of getIntValue; a null context or key returns defaultValue before any file
     * is opened.
     */
    public static long getLongValue(Context context, String name, String key, long defaultValue) {
        if (context == null || key == null)
            return defaultValue;

        SharedPreferences sp = getSharedPreferences(context, name);
        long value = sp.getLong(key, defaultValue);
        if (MailSettings.featureFlagB)
            Logger.debug("SharedPreferencesUtil", "get from sharePreference, name: " + name + ", key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Float counterpart of getIntValue, with the same null guards and the same default handling.
     */
    public static float getFloatValue(Context context, String name, String key, float defaultValue) {
        if (context == null || key == null)
            return defaultValue;

        SharedPreferences sp = getSharedPreferences(context, name);
        float value = sp.getFloat(key, defaultValue);
        if (MailSettings.featureFlagB)
            Logger.debug("SharedPreferencesUtil", "get from sharePreference, name: " + name + ", key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Boolean counterpart of getIntValue. Many flag getters below call it with false as the
     * default, so a missing key reads as false.
     */
    public static boolean getBooleanValue(Context context, String name, String key, boolean defaultValue) {
        if (context == null || key == null)
            return defaultValue;

        SharedPreferences sp = getSharedPreferences(context, name);
        boolean value = sp.getBoolean(key, defaultValue);
        if (MailSettings.featureFlagB)
            Logger.debug("SharedPreferencesUtil", "get from sharePreference, name: " + name + ", key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Writes every entry of the given Bundles into the file named name through a single editor, so
     * all types land in one commit. Null Bundles are skipped, and keys already in the file that
     * are not in the Bundles are left alone. Unlike the single put methods, a null context is not
     * guarded here.
     */
    public static void saveBundleValues(Context context, String name, Bundle arrayString, Bundle arrayInt, Bundle arrayLong, Bundle arrayFloat, Bundle arrayBoolean) {
        SharedPreferences sp = getSharedPreferences(context, name);
        SharedPreferences.Editor editor = sp.edit();
        if (arrayString != null) {
            for (String key : arrayString.keySet()) {
                editor.putString(key, arrayString.getString(key));
            }
        }
        if (arrayInt != null) {
            for (String key : arrayInt.keySet()) {
                editor.putInt(key, arrayInt.getInt(key));
            }
        }
        if (arrayLong != null) {
            for (String key : arrayLong.keySet()) {
                editor.putLong(key, arrayLong.getLong(key));
            }
        }
        if (arrayFloat != null) {
            for (String key : arrayFloat.keySet()) {
                editor.putFloat(key, arrayFloat.getFloat(key));
            }
        }
        if (arrayBoolean != null) {
            for (String key : arrayBoolean.keySet()) {
                editor.putBoolean(key, arrayBoolean.getBoolean(key));
            }
        }
        // commit writes synchronously and returns whether it succeeded; the result is ignored, so
        // a failed write goes unnoticed by callers.
        editor.commit();
    }

    /**
     * A null value makes this a no-op rather than a removal, so an old value stays stored; use
     * removeValue to delete a key.
     */
    public static void putStringValue(Context context, String name, String key, String value) {
        if (context != null && key != null && value != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Writes one int and commits at once. A null context or key does nothing; every int is
     * accepted, including zero and negatives.
     */
    public static void putIntValue(Context context, String name, String key, int value) {
        if (context != null && key != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * Long counterpart of putIntValue: one key per commit, no write when context or key is null.
     */
    public static void putLongValue(Context context, String name, String key, long value) {
        if (context != null && key != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**
     * Float counterpart of putIntValue, with the same guards and one commit per value.
     */
    public static void putFloatValue(Context context, String name, String key, float value) {
        if (context != null && key != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    /**
     * Boolean counterpart of putIntValue. Several setters below write true here and rely on
     * getBooleanValue defaulting to false when the key is absent.
     */
    public static void putBooleanValue(Context context, String name, String key, boolean value) {
        if (context != null && key != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Deletes one key and commits; removing a key that is not present still commits and leaves the
     * file unchanged. A null context or key does nothing.
     */
    public static void removeValue(Context context, String name, String key) {
        if (context != null && key != null) {
            SharedPreferences sp = getSharedPreferences(context, name);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Deletes every key in the list with one editor and one commit. The list must not be null,
     * since iterating it would throw; an empty list still commits with no change.
     */
    public static void removeValues(Context context, String name, ArrayList<String> arrayListKey) {
        SharedPreferences sp = getSharedPreferences(context, name);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : arrayListKey) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Empties the whole file named name in one commit. The cached instance stays in the map and
     * now reports no keys.
     */
    public static void clearPreferences(Context context, String name) {
        SharedPreferences sp = getSharedPreferences(context, name);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Asks the mail provider, with the method name GET_SHAREDPREFERENCES_VALUE, to fill the
     * caller's Bundles from the file named name. Each Bundle is sent under its own SP_KEY_ARRAY_*
     * key, and the reply is expected to carry Bundles under the same keys. Unlike the single-value
     * provider readers there is no local fallback: if the call fails or returns null, the caller's
     * Bundles keep the values they came in with.
     */
    private static void loadBundleValuesFromProvider(Context context, String name, Bundle arrayString, Bundle arrayInt, Bundle arrayLong, Bundle arrayFloat, Bundle arrayBoolean) {
        Bundle result = null;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY_ARRAY_STRING = "SP_KEY_ARRAY_STRING";
            String SP_KEY_ARRAY_INT = "SP_KEY_ARRAY_INT";
            String SP_KEY_ARRAY_LONG = "SP_KEY_ARRAY_LONG";
            String SP_KEY_ARRAY_FLOAT = "SP_KEY_ARRAY_FLOAT";
            String SP_KEY_ARRAY_BOOLEAN = "SP_KEY_ARRAY_BOOLEAN";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putBundle(SP_KEY_ARRAY_STRING, arrayString);
            extras.putBundle(SP_KEY_ARRAY_INT, arrayInt);
            extras.putBundle(SP_KEY_ARRAY_LONG, arrayLong);
            extras.putBundle(SP_KEY_ARRAY_FLOAT, arrayFloat);
            extras.putBundle(SP_KEY_ARRAY_BOOLEAN, arrayBoolean);

            // The call may throw, for example when the provider cannot be reached; the catch below
            // only logs, so control always ends in the finally block.
            result = resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, extras);

            // Returning here still runs the finally block, which sees result == null and merges
            // nothing.
            if (result == null) {
                return;
            }
        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getProviderValues> unexpected exception");
            ex.printStackTrace();
        } finally {
            // Merging sits in finally so it runs however the try block ended; it only acts when
            // the provider actually returned a Bundle.
            if (result != null) {
                // A caller Bundle that is null or empty takes nothing back, even if the reply
                // holds values for that type. Keys come from the reply, so the provider may add
                // keys the caller never asked for.
                if (arrayString != null && !arrayString.isEmpty()) {
                    Bundle tmp = result.getBundle("SP_KEY_ARRAY_STRING");
                    if (tmp != null && !tmp.isEmpty()) {
                        // Example: the caller sent {"a": 1}; the reply's SP_KEY_ARRAY_STRING holds
                        // {"a": "2", "b": "3"}; the caller's Bundle ends as {"a": "2", "b": "3"}.
                        for (String key : tmp.keySet()) {
                            arrayString.putString(key, tmp.getString(key));
                        }
                    }
                }
                if (arrayInt != null && !arrayInt.isEmpty()) {
                    Bundle tmp = result.getBundle("SP_KEY_ARRAY_INT");
                    if (tmp != null && !tmp.isEmpty()) {
                        for (String key : tmp.keySet()) {
                            arrayInt.putInt(key, tmp.getInt(key));
                        }
                    }
                }
                if (arrayLong != null && !arrayLong.isEmpty()) {
                    Bundle tmp = result.getBundle("SP_KEY_ARRAY_LONG");
                    if (tmp != null && !tmp.isEmpty()) {
                        for (String key : tmp.keySet()) {
                            arrayLong.putLong(key, tmp.getLong(key));
                        }
                    }
                }
                if (arrayFloat != null && !arrayFloat.isEmpty()) {
                    Bundle tmp = result.getBundle("SP_KEY_ARRAY_FLOAT");
                    if (tmp != null && !tmp.isEmpty()) {
                        for (String key : tmp.keySet()) {
                            arrayFloat.putFloat(key, tmp.getFloat(key));
                        }
                    }
                }
                if (arrayBoolean != null && !arrayBoolean.isEmpty()) {
                    Bundle tmp = result.getBundle("SP_KEY_ARRAY_BOOLEAN");
                    if (tmp != null && !tmp.isEmpty()) {
                        for (String key : tmp.keySet()) {
                            arrayBoolean.putBoolean(key, tmp.getBoolean(key));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one string through the provider call GET_SHAREDPREFERENCES_VALUE. The request carries
     * the file name, the key, type code 3 and the default. If the call throws or returns null, the
     * cached instance for name is dropped and the value is read from the local file with the same
     * default. A null context also lands there, because getApplicationContext throws inside the
     * try, and getStringValue then returns defaultValue.
     */
    private static String getProviderStringValue(Context context, String name, String key, String defaultValue) {
        Bundle result = null;
        String value;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_DEFAULT_VALUE = "SP_DEFAULT_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            // The int readers and writers send 1, the long ones 2, the string ones 3 and the
            // boolean ones 4; the value or default is put under a key whose type matches that
            // code.
            extras.putInt(SP_TYPE, 3);
            extras.putString(SP_DEFAULT_VALUE, defaultValue);

            result = resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getProviderStringValue> unexpected exception");

            // Every Exception is swallowed after printing the stack trace, so a failing provider
            // never reaches the caller; the finally block then supplies the value.
            ex.printStackTrace();
        } finally {
            // fall back to the local preferences when the provider gave no answer
            if (result == null) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "bundle is null, " + key);
                // Dropping the cache makes the fallback reopen the file through the Context, so it
                // does not read from an instance cached before another process changed the file.
                removeSharedPreferences(name);
                value = getStringValue(context, name, key, defaultValue);
            } else {
                // When a Bundle comes back, its SP_VALUE decides the result even if that key is
                // missing; Bundle.getString then yields null, not the caller's default.
                value = result.getString("SP_VALUE");
            }
        }
        return value;
    }

    /**
     * Int version of getProviderStringValue: type code 1, the default sent as an int, and
     * getIntValue as the local fallback when the provider gives no Bundle.
     */
    private static int getProviderIntValue(Context context, String name, String key, int defaultValue) {
        Bundle result = null;
        int value;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_DEFAULT_VALUE = "SP_DEFAULT_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 1);
            extras.putInt(SP_DEFAULT_VALUE, defaultValue);

            result = resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getProviderIntValue> unexpected exception");

            ex.printStackTrace();
        } finally {
            if (result == null) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "bundle is null, " + key);
                removeSharedPreferences(name);
                value = getIntValue(context, name, key, defaultValue);
            } else {
                // A reply Bundle without SP_VALUE gives 0 here, because Bundle.getInt falls back
                // to 0, whatever default the caller passed.
                value = result.getInt("SP_VALUE");
            }
        }
        return value;
    }

    /**
     * Long version of getProviderStringValue with type code 2. A reply without SP_VALUE reads as
     * 0L; no reply at all falls back to getLongValue with the caller's default.
     */
    private static long getProviderLongValue(Context context, String name, String key, long defaultValue) {
        Bundle result = null;
        long value;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_DEFAULT_VALUE = "SP_DEFAULT_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 2);
            extras.putLong(SP_DEFAULT_VALUE, defaultValue);

            result = resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getProviderLongValue> unexpected exception");

            ex.printStackTrace();
        } finally {
            if (result == null) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "bundle is null, " + key);
                removeSharedPreferences(name);
                value = getLongValue(context, name, key, defaultValue);
            } else {
                value = result.getLong("SP_VALUE");
            }
        }
        return value;
    }

    /**
     * Boolean version of getProviderStringValue with type code 4. A reply without SP_VALUE reads
     * as false; no reply falls back to getBooleanValue with the caller's default.
     */
    private static boolean getProviderBooleanValue(Context context, String name, String key, boolean defaultValue) {
        Bundle result = null;
        boolean value;
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_DEFAULT_VALUE = "SP_DEFAULT_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 4);
            extras.putBoolean(SP_DEFAULT_VALUE, defaultValue);

            result = resolver.call(MailProviderContract.baseUri, "GET_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getProviderBooleanValue> unexpected exception");

            ex.printStackTrace();
        } finally {
            if (result == null) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "bundle is null, " + key);
                removeSharedPreferences(name);
                value = getBooleanValue(context, name, key, defaultValue);
            } else {
                value = result.getBoolean("SP_VALUE");
            }
        }
        return value;
    }

    /**
     * Sends one string to the provider with PUT_SHAREDPREFERENCES_VALUE, type code 3 and the value
     * under SP_VALUE. The reply is ignored and any exception, including one from a null context,
     * is logged and swallowed, so the caller cannot tell whether the value was stored. Nothing is
     * written to the local file here.
     */
    private static void putProviderStringValue(Context context, String name, String key, String value) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_VALUE = "SP_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 3);
            extras.putString(SP_VALUE, value);

            resolver.call(MailProviderContract.baseUri, "PUT_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "putProviderStringValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Int writer through the provider, type code 1; same silent failure as putProviderStringValue
     * and no local write.
     */
    private static void putProviderIntValue(Context context, String name, String key, int value) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_VALUE = "SP_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 1);
            extras.putInt(SP_VALUE, value);

            resolver.call(MailProviderContract.baseUri, "PUT_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "putProviderIntValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Long writer through the provider, type code 2; exceptions are logged and swallowed.
     */
    private static void putProviderLongValue(Context context, String name, String key, long value) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_VALUE = "SP_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 2);
            extras.putLong(SP_VALUE, value);

            resolver.call(MailProviderContract.baseUri, "PUT_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "putProviderLongValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Boolean writer through the provider, type code 4; exceptions are logged and swallowed.
     */
    private static void putProviderBooleanValue(Context context, String name, String key, boolean value) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;
            String SP_VALUE = "SP_VALUE";
            String SP_TYPE = "SP_TYPE";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);
            extras.putInt(SP_TYPE, 4);
            extras.putBoolean(SP_VALUE, value);

            resolver.call(MailProviderContract.baseUri, "PUT_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "putProviderBooleanValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Asks the provider to delete one key with REMOVE_SHAREDPREFERENCES_VALUE, sending the key
     * under SP_KEY. No type code is sent, and failures are only logged.
     */
    private static void removeProviderValue(Context context, String name, String key) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY = key;

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putString("SP_KEY", SP_KEY);

            resolver.call(MailProviderContract.baseUri, "REMOVE_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeProviderValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Uses the same provider method as removeProviderValue, but sends the whole list under
     * SP_KEY_ARRAY so several keys go in one call.
     */
    private static void removeProviderValues(Context context, String name, ArrayList<String> arrayListKey) {
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            String SP_NAME = name;
            String SP_KEY_ARRAY = "SP_KEY_ARRAY";

            Bundle extras = new Bundle();
            extras.putString("SP_NAME", SP_NAME);
            extras.putStringArrayList(SP_KEY_ARRAY, arrayListKey);

            resolver.call(MailProviderContract.baseUri, "REMOVE_SHAREDPREFERENCES_VALUE", null, extras);

        } catch (Exception ex) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeProviderValue> unexpected exception");

            ex.printStackTrace();
        }
    }

    /**
     * Returns false without reading when context is null; otherwise reads the local AppInfo file,
     * where an absent key also reads as false.
     */
    public static boolean isBatteryOptimizationChecked(Context context) {
        boolean optimization_checked = false;
        if (context != null) {
            optimization_checked = SharedPreferencesUtil.getBooleanValue(context, "AppInfo", "is_battery_optimization_checked",
                    false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getBatteryOptimizationChecked : checked=" + optimization_checked);
        }
        return optimization_checked;
    }

    /**
     * Writes the flag to the local AppInfo file, the same file and key that
     * isBatteryOptimizationChecked reads.
     */
    public static void setBatteryOptimizationChecked(Context context, boolean optimization_checked) {
        if (context != null) {
            SharedPreferencesUtil.putBooleanValue(context, "AppInfo", "is_battery_optimization_checked", optimization_checked);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "writeBatteryOptimizationChecked : checked=" + optimization_checked);
        }

    }

    /**
     * Reads the count from the provider under account/totalCount with default 0. A null context
     * returns 0 before any provider call.
     */
    public static int getAccountCount(Context context) {
        if (context == null)
            return 0;
        int accountCount = getProviderIntValue(context, "account", "totalCount", 0);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get account count:" + accountCount);
        return accountCount;
    }

    /**
     * An accountCount of -1 means recount: MailProviderUtil.countAccounts supplies the number,
     * which is then stored. Any other value, zero and other negatives included, is stored as
     * given.
     */
    public static void setAccountCount(Context context, int accountCount) {
        if (context == null)
            return;
        if (accountCount != -1) {
            putProviderIntValue(context, "account", "totalCount", accountCount);
        } else {
            int count = MailProviderUtil.countAccounts(context, false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "write account count:" + count);
            putProviderIntValue(context, "account", "totalCount", count);
        }
    }

    /**
     * Looks up the signature stored in the cusSignature file under the locale tag as key; a null
     * context or locale returns null without a lookup, and an absent entry also gives null.
     */
    public static String getCustomSignature(Context context, String locale) {
        String signature = null;
        if (context != null && locale != null) {
            signature = SharedPreferencesUtil.getStringValue(context, "cusSignature", locale, null);
            // the Indonesian locale may be stored under the older in-ID tag instead of id-ID
            if (locale.equals("id-ID") && signature == null) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "androidn N locale change for Inodesia case : in-ID to id-ID");

                signature = SharedPreferencesUtil.getStringValue(context, "cusSignature", "in-ID", null);
            }

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "get signature from sharePreference:" + signature + ", in locale:" + locale);
        }
        return signature;
    }

    /**
     * Writes nothing if any argument is null, so a null signature cannot clear an entry;
     * clearCustomSignature removes all locales at once.
     */
    public static void setCustomSignature(Context context, String locale, String signature) {
        if (context != null && locale != null && signature != null)
            putStringValue(context, "cusSignature", locale, signature);
    }

    /**
     * Empties the whole cusSignature file, dropping the signatures of every locale, not just one.
     */
    public static void clearCustomSignature(Context context) {
        if (context != null) {
            clearPreferences(context, "cusSignature");
        }
    }

    /**
     * Returns -1 only for a null context; a missing key reads as 0, which matches how
     * setTempMessageCount stores a zero count.
     */
    public static int getTempMessageCount(Context context, String key) {
        if (context == null) {
            return -1;
        }

        int count = SharedPreferencesUtil.getIntValue(context, "TempMessage", key, 0);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get tmp message " + key + ", count:" + count);
        return count;
    }

    public static void setTempMessageCount(Context context, String key, int count) {
        if (context == null) {
            return;
        }

        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "key :" + key + ", count:" + count);

        // A zero count is stored by deleting the key, so the file keeps only non-zero counts and
        // getTempMessageCount reads an absent key as 0.
        if (count == 0) {
            removeValue(context, "TempMessage", key);
        } else {
            putIntValue(context, "TempMessage", key, count);
        }
    }

    /**
     * The key joins a fixed prefix with the account id: account 12 uses "Move2MailboxId12". A null
     * context returns null; otherwise the provider is asked with a null default.
     */
    public static String getMoveToMailboxId(Context context, long accountId) {
        if (context == null) {
            return null;
        }

        String lastMailboxId = getProviderStringValue(context, "account", "Move2MailboxId" + String.valueOf(accountId), null);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get Last access mailbox id" + lastMailboxId);

        return lastMailboxId;
    }

    /**
     * Account ids of 0 or below are ignored. A non-null mailbox id is stored through the provider;
     * null deletes the key instead, so a later get returns null.
     */
    public static void setMoveToMailboxId(Context context, long accountId, String lastMailboxId) {
        if (context == null || (accountId <= 0))
            return;
        if (lastMailboxId != null) {
            putProviderStringValue(context, "account", "Move2MailboxId" + String.valueOf(accountId), lastMailboxId);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "account:" + accountId + ", last mailbox:" + lastMailboxId);
        } else {
            removeProviderValue(context, "account", "Move2MailboxId" + String.valueOf(accountId));
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "account:" + accountId + ", remove last mailbox information");
        }

    }

    /**
     * The key puts the account id first: account 12 uses "12lastMailboxId". An absent value reads
     * as -1L, while a null context returns 0L without asking the provider.
     */
    public static long getLastMailboxId(Context context, long accountId) {
        if (context == null) {
            return 0L;
        }

        long lastMailboxId = getProviderLongValue(context, "account", accountId + "lastMailboxId", -1L);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get Last access mailbox id" + lastMailboxId);

        return lastMailboxId;
    }

    /**
     * Only positive account ids are handled. A mailbox id above 0 is stored; 0 or a negative id
     * deletes the key, so the next read gives -1L.
     */
    public static void setLastMailboxId(Context context, long accountId, long lastMailboxId) {
        if (context == null || (accountId <= 0))
            return;
        if (lastMailboxId > 0) {
            putProviderLongValue(context, "account", accountId + "lastMailboxId", lastMailboxId);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "account:" + accountId + ", last mailbox:" + lastMailboxId);
        } else {
            removeProviderValue(context, "account", accountId + "lastMailboxId");
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "account:" + accountId + ", remove last mailbox information");
        }

    }

    /**
     * Reads the account in use from the provider with default 0, which is also what a null context
     * returns.
     */
    public static long getUsingAccount(Context context) {
        if (context == null) {
            return 0;
        }

        long usingAccount = getProviderLongValue(context, "account", "usingAccount", 0);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get using account:" + usingAccount);

        return usingAccount;
    }

    public static void setUsingAccount(Context context, long accountId) {
        if (context == null) {
            return;
        }

        // Ids of 0 or below are never written, so this setter cannot clear the stored account; the
        // previous value stays.
        if (accountId > 0) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "write using account:" + accountId);
            putProviderLongValue(context, "account", "usingAccount", accountId);
        }
    }

    /**
     * The key is accountId + "SearchFilterPref", e.g. "7SearchFilterPref". A null context or
     * negative id returns 5 without a lookup, the same default passed to the provider.
     */
    public static int getSearchFilterPref(Context context, long accountId) {
        if (context == null || accountId < 0) {
            return 5;
        }
        int searchFilter = getProviderIntValue(context, "account", accountId + "SearchFilterPref", 5);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get SearchFilterPref=" + searchFilter + " account=" + accountId);
        return searchFilter;
    }

    /**
     * Account id 0 is accepted here, unlike setMoveToMailboxId and setLastMailboxId; only negative
     * ids are refused.
     */
    public static void setSearchFilterPref(Context context, long accountId, int searchFilter) {
        if (context == null || accountId < 0) {
            return;
        }

        putProviderIntValue(context, "account", accountId + "SearchFilterPref", searchFilter);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "set SearchFilterPref=" + searchFilter + " account=" + accountId);
        return;
    }

    /**
     * Write SMTP server mail size limit to share preference
     *
     * @param context
     *            app context
     * @param smtpServer
     *            SMTP server name, stored lowercase because it is used as key of share preference
     * @param sizeInMBytes
     *            size limit string
     */
    public static void setSmtpSizeLimit(Context context, String smtpServer, String sizeInMBytes) {
        if (context == null)
            return;
        // A null server writes nothing. A null size also writes nothing, since putStringValue
        // ignores null values, so an existing limit cannot be cleared this way.
        if (smtpServer != null) {
            // smtpServer should be lowercase, because use as key of share preference
            putStringValue(context, "SmptServerSizeLimit", smtpServer.toLowerCase(), sizeInMBytes);
            if (MailSettings.featureFlagB)
                Logger.debug("SharedPreferencesUtil", "set SMTP mail size limit = " + smtpServer.toLowerCase() + ": " + sizeInMBytes);
        }
    }

    /**
     * Read SMTP server mail size limit from share preference
     *
     * @param context
     *            app context
     * @param smtpServer
     *            SMTP server name
     * @return mail size limit, or 0 when none is stored or it can't be parsed
     */
    public static int getSmtpSizeLimit(Context context, String smtpServer) {
        int mailSizeLimit = 0;

        if (smtpServer != null) {
            // smtpServer should be lowercase, because use as key of share preference
            String defaultSizeLimit = "0";

            // The server name is lowercased the same way as in setSmtpSizeLimit, so "Mail.Host"
            // and "mail.host" read the same entry.
            String sizeInMBytes = getStringValue(context, "SmptServerSizeLimit", smtpServer.toLowerCase(), defaultSizeLimit);
            try {
                // Example: stored "25" returns 25; a missing entry gives the default "0" and
                // returns 0; a stored "abc" throws NumberFormatException, which is logged, and the
                // result stays 0.
                mailSizeLimit = Integer.parseInt(sizeInMBytes);
            } catch (NumberFormatException e) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "get SMTP mail size limit NumberFormatException: " + sizeInMBytes);
            } catch (Exception e) {
                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "get SMTP mail size limit Exception: " + sizeInMBytes);
            }
        }

        return mailSizeLimit;
    }

    /**
     * Check fetch longer date option
     */
    public static boolean isFetchLongerDate(Context context, long accountId) {
        // Example: account 3 uses the key "fetch_longer_date_3". There is no null check; a null
        // context makes the provider call throw inside getProviderBooleanValue, which then falls
        // back to the local file and returns false.
        String keyFetchLongerDate = "fetch_longer_date_" + accountId;
        return getProviderBooleanValue(context, "account", keyFetchLongerDate, false);
    }

    /**
     * Change fetch longer date option
     */
    public static void setFetchLongerDate(Context context, long accountId, boolean fetchLongerDate) {
        // Stored through the provider only; failures, including a null context, are logged and
        // swallowed.
        String keyFetchLongerDate = "fetch_longer_date_" + accountId;
        putProviderBooleanValue(context, "account", keyFetchLongerDate, fetchLongerDate);
    }

    /**
     * Remove fetch longer date option
     */
    public static void removeFetchLongerDate(Context context, long accountId) {
        String keyFetchLongerDate = "fetch_longer_date_" + accountId;
        removeProviderValue(context, "account", keyFetchLongerDate);
    }

    public static boolean isCertified(Context aContext, String alias, int type, int secomTypeEmail) {

        // Example: alias "a", type 1 and secomTypeEmail 2 build the key "certified:a_1_2" in the
        // certificate file; an absent key reads as false.
        String keyCertified = "certified:" + alias + "_" + type + "_" + secomTypeEmail;
        return getProviderBooleanValue(aContext, "certificate", keyCertified, false);

    }

    public static void setCertified(Context aContext, String alias, int type, int secomTypeEmail, boolean isCertified) {
        String keyCertified = "certified:" + alias + "_" + type + "_" + secomTypeEmail;
        // Only true is ever stored; false deletes the key through removeCertified, which rebuilds
        // the same key, so a stored entry always means certified.
        if (isCertified) {
            putProviderBooleanValue(aContext, "certificate", keyCertified, isCertified);
        } else {
            removeCertified(aContext, alias, type, secomTypeEmail);
        }
    }

    public static void removeCertified(Context aContext, String alias, int type, int secomTypeEmail) {
        String keyCertified = "certified:" + alias + "_" + type + "_" + secomTypeEmail;
        removeProviderValue(aContext, "certificate", keyCertified);
    }

    public static String getVzwHuxPin(Context aContext) {
        // Read through the provider with a null default, so a missing pin and a failed fallback
        // read both come back as null.
        return getProviderStringValue(aContext, "account", "vzw_hux_pin", null);
    }

    public static void setVzwHuxPin(Context aContext, String aHuxPin) {
        // Written through the provider; clearHuxAccountData removes this key along with the other
        // hux keys.
        putProviderStringValue(aContext, "account", "vzw_hux_pin", aHuxPin);
    }

    public static String getVzwHuxToken(Context aContext) {
        return getProviderStringValue(aContext, "account", "vzw_hux_token", null);
    }

    public static void setVzwHuxToken(Context aContext, String aHuxToken) {
        putProviderStringValue(aContext, "account", "vzw_hux_token", aHuxToken);
    }

    public static boolean isHuxNeedSyncAfterSyncAccount(Context aContext) {
        return getProviderBooleanValue(aContext, "account", "isHuxNeedSyncAfterSyncAccount", false);
    }

    public static void setHuxNeedSyncAfterSyncAccount(Context aContext, boolean isAccountEnter) {
        putProviderBooleanValue(aContext, "account", "isHuxNeedSyncAfterSyncAccount", isAccountEnter);
    }

    public static boolean isNeedSyncHuxAccount(Context aContext) {
        return getProviderBooleanValue(aContext, "account", "isNeedSyncHUXAccount", false);
    }

    public static void setNeedSyncHuxAccount(Context aContext, boolean isAccountEnter) {
        putProviderBooleanValue(aContext, "account", "isNeedSyncHUXAccount", isAccountEnter);
    }

    public static void setVzwHuxTokenExpiry(Context aContext, String aHuxTokenExpiry) {
        // Unlike the other vzw_hux setters this writes the local account file directly rather than
        // calling the provider.
        putStringValue(aContext, "account", "vzw_hux_token_expiry", aHuxTokenExpiry);
    }

    public static boolean isExchangeSaved(Context aContext) {
        return getBooleanValue(aContext, "account", "isExchangeSaved", false);
    }

    public static void setExchangeSaved(Context aContext, boolean isExchangeAdded) {
        putProviderBooleanValue(aContext, "account", "isExchangeSaved", isExchangeAdded);
    }

    public static long getHuxVerifyDeviceInfoUpdateTime(Context aContext) {
        return getProviderLongValue(aContext, "account", "hux_verifyDeviceInfoupdateTime", 2440588L);
    }

    public static void setHuxVerifyDeviceInfoUpdateTime(Context aContext, long aHUXVerifyDeviceInfoupdateTime) {
        putProviderLongValue(aContext, "account", "hux_verifyDeviceInfoupdateTime", aHUXVerifyDeviceInfoupdateTime);
    }

    public static long getVzwHuxLastFetchTagsTime(Context aContext) {
        return getProviderLongValue(aContext, "account", "vzw_hux_last_fetch_tags_time", 0);
    }

    public static void setVzwHuxLastFetchTagsTime(Context aContext, long aTime) {
        putProviderLongValue(aContext, "account", "vzw_hux_last_fetch_tags_time", aTime);
    }

    public static void removeVzwHuxLastFetchTagsTime(Context aContext) {
        removeProviderValue(aContext, "account", "vzw_hux_last_fetch_tags_time");
    }

    public static void setAdditionalSyncWhenError(Context context, long accountId, boolean isAdditionalSyncEnabled) {
        String SyncWhenErrorConfig = "additionalSyncWhenErrorEnabled_" + accountId;
        putProviderBooleanValue(context, "account", SyncWhenErrorConfig, isAdditionalSyncEnabled);
    }

    public static void removeAdditionalSyncWhenError(Context context, long accountId) {
        String SyncWhenErrorConfig = "additionalSyncWhenErrorEnabled_" + accountId;
        removeProviderValue(context, "account", SyncWhenErrorConfig);
    }

    public static boolean isAccountDelProhibited(Context context, String email) {

        return getBooleanValue(context, "AccountDelProhibition", email, false);
    }

    public static void removeAccountDelProhibition(Context context, String email) {

        removeValue(context, "AccountDelProhibition", email);
    }

    /**
     * The key holds an account id; -1L is returned when nothing is stored and is also the value
     * clearLastAccountEnter writes to mean no account.
     */
    public static final long getLastAccountEnter(Context context) {
        return SharedPreferencesUtil.getProviderLongValue(context, "account", "LAST_ACCOUNT_ENTER",
                -1L);
    }

    public static void setLastAccountEnter(Context context, long accountId) {
        SharedPreferencesUtil.putProviderLongValue(context, "account", "LAST_ACCOUNT_ENTER", accountId);
    }

    public static void clearLastAccountEnter(Context context, long accountId) {
        // The stored account is reset to -1 only when it equals accountId.
        if (SharedPreferencesUtil.getLastAccountEnter(context) == accountId) {
            SharedPreferencesUtil.setLastAccountEnter(context, -1L);
        }
    }

    /**
     * Reads the local file hux_server_setting_switch; an absent key means false.
     */
    public static boolean isHuxTestingServerSetting(Context context) {
        boolean server_setting_switch = SharedPreferencesUtil.getBooleanValue(context, "hux_server_setting_switch",
                "testing_server_setting", false);
        return server_setting_switch;
    }

    public static void setHuxTestingServerSetting(Context context, boolean isTestingServerEnable) {
        SharedPreferencesUtil.putBooleanValue(context, "hux_server_setting_switch", "testing_server_setting",
                isTestingServerEnable);

    }

    /**
     * Sends all six hux keys to the provider in one removal request; other keys in the account
     * file stay as they are.
     */
    public static void clearHuxAccountData(Context context) {
        ArrayList<String> keysToClean = new ArrayList<String>();
        keysToClean.add("hux_verifyDeviceInfoupdateTime");
        keysToClean.add("vzw_hux_last_fetch_tags_time");
        keysToClean.add("isNeedSyncHUXAccount");
        keysToClean.add("vzw_hux_token_expiry");
        keysToClean.add("vzw_hux_pin");
        keysToClean.add("vzw_hux_token");
        SharedPreferencesUtil.removeProviderValues(context, "account", keysToClean);
    }

    /**
     * Writes two Bundles to the availableEndpoints file in one commit. Example: provider "P",
     * endpointId 7, name "N" stores the int P -> 7 and the strings "providerId:7" -> "P" and "P_7"
     * -> "N". If two entries share a provider, the later one's endpoint id wins for P.
     */
    public static void saveAvailableEndpoints(Context context, HUXUTIL.VerifyDeviceInfo response) {
        Bundle providerId = new Bundle();
        Bundle endpointId = new Bundle();
        for (HUXUTIL.endpointInfo endpoint : response.providers) {
            endpointId.putInt(endpoint.provider, endpoint.endpointId);
            providerId.putString("providerId:" + endpoint.endpointId, endpoint.provider);
            providerId.putString(endpoint.provider + "_" + endpoint.endpointId, endpoint.name);
        }
        saveBundleValues(context, "availableEndpoints", providerId, endpointId, null, null, null);
    }

    /**
     * Fills smartSync_0 to smartSync_4 in the file aSpName from a comma list of five ints.
     * aSPValue is tried first; if it is null, empty, not five parts, or any part is not an int,
     * the catch block writes aDefaultValue instead. A null aDefaultValue makes the whole method do
     * nothing, even when aSPValue is valid.
     */
    public static void loadSmartSyncPeriods(Context aContext, String aDefaultValue, String aSpName, String aSPValue) {
        if (null != aDefaultValue) {
            int[] syncTimes = new int[5];
            try {
                if (aSPValue == null || "".equals(aSPValue)) {
                    // Throwing here is how the method jumps to the default branch; the catch block
                    // handles every failure the same way.
                    throw new Exception();
                }
                String[] splitedValue = aSPValue.split(",");
                // Example: "10, 20,30,40,50" splits into five parts and stores 10 to 50; "1,2,3"
                // has three parts and falls to the defaults.
                if (splitedValue != null && splitedValue.length == 5) {
                    for (int i = 0; i < 5; i++) {
                        // All five parts are parsed before anything is written, so a bad part
                        // fails before any key changes and the defaults then overwrite all five.
                        syncTimes[i] = Integer.parseInt(splitedValue[i].trim());
                    }

                    for (int i = 0; i < 5; i++) {
                        // update sync time from SP value

                        String smartSynckey = "smartSync_" + i;
                        putIntValue(aContext, aSpName, smartSynckey, syncTimes[i]);
                    }
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {

                if (MailSettings.debugLog)
                    Logger.debug("SharedPreferencesUtil", "load default smart sync period, because value is not correct : " + aSPValue);
                // The default list must have at least five int parts; otherwise parseInt or the
                // array index throws out of the catch block to the caller, possibly after some
                // keys were already written.
                String[] splitedValue = aDefaultValue.split(",");

                for (int i = 0; i < 5; i++) {
                    syncTimes[i] = Integer.parseInt(splitedValue[i].trim());
                    String smartSynckey = "smartSync_" + i;
                    putIntValue(aContext, aSpName, smartSynckey, syncTimes[i]);
                }

            }

        }
    }

    /**
     * Reads the period for one tier from the key "smartSync_" + tier in the file aSpName. A
     * missing value triggers a reload of the built-in defaults and one more read; a tier outside 0
     * to 4 still reads -1 after that.
     */
    public static int getSmartSyncPeriod(Context aContext, String aSpName, int aSmartSyncTier) {

        String smartSynckey = "smartSync_" + aSmartSyncTier;
        int result = getIntValue(aContext, aSpName, smartSynckey, -1);
        if (result == -1) {
            if (MailSettings.debugLog)
                Logger.error("SharedPreferencesUtil", "can not find the sync time when query index " + aSmartSyncTier);
            // aSpName must not be null on this path, since equals is called on it. Example: tier 2
            // missing in smartSyncPeriodEAS loads "4,5,6,7,8" and returns 6; in any other file
            // "3,4,5,6,7" gives 5.
            String def = (aSpName.equals("smartSyncPeriodEAS")) ? "4,5,6,7,8" : "3,4,5,6,7";
            // Passing null as the stored value forces loadSmartSyncPeriods into its catch branch,
            // which writes the default list.
            loadSmartSyncPeriods(aContext, def, aSpName, null);
            result = getIntValue(aContext, aSpName, smartSynckey, -1);
        }
        return result;
    }

    /**
     * The key is aAccountID + "SmartSyncTier"; a null context or negative id returns tier 0
     * without a lookup, matching the provider default.
     */
    public static int getSmartSyncTier(Context aContext, long aAccountID) {
        if (aContext == null || (aAccountID < 0)) {
            return 0;
        }
        int smartSyncTier = getProviderIntValue(aContext, "account", aAccountID + "SmartSyncTier", 0);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get smartSyncTier = " + smartSyncTier + " account=" + aAccountID);
        return smartSyncTier;
    }

    public static void setSmartSyncTier(Context aContext, long aAccountID, int aSmartSyncTier) {
        if (aContext == null || aAccountID < 0) {
            return;
        }

        putProviderIntValue(aContext, "account", aAccountID + "SmartSyncTier", aSmartSyncTier);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "set smartSyncTier = " + aSmartSyncTier + " account=" + aAccountID);
    }

    /**
     * An absent key means true, but a null context or negative id returns false without a lookup.
     */
    public static boolean isSyncWhenOpen(Context aContext, long aAccountID) {
        if (aContext == null || (aAccountID < 0)) {
            return false;
        }
        boolean syncWhenOpen = getProviderBooleanValue(aContext, "account", aAccountID + "syncWhenOpenState", true);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get syncWhenOpenState = " + syncWhenOpen + " account=" + aAccountID);
        return syncWhenOpen;
    }

    public static void setSyncWhenOpen(Context aContext, long aAccountID, boolean isSyncWhenOpen) {
        if (aContext == null || aAccountID < 0) {
            return;
        }

        putProviderBooleanValue(aContext, "account", aAccountID + "syncWhenOpenState", isSyncWhenOpen);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "set syncWhenOpenState = " + isSyncWhenOpen + " account=" + aAccountID);
    }

    /**
     * Written through the provider under the account file; there is no matching getter in this
     * class.
     */
    public static void setUsbPlugStatus(Context aContext, boolean isUsbPlugged) {
        if (aContext == null) {
            return;
        }

        putProviderBooleanValue(aContext, "account", "UsbPlugStatus", isUsbPlugged);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "set UsbPlugStatus = " + isUsbPlugged);
    }

    /**
     * Clears one account's sync settings: the two provider keys go in a single removal request,
     * then each helper removes its own entry. The helpers skip negative ids, and
     * removeClientCertificateAlias logs an error for one.
     */
    public static void clearAccountSyncSettings(Context aContext, long aAccountId) {
        ArrayList<String> keysToClean = new ArrayList<String>();
        keysToClean.add(aAccountId + "SmartSyncTier");
        keysToClean.add(aAccountId + "syncWhenOpenState");
        removeProviderValues(aContext, "account", keysToClean);
        // clear force sync values
        removeEasForceSync(aContext, aAccountId);
        // clear EAS policy property
        removeEasPolicyProperty(aContext, aAccountId);
        // clear "user confirm denying non-eas account" property
        removeUserConfirmedDenyNoneEasAccount(aContext, aAccountId);
        // clear the saved client certificate alias
        removeClientCertificateAlias(aContext, aAccountId);
    }

    /**
     * Sends a broadcast only when the requested state differs from the one last saved in the local
     * WifiStatus file, so repeated calls with the same state do nothing. The new state is saved
     * after the broadcast is sent or skipped.
     */
    public static void setWifiActive(final Context context, boolean wake_up) {
        boolean oldWifiState = getBooleanValue(context, "WifiStatus", "wake_up", false);
        if (oldWifiState != wake_up) {
            if (wake_up) {
                Intent intent = new Intent("com.htc.intent.action.WIFIACTIVE");
                // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                // runtime; receivers declared in a manifest are not started for it.
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                context.sendBroadcast(intent);
            } else {
                // The idle broadcast goes out only while the screen is off, yet the false state is
                // saved either way, so a later false call with the screen off sends nothing.
                if (!ScreenUtil.isScreenOn(context)) {
                    context.sendBroadcast(new Intent("com.htc.intent.action.WIFIIDLE"));
                }
            }
            putBooleanValue(context, "WifiStatus", "wake_up", wake_up);
        }
    }

    public static void setUnhandledSmsExisted(Context context, long accountId, boolean unhandledSmsExisted) {
        if (context == null || accountId < 0) {
            return;
        }

        // Only true is stored; false deletes the key "unhandled_sms_existed_" + accountId, so an
        // absent key reads as false.
        if (unhandledSmsExisted) {
            putProviderBooleanValue(context, "account", "unhandled_sms_existed_" + accountId, unhandledSmsExisted);
        } else {
            removeProviderValue(context, "account", "unhandled_sms_existed_" + accountId);
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "setUnhandledSmsExisted = " + unhandledSmsExisted + " account = " + accountId);
    }

    public static boolean isUnhandledSmsExisted(Context context, long accountId) {
        if (context == null || accountId < 0) {
            return false;
        }

        boolean unhandledSmsExisted = getProviderBooleanValue(context, "account", "unhandled_sms_existed_" + accountId, false);

        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "isUnhandledSmsExisted = " + unhandledSmsExisted + " account = " + accountId);
        return unhandledSmsExisted;
    }

    public static void setCombinedAccount(Context context, String accountName, String email) {
        if (context != null) {
            putProviderStringValue(context, "account", "combinedAccount_" + accountName, email);
        }
    }

    /**
     * A null context returns an empty string rather than defaultName; otherwise the provider is
     * asked with defaultName as the default.
     */
    public static String getCombinedAccount(Context context, String accountName, String defaultName) {
        if (context == null) {
            return "";
        }
        String combinedAccountMail = getProviderStringValue(context, "account", "combinedAccount_" + accountName, defaultName);
        return combinedAccountMail;

    }

    /**
     * Reads the completion flag from the local providerIconPath file, the same file that holds
     * icon paths keyed by display name.
     */
    public static boolean isProviderCustomizationComplete(Context aContext) {
        boolean isProviderCustomizationComplete = false;
        if (aContext != null) {
            isProviderCustomizationComplete = getBooleanValue(aContext, "providerIconPath", "ProviderCustomizationComplete", false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "isProviderCustomizationComplete = " + isProviderCustomizationComplete);
        }
        return isProviderCustomizationComplete;
    }

    /**
     * Get store provider ic path uri by display name
     *
     * @param aContext
     * @param aDisplayName:
     *            display name
     * @param aDefaultValue:
     *            default path uri
     * @return: path uri of provider icon
     */
    public static String getProviderIconPath(Context aContext, String aDisplayName, String aDefaultValue) {

        // A null context returns the given default at once; otherwise the provider lookup uses the
        // display name as key in providerIconPath.
        return aContext == null ? aDefaultValue : getProviderStringValue(aContext, "providerIconPath", aDisplayName, aDefaultValue);
    }

    /**
     * Store provider ic path uri by display name
     * 
     * @param aContext
     * @param aDisplayName:
     *            display name
     * @param aPathUri:
     *            path uri
     */
    public static void setProviderIconPath(Context aContext, String aDisplayName, String aPathUri) {
        if (aContext != null) {
            // Writes the local file directly; a null path writes nothing because putStringValue
            // ignores null values.
            putStringValue(aContext, "providerIconPath", aDisplayName, aPathUri);
        }
    }

    public static void setProviderCustomizationComplete(Context aContext) {
        if (aContext != null) {
            putBooleanValue(aContext, "providerIconPath", "ProviderCustomizationComplete", true);
        }
    }

    public static void removeEasForceSync(Context context, long accountId) {
        if (context != null && accountId >= 0) {
            // remove value
            String SyncMailboxId = "force_sync_mailboxId_" + accountId;
            // Only the key for this account's force-sync mailbox is deleted from the local
            // EASSyncData file; a negative id or null context deletes nothing.
            removeValue(context, "EASSyncData", SyncMailboxId);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeEASForceSync: " + accountId);
        }
    }

    /**
     * put and store a flag isPolicySatisfied by account id
     *
     * @param context
     *            context
     * @param accountId
     *            account Id, if account Id less than 0, set nothing
     * @param isPolicySatisfied
     *            boolean value of isPolicySatisfied
     */
    public static void setEasPolicySatisfied(Context context, long accountId, boolean isPolicySatisfied) {
        if (context != null && accountId >= 0) {
            // Example: account 4 uses the key "isPolicySatisfied4" in the local EASPolicyProperty
            // file.
            String keyIsPolicyStatisfied = "isPolicySatisfied" + accountId;
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "setEASPolicyProperty: " + accountId + ", isPolicySatisfied = " + isPolicySatisfied);
            putBooleanValue(context, "EASPolicyProperty", keyIsPolicyStatisfied, isPolicySatisfied);
        }
    }

    /** Stores the policy key the Exchange server gave the account. */
    public static void setPolicyKey(Context context, long accountId, String policyKey) {
        if (context != null && accountId >= 0) {
            putStringValue(context, "EASPolicyProperty", "policyKey" + accountId, policyKey);
        }
    }

    /** The account's Exchange policy key, or null before provisioning. */
    public static String getPolicyKey(Context context, long accountId) {
        if (context == null || accountId < 0) {
            return null;
        }
        // The key is "policyKey" + accountId, e.g. "policyKey4"; a missing key, a null context or
        // a negative id all give null.
        return getStringValue(context, "EASPolicyProperty", "policyKey" + accountId, null);
    }

    /**
     * Check this EAS account's policy is satisfied
     *
     * @param context
     *            context
     * @return is the policy satisfied
     */
    public static boolean isEasPolicySatisfied(Context context, long accountId) {
        boolean isPolicySatisfied = false;
        if (context != null && accountId >= 0) {
            // An absent key reads as true, so an account with no stored flag counts as satisfied;
            // a null context or negative id returns false instead.
            isPolicySatisfied = getBooleanValue(context, "EASPolicyProperty", "isPolicySatisfied" + accountId, true);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", accountId + " Policy has " + (isPolicySatisfied ? "been satisfied." : "not been satisfied."));
        }
        return isPolicySatisfied;
    }

    /**
     * increase the upload recovery password retry count by 1
     *
     * @param context
     *            context
     */
    public static void addEasUploadRecoveryPasswordRetryCount(Context context) {
        if (context != null) {
            // An absent counter reads as 0, so the first call stores 1 and the second stores 2.
            int count = getIntValue(context, "EASPolicyProperty", "uploadRecoveryPasswordRetryCount", 0);
            count++;
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "addEASUploadRecoveryPasswordRetryCount = " + count);
            putIntValue(context, "EASPolicyProperty", "uploadRecoveryPasswordRetryCount", count);
        }
    }

    /**
     * reset UploadRecoveryPasswordRetryCount = 0
     *
     * @param context
     *            context
     */
    public static void resetEasUploadRecoveryPasswordRetryCount(Context context) {
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "resetEASUploadRecoveryPasswordRetryCount");
        if (context != null) {
            // Resetting writes 0 rather than deleting the key;
            // getEasUploadRecoveryPasswordRetryCount reads both the same.
            putIntValue(context, "EASPolicyProperty", "uploadRecoveryPasswordRetryCount", 0);
        }
    }

    /**
     * get UploadRecoveryPasswordRetryCount
     *
     * @param context
     *            context
     */
    public static int getEasUploadRecoveryPasswordRetryCount(Context context) {
        int count = 0;
        if (context != null) {
            count = getIntValue(context, "EASPolicyProperty", "uploadRecoveryPasswordRetryCount", 0);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getEASUploadRecoveryPasswordRetryCount: " + count);
        }
        return count;
    }

    /**
     * set isUploadingRecoveryPassword
     *
     * @param context
     *            context
     */
    public static void setEasUploadingRecoveryPassword(Context context, boolean isUploadingRecoveryPassword) {
        if (context != null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "setEASUploadingRecoveryPassword = " + isUploadingRecoveryPassword);
            putBooleanValue(context, "EASPolicyProperty", "isUploadingRecoveryPassword",
                    isUploadingRecoveryPassword);
        }
    }

    /**
     * get isUploadingRecoveryPassword
     *
     * @param context
     *            context
     */
    public static boolean getEasUploadingRecoveryPassword(Context context) {
        boolean isUploadingRecoveryPassword = false;

        if (context != null) {
            isUploadingRecoveryPassword = getBooleanValue(context, "EASPolicyProperty", "isUploadingRecoveryPassword",
                    false);

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getEASUploadingRecoveryPassword" + isUploadingRecoveryPassword);
        }
        return isUploadingRecoveryPassword;
    }

    /**
     * Remove EAS account's policy property
     *
     * @param context
     *            context
     */
    public static void removeEasPolicyProperty(Context context, long accountId) {
        // Only the isPolicySatisfied key is removed; the policy key and other entries in
        // EASPolicyProperty stay.
        if (context != null && accountId >= 0) {
            // remove value
            String keyIsPolicyStatisfied = "isPolicySatisfied" + accountId;
            removeValue(context, "EASPolicyProperty", keyIsPolicyStatisfied);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeEASPolicyProperty: " + accountId);
        }
    }

    public static void disableAdminFromEas(Context context, boolean isAdminDisabled) {
        if (context != null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "disableAdminFromEAS: " + isAdminDisabled);
            // Stored in the local EASPolicyProperty file; removeDisableAdminFromEasProperty
            // deletes it, after which it reads as false again.
            putBooleanValue(context, "EASPolicyProperty", "isAdminDisabledFromEAS", isAdminDisabled);
        }
    }

    public static boolean isAdminDisabledFromEas(Context context) {
        boolean isAdminDisabled = false;

        if (context != null) {
            isAdminDisabled = getBooleanValue(context, "EASPolicyProperty", "isAdminDisabledFromEAS", false);

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "isAdminDisabledFromEAS: " + isAdminDisabled);
        }
        return isAdminDisabled;
    }

    public static void removeDisableAdminFromEasProperty(Context context) {
        if (context != null) {
            removeValue(context, "EASPolicyProperty", "isAdminDisabledFromEAS");

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeDisableAdminFromEASProperty");
        }
    }

    /**
     * Fills defaultValues in place from the provider, sending it only as the long Bundle, and
     * returns the same object. accountId is used only for the guard and the log; a null context or
     * negative id returns null, and a null or empty defaultValues comes back unchanged.
     */
    public static Bundle getRecentFolderPref(Context context, long accountId, Bundle defaultValues) {
        if (context == null || accountId < 0) {
            return null;
        }
        Bundle bundle = defaultValues;
        loadBundleValuesFromProvider(context, "account", null, null, bundle, null, null);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getRecentFolderPref = " + bundle + " account=" + accountId);
        return bundle;
    }

    public static void removeRecentFoldersPref(Context context, long accountId, ArrayList<String> keysToClean) {
        if (context == null || accountId < 0) {
            return;
        }
        // The keys are removed from the local account file in one commit; the list must not be
        // null.
        removeValues(context, "account", keysToClean);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "removeRecentFoldersPref :  account=" + accountId);
    }

    public static String getOrderedFolders(Context aContext, long aAccountId) {
        if (aContext == null || (aAccountId < 0)) {
            return null;
        }
        // The key is the account id followed by "OrderedFolders_", e.g. "12OrderedFolders_"; the
        // provider is asked with a null default.
        String orderedFoldersIds = getProviderStringValue(aContext, "account", (String.valueOf(aAccountId) + "OrderedFolders_"), null);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get Ordered Folders : " + orderedFoldersIds);
        return orderedFoldersIds;
    }

    public static void setOrderedFolders(Context aContext, long aAccountId, String aContentValues) {
        if (aContext == null || (aAccountId < 0)) {
            return;
        }

        putProviderStringValue(aContext, "account", (String.valueOf(aAccountId) + "OrderedFolders_"), aContentValues);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "put Ordered Folders : " + aContentValues);
    }

    public static void removeOrderedFolders(Context aContext, long aAccountId) {
        if (aContext == null || (aAccountId < 0)) {
            return;
        }
        // Removal goes through the local file with removeValue, not through the provider call used
        // by get and set.
        removeValue(aContext, "account", (String.valueOf(aAccountId) + "OrderedFolders_"));
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "remove OrderedFolders, accountId = " + aAccountId);
    }

    public static void setSignatureInitialized(Context context, boolean isSignatureInitialized) {
        if (context != null) {
            // The three ShowMe flags are stored through the provider and read back with false as
            // the default.
            putProviderBooleanValue(context, "ShowMe", "SignatureInitialized", isSignatureInitialized);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "set SignatureInitialized = " + isSignatureInitialized);
        }
    }

    public static boolean isSignatureInitialized(Context context) {
        boolean isSignatureInitialized = false;
        if (context != null) {
            isSignatureInitialized = getProviderBooleanValue(context, "ShowMe", "SignatureInitialized", false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "get SignatureInitialized = " + isSignatureInitialized);
        }
        return isSignatureInitialized;
    }

    public static void setOutOfOfficeInitialized(Context context, boolean isOOFInitialized) {
        if (context != null) {
            putProviderBooleanValue(context, "ShowMe", "OutOfOfficeInitialized", isOOFInitialized);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "set OutOfOfficeInitialized = " + isOOFInitialized);
        }
    }

    public static boolean isOutOfOfficeInitialized(Context context) {
        boolean isOOFInitialized = false;
        if (context != null) {
            isOOFInitialized = getProviderBooleanValue(context, "ShowMe", "OutOfOfficeInitialized", false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "get OutOfOfficeInitialized = " + isOOFInitialized);
        }
        return isOOFInitialized;
    }

    public static void setAccountSetupInitialized(Context context, boolean isAccountSetupInitialized) {
        if (context != null) {
            putProviderBooleanValue(context, "ShowMe", "AccountSetupInitialized", isAccountSetupInitialized);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "set AccountSetupInitialized = " + isAccountSetupInitialized);
        }
    }

    public static boolean isAccountSetupInitialized(Context context) {
        boolean isAccountSetupInitialized = false;
        if (context != null) {
            isAccountSetupInitialized = getProviderBooleanValue(context, "ShowMe", "AccountSetupInitialized", false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "get AccountSetupInitialized = " + isAccountSetupInitialized);
        }
        return isAccountSetupInitialized;
    }

    public static int getAttachmentBlockSize(Context context) {
        // This size is both the result for a null context and the default passed to the provider
        // when no value is stored.
        int genericAttachmentBlockSize = 20971520;
        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getAttachmentBlockSize context null, return generic size");
            return genericAttachmentBlockSize;
        }
        int attachBlockSize = getProviderIntValue(context, "MailCustomization", "attachment_block_size", genericAttachmentBlockSize);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get attachment block size from sharePreference: " + attachBlockSize);
        return attachBlockSize;
    }

    public static void setAttachmentBlockSize(Context context, int size) {
        if (context == null) {
            return;
        }
        // the size should be bigger than 0
        size = (size > 0) ? size : 20971520;
        // Values of 0 or below have already been replaced with the built-in size, so a stored size
        // is always positive.
        putProviderIntValue(context, "MailCustomization", "attachment_block_size", size);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "write attachment block size to sharePreference: " + size);
        return;
    }

    public static int getReadScreenSwipePref(Context context) {
        int readScreenSwipePref = 1;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getReadScreenSwipePref context null, return default value 1");
            return readScreenSwipePref;
        }

        // The local default is 1, so an absent key and a null context both give 1.
        readScreenSwipePref = getIntValue(context, "MailCustomization", "read_screen_swipe_enabled", readScreenSwipePref);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get readScreenSwipePref from sharePreference: " + readScreenSwipePref);
        return readScreenSwipePref;
    }

    /**
     * Takes the value as text: an empty or null string is rejected with a warning, and text that
     * does not parse is caught and printed, so nothing is stored. Example: "0" stores 0, "on"
     * stores nothing.
     */
    public static void writeReadScreenSwipePref(Context context, String readScreenSwipePref) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(readScreenSwipePref)) {
            Logger.warn("SharedPreferencesUtil", "write readScreenSwipePrefInfo: readScreenSwipePref is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "write readScreenSwipePref to sharePreference:" + readScreenSwipePref);
        try {
            putIntValue(context, "MailCustomization", "read_screen_swipe_enabled", Integer.parseInt(readScreenSwipePref));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getTimestampMonthDateFormat(Context context) {
        int timestampMonthDateFormat = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil",
                        "getTimestampMonthDateFormat context null, return default value 0");
            return timestampMonthDateFormat;
        }

        // The local default is 0, so an absent key and a null context both give 0.
        timestampMonthDateFormat = getIntValue(context, "MailCustomization", "timestamp_month_date_format", timestampMonthDateFormat);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get timestampMontDateFormat from sharePreference: " + timestampMonthDateFormat);
        return timestampMonthDateFormat;
    }

    /**
     * Same parse-and-store pattern as writeReadScreenSwipePref, for timestamp_month_date_format.
     */
    public static void writeTimestampMonthDateFormat(Context context, String timestampMonthDateFormat) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(timestampMonthDateFormat)) {
            Logger.warn("SharedPreferencesUtil", "write timestampFormat: timestampMonthDateFormat is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "write timestampMonthDateFormat to sharePreference: " + timestampMonthDateFormat);
        try {
            putIntValue(context, "MailCustomization", "timestamp_month_date_format", Integer.parseInt(timestampMonthDateFormat));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other MailCustomization getters, this returns its default for a null context and
     * reads the local file with the same default otherwise; parse_phone_number defaults to 0.
     */
    public static int getParsePhoneNumberPref(Context context) {
        int parsePhoneNumberPref = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil",
                        "getParsePhoneNumberPref context null, return default value " + 0);
            return parsePhoneNumberPref;
        }

        parsePhoneNumberPref = getIntValue(context, "MailCustomization", "parse_phone_number", parsePhoneNumberPref);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get parse phone number pref from sharePreference: " + parsePhoneNumberPref);
        return parsePhoneNumberPref;
    }

    public static int getParseUrlPref(Context context) {
        int parseUrlPref = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getParseUrlPref context null, return default value " + 0);
            return parseUrlPref;
        }

        parseUrlPref = getIntValue(context, "MailCustomization", "parse_url", parseUrlPref);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get parse url pref from sharePreference: " + parseUrlPref);
        return parseUrlPref;
    }

    /**
     * Both push getters default to 1, for a null context and for an absent key alike.
     */
    public static int getForegroundPushPref(Context context) {
        int foregroundPushPref = 1;
        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getForegroundPushPref context null, return default value " + 1);
            return foregroundPushPref;
        }

        foregroundPushPref = getIntValue(context, "MailCustomization", "foreground_push", 1);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getForegroundPushPref: " + foregroundPushPref);
        return foregroundPushPref;
    }

    public static int getDirectPushPref(Context context) {

        int directPushPref = 1;
        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getDirectPushPref context null, return default value " + 1);
            return directPushPref;
        }
        directPushPref = getIntValue(context, "MailCustomization", "direct_push", directPushPref);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getDirectPushPref: " + directPushPref);
        return directPushPref;
    }

    /**
     * The unread and favorite tab getters default to 1; the mark, meeting and attachment tab
     * getters below default to 0.
     */
    public static int getShowUnreadTabPref(Context context) {
        int showUnreadTab = 1;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getShowUnreadTabPref context null, return default value>" + 1);
            return showUnreadTab;
        }

        showUnreadTab = getIntValue(context, "MailCustomization", "show_unread_tab", showUnreadTab);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get showUnreadTab from sharePreference>> " + showUnreadTab);
        return showUnreadTab;
    }

    public static int getShowFavoriteTabPref(Context context) {
        int showFavoriteTab = 1;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getShowFavoriteTabPref context null, return default value>" + 1);
            return showFavoriteTab;
        }

        showFavoriteTab = getIntValue(context, "MailCustomization", "show_favorite_tab", showFavoriteTab);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get showFavoriteTab from sharePreference>> " + showFavoriteTab);
        return showFavoriteTab;
    }

    public static int getShowMarkTabPref(Context context) {
        int showMarkTab = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getShowMarkTabPref context null, return default value " + 0);
            return showMarkTab;
        }

        showMarkTab = getIntValue(context, "MailCustomization", "show_mark_tab", showMarkTab);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get showMarkTab from sharePreference: " + showMarkTab);
        return showMarkTab;
    }

    public static int getShowMeetingTabPref(Context context) {
        int showMeetingTab = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getShowMeetingTabPref context null, return default value " + 0);
            return showMeetingTab;
        }

        showMeetingTab = getIntValue(context, "MailCustomization", "show_meeting_tab", showMeetingTab);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get showMeetingTab from sharePreference: " + showMeetingTab);
        return showMeetingTab;
    }

    public static int getShowAttachmentTabPref(Context context) {
        int showAttachmentTab = 0;
        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getShowAttachmentTabPref context null, return default value " + 0);
            return showAttachmentTab;
        }

        showAttachmentTab = getIntValue(context, "MailCustomization", "show_attachment_tab", showAttachmentTab);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "get showAttachmentTab from sharePreference: " + showAttachmentTab);
        return showAttachmentTab;
    }

    /**
     * Same pattern as the other write helpers: empty text is refused with a warning, text that
     * does not parse is printed and dropped, and valid text is stored as an int.
     */
    public static void writeParsePhoneNumberPref(Context context, String phoneNumberUnderline) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumberUnderline)) {
            Logger.warn("SharedPreferencesUtil", "writeParsePhoneNumberPref: phoneNumberUnderline is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeParsePhoneNumberPref: value=" + phoneNumberUnderline);
        try {
            putIntValue(context, "MailCustomization", "parse_phone_number", Integer.parseInt(phoneNumberUnderline));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeParseUrlPref(Context context, String urlUnderline) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(urlUnderline)) {
            Logger.warn("SharedPreferencesUtil", "writeParseUrlPref: urlUnderline is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeParseUrlPref: value=" + urlUnderline);
        try {
            putIntValue(context, "MailCustomization", "parse_url", Integer.parseInt(urlUnderline));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and stores foreground_push; nothing is written for empty or non-numeric input.
     */
    public static void writeForegroundPushPref(Context context, String propertyValue) {
        if (context == null)
            return;

        if (TextUtils.isEmpty(propertyValue)) {
            Logger.warn("SharedPreferencesUtil", "writeForegroundPushPref: value is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeForegroundPushPref: value=" + propertyValue);
        try {
            putIntValue(context, "MailCustomization", "foreground_push", Integer.parseInt(propertyValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and stores direct_push under the same rules as writeForegroundPushPref.
     */
    public static void writeDirectPushPref(Context context, String propertyValue) {
        if (context == null)
            return;

        if (TextUtils.isEmpty(propertyValue)) {
            Logger.warn("SharedPreferencesUtil", "writeDirectPushPref: value is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeDirectPushPref: value=" + propertyValue);
        try {
            putIntValue(context, "MailCustomization", "direct_push", Integer.parseInt(propertyValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the five tab values is checked and stored on its own, each with its own commit, so
     * an empty or non-numeric value only skips that tab. Example: ("1", "", "x", "0", "1") stores
     * unread 1, attachment 0 and meeting 1, and skips favorite and mark.
     */
    public static void writeCustomFilterTabPref(Context context, String unreadTab, String favoriteTab, String markTab, String attachmentTab, String meetingTab) {
        if (context == null) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref context null return>");
            return;
        }
        if (MailSettings.debugLog) {
            Logger.debug("SharedPreferencesUtil", "writeCustomFilterTabPref showUnreadTab:" + unreadTab);
            Logger.debug("SharedPreferencesUtil", "writeCustomFilterTabPref showFavoriteTab:" + favoriteTab);
            Logger.debug("SharedPreferencesUtil", "writeCustomFilterTabPref showMarkTab:" + markTab);
            Logger.debug("SharedPreferencesUtil", "writeCustomFilterTabPref showAttachmentTab:" + attachmentTab);
            Logger.debug("SharedPreferencesUtil", "writeCustomFilterTabPref showMeetingTab:" + meetingTab);
        }
        if (TextUtils.isEmpty(unreadTab)) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref: showUnreadTab is null or empty");
        } else {
            try {
                putIntValue(context, "MailCustomization", "show_unread_tab", Integer.parseInt(unreadTab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(favoriteTab)) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref: showFavoriteTab is null or empty");
        } else {
            try {
                putIntValue(context, "MailCustomization", "show_favorite_tab", Integer.parseInt(favoriteTab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(markTab)) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref: showMarkTab is null or empty");
        } else {
            try {
                putIntValue(context, "MailCustomization", "show_mark_tab", Integer.parseInt(markTab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(attachmentTab)) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref: showAttachmentTab is null or empty");
        } else {
            try {
                putIntValue(context, "MailCustomization", "show_attachment_tab", Integer.parseInt(attachmentTab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(meetingTab)) {
            Logger.warn("SharedPreferencesUtil", "writeCustomFilterTabPref: showMeetingTab is null or empty");
        } else {
            try {
                putIntValue(context, "MailCustomization", "show_meeting_tab", Integer.parseInt(meetingTab));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int getMaxMailSizeLimit(Context context) {
        int maxMailSizeLimit = 0;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getMaxMailSizeLimit context null, return default value " + 0);
            return maxMailSizeLimit;
        }

        // Zero is both the read default and a value setMaxMailSizeLimit accepts, so a stored 0 and
        // a missing key read the same.
        maxMailSizeLimit = getIntValue(context, "MailCustomization", "max_mail_size_limit", maxMailSizeLimit);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getMaxMailSizeLimit from sharePreference: " + maxMailSizeLimit);
        return maxMailSizeLimit;
    }

    public static void setMaxMailSizeLimit(Context context, int value) {
        if (context == null) {
            return;
        }

        // Negative limits are refused with a warning; zero and positive values are written.
        if (value < 0) {
            Logger.warn("SharedPreferencesUtil", "writeMaxMailSizeLimit: maxMailSizeLimit is < 0");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeMaxMailSizeLimit: value=" + value);
        try {
            putIntValue(context, "MailCustomization", "max_mail_size_limit", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default -1 is returned both for a null context and when no count is stored.
     */
    public static int getMaxOutgoingRetryCount(Context context) {
        int maxOutgoingRetryCount = -1;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getMaxOutgoingRetryCount context null, return default value " + -1);
            return maxOutgoingRetryCount;
        }

        maxOutgoingRetryCount = getIntValue(context, "MailCustomization", "max_outgoing_retry_count", maxOutgoingRetryCount);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getMaxOutgoingRetryCount from sharePreference: " + maxOutgoingRetryCount);
        return maxOutgoingRetryCount;
    }

    /**
     * Same parse-and-store pattern as the other write helpers, for max_outgoing_retry_count.
     */
    public static void writeMaxOutgoingRetryCount(Context context, String maxOutgoingRetryCount) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(maxOutgoingRetryCount)) {
            Logger.warn("SharedPreferencesUtil", "writeMaxOutgoingRetryCount: maxOutgoingRetryCount is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeMaxOutgoingRetryCount: value=" + maxOutgoingRetryCount);
        try {
            putIntValue(context, "MailCustomization", "max_outgoing_retry_count", Integer.parseInt(maxOutgoingRetryCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getMaxOutgoingRetryCount, -1 is returned for a null context and when no count is
     * stored.
     */
    public static int getMaxIoRetryCount(Context context) {
        int maxIORetryCount = -1;

        if (context == null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getMaxIORetryCount context null, return default value " + -1);
            return maxIORetryCount;
        }

        maxIORetryCount = getIntValue(context, "MailCustomization", "max_io_retry_count", maxIORetryCount);
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "getMaxIORetryCount from sharePreference: " + maxIORetryCount);
        return maxIORetryCount;
    }

    /**
     * Parses and stores max_io_retry_count; empty or non-numeric text writes nothing.
     */
    public static void writeMaxIoRetryCount(Context context, String maxIoRetryCount) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(maxIoRetryCount)) {
            Logger.warn("SharedPreferencesUtil", "writeMaxIORetryCount: maxIORetryCount is null or empty");
            return;
        }
        if (MailSettings.debugLog)
            Logger.debug("SharedPreferencesUtil", "writeMaxIORetryCount: value=" + maxIoRetryCount);
        try {
            putIntValue(context, "MailCustomization", "max_io_retry_count", Integer.parseInt(maxIoRetryCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Store the alias of the client certificate of an account to SharePrefereces
     *
     * @param context
     *            context
     * @param accountID
     *            the Id of account
     * @param clientCertificateAlias
     *            the client certificate alias
     */
    public static void setClientCertificateAlias(Context context, long accountID, String clientCertificateAlias) {
        if (context == null) {
            Logger.error("SharedPreferencesUtil", "setClientCertificateAlias: context is null");
            return;
        }

        if (clientCertificateAlias == null) {
            Logger.error("SharedPreferencesUtil", "setClientCertificateAlias: alias is null");
            return;
        }
        // The key puts the account id first, e.g. "5clientCertAlias" in the local certificate
        // file. Unlike the removal method, a negative id is not refused here.
        String keyClientCertAlias = accountID + "clientCertAlias";
        putStringValue(context, "certificate", keyClientCertAlias, clientCertificateAlias);
    }

    /**
     * Get the alias of the client certificate of an account from SharePref
     *
     * @param context
     *            context
     * @return the client certificate alias
     */
    public static String getClientCertificateAlias(Context context, long accountID) {
        if (context == null) {
            Logger.error("SharedPreferencesUtil", "getClientCertificateAlias: context is null");
            return null;
        }

        String keyClientCertAlias = accountID + "clientCertAlias";
        // A missing alias comes back as null, the same result as a null context.
        String clientCertAlias = getStringValue(context, "certificate", keyClientCertAlias, null);
        return clientCertAlias;
    }

    /**
     * Remove the alias of the client certificate associated with the account
     *
     * @param context
     *            context
     * @param accountID
     *            Id of account to be removed
     */
    public static void removeClientCertificateAlias(Context context, long accountID) {
        // Removal needs an id of 0 or more; anything else only logs an error and leaves the stored
        // alias.
        if (context != null && accountID >= 0) {
            // remove value
            String keyClientCertAlias = accountID + "clientCertAlias";
            removeValue(context, "certificate", keyClientCertAlias);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeClientCertificateAlias: " + accountID);
        } else {
            Logger.error("SharedPreferencesUtil", "removeClientCertificateAlias: context or accountId error");
        }
    }

    /**
     * put and store a flag isUserConfirmedDenyNoneEASAccount by account id
     *
     * @param context
     *            context
     * @param accountId
     *            account Id, if account Id less than 0, set nothing
     * @param isUserConfirmedDenyNoneEASAccount
     *            boolean value of isUserConfirmedDenyNoneEASAccount
     */
    public static void setUserConfirmedDenyNoneEasAccount(Context context, long accountId, boolean isUserConfirmedDenyNoneEASAccount) {
        if (context != null && accountId >= 0) {
            String keyIsUserConfirmedDenyNoneEasAccount = "isUserConfirmedDenyNoneEASAccount" + accountId;
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil",
                        "setUserConfirmedDenyNoneEASAccount: " + accountId + ", value = " + isUserConfirmedDenyNoneEASAccount);
            // Stored through the provider under EASPolicyProperty, while isPolicySatisfied for the
            // same account lives in that file's local copy.
            putProviderBooleanValue(context, "EASPolicyProperty", keyIsUserConfirmedDenyNoneEasAccount, isUserConfirmedDenyNoneEASAccount);
        }
    }

    /**
     * put and store a flag isDenyNoneEASAccount
     *
     * @param context
     *            context
     * @param isDenyNoneEASAccount
     *            boolean value of isDenyNoneEASAccount
     */
    public static void setDenyNoneEasAccount(Context context, boolean isDenyNoneEASAccount) {
        // Account-independent flag stored through the provider; removeDenyNoneEasAccount deletes
        // it.
        if (context != null) {
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "setDenyNoneEASAccount: value = " + isDenyNoneEASAccount);
            putProviderBooleanValue(context, "EASPolicyProperty", "isDenyNoneEASAccount", isDenyNoneEASAccount);
        }
    }

    /**
     * Check whether user has confirmed denying all non-eas account
     *
     * @param context
     *            context
     * @return whether the user has confirmed
     */
    public static boolean isUserConfirmedDenyNoneEasAccount(Context context, long accountId) {
        boolean isUserConfirmedDeny = false;
        if (context != null && accountId >= 0) {
            // An absent key reads as false; a null context or negative id also returns false
            // without asking the provider.
            isUserConfirmedDeny = getProviderBooleanValue(context, "EASPolicyProperty", "isUserConfirmedDenyNoneEASAccount" + accountId,
                    false);

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", accountId + " getUserConfirmedDenyNoneEASAccount has " + isUserConfirmedDeny);
        }
        return isUserConfirmedDeny;
    }

    /**
     * Check whether non-eas accounts are denied
     *
     * @param context
     *            context
     * @return whether non-eas accounts are denied
     */
    public static boolean isDenyNoneEasAccount(Context context) {
        boolean isDenyEasAccount = false;
        if (context != null) {
            // The key is fixed, not per account, so one value applies to every account.
            isDenyEasAccount = getProviderBooleanValue(context, "EASPolicyProperty", "isDenyNoneEASAccount", false);

            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getDenyNoneEASAccount: value = " + isDenyEasAccount);
        }
        return isDenyEasAccount;
    }

    /**
     * Remove the property stored for EAS account
     *
     * @param context
     *            context
     */
    public static void removeUserConfirmedDenyNoneEasAccount(Context context, long accountId) {
        // Deletes the per-account key "isUserConfirmedDenyNoneEASAccount" + accountId through the
        // provider; the shared isDenyNoneEASAccount flag is left as it is.
        if (context != null && accountId >= 0) {
            // remove value
            removeProviderValue(context, "EASPolicyProperty", "isUserConfirmedDenyNoneEASAccount" + accountId);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeUserConfirmedDenyNoneEASAccount: " + accountId);
        }
    }

    /**
     * Remove the property stored for all EAS account
     *
     * @param context
     *            context
     */
    public static void removeDenyNoneEasAccount(Context context) {
        if (context != null) {
            // remove value
            removeProviderValue(context, "EASPolicyProperty", "isDenyNoneEASAccount");
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "removeDenyNoneEASAccount");
        }
    }

    public static boolean isDatabaseCorrupted(Context context) {
        boolean isDatabaseCorrupted = false;
        if (context != null) {
            // Read from the local AppInfo file, the same file that holds the battery optimization
            // flag; an absent key means false.
            isDatabaseCorrupted = getBooleanValue(context, "AppInfo", "database_corrupted", false);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "getDatabaseCorrupted: " + isDatabaseCorrupted);
        }

        return isDatabaseCorrupted;
    }

    public static void setDatabaseCorrupted(Context context, boolean isDatabaseCorrupted) {
        if (context != null) {
            // Written to the local AppInfo file with one commit; a null context writes nothing.
            putBooleanValue(context, "AppInfo", "database_corrupted", isDatabaseCorrupted);
            if (MailSettings.debugLog)
                Logger.debug("SharedPreferencesUtil", "writeDatabaseCorrupted: " + isDatabaseCorrupted);
        }
    }
}
