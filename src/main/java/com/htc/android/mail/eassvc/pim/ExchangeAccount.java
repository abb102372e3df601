/*
 * Holds one account's settings as public fields: server, credentials, sync key, folder ids, sync
 * flags and direct-push items. It can cross process boundaries as a Parcelable. The no-argument
 * constructor fills in defaults. updateFrom merges a fixed subset of another account's settings
 * and reports whether anything changed. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order. clone makes a shallow field copy, and logAccountId supplies
 * accountId to the logging context.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.easdp.Common;
import com.htc.android.mail.eassvc.util.EasCommonUtil;

public class ExchangeAccount implements Parcelable, Cloneable, com.htc.android.mail.eassvc.util.EasLog.LogContext {
	
    /*
     * The Parcelable creator.
     */
    public static final Parcelable.Creator<ExchangeAccount> CREATOR = new ExchangeAccountCreator();
    
    /**
     * Starts at -1 in a freshly built account. updateFrom never overwrites it, so an account keeps
     * its own id when it merges settings from another.
     */
    public long       accountId;
    public String     packageName;
    public String     emailAddress;
    public String     userName;
    public String     serverHost;
    public String     domain;
    public String     password;
    public String     certificate;
    public String     syncKey;
    public boolean    useSsl;
    public String     statusText;
    public double     timeZoneOffset;
    public int        syncInterval;
    public String     contactsFolderId;
    public String     calendarFolderId;
    public String     taskFolderId;
    public String     inboxFolderId;
    public int        version;
    /**
     * Stays null unless it is assigned directly or read from a parcel that carried a non-null
     * array. writeToParcel passes it on as it is, null included.
     */
    public Common.DirectpushItem []directPushItems;
    public boolean    calendarSync;
    public boolean    contactSync;
    /** 1 while the account is being deleted (the row's _del); kept only in this process. */
    public int        deleteStatus;
    
	/**
	 * Every string starts empty except packageName and statusText. Numeric settings start at -1,
	 * both sync flags are false and directPushItems is null. deleteStatus is not set here, so it
	 * keeps Java's default of 0.
	 */
	public ExchangeAccount() {
		accountId        = -1;
		packageName      = "com.htc.android.mail.eas";
		emailAddress     = "";
		userName         = "";
		serverHost       = "";
		domain           = "";
		password         = "";
		certificate      = "";
		syncKey     	 = "";
		useSsl           = false;
		statusText       = "Unknown";
		timeZoneOffset   = -1;
		syncInterval     = -1;
		contactsFolderId = "";
		calendarFolderId = "";
		taskFolderId     = "";
		inboxFolderId    = "";
		version          = -1;
		directPushItems  = null;
		calendarSync     = false;
		contactSync      = false;
	}
    
	/*
	 * Copies the changed settings of src into this account.
	 * Returns true if anything was changed.
	 */
	public boolean updateFrom(ExchangeAccount src) {
		// Only the fields checked below are copied. accountId, packageName, statusText,
		// timeZoneOffset, syncInterval, inboxFolderId, directPushItems, calendarSync, contactSync
		// and deleteStatus keep this object's values. A null src, or one whose checked fields all
		// match, returns false. For example, a src that differs only in password and useSsl copies
		// those two fields and returns true.
		boolean dirty = false;
		if (src != null) {
			if (!EasCommonUtil.isSameString(emailAddress , src.emailAddress)) {
				emailAddress = src.emailAddress;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(userName , src.userName)) {
				userName = src.userName;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(serverHost , src.serverHost)) {
				serverHost = src.serverHost;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(domain , src.domain)){
				domain = src.domain;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(password , src.password)){
				password = src.password;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(syncKey , src.syncKey)){
				syncKey = src.syncKey;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(certificate, src.certificate)) {
				certificate = src.certificate;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(syncKey, src.syncKey)) {
				syncKey = src.syncKey;
				dirty = true;
			}
			// Booleans and the int version are compared directly rather than through isSameString.
			if (useSsl != src.useSsl) {
				useSsl = src.useSsl;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(taskFolderId, src.taskFolderId)) {
				taskFolderId = src.taskFolderId;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(contactsFolderId, src.contactsFolderId)) {
				contactsFolderId = src.contactsFolderId;
				dirty = true;
			}
			if (!EasCommonUtil.isSameString(calendarFolderId, src.calendarFolderId)) {
				calendarFolderId = src.calendarFolderId;
				dirty = true;
			}
			if (version != src.version) {
				version = src.version;
				dirty = true;
			}
		}
		return dirty;
	}
	
	/*
	 * Parcelable interface implementation
	 */
	ExchangeAccount(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on only one side would shift every later read. deleteStatus is not in
		// the stream, so an account rebuilt from a parcel has 0 there.
		this.accountId        = in.readLong();
        this.packageName      = in.readString();
        this.emailAddress     = in.readString();
        this.userName         = in.readString();
        this.serverHost       = in.readString();
        this.domain           = in.readString();
        this.password         = in.readString();
        this.certificate      = in.readString();
        this.syncKey          = in.readString();
        // Booleans travel as ints, and any nonzero value reads back as true.
        this.useSsl           = in.readInt() != 0;
        this.statusText       = in.readString();
        this.timeZoneOffset   = in.readDouble();
        this.syncInterval     = in.readInt();
        this.contactsFolderId = in.readString();
        this.calendarFolderId = in.readString();
        this.taskFolderId     = in.readString();
        this.inboxFolderId    = in.readString();
        this.version          = in.readInt();
        
        // The DirectpushItem class loader lets the parcel rebuild the items. Each element is cast
        // into a new typed array. When a null array was written, directPushItems stays at its
        // default of null.
        Parcelable []dpItems  = in.readParcelableArray(Common.DirectpushItem.class.getClassLoader());
        if (dpItems != null) {
	        directPushItems       = new Common.DirectpushItem [dpItems.length];
	        for (int i=0; i<dpItems.length; ++i) {
	        	directPushItems[i] = (Common.DirectpushItem)dpItems[i];
	        }
        }
        // The two sync flags come last, after the direct-push array, matching the end of
        // writeToParcel.
        calendarSync = (in.readInt() != 0);
		contactSync  = (in.readInt() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(accountId);
        out.writeString(packageName);
        out.writeString(emailAddress);
        out.writeString(userName);
        out.writeString(serverHost);
        out.writeString(domain);
        out.writeString(password);
        out.writeString(certificate);
        out.writeString(syncKey);
        // Written as 1 or 0 so that the constructor's nonzero test restores the flag.
        out.writeInt(useSsl? 1 : 0);
        out.writeString(statusText);
        out.writeDouble(timeZoneOffset);
        out.writeInt(syncInterval);
        out.writeString(contactsFolderId);
        out.writeString(calendarFolderId);
        out.writeString(taskFolderId);
        out.writeString(inboxFolderId);
        out.writeInt(version);
        // Each DirectpushItem writes itself with flags 0. A null array is written as null, and the
        // reading side then leaves directPushItems null.
        out.writeParcelableArray(directPushItems, 0);
        out.writeInt(calendarSync? 1 : 0);
		out.writeInt(contactSync? 1 : 0);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field values only. The clone therefore shares the directPushItems
		// array and its items with this account, while the strings and primitives need no deeper
		// copy.
		return super.clone();
	}

	@Override
	public long logAccountId() {
		return accountId;
	}
}
