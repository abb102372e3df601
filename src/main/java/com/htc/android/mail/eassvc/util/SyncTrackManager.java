/*
 * Keeps a per-item change-tracking table of a content provider in step with a server sync. Each
 * row's _id is a local item id, and the row carries _add, _modify, _delete and _syncing flags plus
 * a serverId. The change-list methods read rows with _syncing=0 and any change flag set, and sort
 * them into add, update and delete lists; a caller-supplied populator turns row ids into contact
 * or event objects. The updateRecord methods store server ids and set _syncing=1, which hides
 * those rows from later change lists until cleanTrackStatus or reset clears the flags.
 * cleanSyncFailRecord removes rows still marked as syncing.
 */
package com.htc.android.mail.eassvc.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.Mail;
import com.htc.android.mail.eassvc.common.EASCalEvent;
import com.htc.android.mail.eassvc.common.EASContact;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class SyncTrackManager
{
    private final String        TAG            = "EAS_Tracker";
    private static final boolean DEBUG = Mail.EAS_DEBUG;
    /**
     * The tracking table of the device's contacts provider (the maker's Contacts.People
     * EAS_TRACKING_URI, which the public framework lacks): "easTracking" under content://contacts.
     */
    private static final Uri CONTACTS_EAS_TRACKING_URI = Uri.withAppendedPath(Contacts.CONTENT_URI, "easTracking");
    
    
	//General Column name
    public static final String ID_COLUMN_NAME				= "_id";
    /**
     * Column names of the tracking table; _id holds the local item id, which the change-list
     * methods hand to the populators.
     */
    public static final String IN_SYNC_COLUMN_NAME 			= "_syncing";
    public static final String ADD_COLUMN_NAME 				= "_add";
    public static final String UPDATE_COLUMN_NAME			= "_modify";
    public static final String DELETE_COLUMN_NAME			= "_delete";    
    public static final String SERVER_ID_COLUMN_NAME		= "serverId";
    
    //Selection for deleted entries
    private final String EXP_DELETED                  = DELETE_COLUMN_NAME + "=1";

    //Selections for sync state
    private final String EXP_SYNC_FAILED              = IN_SYNC_COLUMN_NAME + "=1";
    private final String EXP_SYNC_SUCCESS             = IN_SYNC_COLUMN_NAME + "=0";

    /**
     * Wrapped in parentheses because the change-list queries prepend "_syncing=0 AND "; without
     * them the AND would bind only to the _add term.
     */
    private final String EXP_ITEM_CHANGED             = "(" +
    													ADD_COLUMN_NAME + "=1 OR " +
    													DELETE_COLUMN_NAME + "=1 OR " +
    													UPDATE_COLUMN_NAME + "=1)";
    private final String EXP_ADDED_TO_SERVER          = ADD_COLUMN_NAME + "= 0 OR " + IN_SYNC_COLUMN_NAME
    + "=1";

    private Context mContext = null;
    /**
     * Chooses which tracking table every query and update works on; the batch methods also compare
     * it with the calendar and contacts tracking URIs to pick the provider authority.
     */
    private Uri mTrackingUri = null;

    /*
     * Methods with Interface
     */
    public interface IEASContactPopulate{
    	/**
    	 * Receives the local row ids of one group; it gets null rather than an empty array when
    	 * the group is empty, because toIntArray maps an empty list to null.
    	 */
    	ArrayList<EASContact> populate(int[] person_ids_started);
    }
    
    public interface IEASEventPopulate{
    	/**
    	 * Called once per changed row, or twice for an update row without a server id; a null
    	 * result makes the event code skip that row.
    	 */
    	EASCalEvent populate(int person_id);
    }
    
    
    /*
     * Common Methods
     */
    
    public SyncTrackManager(Context context, Uri uri){
        mContext = context;
        mTrackingUri = uri;
    }
    
    public void init()
    {
    }

    public void release()
    {
    }
    
    
    /**
     * Deletes rows marked deleted, then, with a null selection, updates every remaining row:
     * serverId becomes empty, _syncing and _modify become 0 and _add becomes 1, so the next change
     * list reports every item as a new add.
     */
    public void reset(){
        int c  = mContext.getContentResolver().delete(mTrackingUri, EXP_DELETED, null);
        ContentValues values = new ContentValues();
        values.put(SERVER_ID_COLUMN_NAME, "");
        values.put(IN_SYNC_COLUMN_NAME, 0);
        values.put(ADD_COLUMN_NAME, 1);
        values.put(UPDATE_COLUMN_NAME, 0);
        c = mContext.getContentResolver().update(mTrackingUri, values, null, null);
    }
    
    
    /*
     * Methods related with IEASContactPopulate
     */
    
    /**
     * Collects the local contact changes from the tracking table, at most 100 entries.
     * @param clientAddList, clientUpdList, deletedList : receive the added, updated and deleted items
     * @param Convsersation : when it is true, only the first item is taken
     */
    public void getDeviceContactChangeList(IEASContactPopulate populator, ArrayList<EASContact> clientAddList, 
    		ArrayList<EASContact> clientUpdList, ArrayList<String> deletedList, boolean Convsersation)
    {
    	ArrayList<Integer> addPersonIdList = new ArrayList<Integer>();
    	ArrayList<Integer> updPersonIdList = new ArrayList<Integer>();
    	// Maps row id to server id for update rows, so addServerID can attach the id after the
    	// populator has built the contacts.
    	Hashtable<Integer,String> serveridMap = new Hashtable<Integer,String>();
    	
    	String sGetChangeListSize = "100";
    	int getChangeSize = Integer.parseInt(sGetChangeListSize);
    	// The LIMIT is appended to the sort order, so rows come in _id order and at most 100 are
    	// returned; rows past the limit keep their flags and show up on a later call.
    	Cursor curTracking = mContext.getContentResolver().
    			query(mTrackingUri, null, IN_SYNC_COLUMN_NAME+"=0 AND " +
    					EXP_ITEM_CHANGED,
    					null, ID_COLUMN_NAME+" LIMIT "+getChangeSize);    	
    	try{
	    	if (curTracking.moveToFirst())
	    	{
	    		if(DEBUG) Logger.d(TAG, "getContactChangeList(): has local changes");
		        do{
		        	Integer id = curTracking.getInt(curTracking.getColumnIndexOrThrow(ID_COLUMN_NAME));
		        	String server_id = curTracking.getString(curTracking.getColumnIndexOrThrow(SERVER_ID_COLUMN_NAME));
		        	
		            boolean cur_delete_status =
		                (curTracking.getInt(curTracking.getColumnIndexOrThrow(DELETE_COLUMN_NAME)) == 1);
		            boolean cur_add_status =
		                (curTracking.getInt(curTracking.getColumnIndexOrThrow(ADD_COLUMN_NAME)) == 1);
		            boolean cur_update_status = 
		                (curTracking.getInt(curTracking.getColumnIndexOrThrow(UPDATE_COLUMN_NAME))==1);
		            
		            // Delete wins over the other flags, and a deleted row with no server id is
		            // dropped because there is nothing to delete remotely. A row counts as an
		            // update only if it has a server id; otherwise an _add row becomes an add. For
		            // example, _add=1, _modify=1 and an empty serverId gives an add, while
		            // _modify=1, _add=0 and no serverId lands in no list.
		            if (cur_delete_status)
		            {
		            	if(!TextUtils.isEmpty(server_id)){
		            		deletedList.add(server_id);
		            	}
		            }		            
		            else if(cur_update_status && !TextUtils.isEmpty(server_id)){
		            	updPersonIdList.add(id);
		            	serveridMap.put(id,server_id);
		            }
		            else if (cur_add_status){
		            	addPersonIdList.add(id);
		            }
		        }while(curTracking.moveToNext());
		        
		        ArrayList<EASContact> contactList = populator.populate(toIntArray(addPersonIdList));
				if (contactList != null) {
					// The caller's list is cleared only when the populator returned a list, so a
					// null result leaves its previous contents.
					clientAddList.clear();
					// conversation error: only the first added item is taken and updates are skipped
					if (Convsersation == false)
						clientAddList.addAll(contactList);
					else if (contactList.size() > 0) {
						clientAddList.add(contactList.get(0));
						// Returning inside the try still runs the finally block, so the cursor is
						// closed; addServerID is not reached on this path.
						return;
					}
				}
				
				/*allow deal modify contact*/
				contactList = populator.populate(toIntArray(updPersonIdList));
		        if (contactList != null) {
		        	clientUpdList.clear();
		        	// conversation error: only the first updated item is taken
		        	if (Convsersation == false)
		        		clientUpdList.addAll(contactList);
		        	else if (contactList.size() > 0)
		        		clientUpdList.add(contactList.get(0));
		        }
		        // Runs even when the update populate returned null, in which case it walks
		        // whatever the caller's update list already held.
		        addServerID(clientUpdList, serveridMap);    		
	    	}else{
	    		if(DEBUG) Logger.d(TAG, "getContactChangeList(): nothing changed");
	    	}
        }
        finally
        {
        	if (curTracking != null && !curTracking.isClosed())
            {
        		curTracking.close();
            }
        }   
    }
    
    private int[] toIntArray(ArrayList<Integer> list)
    {

        int[] ret = null;
        // Gives null for a null or empty list, so the populator can tell "no ids" apart from an
        // array of ids.
        if (list == null || list!=null && list.size() == 0)
        {
            return null;
        }
        ret = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ret[i] = (int)list.get(i);
        }
        return ret;
    }
    
    private void addServerID(ArrayList<EASContact> contactList, Hashtable<Integer,String> serveridMap){
    	for(EASContact contact: contactList){
    		// Looks up by parsing ClientId as an integer, so the populator must set ClientId to
    		// the decimal row id it was given; a non-numeric ClientId throws
    		// NumberFormatException, and an id missing from the map leaves ServerID null.
    		contact.ServerID = serveridMap.get(Integer.parseInt(contact.ClientId));
    	}
    }
    
    /**
     * Addresses one row by appending the client id as a path segment. A non-null server id is
     * stored and _add and _modify are cleared, so the row stops being reported as an add or
     * update; _syncing is left as it is.
     */
    public void updateRecord_withoutSetSyncingFlag(String sClientID, String sSvrID)
    {
    	Uri.Builder uriBuilder = mTrackingUri.buildUpon();
        uriBuilder.appendEncodedPath(sClientID);
        ContentValues values = new ContentValues();
        if(sSvrID!=null){
        	values.put(SERVER_ID_COLUMN_NAME, sSvrID);
        	values.put(ADD_COLUMN_NAME, "0");
        	values.put(UPDATE_COLUMN_NAME, "0");
        }
        int c = mContext.getContentResolver().update(uriBuilder.build(),
                                                        values, // new values to insert
                                                        null, // null selection null key-value
                                                        // pairs.
                                                        null);
    }
    
    /* store the serverId for each client id and clear its 'add' and 'modify' flags,
     *  without touching the 'in_sync' state
     */
    public void updateRecord_withoutSetSyncingFlag(ArrayList<String[]> IDs){
    	// Each element of IDs is {clientId, serverId}; one update operation is built per pair and
    	// all are sent in a single batch.
    	ArrayList<ContentProviderOperation> content3 = new ArrayList<ContentProviderOperation>();
    	for(int i=0; i<IDs.size();i++)
        {
        	String sClientID = IDs.get(i)[0];
        	String sSvrID = IDs.get(i)[1];
        	
        	Uri.Builder uriBuilder = mTrackingUri.buildUpon();
        	uriBuilder.appendEncodedPath(sClientID);
        	
        	ContentProviderOperation.Builder builder = ContentProviderOperation
        			.newUpdate(uriBuilder.build());
        	ContentValues values =new ContentValues();
        	if(sSvrID!=null){
	        	values.put(SERVER_ID_COLUMN_NAME, sSvrID);
	        	values.put(ADD_COLUMN_NAME, "0");
	        	values.put(UPDATE_COLUMN_NAME, "0");
        	}
        	
        	builder.withValues(values);
        	ContentProviderOperation oper2 = builder.build();
        	content3.add(oper2);
    	}
    		try 
    		{
    			// The two checks are independent; a tracking URI that matches neither table sends
    			// no batch and raises no error.
    			if (mTrackingUri.equals(Calendar.EAS_TRACKING_URI))
    			{
    				mContext.getContentResolver().applyBatch(
    						"com.android.calendar", content3);
    			}
    			if (mTrackingUri.equals(CONTACTS_EAS_TRACKING_URI))
    			{
    				mContext.getContentResolver().applyBatch(
    						"com.android.contacts", content3);
    			}
    		} catch (Exception e) {
    		    Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
    		    // The method declares no throws clause, so SyncException must be unchecked; any
    		    // failure from applyBatch reaches the caller as this exception after being logged.
    		    throw new SyncException(800, "add contact fail");
    		}
    }
    
	/**
	 * Always sets _syncing=1, which keeps this row out of both change-list queries until
	 * cleanTrackStatus or reset clears it. The server id is written only when given, and bDelete
	 * marks the row so that the next cleanTrackStatus or reset removes it.
	 */
	public void updateRecord(String sClientID, String sSvrID, boolean bDelete)
    {
        Uri.Builder uriBuilder;
        uriBuilder = mTrackingUri.buildUpon();    
	        uriBuilder.appendEncodedPath(sClientID);
            ContentValues values = new ContentValues();
            values.put(IN_SYNC_COLUMN_NAME, 1);
            if (sSvrID != null)
            {
                values.put(SERVER_ID_COLUMN_NAME, sSvrID);
            }
            if (bDelete)   { values.put(DELETE_COLUMN_NAME, 1); }
            int c = mContext.getContentResolver().update(uriBuilder.build(),
                                                            values, // new values to insert
                                                            null, // null selection null key-value
                                                            // pairs.
                                                            null);
    }
	
	
	/* modify content in the tracker to set 'state' as 'in_sync'
	 *  insert serverId for all given items and mark them deleted if requested
	 */
	
	public void updateRecord(ArrayList<String[]> IDs, boolean bDelete){               
                // Batch form of the single-row updateRecord: the same values are built for each
                // {clientId, serverId} pair, with bDelete applied to every row.
                ArrayList<ContentProviderOperation> content3 = new ArrayList<ContentProviderOperation>();
                for(int i=0; i<IDs.size();i++)
        {
        	String sClientID = IDs.get(i)[0];
        	String sSvrID = IDs.get(i)[1];
        	
        	Uri.Builder uriBuilder = mTrackingUri.buildUpon();
        	uriBuilder.appendEncodedPath(sClientID);
        	
        	ContentProviderOperation.Builder builder = ContentProviderOperation
        			.newUpdate(uriBuilder.build());
        	ContentValues values =new ContentValues();
        	values.put(IN_SYNC_COLUMN_NAME, 1);
        	
        	if(sSvrID!=null){
        		values.put(SERVER_ID_COLUMN_NAME, sSvrID);
        	}
        	if (bDelete){
        		values.put(DELETE_COLUMN_NAME, 1);
        	}
        	
        	builder.withValues(values);
        	ContentProviderOperation oper2 = builder.build();
        	content3.add(oper2);
    	}
    		try 
    		{
    			if (mTrackingUri.equals(Calendar.EAS_TRACKING_URI))
    			{
    				mContext.getContentResolver().applyBatch(
    						"com.android.calendar", content3);
    			}
    			// Authority chosen the same way as in the batch update that leaves the syncing
    			// flag alone.
    			if (mTrackingUri.equals(CONTACTS_EAS_TRACKING_URI))
    			{
    				mContext.getContentResolver().applyBatch(
    						"com.android.contacts", content3);
    			}
    		} catch (Exception e) {
    		    Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
    		    throw new SyncException(800, "add contact fail");
    		}
  }
	
	
	   /*
     * Reset the flags in tracking table
     * 1. remove 'deleted' entries
     * 2. clear 'in_sync', 'added' and 'modified' flags
     */
    public void cleanTrackStatus()
    {
        // Removes rows marked deleted. The update below has a null selection, so it clears
        // _syncing, _add and _modify on every remaining row but keeps serverId, so the items count
        // as already present on the server.
        int c  = mContext.getContentResolver().delete(mTrackingUri, EXP_DELETED, null);
        ContentValues values = new ContentValues();

        values.put(IN_SYNC_COLUMN_NAME, 0);
        values.put(ADD_COLUMN_NAME, 0);
        values.put(UPDATE_COLUMN_NAME, 0);
        c = mContext.getContentResolver().update(mTrackingUri, values, null, null);

    }

    /**
     * Collects the _id of every row with _syncing=1 as a comma-joined string, for example "4,7,9",
     * and returns null when there are none. Those rows are then deleted whether or not the query
     * returned anything.
     */
    public String cleanSyncFailRecord()
    {
        String nodes = null;
        Cursor cur = mContext.getContentResolver().query(mTrackingUri, new String[] {
            ID_COLUMN_NAME
        }, EXP_SYNC_FAILED, null, null);
        
        try {
        	if (cur != null && cur.moveToFirst())
        	{
	            // Walks exactly getCount rows from the first; moveToNext after the last row just
	            // leaves the cursor past the end.
	            for (int i = 0; i < cur.getCount(); i++)
	            {
	                String id = cur.getString(cur.getColumnIndexOrThrow(ID_COLUMN_NAME));
	
	                if (nodes == null)
	                {
	                    nodes = id;
	                }
	                else
	                {
	                    nodes += ("," + id);
	                }
	
	                cur.moveToNext();
	            }
        	}
        } finally {
        	if(cur != null)
        		cur.close();
        } 
        mContext.getContentResolver().delete(mTrackingUri, EXP_SYNC_FAILED, null);
        return nodes;
    }
    
	/*
     * Methods related with IEASEventPopulate
     */

	public void getDeviceEventChangeList(IEASEventPopulate populator,
			ArrayList<EASCalEvent> clientAddList, ArrayList<EASCalEvent> clientUpdList, ArrayList<String> deletedList)
    {
    	// No limit here, unlike the contact change list; every changed row not marked as syncing
    	// is read.
    	Cursor curTracking = mContext.getContentResolver().
    			query(mTrackingUri, null, IN_SYNC_COLUMN_NAME+"=0 AND " +
    					EXP_ITEM_CHANGED,
    					null, null);
    	try {  
	    	if (curTracking.moveToFirst())
	        {
	    		
	    		if(DEBUG) Logger.d(TAG, "getDeviceEventChangeList(): has local changes");
	    		
		        do{
		        	int event_id = curTracking.getInt(curTracking.getColumnIndexOrThrow(ID_COLUMN_NAME));
		        	String server_id = curTracking.getString(curTracking.getColumnIndexOrThrow(SERVER_ID_COLUMN_NAME));
		        	boolean cur_delete_status =
		                    (curTracking.getInt(curTracking.getColumnIndexOrThrow(DELETE_COLUMN_NAME)) == 1);
		                boolean cur_add_status =
		                    (curTracking.getInt(curTracking.getColumnIndexOrThrow(ADD_COLUMN_NAME)) == 1);
		                boolean cur_update_status =
		                    (curTracking.getInt(curTracking.getColumnIndexOrThrow(UPDATE_COLUMN_NAME))==1);
		                
		                // Deleted rows go only to deletedList, and only when they have a server
		                // id; the add branch below is also blocked for them.
		                if (cur_delete_status)
		                {
		                	if(!TextUtils.isEmpty(server_id)){
		                		deletedList.add(server_id);
		                	}
		                }
		                else if(cur_update_status){	
		                	EASCalEvent curEvent = populator.populate(event_id);
		                	if (curEvent == null)
		                		continue;
							// When the populated event reports a different clientID than this row,
							// the server id is taken from the tracking row of that clientID
							// instead.
							if (!curEvent.clientID
									.equals(String.valueOf(event_id)))
								server_id = getServerId(curEvent.clientID);
		            		
		            		// With a server id the event becomes an update, unless the same
		            		// clientID is already queued in either list, and the add branch is
		            		// suppressed. Without one the row falls through to the add branch, so
		            		// _modify=1 with an empty serverId is sent as an add.
		            		if (!TextUtils.isEmpty(server_id)) {
		            			if (!isExisted(clientAddList, curEvent) && !isExisted(clientUpdList, curEvent)) {
		            				curEvent.serverID = server_id;
		            				clientUpdList.add(curEvent);
		            			}
		            			cur_add_status = false;
		                    }else{
		                    	cur_add_status = true;
		                    }
		                }   
		                
		                if (!cur_delete_status && cur_add_status)
		                {	     
		                    // Populates again and moves the event into the add list. Any update
		                    // entry with the same clientID is removed first, so that clientID is
		                    // not queued as both an add and an update.
		                    EASCalEvent curEvent = populator.populate(event_id);
		                    if (curEvent != null) {
		                    	if (isExisted(clientUpdList, curEvent)) {
		                    		removeEvent(clientUpdList, curEvent);
		                    	}
		                    	if (!isExisted(clientAddList, curEvent)) {
		                    		clientAddList.add(curEvent);
		                    	}
		                    }
		                }
		            }while(curTracking.moveToNext());
	        }else{
	        	if(DEBUG) Logger.d(TAG, "getDeviceEventChangeList(): nothing changed");
	        }
    	}
    	finally
        {
        	if (curTracking != null)
            {
        		curTracking.close();
            }
        }
    }

	/**
	 * Returns the serverId of the row whose _id equals clientId, or null when no row matches; a
	 * row that exists but has no server id gives whatever the column holds.
	 */
	private String getServerId(String clientId){
		String serverId = null;
		Cursor cursor = mContext.getContentResolver().query(mTrackingUri, new String[]{SERVER_ID_COLUMN_NAME}, "_id=?", new String[]{clientId}, null);
		try {	
			if(cursor.moveToFirst())
				serverId = cursor.getString(cursor.getColumnIndexOrThrow(SERVER_ID_COLUMN_NAME));
		}
		finally
		{
		    if (cursor != null && !cursor.isClosed())
		        cursor.close();
		}
		
		return serverId;
	}
	
	/**
	 * Matches by clientID string. A null event or clientID returns false, and list entries with a
	 * null clientID are skipped.
	 */
	private boolean isExisted(ArrayList<EASCalEvent> clientAddList, EASCalEvent event){
		boolean find = false;
		if(event == null || event.clientID == null){
			Logger.e(TAG, "isExisted(): event should not be null, event:"+event);
			return false;
		}
		
		for (EASCalEvent evt : clientAddList) {
			if (evt.clientID == null){
				Logger.e(TAG, "isExisted():#2 event should not be null, event:"+event);
				continue;
			}
			
			if (evt.clientID.equals(event.clientID)){
				find = true;
				break;
			}
		}
		return find;
	}
	
	private boolean removeEvent(ArrayList<EASCalEvent> clientAddList,
			EASCalEvent event) {
		boolean removed = false;
		for (EASCalEvent evt : clientAddList) {
			if (evt.clientID == null) continue;
			
			if (evt.clientID.equals(event.clientID)) {
				// Breaking right after the removal is required: continuing the for-each over a
				// modified ArrayList would throw ConcurrentModificationException.
				clientAddList.remove(evt);
				removed = true;
				break;
			}
		}
		return removed;
	}
    
	/**
	 * Returns the _id of the first row whose serverId equals SvrID, or null if none; a null SvrID
	 * is searched as the text "null" because of String.valueOf.
	 */
	public String getLocalIDbyServerID(String SvrID)
	{
		String sLocalID = null;
		Cursor curTracking = mContext.getContentResolver().
		query(mTrackingUri, new String[] { ID_COLUMN_NAME }, SERVER_ID_COLUMN_NAME + "=?",
					new String[] { String.valueOf(SvrID) }, null);
		try{
			if (curTracking.moveToFirst())
			{
					sLocalID = curTracking.getString(
							curTracking.getColumnIndexOrThrow(ID_COLUMN_NAME));
			}
		}
		finally
		{
		    if (curTracking != null) 
		        curTracking.close();
		}
		return sLocalID;
	}
	
	// find the existed item base on the server id list
	// Parameter : 
	//		SvrIDList - Change List; Ex> 1,2,3
	// Return :
	//		a List with the existed item, or null if none of the item is existed
	public ArrayList<String> findExistedItem(String SvrIDList)
	{
		ArrayList<String> SvrExistedList = new ArrayList<String>(); 
		
		String[] ids = splitIdList(SvrIDList);
		if (ids.length == 0)
			return null;
		// Builds one placeholder per id and binds the ids as arguments. For example, input "1,
		// '2',3" becomes ids {"1","2","3"} and the selection "serverId IN (?,?,?)".
		StringBuilder selection = new StringBuilder(SERVER_ID_COLUMN_NAME).append(" IN (");
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				selection.append(',');
			selection.append('?');
		}
		selection.append(')');
		
		Cursor curTracking = mContext.getContentResolver().
		query(mTrackingUri, new String[] { SERVER_ID_COLUMN_NAME }, selection.toString(),
					ids, null);
		try{
			if (curTracking.moveToFirst())
			{
				do
				{
					String ServerID = curTracking.getString(
							curTracking.getColumnIndexOrThrow(SERVER_ID_COLUMN_NAME));
					SvrExistedList.add(ServerID);
				}
				while(curTracking.moveToNext());
			}
		}
		finally
		{
		    if (curTracking != null)
		        curTracking.close();
		}
		
		// Equivalent to returning null when no stored server id matched and the list otherwise.
		return (SvrExistedList == null   || SvrExistedList!=null
				&& SvrExistedList.size() == 0) ? null : SvrExistedList;
	}
	
	/**
	 * Splits on commas, trims each piece, and strips one pair of surrounding single quotes while
	 * turning doubled quotes back into one, so "'a''b'" gives a'b. Empty pieces are dropped and
	 * null input gives an empty array; a comma inside quotes still splits.
	 */
	private static String[] splitIdList(String idList) {
		ArrayList<String> ids = new ArrayList<String>();
		if (idList != null) {
			for (String id : idList.split(",")) {
				id = id.trim();
				if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'"))
					id = id.substring(1, id.length() - 1).replace("''", "'");
				if (id.length() > 0)
					ids.add(id);
			}
		}
		return ids.toArray(new String[ids.size()]);
	}
	

	/**
	 * Joins the _id of every row in the table, with no flag filter, as "3,5,8"; an empty table
	 * gives an empty string rather than null.
	 */
	public String getSyncedItemsIdList() {

		StringBuffer idList = new StringBuffer();
		Cursor recordsCursor = mContext.getContentResolver().query(mTrackingUri, new String[]{ID_COLUMN_NAME}, null, null, null);
		try {
			if (recordsCursor.moveToFirst())
			{
				do
				{
					int personId = recordsCursor.getInt(
					        recordsCursor.getColumnIndexOrThrow(ID_COLUMN_NAME));
					
					if (idList.length() > 0)
					    idList.append(',');
					idList.append(personId);
				}
				while(recordsCursor.moveToNext());
			}
		}
		finally
		{
		    if (recordsCursor != null)
		        recordsCursor.close();
		}
		
		return idList.toString();
	}
	
	public Uri getUri(){
		return mTrackingUri;
	}
}
