/*
 * Turns the mail app's account-entry services, AttDeviceWipeReceiver and MailFirstBootReceiver on
 * or off through PackageManager, according to customization flags. Service class names are grouped
 * in serviceGroups, and the private enable and disable helpers take an index into it.
 * setupAccountEntries decides each group's state. setupEasAllowPolicyEntries either re-enables
 * MailAuthenticatorService and reruns setupAccountEntries, or disables every authenticator service
 * listed in MailSettings. Each write first reads the current state and is skipped when it already
 * matches.
 */
package com.htc.android.mail.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.mailservice.MailFirstBootReceiver;

public class MailComponentToggler {
    public static final String[] easPackages = {"com.htc.android.mail.eas"};
    public static final String[] windowsLivePackages = { "com.htc.android.windowslive" };
    public static final String[] yahooAolVerizonPackages = { "com.htc.android.mail.yahoo",
            "com.htc.android.mail.aol", "com.htc.android.mail.verizon_net" };
    public static final String[] womailPackages = { "com.htc.android.mail.womail" };
    public static final String[] mailPackages = { "com.htc.android.mail" };

    private static final String[] easServices = { "com.htc.android.mail.eassvc.EASAppSvc" };

    private static final String[] windowsLiveServices = {
        "com.htc.android.mail.eassvc.authenticator.WindowsLiveAuthenticatorService" };

    private static final String[] yahooAolVerizonServices = {
        "com.htc.android.mail.mailservice.mailAuthenticator.YahooGenericAuthenticatorService",
        "com.htc.android.mail.mailservice.mailAuthenticator.AOLGenericAuthenticatorService",
        "com.htc.android.mail.mailservice.mailAuthenticator.VerizonNetGenericAuthenticatorService" };
    
    private static final String[] womailServices = {
        "com.htc.android.mail.mailservice.mailAuthenticator.WomailGenericAuthenticatorService" };

    /**
     * The array order is the group id used by enableAccountGroup and disableAccountGroup: 0
     * easServices, 1 windowsLiveServices, 2 yahooAolVerizonServices, 3 womailServices. An id of 4
     * or more makes both helpers return without doing anything.
     */
    private static final String[][] serviceGroups =
        {easServices, windowsLiveServices, yahooAolVerizonServices, womailServices};

    private static final String[][] packageGroups = {easPackages, windowsLivePackages, yahooAolVerizonPackages, womailPackages};

