/*
 * Keeps the contact folders of one Exchange account and runs their ActiveSync rounds. The
 * constructor loads folder state through ContactManager once the contacts permission is granted.
 * loadData fills folderInfos from the database, or from a file when that fails, and copies the
 * default folder's key and status into the inherited fields. Folder hierarchy changes arrive
 * through updateFolderChanges. In each round, buildSyncRequest gathers local changes and records
 * what was sent, applyServerItem and applyServerResponse buffer the server's answer, and
 * commitRound applies the buffers, stores the new key and empties them, so the buffers only make
 * sense when the three are called in that order.
 */
package com.htc.android.mail.eassvc.core;

import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.account.EasCommon.StringPair;
import com.htc.android.mail.eassvc.account.EasContact;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.FolderSync.FolderEntry;
import com.htc.android.mail.eassvc.contact.ContactManager;
import com.htc.android.mail.eassvc.core.contact.AccountServiceBase;
import com.htc.android.mail.eassvc.core.contact.ContactSyncWbxmlOutputCreator;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.AccountBuilder;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.eassvc.util.EasSvcHelper;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ContactSyncSource extends SyncSource {
	
    private final static boolean DEBUG = EasLog.DEBUG;

	/**
	 * One entry per server contact folder, matched by sourceId. The entry with defaultCollection
	 * set supplies the inherited collectionId and syncKey.
	 */
	protected Vector<ContactFolderInfo> folderInfos = new Vector<ContactFolderInfo>();

	private ExchangeAccount account;
	private ContactManager pimHandler;
	private final ExchangeSyncSources sources;

	/**
	 * Order matters here: pimHandler is created before checkPermissionAndLoad, because loading
	 * reads folder infos through it. initState runs last, after the folder data and the priority
	 * are set.
	 */
	public ContactSyncSource( Context ctx, ExchangeAccount account,  ExchangeSyncSources syncSources, EASAppSvc.DelayMsgQueue delayMsgQueue ) {
		super( ctx, account, 1, "com.android.contacts", delayMsgQueue );
		this.account = account;
		this.sources = syncSources;
        File accountDir = AccountBuilder.getAccountDir(ctx, account.accountId);
        prefsFile = new File(accountDir, "eas_con.prefs");

        CalendarSyncListener listener = new CalendarSyncListener(ctx, this.account);
        listener.setMode(1);
        addListener(listener);

		this.pimHandler = new ContactManager(ctx, account, this, syncSources);
		checkPermissionAndLoad();

        priority = 100;


        initState();
	}

	/**
	 * Loads at most once. When the data is already loaded it only logs. Without the contacts
	 * permission it loads nothing, so calling it again after the permission is granted is what
	 * fills folderInfos.
	 */
	public void checkPermissionAndLoad() {
	    EasLog.info("ContactSyncSource", account.accountId, "checkPermissionAndLoadData");
	    if(isDataLoaded()) {
            EasLog.info("ContactSyncSource", account.accountId, "checkPermissionAndLoadData, has inited");
	    } else if(!EasSvcHelper.hasPermission(context, EasSvcHelper.CONTACTS_PERMISSION)) {
            EasLog.error("ContactSyncSource", account.accountId, "checkPermissionAndLoadData: no permission");
	    } else {
            EasLog.info("ContactSyncSource", account.accountId, "checkPermissionAndLoadData: permission OK, loadContactFolderData");
	        AccountBuilder.prepareAccount(context, account);
	        loadPersistedState();
	    }
	}

	@Override
	protected void loadData() {
        // Reads folder infos from ContactManager and retries once after an exception. If both
        // attempts fail or return nothing, it falls back to the folder infos merged for the
        // account's email address. If that is empty too, it returns with folderInfos unchanged.
        ContactFolderInfo[] infos = null;

        try {
            infos =  pimHandler.loadFolderInfos();
        }
        catch (Exception e) {
            e.printStackTrace();

            try {
                EasLog.info("ContactSyncSource", "loadData: load contact folder info again");
                infos =  pimHandler.loadFolderInfos();
            }
            catch (Exception e2) {
                EasLog.info("ContactSyncSource", "loadData: load contact info failed again");
                e2.printStackTrace();
                infos = null;
            }
        }

        boolean fromFile = false;
        if (infos == null || infos.length == 0) {
            EasLog.error("ContactSyncSource", "loadData: Error, cannot get collection list, try load from file");
            Vector<ContactFolderInfo> result = new Vector<ContactFolderInfo>();
            ContactManager.mergeFolderInfos(context, result, account.emailAddress);
            infos = result.toArray(new ContactFolderInfo[0]);
            fromFile = true;
        }

        if(infos == null || infos.length <= 0) {
            EasLog.warn("ContactSyncSource", account, "loadData fail: no data found." + infos);
            return;
        } else {
            EasLog.info("ContactSyncSource", "loadData: from file, size=" + infos.length);
        }

        for (int i = 0; i < infos.length; ++i) {
        	ContactFolderInfo folderInfo = infos[i];

            folderInfos.add(folderInfo);
            // Only the default folder's values go into the inherited syncKey, collectionId, last
            // sync info and enabled flag. If several entries are flagged default, the last one in
            // the array wins.
            if(folderInfo.defaultCollection) {
                syncKey = folderInfo.syncKey;
                collectionId = folderInfo.sourceId;
                lastSyncInfo.status = folderInfo.lastSyncResult;
                lastSyncInfo.lastSyncTime = folderInfo.lastSyncTime;
                lastSyncInfo.errorCode = folderInfo.lastSyncErrorCode;
                enabled = folderInfo.enabled;
            }
            
            if(DEBUG) {
                StringBuffer sb = new StringBuffer();
                sb.append("loadData: folderId=").append(folderInfo.folderId).append(", CollId=").append(folderInfo.sourceId).
                append(", synckey=").append(folderInfo.syncKey);
                if (EasLog.verbose) {
                    sb.append(", folderName=").append(folderInfo.displayName);
                }
                sb.append(folderInfo.enabled ? ", enabled" : ", disabled");
                sb.append(folderInfo.defaultCollection ? ", default" : "");
                sb.append(folderInfo.deleted ? ", deleted" : "");
                EasLog.info("ContactSyncSource", this.account, sb.toString());
            }
        }

        // Folders recovered from the file are written back to the database, and then the synced
        // people are removed with deletePimData(false). Failures here are only printed, so the
        // loaded folders stay in folderInfos.
        if (fromFile) {
            try {
                EasLog.info("ContactSyncSource", "loadData: save folder info back to database");
                saveData3();
                EasLog.info("ContactSyncSource", "loadData: delete PIM data");
                deletePimData(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	protected int getSourceType() {
		return MailAccountCustomization.getContactMaxWindowSize();
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void saveData3() {
		// Copies the source-wide enabled flag and last sync info onto every folder before handing
		// the whole list to ContactManager. All folders are therefore persisted with the same
		// status, whatever each held when loaded.
		if (DEBUG) {
			EasLog.info("ContactSyncSource", "saveData() contact");
		}
        applySyncState();
		pimHandler.saveFolderInfos(getFolderInfos());
	}

    public void applySyncState() {
        for (ContactFolderInfo folderInfo : folderInfos ) {
            folderInfo.enabled = isEnabled();
            folderInfo.lastSyncErrorCode = lastSyncInfo.errorCode;
            folderInfo.lastSyncResult = lastSyncInfo.status;
            folderInfo.lastSyncTime = lastSyncInfo.lastSyncTime;
        }
    }

	
	/**
	 * Builds new ContactFolderInfo objects so callers can change sync keys without touching
	 * folderInfos. Account name, account type, enabled flag and last sync info are not copied but
	 * replaced by this source's current values.
	 */
	public Vector<ContactFolderInfo> copyFolderInfos() {
        Vector<ContactFolderInfo> collections = new Vector<ContactFolderInfo>();
    	int index = 0;
        
        for (ContactFolderInfo otherFolder : folderInfos ) {
            ContactFolderInfo newFolder = new ContactFolderInfo();
            newFolder.folderId = otherFolder.folderId;
            newFolder.parentId = otherFolder.parentId;
            newFolder.accountName = otherFolder.accountName;
            newFolder.accountType = otherFolder.accountType;
            newFolder.displayName = otherFolder.displayName;
            newFolder.defaultCollection = otherFolder.defaultCollection;
            newFolder.sourceId = otherFolder.sourceId;
            newFolder.folderType = otherFolder.folderType;
            newFolder.syncKey = otherFolder.syncKey;
            newFolder.enabled = otherFolder.enabled;
            newFolder.deleted = otherFolder.deleted;
            newFolder.lastSyncTime = otherFolder.lastSyncTime;
            newFolder.lastSyncResult = otherFolder.lastSyncResult;
            newFolder.lastSyncErrorCode = otherFolder.lastSyncErrorCode;

            newFolder.accountName = account.emailAddress;
            newFolder.accountType = account.packageName;
            newFolder.enabled = isEnabled();
            newFolder.lastSyncErrorCode = lastSyncInfo.errorCode;
            newFolder.lastSyncResult = lastSyncInfo.status;
            newFolder.lastSyncTime = lastSyncInfo.lastSyncTime;

            collections.add(newFolder);
            index++;
        }
        return collections;
    }

    @Override
	public boolean isSyncSupported(Context context) {
		return true;
	}

    @Override
    public boolean isSyncAllowed(Context context) {
        return true;
    }

	public static boolean isAvailable(Context context) {
		return true;
	}

	public void addCollection(ContactFolderInfo element) {
	     // A null element, or a sourceId already in the list, is logged and ignored. An empty
	     // sourceId gets through, since hasCollection returns false for it. A default folder also
	     // becomes the inherited collectionId, but syncKey is left as it was.
	     if(element != null && !hasCollection(element.sourceId)) {
	            if(DEBUG) {
	            	StringBuilder sb = new StringBuilder();
	            	sb.append("addColId(");
	            	sb.append(getTypeName());
	            	sb.append("): ");
	            	sb.append(element.sourceId).append(element.defaultCollection?" isDefault":"");
	                EasLog.info("ContactSyncSource", account.accountId, sb.toString());
	            }
	     	folderInfos.add(element);
	        if(element.defaultCollection) {
	        	collectionId = element.sourceId;
	        }
	     } else {
            EasLog.error("ContactSyncSource", account.accountId, "addColId() fail. collection:" + element);
	     }
	}

	public void setCollectionSyncKey(String collectionId, String syncKey) {
		// Every folder whose sourceId equals collectionId gets the key and is saved at once
		// through saveData3. collectionId must not be null, since equals is called on it.
		EasLog.debug("ContactSyncSource", account.accountId, "setSyncKey(not commit): coll=" + collectionId + ", type=" + getTypeName());
		if(folderInfos != null && folderInfos.size() > 0) {
			for (ContactFolderInfo folderInfo: folderInfos) {
				if(collectionId.equals(folderInfo.sourceId)) {
					EasLog.debug("ContactSyncSource", account.accountId, "setSyncKey(not commit): coll=" + collectionId + ", from " + folderInfo.syncKey + " to " + syncKey + ", type=" + getTypeName());
					folderInfo.syncKey = syncKey;
					saveData3();
				}
			}
		}
	}

	public String getCollectionSyncKey(String collectionId) {

		// Returns null for a null or empty id and for an id with no folder. Otherwise the first
		// matching folder's key is returned.
		if((collectionId == null) || collectionId.isEmpty()) {
			return null;
		}

		if(folderInfos != null) {
			if(folderInfos.size() > 0) {
				for (ContactFolderInfo folderInfo: folderInfos) {
					if(collectionId.equals(folderInfo.sourceId)) {
						return folderInfo.syncKey;
					}
				}
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public void setSyncKey2(String key) {
		// Keys are kept per folder, so single-key access always throws SyncException with code
		// 800. Use setCollectionSyncKey and getCollectionSyncKey instead.
		EasLog.warn("ContactSyncSource", account.accountId, "- setSyncKey(key) is not support in ContactSyncSource");
		throw new SyncException(800, "ContactSyncSource not support setSyncKey(key)");
	}

	@Override
	@Deprecated
	public String getSyncKey2() {
		EasLog.warn("ContactSyncSource", account.accountId, "- getSyncKey() is not support in ContactSyncSource");
		throw new SyncException(800, "ContactSyncSource not support getSyncKey()");
	}

	public Vector<ContactFolderInfo> getFolderInfos() {
		return folderInfos;
	}

	public String getDefaultCollectionId() {
		// Returns the first default folder's sourceId, or an empty string when no folder is
		// flagged default. applyContactChanges stamps this value onto local adds.
		for (ContactFolderInfo folder: folderInfos) {
			if(folder.defaultCollection) {
				return folder.sourceId;
			}
		}

		return "";
	}

	@Override
	public boolean hasCollection(String collId) {
		if(TextUtils.isEmpty(collId)) {
			return false;
		}
		if(folderInfos.size() > 0) {
			for (ContactFolderInfo folderInfo: folderInfos) {
				if(collId.equals(folderInfo.sourceId)) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public boolean isCollectionIdEmpty2() {
		// Empty means no folder is known yet, whatever the inherited collectionId holds.
		boolean empty = false;
		empty = folderInfos.isEmpty();
		if(DEBUG && empty) {
			EasLog.info("ContactSyncSource", account.accountId, "isCollectionIdEmpty(): true" + getClass().getSimpleName());
		}
		return empty;
	}

	// contact folder types; 9 is the default contact folder
	public static boolean isDefaultFolderType(String folderType) {
	    return (folderType != null) && (folderType.equals("9") || folderType.equals("14"));
	}

    public long getNextFolderId() {
        // Takes the largest folderId plus one, or 1 when there are no folders. For ids 3 and 7 it
        // gives 8. If folder 7 is later removed, the next id is 4, so only the largest id can be
        // reused.
        long folderId = -1;
        for ( ContactFolderInfo folderInfo : folderInfos ) {
            folderId = (folderInfo.folderId > folderId) ? folderInfo.folderId : folderId;
        }
        return folderId == -1 ? 1 : (folderId+1);
    }

    public void updateFolderChanges(ArrayList<FolderEntry> folderAddList, ArrayList<FolderEntry> folderChangeList, ArrayList<FolderEntry> folderDeleteList, String parentCollectionIdGroup) {
        // Applies a FolderSync result in three passes (adds, then changes, then deletes), saving
        // once at the end. Only folders accepted by isDefaultFolderType are considered, and
        // deletes also accept type "18". A non-null parentCollectionIdGroup marks the folders
        // under that parent as deleted.
        for (FolderEntry folder: folderAddList)
        {
            if ( isDefaultFolderType(folder.folderType) ) {
                // An add for a folder that is already known updates that entry in place.
                // addCollection then logs it as a duplicate and skips it, but the in-place edits
                // stay.
                ContactFolderInfo folderInfo = findCollection(folder.sourceId);
                if ( folderInfo == null )
                {
                    folderInfo = new ContactFolderInfo();
                    folderInfo.folderId = getNextFolderId();
                    EasLog.debug("ContactSyncSource", account.accountId, "updateFolderChange: contact folder " + folder.sourceId + " add." + folderInfo.folderId);
                } else 
                {
                    EasLog.debug("ContactSyncSource", account.accountId, "updateFolderChange: contact folder " + folderInfo.sourceId + " update instead add." + folderInfo.folderId);
                }
                folderInfo.sourceId = folder.sourceId;
                folderInfo.parentId = folder.parentId;
                folderInfo.displayName = folder.displayName;
                folderInfo.defaultCollection = folder.folderType.equals("9");
                // parseInt cannot fail here, because isDefaultFolderType only lets "9" and "14"
                // through.
                folderInfo.folderType = Integer.parseInt(folder.folderType);
                folderInfo.accountName = account.emailAddress;
                folderInfo.accountType = account.packageName;
                folderInfo.enabled = isEnabled();
                
                // A folder added under parentCollectionIdGroup is still added, but it is flagged
                // deleted.
                if ( parentCollectionIdGroup != null && folderInfo.parentId.equals(parentCollectionIdGroup) ) {
                    folderInfo.deleted = true;
                }

                addCollection(folderInfo);
            }
        }

        for (FolderEntry folder: folderChangeList)
        {
            if ( isDefaultFolderType(folder.folderType) ) {
                ContactFolderInfo folderInfo = findCollection(folder.sourceId);
                if ( folderInfo != null )
                {
                    EasLog.debug("ContactSyncSource", account.accountId, "updateFolderChange: contact folder " + folderInfo.sourceId + " update." + folderInfo.folderId);
                    folderInfo.displayName = folder.displayName;
                    folderInfo.parentId = folder.parentId;

                    // Moving a folder under parentCollectionIdGroup removes its local contacts,
                    // resets its key to "0" and flags it deleted. Moving it elsewhere clears the
                    // flag. With a null group the flag is left as it was.
                    if ( parentCollectionIdGroup != null ) {
                        if ( folderInfo.parentId.equals(parentCollectionIdGroup) ) {
                            deleteCollectionData(folderInfo.folderId);
                            folderInfo.syncKey = "0";
                            folderInfo.deleted = true;
                        } else {
                            folderInfo.deleted = false;
                        }
                    }
                }
            }
        }

        for (FolderEntry folder: folderDeleteList)
        {
            if ( isDefaultFolderType(folder.folderType) || "18".equals(folder.folderType) ) {
                ContactFolderInfo folderInfo = findCollection(folder.sourceId);
                if ( folderInfo != null )
                {
                    EasLog.debug("ContactSyncSource", account.accountId, "updateFolderChange: contact folder " + folderInfo.sourceId + " removed." + folderInfo.folderId);
                    // The folder's contacts are removed before the entry leaves the list, because
                    // deleteCollectionData needs its folderId. A failure there is only logged, and
                    // the entry is removed anyway.
                    deleteCollectionData(folderInfo.folderId);
                    folderInfo.syncKey = "0";
                    folderInfos.remove(folderInfo);
                }
            }
        }

        saveData3();
    }

    public void applyContactChanges(ArrayList<EasContact> addRequest,
    		ArrayList<EasContact> changeRequest, ArrayList<StringPair> deleteRequests,
    		ContactFolderInfo collection, boolean getAll) {
		// Fills the three request lists from ContactManager for the given folder. Every add is
		// then stamped with the default folder's sourceId, whichever folder was asked for.
		pimHandler.getContactChanges(addRequest, changeRequest, deleteRequests, collection, getAll);
		// update collectionId to default
    	String defaultCollectionId = getDefaultCollectionId();
		for (EasContact contact : addRequest) {
			contact.collectionId = defaultCollectionId;
		}
	}

	public boolean commitContactChanges(ArrayList<EasContact> addResponses, ArrayList<EasContact> deleteResponses, ArrayList<EasContact> modifyResponses) throws OperationApplicationException, RemoteException {
		return pimHandler.applyContactChanges(addResponses, deleteResponses, modifyResponses);
	}

	public boolean commitContacts(ArrayList<EasContact> addResponses) throws OperationApplicationException, RemoteException {
		return pimHandler.applyAddResponses(addResponses);
	}

	public boolean deleteCollectionContacts(String collectionId) {
		return pimHandler.clearDirtyFlag(collectionId);
	}

	public void updateSyncKeysAndTracker(Vector<ContactFolderInfo> folderInfos, ArrayList<String> deletedcollectionIds) {

		EasLog.debug("ContactSyncSource", account.accountId, "- updateSynckeyAndTracker(Contact)");

		// Works on a copy, so finishSync sees the new keys together with the source's current
		// status. Only after that are the keys copied into the live folderInfos. Folders in the
		// argument whose sourceId is unknown are ignored in both passes.
		Vector<ContactFolderInfo> copyFolderInfos = copyFolderInfos();

		ContactFolderInfo copyFolderInfo, folderInfo;
		for (Iterator<ContactFolderInfo> iter = folderInfos.iterator(); iter.hasNext();) {
			folderInfo = iter.next();
			copyFolderInfo = findFolderInfo(copyFolderInfos, folderInfo.sourceId);
			if (copyFolderInfo != null) {
				EasLog.debug("ContactSyncSource", account.accountId, "- updateSynckeyAndTracker(Contact) " + copyFolderInfo.sourceId + " : from " + copyFolderInfo.syncKey + " to " + folderInfo.syncKey);
				copyFolderInfo.syncKey = folderInfo.syncKey;
			}
		}

        pimHandler.finishSync(copyFolderInfos, deletedcollectionIds);

        for (Iterator<ContactFolderInfo> iter = folderInfos.iterator(); iter.hasNext();) {
 			folderInfo = iter.next();
       		// this.folderInfos is the field here; the parameter with the same name holds the new
       		// keys.
       		copyFolderInfo = findFolderInfo(this.folderInfos, folderInfo.sourceId);
       		if (copyFolderInfo != null) {
       			copyFolderInfo.syncKey = folderInfo.syncKey;
       		}
        }

        // A persistState failure is only logged, so the keys already set in memory stay in place.
        try
		{
	        persistState();
		} catch (Exception e)
		{
			EasLog.error("ContactSyncSource", account.accountId, "updateSynckeyAndTracker() exception: " + e.getMessage());
		}
	}

    public ContactFolderInfo findCollection(String collectionId) {
        return findFolderInfo(folderInfos, collectionId);
    }

    ContactFolderInfo findFolderInfo(Vector<ContactFolderInfo> folderInfos, String collectionId) {
        // Returns the first entry with that sourceId, skipping null entries. Returns null for an
        // empty id or when nothing matches.
        ContactFolderInfo informationFound = null;

        if (! TextUtils.isEmpty(collectionId))
        {
            for (ContactFolderInfo information : folderInfos ) {
                if ((information != null) && (collectionId.equals(information.sourceId))) {
                    informationFound = information;
                    break;
                }
            }
        }

        return informationFound;
    }
	
	public String getSourceIdByFolderId(long folderId) {
		for (ContactFolderInfo folderInfo: folderInfos) {
			if(folderInfo.folderId == folderId) {
				return folderInfo.sourceId;
			}
		}
		// A folderId that matches no folder gives null.
		return null;
	}

	public void resetPimData() {
		pimHandler.resetSyncState();
	}

	@Override
	public void deletePimData(boolean force) {
		// Errors from ContactManager are logged and swallowed, so callers such as loadData carry
		// on.
		try {
			pimHandler.removeSyncPeople(force);
		} catch (Exception e) {
            EasLog.error("ContactSyncSource", account.accountId, "Error while deleting PIMAppData, " + e.getMessage());
		}
	}

	public void deleteCollectionData(long folderId) {
		try {
			pimHandler.removeCollectionData2(folderId);
		} catch (Exception e) {
            EasLog.error("ContactSyncSource", account.accountId, "Error while deleting collection data, " + e.getMessage());
		}
	}

	@Override
    public Uri resolveUri(Uri origUri) {
        return pimHandler.accountUri(origUri);
    }
	
    /** ActiveSync contact elements and the EasContact fields they fill. */
    static final String[][] CONTACT_FIELDS = {
        {"FileAs", "displayName"}, {"FirstName", "givenName"}, {"LastName", "familyName"},
        {"MiddleName", "middleName"}, {"Suffix", "suffix"}, {"YomiFirstName", "phoneticGivenName"},
        {"YomiLastName", "phoneticFamilyName"}, {"MobileTelephoneNumber", "mobilePhone"},
        {"BusinessTelephoneNumber", "workPhone1"}, {"Business2TelephoneNumber", "workPhone2"},
        {"HomeTelephoneNumber", "homePhone1"}, {"Home2TelephoneNumber", "homePhone2"},
        {"BusinessFaxNumber", "workFax"}, {"HomeFaxNumber", "homeFax"}, {"PagerNumber", "pager"},
        {"CarTelephoneNumber", "carPhone"}, {"RadioTelephoneNumber", "radioPhone"},
        {"CompanyMainPhone", "companyPhone"}, {"AssistantTelephoneNumber", "assistantPhone"},
        {"Email1Address", "email1"}, {"Email2Address", "email2"}, {"Email3Address", "email3"},
        {"IMAddress", "im1"}, {"IMAddress2", "im2"}, {"IMAddress3", "im3"},
        {"CompanyName", "company"}, {"JobTitle", "department"}, {"Webpage", "website"},
        {"Anniversary", "anniversary"}, {"Birthday", "birthday"}, {"Picture", "photoData"},
        {"HomeAddressStreet", "homeStreet"}, {"HomeAddressCity", "homeCity"},
        {"HomeAddressState", "homeState"}, {"HomeAddressPostalCode", "homeZip"},
        {"HomeAddressCountry", "homeCountry"}, {"BusinessAddressStreet", "workStreet"},
        {"BusinessAddressCity", "workCity"}, {"BusinessAddressState", "workState"},
        {"BusinessAddressPostalCode", "workZip"}, {"BusinessAddressCountry", "workCountry"},
        {"OtherAddressStreet", "otherStreet"}, {"OtherAddressCity", "otherCity"},
        {"OtherAddressState", "otherState"}, {"OtherAddressPostalCode", "otherZip"},
        {"OtherAddressCountry", "otherCountry"}
    };

    /** The server's contact changes of the current Sync round; commitRound applies them. */
    private final ArrayList<EasContact> serverAdds = new ArrayList<EasContact>();
    /**
     * These buffers grow across the applyServerItem calls of a round. They are emptied only by
     * commitRound, and it empties them even when applying fails.
     */
    private final ArrayList<EasContact> serverChanges = new ArrayList<EasContact>();
    private final ArrayList<EasContact> serverDeletes = new ArrayList<EasContact>();

    @Override
    protected void applyServerItem(String command, String serverId, HashMap<String, Object> data) {
        // Only Add and Change carry data to map. Any other command is treated as a delete and
        // recorded as an empty contact with just the server id. Every item is tagged with the
        // inherited collectionId.
        EasContact contact = "Add".equals(command) || "Change".equals(command) ? toEasContact(data) : new EasContact();
        contact.sourceId = serverId;
        contact.collectionId = collectionId;
        ("Add".equals(command) ? serverAdds : "Change".equals(command) ? serverChanges : serverDeletes).add(contact);
    }

    /** A server contact: mapped elements fill their fields, the others are kept as unsupported fields. */
    @SuppressWarnings("unchecked")
    static EasContact toEasContact(HashMap<String, Object> data) {
        EasContact contact = new EasContact();
        // Works on a copy, so the caller's map is left as it was. Each recognised key is removed,
        // so only the leftovers become unsupported fields.
        HashMap<String, Object> rest = new HashMap<String, Object>(data);
        for (String[] f : CONTACT_FIELDS) {
            Object value = rest.remove(f[0]);
            // Only string values are set, by reflection on the public EasContact field named in
            // the table. A non-string value has already been removed from rest and is dropped. A
            // missing field throws IllegalStateException.
            if (value instanceof String) {
                try {
                    EasContact.class.getField(f[1]).set(contact, value);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Object body = rest.remove("Body");
        // Body is either a nested map, whose Data entry is the note, or a plain string. A missing
        // Body leaves note null.
        contact.note = body instanceof HashMap ? (String) ((HashMap<String, Object>) body).get("Data") : (String) body;
        // a contact without Categories belongs to no group
        contact.categories = new String[0];
        Object categories = rest.remove("Categories");
        // Category comes as one string or as a list. A single "Work" gives ["Work"], a list of two
        // gives both. Any other shape gives an empty array.
        if (categories instanceof HashMap) {
            Object c = ((HashMap<String, Object>) categories).get("Category");
            ArrayList<Object> list = c instanceof ArrayList ? (ArrayList<Object>) c : new ArrayList<Object>();
            if (c instanceof String) {
                list.add(c);
            }
            contact.categories = list.toArray(new String[0]);
        }
        Object children = rest.remove("Children");
        // Each child is kept as an unsupported field named Child. A single child is a plain value,
        // so it is wrapped in a one-element list first.
        if (children instanceof HashMap) {
            Object c = ((HashMap<String, Object>) children).get("Child");
            for (Object child : c instanceof ArrayList ? (ArrayList<Object>) c : java.util.Collections.singletonList(c)) {
                contact.unsupportedFields.add(new EasContact.UnsupportedField("Child", (String) child));
            }
        }
        // Leftover string values are kept under their element names. Leftover nested maps or lists
        // are dropped.
        for (String key : rest.keySet()) {
            if (rest.get(key) instanceof String) {
                contact.unsupportedFields.add(new EasContact.UnsupportedField(key, (String) rest.get(key)));
            }
        }
        return contact;
    }

    /** The local adds of the current round's request; the server ids they took; the server ids sent. */
    private final ArrayList<EasContact> sentAdds = new ArrayList<EasContact>();
    private final ArrayList<EasContact> addResponses = new ArrayList<EasContact>();
    /**
     * sentIds collects the ids of local deletes and changes when the request is built, and the
     * server ids of confirmed adds later on. commitRound passes it as the second argument of
     * updateSyncKeysAndTracker.
     */
    private final ArrayList<String> sentIds = new ArrayList<String>();

    /**
     * The request of a round (ContactSyncWbxmlOutputCreator) for the default folder with, after the
     * first round, the local adds, changes and deletes.
     */
    @Override
    protected byte[] buildSyncRequest(boolean initial) throws Exception {
        // The default folder must be in folderInfos, since folder is used without a null check.
        // Its key is refreshed from the inherited syncKey before the request is built.
        ContactFolderInfo folder = findCollection(collectionId);
        folder.syncKey = syncKey;
        ArrayList<EasContact> adds = new ArrayList<EasContact>();
        ArrayList<EasContact> changes = new ArrayList<EasContact>();
        ArrayList<EasContact> deletes = new ArrayList<EasContact>();
        // The marks of the previous request are dropped here. addResponses is not dropped here;
        // commitRound empties it.
        sentAdds.clear();
        sentIds.clear();
        // An initial request carries no local changes. sentAdds and sentIds then stay empty, and
        // localChangesSent keeps its previous value.
        if (!initial) {
            ArrayList<StringPair> deleted = new ArrayList<StringPair>();
            applyContactChanges(adds, changes, deleted, folder, false);
            // Local deletes come as pairs of server id and collection id and are turned into
            // contacts that hold only those two values.
            for (StringPair pair : deleted) {
                EasContact contact = new EasContact();
                contact.sourceId = pair.name;
                contact.collectionId = pair.value;
                deletes.add(contact);
                sentIds.add(pair.name);
            }
            for (EasContact contact : changes) {
                sentIds.add(contact.sourceId);
            }
            sentAdds.addAll(adds);
            localChangesSent = !adds.isEmpty() || !changes.isEmpty() || !deletes.isEmpty();
        }
        // The path prefix under the account directory is passed to AccountServiceBase along with
        // the lists and the account's conflict resolving option.
        String dumpPath = new File(AccountBuilder.getAccountDir(context, account.accountId), "eas_con_").getPath();
        return new ContactSyncWbxmlOutputCreator(new AccountServiceBase(this, folder, adds, changes, deletes, true,
                sources.options.conflictResolving, dumpPath)).buildXml();
    }

    /** A contact added here got its server id. */
    @Override
    protected void applyServerResponse(String command, String clientId, String serverId, String status) {
        // Any command other than Add, or a status other than "1", is only logged. Nothing is
        // retried or undone.
        if (!"Add".equals(command) || !"1".equals(status)) {
            EasLog.warn("ContactSyncSource", account.accountId, command + " " + clientId + "/" + serverId + ": status " + status);
            return;
        }
        for (EasContact contact : sentAdds) {
            // Matching is by the local contactId sent as the client id. Each match gets its server
            // id and is queued for commitContacts in commitRound.
            if (contact.contactId.equals(clientId)) {
                contact.sourceId = serverId;
                addResponses.add(contact);
                sentIds.add(serverId);
            }
        }
    }

    public int getWindowSize() {
        return getSyncType();
    }

    /**
     * Applies the round's server changes and the server ids of the contacts added here, then keeps
     * the new key in the folder and its sync state and clears the marks of what was sent.
     */
    @Override
    protected void commitRound(String newSyncKey) {
        try {
            // Server changes are applied before the add responses. Any failure becomes
            // SyncException 800, and the new key is then not stored. The finally block still
            // empties all four buffers, so the next round starts from empty buffers.
            commitContactChanges(serverAdds, serverChanges, serverDeletes);
            commitContacts(addResponses);
        } catch (Exception e) {
            throw new SyncException(800, "apply contact changes: " + e);
        } finally {
            serverAdds.clear();
            serverChanges.clear();
            serverDeletes.clear();
            addResponses.clear();
        }
        // The new key is set only on the copy whose sourceId equals collectionId.
        // updateSyncKeysAndTracker then moves it into the live entry and persists it.
        Vector<ContactFolderInfo> keys = copyFolderInfos();
        for (ContactFolderInfo folder : keys) {
            if (collectionId.equals(folder.sourceId)) {
                folder.syncKey = newSyncKey;
            }
        }
        syncKey = newSyncKey;
        updateSyncKeysAndTracker(keys, sentIds);
    }

	public void handlePackageAdded() {
		EasLog.warn("ContactSyncSource", "handleIntentPackageAdded: Implement something here.");
	}

	public void handlePackageRemoved() {
		EasLog.warn("ContactSyncSource", "handleIntentPackageRemoved: Implement something here.");
	}
}
