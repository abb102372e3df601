/*
 * Keeps an in-memory set of lowercased email addresses that belong to the chosen contacts group,
 * or to starred contacts, and hands them out as an SQL-escaped comma list. A version counter
 * tracks freshness: invalidate bumps it, and refreshEmails records it as synced before querying
 * the contacts provider. A content observer on a background thread and a sync-state receiver both
 * invalidate or notify, and registered handlers hear about staleness through notifyAllObservers.
 * getEmailAddresses is synchronized and reloads lazily, so the queries run on the caller's thread.
 */
package com.htc.android.mail.database;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.htc.feature.FeatureCheck;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.Logger;
import com.htc.android.mail.sync.SyncActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Caches list of email addresses which belongs to a specific group, also called 'importance'. It
 * listens to Contacts change and queries the newest list.
 */
public class ImportantMailStore {
	/**
	 * Also read by ContactsChangeObserver and SyncStateReceiver, which log under this class's tag.
	 */
	static boolean debug = DebugFlags.debugLog;
	private static ImportantMailStore instance = null;
	/**
	 * Used as a set: keys are lowercased addresses and every value is null. A refresh builds a new
	 * map and swaps it in whole.
	 */
	private HashMap<String, Object> emailMap = new HashMap<>();
	private ArrayList<String> emailList = new ArrayList<>();
	/**
	 * Weak references keep registered handlers collectable. Notification loops copy the Vector to
	 * an array first, so they tolerate concurrent add or remove.
	 */
	private Vector<WeakReference<Handler>> observers = new Vector<>();

	/**
	 * Runs on the background HandlerThread started in the constructor, so contact change callbacks
	 * never run on the caller's thread.
	 */
	private Handler workHandler = null;
	private Context context = null;
	private ContentResolver resolver = null;
    /**
     * Registered with descendants enabled, so a change anywhere under the contacts authority fires
     * the observer.
     */
    private final Uri contactsUri = Uri.parse("content://com.android.contacts/");

	/**
	 * It starts at -100 while syncedVersion defaults to 0, so isSynced is false until the first
	 * successful refresh.
	 */
	private int version = -100;
	private int syncedVersion;

	/**
	 * Written by SyncStateReceiver and read by ContactsChangeObserver to decide whether to
	 * throttle broadcasts.
	 */
	boolean syncActive;
	long lastBroadcastTime;
	/**
	 * Milliseconds; 10000 is a 10 s minimum gap between broadcasts during a sync. It is static, so
	 * the constructor's reset to 0 affects every reader.
	 */
	static long broadcastInterval = 10000;

	/**
	 * When this is null, refreshEmails skips the group-existence check and falls back to the
	 * "Favorite" path, which loads starred contacts.
	 */
	private String targetGroup = null;

	private BroadcastReceiver receiver = new SyncStateReceiver(this);

	/**
	 * Set by markDirty just before a lazy refresh and cleared by invalidate.
	 */
	private boolean needsRefresh = false;

	/**
	 * contactIds collects the group row IDs of every group sharing this title, because loadGroups
	 * merges groups by title. These IDs are matched against membership rows later.
	 */
	public class GroupInfo {
		public String name = "";
		public ArrayList<Long> contactIds = new ArrayList<>();
	}

	private static class ContactEntry {
		public String email;
		public String displayName;
	}

