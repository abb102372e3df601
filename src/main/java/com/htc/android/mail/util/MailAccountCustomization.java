/*
 * Reads mail customization settings from three ConfigStore sections, "Mail", "System" and
 * "Device_Wipe", and caches each value in a static field so later calls skip the store. Each
 * section is opened by the first getter that needs it and then kept in its own static field. Every
 * getter follows one pattern: while its field still holds its start value, it reads the key with a
 * default, stores the result, and often logs it when DebugFlags.debugLog is set. Because the start
 * value doubles as the "not read yet" mark, a result equal to it is looked up again on the next
 * call.
 */
package com.htc.android.mail.util;

import com.htc.customization.reader.ConfigStore;
import com.htc.customization.reader.ConfigStoreFactory;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class MailAccountCustomization {
    private static final String TAG = "MailAccCustomization";

    /**
     * Null until the first getter that needs the section calls getMailConfig, getSystemConfig or
     * getDeviceWipeConfig.
     */
    private static ConfigStore mailConfig = null;
    private static ConfigStore systemConfig = null;
    private static ConfigStore deviceWipeConfig = null;
    /**
     * Passed to ConfigStoreFactory.open for every section; nothing in this class sets it, so each
     * store is opened with false.
     */
    private static boolean sharedConfig = false;

    /**
     * Boolean flags start at false, which marks them unread. A key that reads false leaves the
     * mark in place, so the store is queried again next call, while true is cached from then on.
     */
    private static boolean huxEnabled = false;
    private static boolean chinaSenseSupported = false;
    private static boolean setupWizardIconShown = false;
    private static boolean notificationLedColorSupported = false;
    private static boolean backupRestoreEasNotSupported = false;
    private static boolean sentDefaultSyncDisabled = false;
    private static boolean adwEnabled = false;
    private static boolean screenLockImmediately = false;
    private static boolean peakRandomMaxLimit = false;
    private static boolean imeiAsDeviceId = false;
    private static boolean unusedFlagO = false;
    private static boolean unusedFlagP = false;
    /**
     * These two start at true and invert the pattern: once the store returns false that value
     * sticks, and true is re-read on each call.
     */
    private static boolean passwordRecoveryEnabled = true;
    private static boolean switchComposerEnabled = true;
    private static boolean attSku = false;
    private static boolean kddiJpSku = false;
    private static boolean vzwSku = false;
    private static boolean chsCuSku = false;
    private static boolean subjectShownInPrimaryView = false;
    private static boolean defaultFolderIsInbox = false;
    private static boolean woMailAccountEntryEnabled = false;
    private static boolean smartLockDisabled = false;
    private static boolean kddiAccountColorShown = false;

    /**
     * Integer.MIN_VALUE marks an int as unread, but the getters test for any negative value, so a
     * negative value from the store is also read again next time.
     */
    private static int newMailNotificationVersion = Integer.MIN_VALUE;
    private static int listViewQueryInterval = Integer.MIN_VALUE;
    private static int mailListQueryLimit = Integer.MIN_VALUE;

    /**
     * Null marks the folder as unread; when the key is absent the null default comes back and the
     * lookup repeats on each call.
     */
    private static String customDownloadFolder = null;

    private static String unusedFolderName = null;

    private static int mailMaxWindowSize = Integer.MIN_VALUE;
    private static int mailMinWindowSize = Integer.MIN_VALUE;
    private static int calendarMaxWindowSize = Integer.MIN_VALUE;
    private static int contactMaxWindowSize = Integer.MIN_VALUE;
    private static int taskMaxWindowSize = Integer.MIN_VALUE;

    private static ConfigStore getMailConfig() {
        if (mailConfig == null) {
            mailConfig = createConfig("Mail");
        }
        return mailConfig;
    }

    private static ConfigStore getSystemConfig() {
        if (systemConfig == null) {
            systemConfig = createConfig("System");
        }
        return systemConfig;
    }

    private static ConfigStore getDeviceWipeConfig() {
        if (deviceWipeConfig == null) {
            deviceWipeConfig = createConfig("Device_Wipe");
        }
        return deviceWipeConfig;
    }

    /**
     * Builds a new factory and opens the named section with 1 and sharedConfig as the other
     * arguments; each getter above calls this only while its store field is null.
     */
    private static ConfigStore createConfig(String name) {
        return new ConfigStoreFactory().open(name, 1, sharedConfig);
    }

    /**
     * Example: if hux_enabled is true, the first call caches true and later calls return it
     * without touching the store. If it is false or missing, every call queries the store and logs
     * again under debug logging.
     */
    public static boolean isHuxEnabled() {
        if (!huxEnabled) {
            huxEnabled = getMailConfig().getBoolean("hux_enabled", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: hux_enabled:" + huxEnabled);
            }
        }

        return huxEnabled;
    }

    public static boolean isChinaSenseSupported() {
        if (!chinaSenseSupported) {
            chinaSenseSupported = getSystemConfig().getBoolean("support_china_sense_feature", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: support_china_sense_feature:" + chinaSenseSupported);
            }
        }

        return chinaSenseSupported;
    }

    public static boolean isSetupWizardIconShown() {
        if (!setupWizardIconShown) {
            setupWizardIconShown = getMailConfig().getBoolean("show_setup_wizard_icon", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: show_setup_wizard_icon:" + setupWizardIconShown);
            }
        }

        return setupWizardIconShown;
    }

    public static boolean isNotificationLedColorSupported() {
        if (!notificationLedColorSupported) {
            notificationLedColorSupported = getMailConfig().getBoolean("support_notification_led_color", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: support_notification_led_color:" + notificationLedColorSupported);
            }
        }

        return notificationLedColorSupported;
    }

    public static boolean isBackupRestoreEasNotSupported() {
        if (!backupRestoreEasNotSupported) {
            backupRestoreEasNotSupported = getMailConfig().getBoolean("not_support_backup_restore_eas_account", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: not_support_backup_restore_eas_account:" + backupRestoreEasNotSupported);
            }
        }

        return backupRestoreEasNotSupported;
    }

    /**
     * The only getter that reads "Device_Wipe"; it does not log.
     */
    public static boolean isAdwEnabled() {
        if (!adwEnabled) {
            adwEnabled = getDeviceWipeConfig().getBoolean("Enabled_ADW", false);
        }
        return adwEnabled;
    }

    /**
     * Defaults to 50 when mail_list_query_limit is absent; the result is cached unless it is
     * negative.
     */
    public static int getMailListQueryLimit () {
        if (mailListQueryLimit < 0) {
            mailListQueryLimit = getMailConfig().getInt("mail_list_query_limit", 50);
        }
        return mailListQueryLimit;
    }

    /**
     * Reads the key list_view_query_internal with a default of 3000; a stored 0 is cached, since
     * only negatives trigger a re-read.
     */
    public static int getListViewQueryInterval () {
        if (listViewQueryInterval < 0) {
            listViewQueryInterval = getMailConfig().getInt("list_view_query_internal", 3000);
        }
        return listViewQueryInterval;
    }

    /**
     * Defaults to 2; with debug logging on, the value is logged only on calls that actually read
     * the store.
     */
    public static int getNewMailNotificationVersion() {
        if (newMailNotificationVersion < 0) {
            newMailNotificationVersion = getMailConfig().getInt("new_mail_notification_version", 2);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: new_mail_notification_version:" + newMailNotificationVersion);
            }
        }

        return newMailNotificationVersion;
    }

    /**
     * Returns null when no folder is configured, and the store is consulted again on every such
     * call.
     */
    public static String getCustomDownloadFolder() {
        if (customDownloadFolder == null) {
            customDownloadFolder = getMailConfig().getString("customize_download_folder", null);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: customize_download_folder:" + customDownloadFolder);
            }
        }

        return customDownloadFolder;
    }

    /**
     * The four SKU checks each read sku_id from "System" with a default of 0 and compare it to one
     * fixed number, so at most one can be true for a given stored id. A missing key gives false
     * for all four.
     */
    public static boolean isKddiJpSku() {
        if (!kddiJpSku) {
            // Example: sku_id 31 gives true here; sku_id 7 gives false here but true in isAttSku.
            kddiJpSku = (getSystemConfig().getInt("sku_id", 0) == 31);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: is_KDDI_JP_sku:" + kddiJpSku);
            }
        }
        return kddiJpSku;
    }

    public static boolean isAttSku() {
        if (!attSku) {
            attSku = (getSystemConfig().getInt("sku_id", 0) == 7);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: is_ATT_sku:" + attSku);
            }
        }
        return attSku;
    }

    public static boolean isVzwSku() {
        if (!vzwSku) {
            vzwSku = (getSystemConfig().getInt("sku_id", 0) == 13);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: is_VZW_sku:" + vzwSku);
            }
        }

        return vzwSku ;
    }

    public static boolean isChsCuSku() {
        if (!chsCuSku) {
            chsCuSku = (getSystemConfig().getInt("sku_id", 0) == 29);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: is_CHS_CU_sku:" + chsCuSku);
            }
        }
        return chsCuSku;
    }

    public static boolean isWoMailAccountEntryEnabled() {
        if (!woMailAccountEntryEnabled) {
            woMailAccountEntryEnabled = getMailConfig().getBoolean("enableWoMailAccountEntry", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: enableWoMailAccountEntry:" + woMailAccountEntryEnabled);
            }
        }
        return woMailAccountEntryEnabled;
    }

    public static boolean isSmartLockDisabled() {
        if (!smartLockDisabled) {
            smartLockDisabled = getMailConfig().getBoolean("disableSmartLock", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: disableSmartLock:" + smartLockDisabled);
            }
        }
        return smartLockDisabled;
    }

    public static boolean isKddiAccountColorShown() {
        if (!kddiAccountColorShown) {
            kddiAccountColorShown = getMailConfig().getBoolean("showKDDIAccountColor", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: showKDDIAccountColor:" + kddiAccountColorShown);
            }
        }
        return kddiAccountColorShown;
    }

    /**
     * Gives the same result as isSetupWizardIconShown, caching included, since it only delegates.
     */
    public static boolean shouldShowSetupWizardIcon() {
        return isSetupWizardIconShown();
    }

    public static boolean isSubjectShownInPrimaryView() {
        if (!subjectShownInPrimaryView) {
            subjectShownInPrimaryView = getMailConfig().getBoolean("show_subject_in_primary_view", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: show_subject_in_primary_view:" + subjectShownInPrimaryView);
            }
        }
        return subjectShownInPrimaryView;
    }

    /**
     * Whether a new account's Sent folder starts with sync off.
     */
    public static boolean disableSentDefaultSync() {
        // Defaults to false; once the key reads true that answer is cached, so a later change in
        // the store is not seen.
        if (!sentDefaultSyncDisabled) {
            sentDefaultSyncDisabled = getMailConfig().getBoolean("disable_sent_default_sync", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: disable_sent_default_sync:" + sentDefaultSyncDisabled);
            }
        }
        return sentDefaultSyncDisabled;
    }

    public static boolean isDefaultFolderInbox() {
        if (!defaultFolderIsInbox) {
            defaultFolderIsInbox = getMailConfig().getBoolean("DefaultFolderIsInbox", false);

            if (DebugFlags.debugLog) {
                Logger.log(TAG, "Cust_ACC: DefaultFolderIsInbox:" + defaultFolderIsInbox);
            }
        }
        return defaultFolderIsInbox;
    }

    /**
     * Example: if enableSwitchComposer is false, the first call stores false and later calls
     * return false without reading. While the key reads true or is missing, each call reads again.
     */
    public static boolean isSwitchComposerEnabled() {
        if (switchComposerEnabled) {
            switchComposerEnabled = getMailConfig().getBoolean("enableSwitchComposer", true);
        }
        return switchComposerEnabled;
    }

    public static boolean isScreenLockImmediatelyAfterPolicy() {
        if (!screenLockImmediately) {
            screenLockImmediately = getMailConfig().getBoolean("screen_lock_immediately_after_policy", false);
        }

        return screenLockImmediately;
    }

    /**
     * The store default is true while the field starts false, so with the key missing the first
     * call returns true and caches it; only an explicit false causes repeated reads.
     */
    public static boolean isPeakRandomMaxLimit() {
        if (!peakRandomMaxLimit) {
            peakRandomMaxLimit = getMailConfig().getBoolean("peak_random_max_limit", true);
        }

        return peakRandomMaxLimit;
    }

    public static boolean isImeiAsDeviceId() {
        if (!imeiAsDeviceId) {
            imeiAsDeviceId = getMailConfig().getBoolean("imei_as_device_id", false);
        }

        return imeiAsDeviceId;
    }

    /**
     * The window-size getters share the int pattern with different defaults: mail max 50, mail min
     * 5, calendar 5, contact 100, task 100.
     */
    public static int getMailMaxWindowSize() {
        if (mailMaxWindowSize < 0) {
            mailMaxWindowSize = getMailConfig().getInt("mailMaxWindowSize", 50);
        }

        return mailMaxWindowSize;
    }

    /**
     * Read independently of getMailMaxWindowSize; no check relates the two values.
     */
    public static int getMailMinWindowSize() {
        if (mailMinWindowSize < 0) {
            mailMinWindowSize = getMailConfig().getInt("mailMinWindowSize", 5);
        }

        return mailMinWindowSize;
    }

    public static int getCalendarMaxWindowSize() {
        if (calendarMaxWindowSize < 0) {
            calendarMaxWindowSize = getMailConfig().getInt("calendarMaxWindowSize", 5);
        }

        return calendarMaxWindowSize;
    }

    public static int getContactMaxWindowSize() {
        if (contactMaxWindowSize < 0) {
            contactMaxWindowSize = getMailConfig().getInt("contactMaxWindowSize", 100);
        }

        return contactMaxWindowSize;
    }

    public static int getTaskMaxWindowSize() {
        if (taskMaxWindowSize < 0) {
            taskMaxWindowSize = getMailConfig().getInt("taskMaxWindowSize", 100);
        }

        return taskMaxWindowSize;
    }

    /**
     * Same inverted pattern as isSwitchComposerEnabled: it starts true, and a false from
     * enablePasswordRecovery is kept for as long as the static field lives.
     */
    public static boolean isPasswordRecoveryEnabled() {
        if (passwordRecoveryEnabled) {
            passwordRecoveryEnabled = getMailConfig().getBoolean("enablePasswordRecovery", true);
        }
        return passwordRecoveryEnabled;
    }
}
