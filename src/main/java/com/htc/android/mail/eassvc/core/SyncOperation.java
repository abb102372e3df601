/*
 * Contract for one sync unit that the service drives: its state flags (running, syncing, failed,
 * cancelled, complete), sync key and collection id, retry count and progress, and the lifecycle
 * steps prepare, execute, finish and release. It also gives access to the HTTP client and request
 * used for the exchange, which AbortTask relies on to abort a running request. Status, error code
 * and last-sync info are exposed for reporting, along with the account and a support and enabled
 * check against a context.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;

import org.apache.http.client.methods.HttpPost;

public interface SyncOperation {
	public boolean isRunning();
	public boolean isSupported(Context ctx);
	public void setSyncKey(String synckey);
	public void setRequest(HttpPost post);
	public void setRetryCount(int count);
	public void setSyncing(boolean sync);
	public void setFailed(boolean fail);
	public void finishSync(boolean isSyncFave);
	public int getRetryCount();
	public void setProgress(int max, int pending);
	public String getSyncKey();
	public boolean hasCollection(String id);
	public void cancel();
	public boolean isCancelled();
	public boolean isValid();
	public boolean hasError();
	public boolean isComplete();
	public void reset();
	public void prepare();
	public void execute();
	public void finish();
	public void release();
	public Object getResult();
	public AndroidHttpClient getHttpClient();
	public HttpPost createRequest();
	public void setCollectionId(String id);
	public String getCollectionId();
	public int getType();
	public String getServerId();
	public int getStatus();
	/** 1 when the last sync failed. */
	public int getErrorCode();
	public EASLastSyncInfo getLastSyncInfo();
	public ExchangeAccount getAccount();
	public boolean isEnabled(Context ctx);
}
