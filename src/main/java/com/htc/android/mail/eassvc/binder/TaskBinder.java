/*
 * Implements the TaskSyncProvider stub so a tasks app can query and drive task sync for an account
 * identified by name. Each sync call passes a gate (non-null service, SYNC permission, init
 * complete), maps the name to an id with getAccountId2, then acts on sync source 4. The metadata
 * getters return constant strings and a version number without touching the service.
 */
package com.htc.android.mail.eassvc.binder;

import android.os.Bundle;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.tasks.sync.TaskSyncProvider;

public class TaskBinder extends TaskSyncProvider.Stub {

	private EASAppSvc appService;
	
	public TaskBinder(EASAppSvc service){
		appService = service;
	}
	
	/**
	 * After this, every gated method returns false or does nothing.
	 */
	public void release(){
		EasLog.debug("TaskBinder", "release");
		appService = null;
	}
	
	/**
	 * One check covers the null reference, the permission and initialization, in that order, so
	 * hasPermission never receives a null service.
	 */
	private boolean checkServiceAvailability() {
		// check the permission.
		boolean bReturn = false;
		if (appService == null) {
			EasLog.error("TaskBinder", "checkServiceAvailability: mService is null");
		} else {
			if(!EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_SYNC)){
				EasLog.error("TaskBinder", "checkServiceAvailability: permission not grant");
			}
			else if (!appService.waitForInitComplete()) {
				EasLog.error("TaskBinder", "checkServiceAvailability: waitForInitComplete failed");
			} else {
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	@Override
	public String getAppPackage() {
		return "com.htc.android.mail.eas";
	}
	
	@Override
	public String getSyncDescription() {
		return "@string/exchange_sync";
	}

	@Override
	public String getIconResource() {
		return "@drawable/icon_launcher_mail";
	}
	
	@Override
	public int getTaskVersion() {
		return 191;
	}
	
	@Override
	public boolean isSyncEnabled(String accountName) {
		EasLog.debug("TaskBinder", "isSyncEnabled");
		boolean bRet = false;
		if(checkServiceAvailability()){
			long accountId = appService.getAccountId2(accountName);
			// 4 is the task sync source
			bRet = appService.isSyncSourceEnabled2(accountId, 4);
		}
		return bRet;
	}

	@Override
	public void onSyncProgress(String accountName, int progress) {
	}

	@Override
	public void requestSync(String accountName) {
		EasLog.debug("TaskBinder", "requestSync");
		if(checkServiceAvailability()){
			long accountId = appService.getAccountId2(accountName);
			// The flag marks the request as coming from the task app; both request paths pass
			// false for block.
			Bundle para = new Bundle();
			para.putBoolean("isRefreshFromTaskApp", true);
			appService.syncTask2(accountId, false, para);
		}
	}

	@Override
	public void requestSyncLegacy(String accountName, boolean syncFlag) {
		EasLog.debug("TaskBinder", "requestSyncV1");
		if(checkServiceAvailability()){
			long accountId = appService.getAccountId2(accountName);
			Bundle para = new Bundle();
			para.putBoolean("isRefreshFromTaskApp", true);
			// The legacy path uses syncTasks2 and forwards syncFlag, which requestSync does not
			// take.
			appService.syncTasks2(accountId, false, syncFlag, para);
		}
	}

	@Override
	public void stopSync(String accountName) {
		EasLog.debug("TaskBinder", "stopSync");
		if(checkServiceAvailability()){
			long accountId = appService.getAccountId2(accountName);
			// Cancels source 4, the same source that isSyncEnabled reads for this account.
			appService.cancelSyncSource2(accountId, 4);
		}
	}

	@Override
	public boolean supportsPeriodicSync() {
		return false;
	}
}
