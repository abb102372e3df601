/*
 * Enumerates Exchange ActiveSync policy settings, each with the key name used to match elements of
 * the saved provision document and a boolean, integer or string default. PolicyLoader compares
 * getKeyName against element names to decide which values are split into lists. Static arrays
 * group the settings by value kind and by password relevance. The three kind arrays together hold
 * each of the 43 constants exactly once, and a setting may also appear in passwordPolicies.
 */
package com.htc.android.mail.eassvc.provision;

import java.util.Arrays;
import java.util.List;

public enum PolicySetting {
    /**
     * The arguments are key name, boolean default, integer default and string default. A null
     * keeps the field initializer, so this entry ends with boolDefault true, intDefault 2 and
     * stringDefault empty.
     */
    Policy_AllowBluetooth("AllowBluetooth", null, 2, null),
    Policy_AllowBrowser("AllowBrowser", true, null, null),
    Policy_AllowCamera("AllowCamera", true, null, null),
    Policy_AllowConsumerEmail("AllowConsumerEmail", true, null, null),
    Policy_AllowDesktopSync("AllowDesktopSync", true, null, null),
    Policy_AllowHTMLEmail("AllowHTMLEmail", true, null, null),
    Policy_AllowInternetSharing("AllowInternetSharing", true, null, null),
    Policy_AllowIrDA("AllowIrDA", true, null, null),
    Policy_AllowPOPIMAPEmail("AllowPOPIMAPEmail", true, null, null),
    Policy_AllowRemoteDesktop("AllowRemoteDesktop", true, null, null),
    Policy_AllowSimpleDevicePassword("AllowSimpleDevicePassword", true, null, null),
    Policy_AllowSMIMEEncryptionAlgorithmNegotiation("AllowSMIMEEncryptionAlgorithmNegotiation", null, 2, null),
    Policy_AllowSMIMESoftCerts("AllowSMIMESoftCerts", true, null, null),
    Policy_AllowStorageCard("AllowStorageCard", true, null, null),
    Policy_AllowTextMessaging("AllowTextMessaging", true, null, null),
    Policy_AllowUnsignedApplications("AllowUnsignedApplications", true, null, null),
    Policy_AllowUnsignedInstallationPackages("AllowUnsignedInstallationPackages", true, null, null),
    Policy_AllowWiFi("AllowWiFi", true, null, null),
    Policy_AlphanumericDevicePasswordRequired("AlphanumericDevicePasswordRequired", false, null, null),
    /**
     * Passes Integer.MIN_VALUE and an empty string explicitly, which equal the field initializers,
     * so its defaults match those of UnapprovedInROMApplicationList, which passes null throughout.
     */
    Policy_ApprovedApplicationList("ApprovedApplicationList", null, Integer.MIN_VALUE, ""),
    Policy_AttachmentsEnabled("AttachmentsEnabled", true,  null, null),
    Policy_DevicePasswordEnabled("DevicePasswordEnabled", false, null, null),
    Policy_DevicePasswordExpiration("DevicePasswordExpiration", null, 0, null),
    Policy_DevicePasswordHistory("DevicePasswordHistory", null, 0, null),
    /**
     * All defaults are null, so this integer setting falls back to Integer.MIN_VALUE, unlike the
     * neighbouring integer settings that have explicit values.
     */
    Policy_MaxAttachmentSize("MaxAttachmentSize", null, null, null),
    Policy_MaxCalendarAgeFilter("MaxCalendarAgeFilter", null, 4, null),
    Policy_MaxDevicePasswordFailedAttempts("MaxDevicePasswordFailedAttempts", null, Integer.MIN_VALUE, null),
    Policy_MaxEmailAgeFilter("MaxEmailAgeFilter", null, 2, null),
    Policy_MaxEmailBodyTruncationSize("MaxEmailBodyTruncationSize", null, -1, null),
    Policy_MaxEmailHTMLBodyTruncationSize("MaxEmailHTMLBodyTruncationSize", null, -1, null),
    Policy_MaxInactivityTimeDeviceLock("MaxInactivityTimeDeviceLock", null, Integer.MIN_VALUE, null),
    Policy_MinDevicePasswordComplexCharacters("MinDevicePasswordComplexCharacters", null, Integer.MIN_VALUE, null),
    Policy_MinDevicePasswordLength("MinDevicePasswordLength", null, Integer.MIN_VALUE, null),
    Policy_PasswordRecoveryEnabled("PasswordRecoveryEnabled", false, null, null),
    Policy_RequireDeviceEncryption("RequireDeviceEncryption", false, null, null),
    Policy_RequireEncryptedSMIMEMessages("RequireEncryptedSMIMEMessages", false, null, null),
    Policy_RequireEncryptionSMIMEAlgorithm("RequireEncryptionSMIMEAlgorithm", null, 0, null),
    Policy_RequireManualSyncWhenRoaming("RequireManualSyncWhenRoaming", false, null, null),
    Policy_RequireSignedSMIMEAlgorithm("RequireSignedSMIMEAlgorithm", null, 0, null),
    Policy_RequireSignedSMIMEMessages("RequireSignedSMIMEMessages", false, null, null),
    Policy_RequireStorageCardEncryption("RequireStorageCardEncryption", false, null, null),
    Policy_DeviceEncryptionEnabled("DeviceEncryptionEnabled", false, null, null),
    Policy_UnapprovedInROMApplicationList("UnapprovedInROMApplicationList", null, null, null),

