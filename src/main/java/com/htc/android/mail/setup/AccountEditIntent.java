/*
 * Wraps the intent passed between the account-edit screens and reads and writes its extras through
 * typed accessors. fillFromAccount copies a stored Account into those extras before the edit
 * screens read them, and it is the only way to set the account id. The delete flag is set by
 * DiscardChangesListener and read by IncomingAccountEditor.startVerify, which passes it to its
 * verify task.
 */
package com.htc.android.mail.setup;

import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.Account;
import com.htc.android.mail.util.SharedPreferencesUtil;

public class AccountEditIntent extends AccountSetupIntent {
    public AccountEditIntent(Intent src) {
        super(src);
    }

    /**
     * Copies each Account value through the matching setter; the incoming server is taken from
     * getOwnerName. The two allow-all flags come from SharedPreferencesUtil.isCertified: incoming
     * by owner name, protocol and port, outgoing by server, the constant 3 and port.
     */
    public void fillFromAccount(Context context, Account account) {
        setAccountId(account.getAccountId());
        setInServer(account.getOwnerName());
        setInProtocol(account.getProtocol());
        setOutServer(account.getOutServer());
        setName(account.getName());
        setEmailAddress(account.getEmailAddress());
        setPassword(account.getPassword());
        setOutPassword(account.getOutPassword());
        setUserName(account.getUserName());
        setOutUserName(account.getOutUsername());
        setDesc(account.getDisplayName(context.getApplicationContext()));

        setInSecurityType(account.getUseSslIn());
        setInSecurityAllowAll(SharedPreferencesUtil.isCertified(
                context, account.getOwnerName(), account.getProtocol(), account.getInport()));

        setOutSecurityType(account.getUseSslOut());
        setOutSecurityAllowAll(SharedPreferencesUtil.isCertified(
                context, account.getOutServer(), 3, account.getOutPort()));

        setRequireLogin(account.getAutoSyncMode());
        setProvider(account.getProvider());
        setProviderGroup(account.getProviderGroup());
        setInServerPort(account.getInport());
        setOutServerPort(account.getOutPort());
        setDefaultAccount(account.getReplyMode());

        //oauth info
        setAccessToken(account.getAccessToken());
        setRefreshToken(account.getRefreshToken());
        setExpiresDate(account.getExpiresDate());
        setTokenType(account.getTokenType());
    }

    /**
     * Defaults to false when the extra was never set.
     */
    public boolean isDeleteCurrentAccount() {
        return intent.getBooleanExtra("deletCurrentAccount", false);
    }

    public void setDeleteCurrentAccount(final boolean delete) {
        intent.putExtra("deletCurrentAccount", delete);
    }

    /**
     * Returns -1 when no id has been stored, and the editor's account lookup then uses that -1.
     */
    public long getAccountId() {
        return intent.getLongExtra("accountId", -1L);
    }

    private void setAccountId(final long accountId) {
        intent.putExtra("accountId", accountId);
    }
}
