/*
 * Variant of TaskBinder that swaps the package, description, icon and version values and reports
 * sync as disabled for every account without asking the service; its request and stop calls are
 * inherited unchanged.
 */
package com.htc.android.mail.eassvc.binder;

import com.htc.android.mail.eassvc.EASAppSvc;

public class HotmailTaskBinder extends TaskBinder {

	public HotmailTaskBinder(EASAppSvc service) {
		super(service);
	}
	
	@Override
	public String getAppPackage() {
		return "com.htc.android.windowslive";
	}
	
	@Override
	public String getSyncDescription() {
		return "@string/hotmailAccountDesc";
	}

	@Override
	public String getIconResource() {
		return "@drawable/icon_launcher_hotmail";
	}
	
	@Override
	public int getTaskVersion() {
		return 175;
	}
	
	@Override
	public boolean isSyncEnabled(String accountName) {
		return false;
	}
}
