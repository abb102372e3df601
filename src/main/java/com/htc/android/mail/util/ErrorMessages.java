/*
 * Picks a string resource id for account setup and sync messages, and swaps in a wl_ variant for
 * one account kind. resolveStringId turns its inputs into a type label, either derived from the
 * account id or taken from it directly. mapToWindowsLiveString then replaces the id only when the
 * label is the one isWindowsLive accepts and the id has a variant; every other id is returned
 * unchanged.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.R;

public class ErrorMessages {
    /**
     * Codes compared against resolveStringId's accountType. Only the second code changes how the
     * type label is found, and since both are public and non-final, reassigning them changes that
     * comparison.
     */
    public static int defaultAccountType = 1;
    public static int windowsLiveAccountType = 2;

    /**
     * If accountType equals windowsLiveAccountType, the label is derived from the account id;
     * otherwise the account id string itself serves as the label. Example: test_fail with type 2
     * and the recognised id yields wl_test_no_server, while test_fail with type 1 and any id other
     * than the exact label stays test_fail.
     */
    public static int resolveStringId(int defaultMsg, int accountType, String accountId) {
        String accountTypeStr;
        if (accountType == windowsLiveAccountType) {
            accountTypeStr = accountTypeFor(accountId);
        } else {
            accountTypeStr = accountId;
        }
        return mapToWindowsLiveString(defaultMsg, accountTypeStr);
    }

    /**
     * Only an exact match of the one recognised account id gives the variant label. A null or any
     * other id gets the other label.
     */
    private static String accountTypeFor(String accountId) {
        if (accountId != null && "com.htc.android.windowslive".equals(accountId)) {
            return "WindowsLive";
        }
        return "Exchange";
    }

    /**
     * The comparison is called on the constant, so a null type just fails instead of throwing.
     */
    private static boolean isWindowsLive(String type) {
        return "WindowsLive".equals(type);
    }

    /**
     * Each listed id has one variant. Unlisted ids and non-matching labels fall through unchanged,
     * so adding a message takes one more case with its wl_ resource.
     */
    private static int mapToWindowsLiveString(int id, String accountType) {
        switch (id) {
            case R.string.sync_exception_mail_storage_full:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_mail_storage_full;
                }
                return id;
            case R.string.user_name_hint:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_user_name_hint;
                }
                return id;
            case R.string.policy_error_title:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_policy_error_title;
                }
                return id;
            case R.string.server_name_hint:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_server_name_hint;
                }
                return id;
            case R.string.dlg_body_enforce_policy:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_dlg_body_enforce_policy;
                }
                return id;
            case R.string.sync_exception_need_provision:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_need_provision;
                }
                return id;
            case R.string.delete_svr_msg:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_delete_svr_msg;
                }
                return id;
            case R.string.sync_exception_exchange_unknow_error:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_exchange_unknow_error;
                }
                return id;
            // Both test failure ids share one variant, so for this account kind the generic
            // failure becomes the no-server message.
            case R.string.test_fail:
            case R.string.test_no_server:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_test_no_server;
                }
                return id;
            case R.string.sync_exception_policy_required:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_policy_required;
                }
                return id;
            case R.string.sync_exception_other_sync_error:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_other_sync_error;
                }
                return id;
            case R.string.test_server_http_sc_403:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_test_server_http_sc_403;
                }
                return id;
            case R.string.sync_error_title:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_error_title;
                }
                return id;
            case R.string.sync_exception_exchange_accessfail:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_exchange_accessfail;
                }
                return id;
            case R.string.sync_exception_exchange_error:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_exchange_error;
                }
                return id;
            case R.string.synchronization_setting:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_synchronization_setting;
                }
                return id;
            case R.string.sync_exception_exchange_ungot_synckey:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_sync_exception_exchange_ungot_synckey;
                }
                return id;
            case R.string.message_account_exist:
                if (isWindowsLive(accountType)) {
                    return R.string.wl_message_account_exist;
                }
                return id;
            default:
                return id;
        }
    }
}
