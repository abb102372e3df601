/*
 * Proxies AccountServiceInterface calls to a service bound through ServiceProxy2 with the intent
 * built for "ACCOUNT_INTENT", and caches the remote interface once bound.
 */
package com.htc.android.mail.mailservice;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

public class AccountServiceClient extends ServiceProxy2 implements AccountServiceInterface {
	AccountServiceInterface remoteService = null;
    Object result;
    public AccountServiceClient(Context context) {
    	super(context, buildIntent(context, "ACCOUNT_INTENT"));
	}
	@Override
	public void onServiceBound(IBinder binder) {
		// cache the remote interface
		remoteService = AccountServiceInterface.AccountServiceStub.asInterface(binder);
	}
    @Override
    public IBinder asBinder() {
        return null;
    }
    /**
     * Blocks until the task finishes, then returns result cast to a Bundle, or null when result is
     * null.
     */
    @Override
    public Bundle queryBundle(final String key) {
        bindTask(new QueryBundleTask(this,key), "getConfigurationData");
        waitForTask();
        return result==null ? null : (Bundle)result;
    }
}