	/**
	 * Uses the application context, so the singleton does not hold an activity. It starts the
	 * worker thread, the contacts observer and the sync receiver, all for the life of the process.
	 */
	private ImportantMailStore(Context ctx) {
		this.context = ctx.getApplicationContext();
		// Debounce the change broadcast only when the feature and the sync action are available
		if (!FeatureCheck.isEnabled(this.context)
			|| "".equals(SyncActions.getStateChangedAction())) {
		    // With a zero interval, every contacts change during a sync passes the elapsed-time
		    // check once the clock has moved past the last broadcast.
		    broadcastInterval = 0;
	        if (DebugFlags.debugLog) {
	            Logger.debug("ImportantMailStore", "broadcast chagne everytime");
	        }
		} else if (DebugFlags.debugLog) {
		    Logger.debug("ImportantMailStore", "keep interval :" + broadcastInterval);
		}

		HandlerThread ht = new HandlerThread("ImportantMail", Process.THREAD_PRIORITY_BACKGROUND);
		ht.start();
		workHandler = new Handler(ht.getLooper());

		resolver = this.context.getContentResolver();
		resolver.registerContentObserver(contactsUri, true,
				new ContactsChangeObserver(this, workHandler));
		IntentFilter filter = new IntentFilter();
		// This is the same action string that SyncStateReceiver compares against, so only
		// sync-state broadcasts reach it.
		filter.addAction(SyncActions.getStateChangedAction());
	    this.context.registerReceiver(receiver,filter);
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * ctx.
	 */
	public static ImportantMailStore getInstance(Context ctx) {
		if (null == instance) {
			synchronized (ImportantMailStore.class) {
				if (null == instance) {
					instance = new ImportantMailStore(ctx);
				}
			}
		}

		return instance;
	}

	/**
	 * A null or unchanged name does nothing. A new name bumps the version, so the next
	 * getEmailAddresses reloads for that group.
	 */
	public void setTargetGroup(String groupName) {
		if (null != groupName && !groupName.equals(targetGroup)) {
			targetGroup = groupName;
			invalidate();
		}
	}
    private void markDirty() {
        needsRefresh = true;
    }

	/**
	 * Runs only from the synchronized getEmailAddresses. Early returns leave syncedVersion
	 * untouched, so the store stays stale and the next call tries again.
	 */
	private void refreshEmails() {

	    if (FeatureCheck.isEnabled(context) && targetGroup != null) {
	        // sqlEscapeString quotes the title, so a group named Work yields title = 'Work' AND
	        // deleted = 0.
	        String whereClause = String.format(
	                Locale.US,
	                "title = %1$s AND deleted = 0",
	                DatabaseUtils.sqlEscapeString(targetGroup));
	        if(debug){
	            Logger.debug("ImportantMailStore", "getImportantMail>" + whereClause);
	        }
	        Cursor c = resolver.query(
	                ContactsContract.Groups.CONTENT_URI,
	                new String[] {
	                    ContactsContract.Groups._ID
	                },
	                whereClause,
	                null,
	                null);
	        // A failed query returns before syncedVersion is set, so the old address set stays in
	        // place and is still reported as stale.
	        if (c == null) {
	            return;
	        }
	        try {
	            // Without the target group there is nothing to load
	            if (c.getCount() == 0) {
	                if (!"Favorite_8656150684447252476_6727701920173350445".equals(targetGroup)) {
	                    notifyContactGroupChanged();
	                }
	                return;
	            }
	        } finally {
	            if (c != null && !c.isClosed()) {
	                c.close();
	            }
	        }
	    }
	    // The version is captured before the queries run. If a contacts change invalidates the
	    // store mid-load, isSynced is false afterwards and the next call reloads.
	    syncedVersion = version;
	    HashMap<String, Object> tempMap = new HashMap<String, Object>();
	    HashMap<String, ContactEntry> tempListHash = new HashMap<String, ContactEntry>();

	    // loadGroups renames the special favorites title to "Favorite", which is why both that
	    // title and a null target map to "Favorite" here.
	    HashMap<String, GroupInfo> groups = loadGroups(context);
	    String groupToGet;
	    if (targetGroup != null && !targetGroup.equals("Favorite_8656150684447252476_6727701920173350445")) {
	        groupToGet = targetGroup;
	    } else {
	        groupToGet = "Favorite";
	    }

	    if (debug) {
	        Logger.debug("ImportantMailStore", "targetGroup is " + groupToGet);
	    }

	    // If no group has this title, get returns null, and loadContactsForGroup then falls back
	    // to starred contacts. The result maps contact ID to display name and can be null.
	    HashMap<String, String> contactIds = loadContactsForGroup(context, groups.get(groupToGet));
	    if (null != contactIds && contactIds.keySet() != null
	            && contactIds.keySet().toArray().length > 0) {
	        Object[] objs = contactIds.keySet().toArray();
	        String[] ids = Arrays.copyOf(objs, objs.length, String[].class);

	        Cursor c;
	        // Up to 999 IDs go through buildInClause with the IDs passed as selection arguments.
	        // Larger sets are written straight into the SQL by buildInClauseManual with no
	        // arguments.
	        if (contactIds.size() <= 999) {
	            String whereClause2 = buildInClause(ids);
	            c = resolver.query(Email.CONTENT_URI, new String[] {
	                    Email.CONTACT_ID, Email.DATA1,
	                    Email.IS_SUPER_PRIMARY
	            }, whereClause2, ids, null);
	        } else {
	            String whereClause2 = buildInClauseManual(ids);
	            c = resolver.query(Email.CONTENT_URI, new String[] {
	                    Email.CONTACT_ID, Email.DATA1,
	                    Email.IS_SUPER_PRIMARY
	            }, whereClause2, null, null);
	        }
	        if (null != c) {
	            while (c.moveToNext()) {
	                String id = c.getString(0);
	                String em = c.getString(1);
	                int isPrimary = c.getInt(2);

	                // With the feature enabled, only an address marked super-primary counts, so
	                // each contact contributes at most its default address.
	                if (FeatureCheck.isEnabled(context)) {
	                    if (isPrimary != 1) {
	                        continue;
	                    }
	                }
	                if (em == null || em.trim().equals("")) {
	                    continue;
	                }
	                String martchEmail = em.toLowerCase();
	                tempMap.put(martchEmail, null);
	                ContactEntry entry = new ContactEntry();
	                if (DebugFlags.verboseCharsetLog) {
	                    Logger.debug("ImportantMailStore", "contact email:"
	                            + em +
	                            ", id:" + id);
	                }

	                entry.displayName = contactIds.get(id);
	                entry.email = em;
	                // For a duplicate address, the first entry stays unless it has no display
	                // name, in which case the later entry, possibly named, replaces it.
	                if (tempListHash.containsKey(martchEmail)) {
	                    ContactEntry e = tempListHash.get(martchEmail);
	                    if (e.displayName == null || "".equals(e.displayName)) {
	                        tempListHash.put(martchEmail, entry);
	                    }
	                } else {
	                    tempListHash.put(martchEmail, entry);
	                }

	            }
	            c.close();

	        }
	    }

	    // Order follows HashMap iteration, so the list is not sorted by name or address.
	    ArrayList<String> orderedList = new ArrayList<String>();

	    for (String key : tempListHash.keySet()) {
	        ContactEntry entry = tempListHash.get(key);
	        if (entry.displayName != null && !"".equals(entry.displayName)) {
	            StringBuffer sb = new StringBuffer();
	            sb.append("\"").append(entry.displayName).append("\"").append(" <")
	                    .append(entry.email).append(">");
	            orderedList.add(sb.toString());
	        } else {
	            orderedList.add(entry.email);
	        }
	    }
	    // Both fields are replaced only at the end, so the previous set stays visible until the
	    // load completes.
	    emailMap = tempMap;
	    emailList = orderedList;
	}

	/**
	 * A new observer is told immediately only when the cache is stale and the caller asks for it;
	 * otherwise it waits for the next broadcast.
	 */
	public void addObserver(WeakReference<Handler> ref, boolean refreshNow) {
		observers.add(ref);
		if (!isSynced() && refreshNow) {
			notifyObserver(ref);
		}
	}

	public void removeObserver(WeakReference<Handler> ref) {
		observers.remove(ref);
	}

	/**
	 * The cast requires every registered handler to be a MailRequestHandler. A reference whose
	 * handler was collected is skipped.
	 */
	private void notifyObserver(WeakReference<Handler> ref) {

		Handler handler = ref.get();
		if (null != handler) {
			((MailRequestHandler) handler).onImportantMailUpdateComplete();
		}
	}

	/**
	 * Called from the worker thread by ContactsChangeObserver and from the receiver's thread by
	 * SyncStateReceiver. Nothing is sent while the cache is current, so observers only hear about
	 * stale data they need to reload.
	 */
	final void notifyAllObservers() {
		if(observers.size() == 0){
			return;
		}
		if(!isSynced()){
			Object[] obs = observers.toArray();
			for (Object object : obs) {
				if (null != object) {
					notifyObserver((WeakReference<Handler>) object);
				}
			}
		}
	}
	/**
	 * Unlike notifyAllObservers, this ignores the sync state and tells every live handler that the
	 * target group no longer exists.
	 */
	private void notifyContactGroupChanged() {
	    if (observers.size() == 0) {
	        return;
	    }

	    Object[] obs = observers.toArray();
	    for (Object object : obs) {
	        WeakReference<Handler> weakRef = (WeakReference<Handler>) object;
	        Handler handler = weakRef.get();
	        if (null != handler) {
	            ((MailRequestHandler) handler).onContactGroupChanged();
	        }
	    }
	}

	public synchronized String getEmailAddresses() {
		if (!isSynced()) {
            markDirty();
			refreshEmails();
		}
		String addressString = null;
		if(isSynced() && emailMap.size() != 0) {
			StringBuffer buffer = new StringBuffer();
			Set<String> ad = emailMap.keySet();

			for (String a : ad) {
				if (buffer.length() != 0) {
					buffer.append(",").append(DatabaseUtils.sqlEscapeString(a));
				} else {
					buffer.append(DatabaseUtils.sqlEscapeString(a));
				}
			}

			addressString = buffer.toString();
		}

		return addressString;
	}



	final boolean isSynced() {
		return version == syncedVersion;
	}

	/**
	 * This is not synchronized with getEmailAddresses. A bump between capture and the end of a
	 * refresh simply leaves the store stale again.
	 */
	final void invalidate() {
		version++;
        needsRefresh = false;
	}

	private String buildInClause(String[] ids) {
		StringBuffer clause = new StringBuffer();
        clause.append(Email.CONTACT_ID).append(" IN (");
        clause.append(DeviceUtils.joinValues(ids)).append(")");
		return clause.toString();
	}

	/**
	 * IDs are appended unquoted, so ["3","7"] becomes contact_id IN (3,7). They come from the
	 * provider's contact ID column.
	 */
	private String buildInClauseManual(String[] ids) {
		StringBuilder clause = new StringBuilder();
		int size = ids.length;
        clause.append(Email.CONTACT_ID).append(" IN (");
		if (ids != null && size > 0) {
			for (int i = 0; i < size; i++) {
				if (0 == i) {
					clause.append(ids[i]);
				} else {
					clause.append(",").append(ids[i]);
				}
			}
		}
        clause.append(")");

		return clause.toString();
	}

	/**
	 * A null group or the "Favorite" group reads starred contacts. Any other group reads
	 * membership rows whose group ID is in group.contactIds. Exceptions are logged and whatever
	 * was collected is returned.
	 */
	private HashMap<String, String> loadContactsForGroup(Context context, GroupInfo group) {
		HashMap<String, String> contacts = new HashMap<String, String>();
		if (context == null) {
			return contacts;
		}

		if (group == null || "Favorite".equals(group.name)) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(
						Contacts.CONTENT_URI,
						new String[] { Contacts._ID,
						Contacts.DISPLAY_NAME,
								},
								Contacts.STARRED + " = 1",
								null,
								null);
				if (debug) {
					Logger.debug("ImportantMailStore", "go to query starred = 1");
				}
				if (c != null) {
					while (c.moveToNext()) {
						final String contactId = c.getString(0);
						final String displayName = c.getString(1);
						if (DebugFlags.verboseCharsetLog) {
							Logger.debug("ImportantMailStore", "Favorite contact:"
									+ contactId +
									", displayName:"
									+ displayName);
						}

						contacts.put(contactId, displayName);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					DateFormatter.closeCursor(c);
				}
			}

		} else {
			StringBuilder idString = new StringBuilder();
			String selection = null;
			int length = group.contactIds.size();

			if (length == 0) {
				return contacts;
			}
			if (debug) {
				Logger.debug("ImportantMailStore", "group id array size:" + length);
			}
			for (int i = 0; i < length; i++) {
				if (i != 0) {
					idString.append(",");
				}
				idString.append(group.contactIds.get(i));
			}
			if (debug) {
				Logger.debug("ImportantMailStore", "getContactsIdByGroup idString is " + idString);
			}

			// For group IDs [4,9], this becomes data1 IN (4,9) AND mimetype
			// ='vnd.android.cursor.item/group_membership', which selects the contacts belonging to
			// any of those groups.
			selection = Data.DATA1 + " IN (" + idString.toString() + ")" + " AND " + Data.MIMETYPE
					+ " ='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
			if (debug) {
				Log.d("ImportantMailStore", "getContactsIdByGroup where is " + selection);
			}

			Cursor c = null;
			try {
				c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {
								Data.CONTACT_ID,
								Data.DISPLAY_NAME,
								},
						selection,
						null,
						null);
				// An empty or null membership result returns null rather than an empty map; the
				// finally block still closes the cursor.
				if (c != null && c.getCount() != 0) {
					if (debug) {
						Logger.debug("ImportantMailStore", "contact count>" + c.getCount());
					}

					while (c.moveToNext()) {
						String name = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
						String id = c.getString(c.getColumnIndex(Data.CONTACT_ID));
						if (DebugFlags.verboseCharsetLog) {
							Logger.debug("ImportantMailStore", "contact id:"
									+ id +
									", name:" + name);
						}

						contacts.put(id, name);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					DateFormatter.closeCursor(c);
				}
			}

		}
		return contacts;
	}