    /**
     * The lone semicolon ends the constant list before the fields and methods.
     */
    ;

    /**
     * These initializers act as fallbacks: the constructor overwrites each one only when it is
     * given a non-null argument, and it always overwrites keyName.
     */
    private String keyName = "UN_DEFINED";
    private String stringDefault = "";
    private Integer intDefault = Integer.MIN_VALUE;
    private Boolean boolDefault = true;

    private PolicySetting(String newkeyName, Boolean newBoolDefault,
                          Integer newIntDefault, String newStringDefault) {
        keyName = newkeyName;
        if (newBoolDefault != null) {
            boolDefault = newBoolDefault;
        }
        if (newIntDefault != null) {
            intDefault = newIntDefault;
        }
        if (newStringDefault != null) {
            stringDefault = newStringDefault;
        }
    }
    /**
     * Returns the name matched against element names from the provision file, for example
     * "ApprovedApplicationList".
     */
    public String getKeyName() {
        return keyName;
    }
    /**
     * Settings that concern the device password. Arrays.asList gives a fixed-size list, so adding
     * or removing fails, while replacing an element with set is allowed.
     */
    public static final List<PolicySetting> passwordPolicies = Arrays.asList(
            PolicySetting.Policy_AllowSimpleDevicePassword,
            PolicySetting.Policy_AlphanumericDevicePasswordRequired,
            PolicySetting.Policy_DevicePasswordExpiration,
            PolicySetting.Policy_DevicePasswordHistory,
            PolicySetting.Policy_MaxDevicePasswordFailedAttempts,
            PolicySetting.Policy_MinDevicePasswordComplexCharacters,
            PolicySetting.Policy_MinDevicePasswordLength,
            PolicySetting.Policy_PasswordRecoveryEnabled
            );

    /**
     * Settings whose constructor received a boolean default; each entry here has a non-null
     * boolean argument and null integer and string arguments.
     */
    private static final PolicySetting[] booleanPolicies = new PolicySetting[] {
        PolicySetting.Policy_AllowBrowser,
        PolicySetting.Policy_AllowCamera,
        PolicySetting.Policy_AllowConsumerEmail,
        PolicySetting.Policy_AllowDesktopSync,
        PolicySetting.Policy_AllowHTMLEmail,
        PolicySetting.Policy_AllowInternetSharing,
        PolicySetting.Policy_AllowIrDA,
        PolicySetting.Policy_AllowPOPIMAPEmail,
        PolicySetting.Policy_AllowRemoteDesktop,
        PolicySetting.Policy_AllowSimpleDevicePassword,
        PolicySetting.Policy_AllowSMIMESoftCerts,
        PolicySetting.Policy_AllowStorageCard,
        PolicySetting.Policy_AllowTextMessaging,
        PolicySetting.Policy_AllowUnsignedApplications,
        PolicySetting.Policy_AllowUnsignedInstallationPackages,
        PolicySetting.Policy_AllowWiFi,
        PolicySetting.Policy_AlphanumericDevicePasswordRequired,
        PolicySetting.Policy_AttachmentsEnabled,
        PolicySetting.Policy_DevicePasswordEnabled,
        PolicySetting.Policy_PasswordRecoveryEnabled,
        PolicySetting.Policy_RequireDeviceEncryption,
        PolicySetting.Policy_RequireEncryptedSMIMEMessages,
        PolicySetting.Policy_RequireManualSyncWhenRoaming,
        PolicySetting.Policy_RequireSignedSMIMEMessages,
        PolicySetting.Policy_RequireStorageCardEncryption,
        PolicySetting.Policy_DeviceEncryptionEnabled};
    /**
     * Settings that carry integer values. Every entry but MaxAttachmentSize has an explicit
     * integer default, and none has a boolean or string argument.
     */
    private static final PolicySetting[] integerPolicies = new PolicySetting[] {
        PolicySetting.Policy_AllowBluetooth,
        PolicySetting.Policy_AllowSMIMEEncryptionAlgorithmNegotiation,
        PolicySetting.Policy_DevicePasswordExpiration,
        PolicySetting.Policy_DevicePasswordHistory,
        PolicySetting.Policy_MaxAttachmentSize,
        PolicySetting.Policy_MaxCalendarAgeFilter,
        PolicySetting.Policy_MaxDevicePasswordFailedAttempts,
        PolicySetting.Policy_MaxEmailAgeFilter,
        PolicySetting.Policy_MaxEmailBodyTruncationSize,
        PolicySetting.Policy_MaxEmailHTMLBodyTruncationSize,
        PolicySetting.Policy_MaxInactivityTimeDeviceLock,
        PolicySetting.Policy_MinDevicePasswordComplexCharacters,
        PolicySetting.Policy_MinDevicePasswordLength,
        PolicySetting.Policy_RequireEncryptionSMIMEAlgorithm,
        PolicySetting.Policy_RequireSignedSMIMEAlgorithm
    };
    /**
     * Settings whose values PolicyLoader splits on commas into string arrays rather than storing
     * as one string.
     */
    private static final PolicySetting[] listPolicies = new PolicySetting[] {
        PolicySetting.Policy_ApprovedApplicationList,
        PolicySetting.Policy_UnapprovedInROMApplicationList
    };
}
