/*
 * Supplies static helpers for the Exchange sync service. It reads the default mail sync window
 * from the device customization bundle, maps account color resource ids to color ints, and builds
 * explicit intents pinned to the mail package name. It also routes package add and remove events
 * to one of four sync sources, chosen by an integer data type. The color map is shared mutable
 * state that the static initializer fills once, so it is ready before any caller reaches
 * getAccountColor.
 */
package com.htc.android.mail.eassvc.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.android.mail.CustomizationProvider;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.MailAccountCustomization;

import java.io.Serializable;
import java.util.HashMap;

public class EasCommon {

    /**
     * Derived from String.hashCode, whose algorithm the language fixes, so these ids are the same
     * on every run.
     */
    public static final int SERVICE_ID = "com.htc.eas.easservice".hashCode();
    public static final int SERVICE_DF_ID = "com.htc.eas.easservice.SDfull".hashCode();

    /**
     * Returns values holding only "_fetchMailDays". A null context yields the fallback at once,
     * without touching the customization provider.
     */
    public static ContentValues loadEasCommonSetting(Context context) {
        ContentValues contentValues = new ContentValues();
        if (context == null) {
            EasLog.e("EASCommon", "loadEASCommonSetting : context is null");
            contentValues.put("_fetchMailDays", (byte) 2);
            return contentValues;
        }
        if (EasLog.DEBUG) {
            EasLog.info("EASCommon", "loadEASCommonSetting");
        }

        // The value comes from a nested lookup: the customization bundle, then "eas_sync_option",
        // then "plenty_set1", then the "mail_filter_type" string. A gap at any level is logged and
        // leaves filterType null.
        Bundle bundle =new CustomizationProvider().getCustomizationBundle(context);
        String filterType = null;
        if (bundle != null) {

            Bundle b = bundle.getBundle("eas_sync_option");
            // An empty "eas_sync_option" bundle is handled the same as a missing one.
            if (b != null && b.size() > 0) {
                Bundle b2 = b.getBundle("plenty_set1");
                if (b2 != null) {
                    filterType = b2.getString("mail_filter_type");
                } else {
                    EasLog.e("EASCommon", "loadEASCommonSetting : settingBundle is null");
                }
            } else {
                EasLog.e("EASCommon", "loadEASCommonSetting : syncOption is null");
            }
        } else {
            EasLog.e("EASCommon", "loadEASCommonSetting : bundle is null");
        }
        if (EasLog.DEBUG) {
            EasLog.debug("EASCommon", "loadEASCommonSetting : mail_filter_type> " + filterType);
        }
        // A parsable string is stored as an Integer, so "3" becomes 3. A null, empty or
        // non-numeric string such as "abc" falls back to the Byte 2, so readers see different
        // boxed types depending on which path ran.
        try {
            if (!TextUtils.isEmpty(filterType)) {
                contentValues.put("_fetchMailDays", Integer.parseInt(filterType));
            } else {
                contentValues.put("_fetchMailDays", (byte) 2);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            contentValues.put("_fetchMailDays", (byte) 2);

        }
        return contentValues;
    }
    public static class ServerSettings implements Serializable {

        public String policyKey;
        public String domain;
        public String userName;
        public String password;
        public String deviceId;
        public String serverUrl;

    }

    public static class StringPair {
        public String name;
        public String value;
    }

    /**
     * Maps a color resource id to its color int. It is public and static, so any code can read or
     * replace it, and getAccountColor rebuilds it only when it is null.
     */
    public static HashMap<Integer, Integer> accountColors = null;

    static {
        initColorMap();
    }

    /**
     * Returning early when the map exists keeps the static initializer and getAccountColor from
     * filling it twice. The two 21-entry tables are keyed by different resource ids.
     */
    private static void initColorMap() {
        if (null != accountColors) {
            return;
        }
        accountColors = new HashMap<Integer, Integer>();

        // Either flag selects the first table; the account_color table is used only when both
        // flags are false.
        if (MailAccountCustomization.isKddiAccountColorShown() ||
                MailAccountCustomization.isKddiJpSku()) {

            accountColors.put(R.color.kddi_jp_account_color01, -16742709);
            accountColors.put(R.color.kddi_jp_account_color02, -14565431);
            accountColors.put(R.color.kddi_jp_account_color03, -7903544);
            accountColors.put(R.color.kddi_jp_account_color04, -11286144);
            accountColors.put(R.color.kddi_jp_account_color05, -15774036);
            accountColors.put(R.color.kddi_jp_account_color06, -12726100);
            accountColors.put(R.color.kddi_jp_account_color07, -6844891);
            accountColors.put(R.color.kddi_jp_account_color08, -490399);
            accountColors.put(R.color.kddi_jp_account_color09, -1406482);
            accountColors.put(R.color.kddi_jp_account_color10, -2899453);
            accountColors.put(R.color.kddi_jp_account_color11, -13721802);
            accountColors.put(R.color.kddi_jp_account_color12, -8896599);
            accountColors.put(R.color.kddi_jp_account_color13, -15626345);
            accountColors.put(R.color.kddi_jp_account_color14, -8229268);
            accountColors.put(R.color.kddi_jp_account_color15, -6399685);
            accountColors.put(R.color.kddi_jp_account_color16, -3632738);
            accountColors.put(R.color.kddi_jp_account_color17, -7693956);
            accountColors.put(R.color.kddi_jp_account_color18, -4109131);
            accountColors.put(R.color.kddi_jp_account_color19, -5127481);
            accountColors.put(R.color.kddi_jp_account_color20, -7812097);
            accountColors.put(R.color.kddi_jp_account_color21, -2387968);
        } else {

            accountColors.put(R.color.account_color01, -16742709);
            accountColors.put(R.color.account_color02, -41667);
            accountColors.put(R.color.account_color03, -7903544);
            accountColors.put(R.color.account_color04, -11622544);
            accountColors.put(R.color.account_color05, -15774036);
            accountColors.put(R.color.account_color06, -12726100);
            accountColors.put(R.color.account_color07, -6844891);
            accountColors.put(R.color.account_color08, -490399);
            accountColors.put(R.color.account_color09, -1406482);
            accountColors.put(R.color.account_color10, -2899453);
            accountColors.put(R.color.account_color11, -303507);
            accountColors.put(R.color.account_color12, -13721802);
            accountColors.put(R.color.account_color13, -4969938);
            accountColors.put(R.color.account_color14, -6399685);
            accountColors.put(R.color.account_color15, -15626345);
            accountColors.put(R.color.account_color16, -3632738);
            accountColors.put(R.color.account_color17, -7693956);
            accountColors.put(R.color.account_color18, -4109131);
            accountColors.put(R.color.account_color19, -5127481);
            accountColors.put(R.color.account_color20, -7812097);
            accountColors.put(R.color.account_color21, -2387968);
        }

    }

    /**
     * An id missing from the table chosen at initialization makes get return null, and unboxing
     * that to int throws NullPointerException.
     */
    public static int getAccountColor(int accountColorResId) {
        if (null == accountColors) {
            initColorMap();
        }
        return accountColors.get(accountColorResId);
    }

    /**
     * intentForClass and intentForAction both create a fresh Intent and delegate to
     * explicitIntent; they differ only in whether an action is set.
     */
    public static Intent intentForClass(Context packageContext, Class<?> cls) {
        Intent intent = new Intent();
        return explicitIntent(intent, packageContext, cls);
    }

    public static Intent intentForAction(String action, Context packageContext, Class<?> cls) {
        Intent intent = new Intent(action);
        return explicitIntent(intent, packageContext, cls);
    }

    /**
     * A null intent is replaced rather than rejected, so the result is never null. If the context
     * or class is null, the error is logged and no class or package is set on the returned intent.
     */
    public static Intent explicitIntent(Intent intent, Context packageContext, Class<?> cls) {
        Intent rtIntent = intent;
        if (rtIntent == null) {
            EasLog.e("EASCommon", "getExplicitIntent: intent = null, Use new Intent workaround.");
            rtIntent = new Intent();
        }
        if (packageContext == null || cls == null)
            EasLog.e("EASCommon", "getExplicitIntent: object = null , packageContext = "+ packageContext+ "cls = "+cls);
        else {
            rtIntent.setClass(packageContext, cls);
            rtIntent.setPackage("com.htc.android.mail");
        }
        return rtIntent;
    }

    public static Intent intentForClassName(String action, String className) {
        Intent intent = new Intent(action);
        return explicitIntentForClassName(intent, className);
    }

    /**
     * Both branches set the same component under the mail package name; the null check only adds
     * logging and supplies a fresh Intent.
     */
    public static Intent explicitIntentForClassName(Intent intent, String className) {
        Intent rtIntent = intent;
        if (rtIntent == null) {
            EasLog.e("EASCommon", "getExplicitIntent: intent = null , className = "+className+", Use new Intent workaround.");
            rtIntent = new Intent();
            rtIntent.setClassName("com.htc.android.mail", className);
        } else
            rtIntent.setClassName("com.htc.android.mail", className);
        return rtIntent;
    }

    /**
     * Dispatches by data type: 1 is contacts, 2 tasks, 3 calendar and 4 mail. It returns false
     * when the sources object is null or the type is outside 1 to 4, and true otherwise.
     */
    public static boolean handlePackageAdded(ExchangeSyncSources _syncsrcs, int dataType) {
        boolean rt = true;
        if (_syncsrcs == null) {
        	EasLog.e("EASCommon", "handleIntentPackageAdded: syncSrcs = null." + dataType);
        	rt = false;
        } else
        switch (dataType) {
            case 3:
                _syncsrcs.calendarSource.onPackageAdded();
                break;
            case 1:
                // The contact source is the one case called through handlePackageAdded rather than
                // onPackageAdded.
                _syncsrcs.contactSource.handlePackageAdded();
                break;
            case 4:
                _syncsrcs.mailSource.onPackageAdded();
                break;
            case 2:
                _syncsrcs.taskSource.onPackageAdded();
                break;
            default:
            	EasLog.e("EASCommon", "handleIntentPackageAdded: syncSrcs = null." + dataType);
            	rt=false;
            	break;
        }
    	return rt;
    }

    /**
     * Mirrors handlePackageAdded with the same type mapping and return rules, but calls each
     * source's removal hook.
     */
    public static boolean handlePackageRemoved(ExchangeSyncSources _syncsrcs, int dataType) {
        boolean rt = true;
        if (_syncsrcs == null) {
        	EasLog.e("EASCommon", "handleIntentPackageRemoved: syncSrcs = null." + dataType);
        	rt = false;
        } else
        switch (dataType) {
            case 3:
                _syncsrcs.calendarSource.onPackageRemoved();
                break;
            case 1:
                _syncsrcs.contactSource.handlePackageRemoved();
                break;
            case 4:
                _syncsrcs.mailSource.onPackageRemoved();
                break;
            case 2:
                _syncsrcs.taskSource.onPackageRemoved();
                break;
            default:
            	EasLog.e("EASCommon", "handleIntentPackageRemoved: syncSrcs = null." + dataType);
            	rt=false;
            	break;
        }
    	return rt;
    }
}