    /**
     * Enables every service class of one group inside the com.htc.android.mail package. A null
     * context, a null PackageManager or an id past the last group makes it a no-op.
     */
    private static void enableAccountGroup(Context context, int accountGroupId) {
        if (context == null)
            return;

        if (serviceGroups.length <= accountGroupId)
            return;

        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return;

        String[] targetGroup = serviceGroups[accountGroupId];
        int groupSz = targetGroup.length;

        if (MailSettings.debugLog)
            Logger.log("MailEntryCustomizationMap", "enableAccountByAccountGroup: " + accountGroupId);

        
        // getComponentEnabledSetting reports COMPONENT_ENABLED_STATE_DEFAULT for a component never
        // set at runtime, and that is not ENABLED. So the first call writes an explicit state even
        // when the manifest default is already enabled.
        for (int i = 0; i < groupSz; i++) {
            int cs = pm.getComponentEnabledSetting(new ComponentName("com.htc.android.mail",
                targetGroup[i]));
            if (cs != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                // DONT_KILL_APP keeps the app's process alive while the component state changes.
                pm.setComponentEnabledSetting(new ComponentName("com.htc.android.mail", targetGroup[i]),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
                if (MailSettings.debugLog)
                    Logger.log("MailEntryCustomizationMap", "enable component:" + targetGroup[i]);
            }
        }
    }

    /**
     * Mirrors enableAccountGroup with the disabled state, using the same guards and the same
     * read-before-write check for each service.
     */
    private static void disableAccountGroup(Context context, int accountGroupId) {
        if (context == null)
            return;

        if (serviceGroups.length <= accountGroupId)
            return;

        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return;

        String[] targetGroup = serviceGroups[accountGroupId];
        int groupSz = targetGroup.length;

        if (MailSettings.debugLog)
            Logger.log("MailEntryCustomizationMap", "disableAccountByAccountGroup: " + accountGroupId);

        for (int i = 0; i < groupSz; i++) {
            int cs = pm.getComponentEnabledSetting(new ComponentName("com.htc.android.mail",
                targetGroup[i]));
            if (cs != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(new ComponentName("com.htc.android.mail", targetGroup[i]),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
                if (MailSettings.debugLog)
                    Logger.log("MailEntryCustomizationMap", "disable component:" + targetGroup[i]);
            }
        }
    }

    /**
     * Sets AttDeviceWipeReceiver to the state chosen by enabled, writing only when the current
     * setting differs. A null context or PackageManager leaves it untouched.
     */
    private static void controlAttDeviceWipeReceiver(final Context context, final boolean enabled) {
        if (context != null) {
            int requirest = enabled?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            if (MailSettings.debugLog)
                Logger.log("MailEntryCustomizationMap", "controlADWReceiver: " + enabled);

            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                int cs = pm.getComponentEnabledSetting(new ComponentName("com.htc.android.mail",
                    "com.htc.android.mail.mailservice.AttDeviceWipeReceiver"));
                // A receiver still in the DEFAULT state differs from both targets, so the first
                // call always writes it.
                if (cs != requirest) {
                    pm.setComponentEnabledSetting(
                        new ComponentName("com.htc.android.mail",
                            "com.htc.android.mail.mailservice.AttDeviceWipeReceiver"),
                        enabled?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                }
            }
        }
    }

    /**
     * Enables or disables the account entry components by the account group map.
     * 
     * @param context An application context
     */
    public static void setupAccountEntries(Context context) {
        if (context == null)
            return;

        /* enable/disable EAS component */
        if (com.htc.a.a_2.b())
            enableAccountGroup(context, 0);
        else
            disableAccountGroup(context, 0);

        /* enable/disable WL component */
        if (MailAccountCustomization.isHuxEnabled() || !com.htc.a.a_2.b()) {
            // Group 1 is enabled only when the com.htc.a.a_2.b() check that enables group 0 passes
            // and isHuxEnabled is false. For example, b() true with Hux off enables groups 0 and
            // 1, while Hux on disables group 1 whatever b() returns.
            disableAccountGroup(context, 1);
        } else {
            enableAccountGroup(context, 1);
        }

        /* enable/disable Yahoo/AOL/Verizon net component */
        if (MailAccountCustomization.isSetupWizardIconShown() && !MailAccountCustomization.isHuxEnabled()) {
            // Group 2 needs both isSetupWizardIconShown true and Hux off. If either one fails, all
            // three of its services are disabled.
            enableAccountGroup(context, 2);
        } else {
            disableAccountGroup(context, 2);
        }

        // Group 3 is enabled when isWoMailAccountEntryEnabled or isChsCuSku is true, and disabled
        // only when both are false.
        if (MailAccountCustomization.isWoMailAccountEntryEnabled() || MailAccountCustomization.isChsCuSku())
            enableAccountGroup(context, 3);
        else
            disableAccountGroup(context, 3);

        // The receiver's state follows isAdwEnabled and nothing else.
        if (MailAccountCustomization.isAdwEnabled()) {
            controlAttDeviceWipeReceiver(context, true);
        } else {
            controlAttDeviceWipeReceiver(context, false);
        }

        /* disable first boot receiver component */
        PackageManager pm = context.getPackageManager();
        // MailFirstBootReceiver is disabled on every run that reaches here, whatever the flags. It
        // is addressed by context and class rather than by package and class-name strings.
        if (pm != null) {
            int cs = pm.getComponentEnabledSetting(new ComponentName(context, MailFirstBootReceiver.class));
            if (cs != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(new ComponentName(context, MailFirstBootReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * If EAS allow policy changes, the app will disable/enable the components of account entries.
     * 
     * @param context An application context
     * @param allow Allow policy status
     */
    public static void setupEasAllowPolicyEntries(Context context, boolean allow) {
        if (context == null)
            return;
        if (MailSettings.debugLog) {
            Logger.log("MailEntryCustomizationMap", "setupAccountEntriesForEasAllowPolicy>" + allow);
        }
        // True re-enables MailAuthenticatorService and then reapplies the group rules. False
        // disables every class in authenticatorServiceClasses without consulting the customization
        // flags.
        if (allow)
            enableAllNonEasAccounts(context);
        else
            disableAllNonEasAccounts(context);
    }

    /**
     * Enables MailAuthenticatorService, then calls setupAccountEntries so each group goes back to
     * the state its flags dictate instead of being enabled outright.
     */
    private static void enableAllNonEasAccounts(Context context) {
        if (context == null)
            return;
        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return;

        if (MailSettings.debugLog)
            Logger.log("MailEntryCustomizationMap", "enableAllNoneEasAccounts>");

        ComponentName imapComponent = new ComponentName("com.htc.android.mail",
            "com.htc.android.mail.mailservice.mailAuthenticator.MailAuthenticatorService");

        if (pm.getComponentEnabledSetting(imapComponent) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(imapComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
            if (MailSettings.debugLog)
                Logger.log("MailEntryCustomizationMap",
                    "enable component:" + "com.htc.android.mail.mailservice.mailAuthenticator.MailAuthenticatorService");
        }

        // re-apply the per-group account entries
        setupAccountEntries(context);

    }

    /**
     * Disables each class in
     * MailSettings.AuthenticatorNames.AuthenticatorServiceHolder.authenticatorServiceClasses that
     * is not already disabled. Unlike the enable path, it does not rerun setupAccountEntries.
     */
    private static void disableAllNonEasAccounts(Context context) {
        if (context == null)
            return;
        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return;

        if (MailSettings.debugLog)
            Logger.log("MailEntryCustomizationMap", "disableAllNoneEasAccounts>");

        for (String component : MailSettings.AuthenticatorNames.AuthenticatorServiceHolder.authenticatorServiceClasses) {
            int cs = pm.getComponentEnabledSetting(new ComponentName("com.htc.android.mail",
                component));
            if (cs != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(new ComponentName("com.htc.android.mail",
                    component),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
                if (MailSettings.debugLog)
                    Logger.log("MailEntryCustomizationMap", "disable component:" + component);
            }
        }
    }
}
