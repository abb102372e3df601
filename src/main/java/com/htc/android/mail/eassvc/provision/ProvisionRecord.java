package com.htc.android.mail.eassvc.provision;

import android.content.Context;

import com.htc.android.mail.util.SharedPreferencesUtil;

/**
 * The provision state of one account: the policy document, the policy key the server gave with
 * it and whether the device satisfies the policy. The key and the satisfied flag start from what
 * was stored for the account.
 */
public class ProvisionRecord {
    public EASProvisionDoc provisionDoc;
    public String policyKey;
    public boolean policySatisfied;

    /**
     * provisionDoc is left null here; only the key and the satisfied flag come from storage.
     */
    public ProvisionRecord(Context context, long accountId) {
        policyKey = SharedPreferencesUtil.getPolicyKey(context, accountId);
        policySatisfied = SharedPreferencesUtil.isEasPolicySatisfied(context, accountId);
    }
}
