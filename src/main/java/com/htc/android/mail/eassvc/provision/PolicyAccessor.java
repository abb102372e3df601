/*
 * Lets code outside the loader set a PolicyLoader's key, type and satisfied flag and trigger a
 * reload. The document it copies into is the loader's own object, so copies and reloads write into
 * the same instance.
 */
package com.htc.android.mail.eassvc.provision;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PolicyAccessor {
    private PolicyLoader loader = null;
    private  EASProvisionDoc doc = null;

    PolicyAccessor(PolicyLoader loader){
        this.loader = loader;
        doc = this.loader.getProvisionDoc();
    }

    public void setPolicySatisfied(boolean satisfied) {
        this.loader.setPolicySatisfied(satisfied);
    }

    public void setPolicyType(PolicyLoader.PolicyType type) {
        this.loader.setPolicyType(type);
    }

    public void setPolicyKey(String key) {
        this.loader.setPolicyKey(key);
    }

    public void copyProvisionDoc(EASProvisionDoc inputDoc){
        this.doc.deepCopy(inputDoc);
    }

    public boolean retrievePolicy(Context context, long accountId) throws IOException, XmlPullParserException {
        // Returns true whenever the load finishes without throwing; failures reach the caller only
        // as exceptions.
        this.loader.retrievePolicy(context, accountId);
        return true;
    }

}
