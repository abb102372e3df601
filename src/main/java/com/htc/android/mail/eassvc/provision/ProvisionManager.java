/*
 * Builds one loader, one status holder and an accessor wired to that loader, then routes calls.
 * Retrieval goes through the accessor to the loader, while the satisfied and active queries use
 * the status holder.
 */
package com.htc.android.mail.eassvc.provision;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ProvisionManager {
    private final PolicyLoader policyLoader;
    private final PolicyStatus policyStatus;
    private final PolicyAccessor policyAccessor;


    public ProvisionManager(){
        policyLoader = new PolicyLoader();
        policyStatus = new PolicyStatus();
        policyAccessor = new PolicyAccessor(policyLoader);
    }

    public PolicyAccessor getPolicyAccessor(){
        return policyAccessor;
    }

    /**
     * Sets only the status holder's flag. The loader's separate satisfied flag, set by
     * retrievePolicy or through the accessor, stays unchanged.
     */
    public void setPolicySatisfied(boolean satisfied) {
        this.policyStatus.setSatisfied(satisfied);
    }

    public boolean isSatisfied() {
        return policyStatus.isSatisfied();
    }

    public boolean isProvisionActive() {
        return policyStatus.isProvisionActive();
    }

    public boolean retrievePolicy(Context context, long accountId) throws IOException, XmlPullParserException  {
        return policyAccessor.retrievePolicy(context, accountId);
    }
}
