/*
 * Bundles everything SyncRequest needs for one Sync collection: sync key, collection id, folder
 * type, window size, filter choice, and optional lists of read-state changes and deletions. The
 * account id and time zone offset passed to the base constructor are read from sources.account, so
 * sources must not be null.
 */
package com.htc.android.mail.eassvc.core.contact;

import java.util.ArrayList;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.core.EasCommand;

public class SyncParams extends ContactRecord {
	ExchangeSyncSources sources;
    String syncKey;
	String collectionId;
	int folderType;
	boolean includeCommands;				//Include Change and Delete commands
	/**
	 * Server ids to delete. The list may be null, and SyncRequest treats null like an empty list.
	 */
	ArrayList<String> deleteIds;
	ArrayList<ContactSyncTags.TrackingChange> changes;
	boolean hasMore;
	boolean useDefaultFilter; // sends FilterType "1" for Exchange accounts
	/**
	 * Written verbatim as the WindowSize element.
	 */
	int windowSize;
	int filterTypeValue;
	
	public SyncParams(EasCommand cmd, ExchangeSyncSources sources, String syncKey, String collectionId, int folderType, boolean includeCommands,
	        ArrayList<String> deleteIds, ArrayList<ContactSyncTags.TrackingChange> changes, boolean hasMore, boolean useDefaultFilter, int windowSize, int filterTypeValue) {
		super( sources.account.accountId, cmd, sources.account.timeZoneOffset);
        this.sources = sources;
        this.syncKey = syncKey;
        this.collectionId = collectionId;
        this.folderType = folderType;
        this.includeCommands = includeCommands;
        this.deleteIds = deleteIds;
        this.changes = changes;
        this.hasMore = hasMore;
        this.useDefaultFilter = useDefaultFilter;
        this.windowSize = windowSize;
        this.filterTypeValue = filterTypeValue;
	}	
}
