/*
 * Handler on the account name screen that acts on setup outcomes and dialog callbacks. Message 0
 * carries a failure code in arg1 and the account id in obj, and shows the matching error dialog or
 * starts a policy activity. Message 1 carries the new account id and completes setup. Message 2
 * swaps open dialogs for the certificate warning. Message 5 repeats a click on the footer button.
 * Every message is dropped once activityDestroyed is set.
 */
package com.htc.android.mail.easclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionUtil;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ErrorMessages;

class SetupResultHandler extends Handler
{
    final AccountNameSetting outerSetting;

    SetupResultHandler(AccountNameSetting accountNameSetting)
    {
        outerSetting = accountNameSetting;
    }

    @Override
    public void handleMessage(Message message)
    {
        // AccountSetupCallback posts here from outside the activity, so messages can arrive after
        // teardown. This check keeps them from using the FragmentManager or starting activities.
        if (outerSetting.activityDestroyed)
        {
            EasLog.debug("AccountNameSetting", "handleMessage: activity is already destroyed.");
            return;
        }
        switch (message.what)
        {
        case 0:
            // Only code -11 leaves existing dialogs in place; all other codes clear them before
            // showing their own.
            if (message.arg1 != -11)
                DialogUtil.dismissDialogs(outerSetting.getFragmentManager());
            if (message.arg1 == -9)
            {
                Bundle bundle = new Bundle();
                bundle.putString("title", outerSetting.getString(com.htc.android.mail.R.string.error));
                bundle.putString("message", outerSetting.getString(com.htc.android.mail.R.string.sql_error_storage_full));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle, null, null);
            } else
            if (message.arg1 == -20)
            {
                // The string id is not used directly: it is resolved from message_account_exist
                // together with the screen's accountType and ErrorMessages.defaultAccountType.
                int i = ErrorMessages.resolveStringId(com.htc.android.mail.R.string.message_account_exist, ErrorMessages.defaultAccountType, outerSetting.accountType);
                Bundle bundle1 = new Bundle();
                bundle1.putString("title", outerSetting.getString(com.htc.android.mail.R.string.error));
                bundle1.putString("message", outerSetting.getString(i));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle1, null, null);
            } else
            if (message.arg1 == -22)
            {
                Bundle bundle2 = new Bundle();
                bundle2.putString("title", outerSetting.getString(com.htc.android.mail.R.string.authentication_fail_title));
                bundle2.putString("message", outerSetting.getString(com.htc.android.mail.R.string.authentication_fail_message));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle2, null, null);
            } else
            if (message.arg1 == -12)
            {
                // obj must hold a non-null Long, since this unboxing sits outside the try block.
                long l = (Long)message.obj;
                try
                {
                    // Reads the provision document for the account and passes it to
                    // EASPolicyNotSufficientDialog. If the service then reports no account
                    // provisioned, ProvisionUtil.disableEasAdmin runs. Any failure in these steps
                    // is only printed.
                    EASProvisionDoc easprovisiondoc = ProvisionUtil.readProvisionData2(outerSetting.context, l);
                    Intent intent = new Intent();
                    intent.setClass(outerSetting.context, EASPolicyNotSufficientDialog.class);
                    intent.putExtra("provisionDoc", easprovisiondoc);
                    outerSetting.startActivity(intent);
                    if (!outerSetting.easService.isAnyAccountProvision())
                        ProvisionUtil.disableEasAdmin(outerSetting.context);
                }
                catch (Exception exception1)
                {
                    exception1.printStackTrace();
                }
            } else
            if (message.arg1 == -11 || message.arg1 == -13 || message.arg1 == -14)
            {
                // Codes -11, -13 and -14 start EASPolicyConfirmDialog in confirm-only mode with
                // request code 10, so its result comes back through the activity's
                // onActivityResult.
                long l1 = (Long)message.obj;
                try
                {
                    ExchangeAccount exchangeaccount = outerSetting.easService.getAccountInfo(l1);
                    // The id is written onto the returned account info before it goes into the
                    // intent, so the started activity receives it.
                    exchangeaccount.accountId = l1;
                    Intent intent2 = new Intent();
                    intent2.setClass(outerSetting.context, EASPolicyConfirmDialog.class);
                    intent2.putExtra("accountInfo", exchangeaccount);
                    intent2.putExtra("onlyShowConfirm", true);
                    outerSetting.startActivityForResult(intent2, 10);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                // This break skips the resultReceived assignment below, so these three codes leave
                // it unchanged, unlike every other failure code.
                break;
            } else
            if (message.arg1 == -21)
            {
                Bundle bundle3 = new Bundle();
                bundle3.putString("message", outerSetting.getString(com.htc.android.mail.R.string.message_ex_account_limit));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle3, null, null);
            } else
            if (message.arg1 == -24)
            {
                Intent intent1 = new Intent("android.intent.action.MAIN");
                intent1.setClass(outerSetting.context, EASWarningDialog.class);
                // NEW_TASK and EXCLUDE_FROM_RECENTS start the warning outside the current task and
                // keep it out of recent apps. CLEAR_TOP closes any activities above an existing
                // instance of it.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent1.putExtra("action.dialog.type", "dialog.type.reached.maximum.devices");
                intent1.putExtra("reach.maximum.devices.accountname", outerSetting.accountName);
                outerSetting.startActivity(intent1);
            } else
            if (message.arg1 == -23)
            {
                Bundle bundle4 = new Bundle();
                bundle4.putString("message", outerSetting.getString(com.htc.android.mail.R.string.account_detail_same_account_warning));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle4, null, null);
            } else
            {
                // Any other code, including -1 from a failed or null setup result, gets the
                // generic create_account_fail dialog with an OK button.
                EasLog.debug("AccountNameSetting", "handleMessage: create account fail - mag.arg1=" + message.arg1);
                Bundle bundle5 = new Bundle();
                bundle5.putString("title", outerSetting.getString(com.htc.android.mail.R.string.error));
                bundle5.putString("message", outerSetting.getString(com.htc.android.mail.R.string.create_account_fail));
                bundle5.putString("POSITIVE_BUTTON_TEXT", outerSetting.getString(com.htc.android.mail.R.string.ok_button));
                DialogUtil.showDialogFragment(outerSetting.getFragmentManager(), 2024, bundle5, null, null);
            }
            // Read through the class name, so the flag is shared rather than held per screen.
            AccountNameSetting.resultReceived = true;
            break;

        case 1:
            // obj is the account id that AccountSetupCallback sets for codes of zero or above and
            // for -20.
            long l2 = (Long)message.obj;
            Account account = AccountPool.AccountPoolInstance.getAccount(outerSetting, l2);
            if (account != null)
            {
                // A missing account is only logged; the result, directory notification and refresh
                // below still run.
                account.setRetryCount(-1);
            } else
            {
                EasLog.error("AccountNameSetting", "enable account failed");
            }
            if (AccountNameSetting.debugBuild)
                EasLog.info("AccountNameSetting", "create account done: " + l2);
            // The result is set before any branch below, so it is in place whether the screen
            // finishes, launches policy confirmation or starts the backup task.
            outerSetting.setResultValue(l2);
            ContactsContract.Directory.notifyDirectoryChange(outerSetting.context.getContentResolver());
            if (AccountNameSetting.debugBuild)
                EasLog.info("AccountNameSetting", "notifyDirectoryChange");
            AccountBuilder.refreshAccounts(outerSetting.context);
            // When DebugFlags.isDeviceFlagOneSet is true, Account.isDeviceFlagSet is false and a
            // default account name exists, HuxBackupTask runs for the id. This message then ends
            // without finishing or launching policy confirmation.
            if (DebugFlags.isDeviceFlagOneSet() && !Account.isDeviceFlagSet(outerSetting.context) && !TextUtils.isEmpty(Account.getDefaultAccountName(outerSetting.context)))
            {
                outerSetting.new HuxBackupTask().execute(new Long[] {
                    Long.valueOf(l2)
                });
                break;
            }
            // Only a CONFIRMED confirmState launches policy confirmation for the new account; any
            // other state just finishes the screen.
            if (outerSetting.confirmState == EASAppSvc.ConfirmState.CONFIRMED)
                outerSetting.launchPolicyConfirm(l2);
            else
                outerSetting.finish();
            break;

        case 2:
            DialogUtil.dismissDialogs(outerSetting.getFragmentManager());
            // The warning gets account id -1, a continue message 5 obtained from this handler, and
            // no second message. So Continue posts message 5 back here, and the other button does
            // nothing.
            SslCertificateDialog.showSslCertificateDialog(outerSetting, -1L, obtainMessage(5), null);
            break;

        case 5:
            // Replays onClick with footerButton, the same path a tap on that button takes.
            outerSetting.onClick(outerSetting.footerButton);
            break;

        default:
            break;
        }
    }
}