	/**
	 * No selection is used, so every group row is read, deleted ones included, and rows sharing a
	 * title are merged into one GroupInfo keyed by that title.
	 */
	private HashMap<String, GroupInfo> loadGroups(Context context) {
		HashMap<String, GroupInfo> groups = new HashMap<String, GroupInfo>();
		if (context == null) {
			return groups;
		}
		String[] projection = {
				ContactsContract.Groups._ID, ContactsContract.Groups.TITLE
		};

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI,
					projection,
					null,
					null,
					null);

			if (c != null && c.getCount() != 0) {
				while (c.moveToNext()) {
					long id = c.getLong(c.getColumnIndex(ContactsContract.Groups._ID));
					String name = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
					if (DebugFlags.debugLog) {
						Logger.debug("ImportantMailStore", "Group id:" + id +
								", name:" + name);
					}
					// Folding the special favorites title into "Favorite" makes refreshEmails take
					// the starred-contacts path for it.
					if("Favorite_8656150684447252476_6727701920173350445".equals(name)){
						name = "Favorite";
					}
					GroupInfo group = groups.get(name);

					if (group != null) {
						group.contactIds.add(id);
						if (debug) {
							Logger.debug("ImportantMailStore", "add id into " +
									group.name + ", size became " + group.contactIds.size());
						}

					} else {
						group = new GroupInfo();
						group.name = name;
						group.contactIds.add(id);
						if (debug) {
							Logger.debug("ImportantMailStore", "add obj " + name + " with id " + id);
						}

						groups.put(name, group);
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				DateFormatter.closeCursor(c);
			}
		}
		return groups;
	}

}
