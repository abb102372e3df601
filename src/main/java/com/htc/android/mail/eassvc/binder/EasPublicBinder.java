/*
 * Implements the public IEASSvc stub over the same EASAppSvc, offering GAL search, recipient
 * resolution, account listing and a mail flag update. One gate checks, in order, for a non-null
 * service, the SYNC permission and a successful waitForInitComplete. Any failure returns null, an
 * empty array or -1. release nulls the reference so later calls take those fallbacks.
 */
package com.htc.android.mail.eassvc.binder;

import android.os.Bundle;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.lib1.HtcEasPim.eas.EASGalSearchResult;
import com.htc.lib1.HtcEasPim.eas.EASResolveRecipientsResult;
import com.htc.lib1.HtcEasPim.eas.IEASSvc;

import java.util.ArrayList;

public class EasPublicBinder extends IEASSvc.Stub{

	private EASAppSvc appService;
	
	public EasPublicBinder(EASAppSvc service) {
		appService = service;
	}
	
	public void release(){
		EasLog.debug("EASPublicBinder", "release");
		appService = null;
	}
	
	@Override
	public EASGalSearchResult searchGal(String firstName, String lastName) {
		EasLog.debug("EASPublicBinder", "searchGAL");
		// Passes false as the third searchGal argument and returns the library result type
		// directly. The app binder instead passes true and converts the result.
		return checkServiceAvailability() ? appService.searchGal(firstName, lastName, false) : null;
	}

	@Override
	public EASResolveRecipientsResult resolveRecipients(String recipient, String[] range, long startTime, long endTime) {
		EasLog.debug("EASPublicBinder", "retrievingFreeBusyData");
		return checkServiceAvailability() ? appService.resolveRecipients(recipient, range, startTime, endTime) : null;
	}
	
	@Override
	public Bundle[] getAccounts() {
		EasLog.debug("EASPublicBinder", "getAccounts");
		Bundle[] result;
		// Never returns null: an unavailable service and a null list from the service both become
		// an empty array.
		if (!checkServiceAvailability()) {
			result = new Bundle[0];
		} else {
			ArrayList<Bundle> list = appService.getAccounts();
			if (list == null) {
				result = new Bundle[0];
			} else {
				result = list.toArray(new Bundle[0]);
			}
		}
		return result;
	}
	
	@Override
	public int startSync(long accountId, long messageId, int flagStatus, Bundle extraData) {
		EasLog.debug("EASPublicBinder", accountId, "setMailFlagStatus: ID="+ messageId +","+ flagStatus);
		// Forwards to setMailFlagStatus, as the log text says, and returns -1 when the gate fails.
		return checkServiceAvailability() ? appService.setMailFlagStatus(accountId, messageId, flagStatus, extraData) : -1;
	}
	
	private boolean checkServiceAvailability() {
		// check the permission.
		boolean bReturn = false;
		// The null test comes first, so hasPermission is never handed a null service from this
		// binder.
		if (appService == null) {
			EasLog.error("EASPublicBinder", "checkServiceAvailability: mService is null");
		} else {
			if(!EasSvcHelper.hasPermission(appService, EasSvcHelper.PERMISSION_SYNC)){
				EasLog.error("EASPublicBinder", "checkServiceAvailability: permission not grant");
			}
			else if (!appService.waitForInitComplete()) {
				EasLog.error("EASPublicBinder", "checkServiceAvailability: waitForInitComplete failed");
			} 
			else {
				bReturn = true;
			}
		}
		return bReturn;
	}
}
