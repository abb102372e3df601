/*
 * Converts calendar events between the Android calendar provider and the EASCalEvent records used
 * by the sync protocol, in both directions. Outbound, this object hands itself to SyncTrackManager
 * as the populate callback, and populate reads an event row with its child exception rows,
 * reminder and attendees. It turns them into EASCalEvent fields, including recurrence codes parsed
 * from the stored rule string. Inbound, processServerChangeList turns server add, update and
 * delete lists into ContentProviderOperation batches on the calendar authority and marks tracking
 * rows as syncing. updateSynckeyAndTracker then purges deleted rows, clears dirty and tracking
 * flags and stores the sync key. Cancel and pause flags set by other callers are checked before
 * each server item, and server time zone blobs are matched to Java zones through a static cache.
 */
package com.htc.android.mail.eassvc.calendar;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ConditionVariable;
import android.provider.Calendar;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.htc.android.mail.Mail;
import com.htc.android.mail.eassvc.common.EASCalEvent;
import com.htc.android.mail.eassvc.common.EASCalException;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.util.SyncTrackManager;
import com.htc.android.mail.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implementing IEASEventPopulate lets the tracker ask this object for an EASCalEvent by local
 * event id while it builds the device change lists.
 */
public class CalendarManager implements
		SyncTrackManager.IEASEventPopulate {
	private static final String TAG = "EAS_CALMGR";
	private static final String TZTAG = "EASTZ";
	private static final boolean DEBUG = Mail.EAS_DEBUG;
	/**
	 * Because this is a constant true, the zone matching in findTZ and tziStringToTimeZoneImpl
	 * always logs under TZTAG, whatever DEBUG is set to.
	 */
	private static final boolean DEBUG_TZ = true;
	private static final String[] CALENDARS_PROJECTION = new String[] {
			"_id", // 0
			"timezone" // 1
	};
	/**
	 * getCurCalendarTimeZone reads the time zone of the calendar row with _id 1 only, whatever
	 * account this manager serves.
	 */
	private static final String CALENDARS_WHERE = "_id= 1";
    /**
     * Added server events are flushed every five events and after the last one; for example 12
     * adds are applied as batches after the 5th, 10th and 12th event.
     */
    private static final int CALENDAR_BATCH_INSERT_SIZE = 5;
	private static final int CALENDARS_INDEX_ID = 0;
	private static final int CALENDARS_INDEX_TIMEZONE = 1;

	private static final String REMINDERS_WHERE = "event_id=%s AND (method=1 OR method=0)";
	/**
	 * Formatted with the event's integer id; only reminder rows whose method is 0 or 1 match.
	 * Callers read column 1 of REMINDERS_COLUMN_PROJECTION, which is minutes.
	 */
	private static final String REMINDERS_SQL_WHERE = "event_id=%d AND (method=1 OR method=0)";
	private static final String[] REMINDERS_COLUMN_PROJECTION = new String[] {
			"_id", // 0
			"minutes" // 1
	};

	private static final String ATTENDEES_WHERE = "event_id=%d";
	/**
	 * These indices must stay in step with the order of ATTENDEES_PROJECTION, since
	 * populateEASEventAttendees reads columns by position rather than by name.
	 */
	private static final int ATTENDEES_INDEX_ID = 0;
	private static final int ATTENDEES_INDEX_RELATIONSHIP = 1;
	private static final int ATTENDEES_INDEX_STATUS = 2;
	private static final int ATTENDEES_INDEX_NAME = 3;
	private static final int ATTENDEES_INDEX_EMAIL = 4;
	private static final int ATTENDEES_INDEX_TYPE = 5;
	private static final String[] ATTENDEES_PROJECTION = new String[] {
			"_id", "attendeeRelationship", "attendeeStatus", "attendeeName", "attendeeEmail", "attendeeType"};
	
	/**
	 * Static, so every instance shares it; keys are the raw base64 time zone strings from the
	 * server, and a failed match stores the default zone so the blob is not parsed again.
	 */
	private static HashMap<String, TimeZone> sTimeZoneCache = new HashMap<String, TimeZone>();

    /**
     * Every provider query, delete and batch in this class goes through this resolver, taken from
     * the context given to the constructor.
     */
    private ContentResolver cResolver;
	/**
	 * Built once in the constructor over Calendar.EAS_TRACKING_URI; its URI is the target of every
	 * tracking update that the batches in this class add.
	 */
	private SyncTrackManager trackManager;
	private String calTimeZone;
	/**
	 * Static and overwritten by each constructor call, so the last constructed manager's context
	 * is the one populate uses for its reminder query.
	 */
	private static Context pimSyncContext;
	private double mProtocolVer;
	/**
	 * Milliseconds slept after each added event in processServerChangeList; a value of 0 or less
	 * skips the sleep.
	 */
	public int updateInterval = 1;
	Account mAccount;

	public static final int ENTRY_UPDATE_INTERVAL = 1;

	/**
	 * The account is kept for the caller_is_syncadapter query parameters and for the dirty-flag
	 * selection in updateSynckeyAndTracker.
	 */
	public CalendarManager(Context context, Account account) {
		pimSyncContext = context;
		mAccount = account;
		cResolver = context.getContentResolver();
		trackManager = new SyncTrackManager(pimSyncContext, Calendar.EAS_TRACKING_URI);
	}

	/**
	 * Changing the account changes the account parameters of every later sync-adapter URI and the
	 * rows whose dirty flag updateSynckeyAndTracker clears.
	 */
	public void setAccount(Account account){
		mAccount = account;
	}

	@Override
	public EASCalEvent populate(int event_id) {
		EASCalEvent rcd = null;
		Uri.Builder ub = Calendar.Events.CONTENT_URI.buildUpon();
		ub.appendEncodedPath(Integer.toString(event_id));
		Uri uri = ub.build();
		String[] projection = null;
		Cursor eventCur = cResolver.query(uri, projection, null,
				null, null);
		try {
			if (eventCur != null && eventCur.moveToFirst() ) {
				int parentID = eventCur.getInt(eventCur.getColumnIndexOrThrow("parentID"));
				// A child event is resolved to its parent event
				if (parentID > 0) {
					// A row whose parentID equals its own id would recurse forever, so it yields
					// null instead.
					if(event_id == parentID ) {
						rcd = null;
					} else {
						rcd = populate(parentID);
					}
				} else {
					rcd = new EASCalEvent();
					
					rcd.clientID = eventCur.getString(eventCur
							.getColumnIndexOrThrow("_id"));
					rcd.uid = eventCur.getString(eventCur
							.getColumnIndexOrThrow("iCalGUID"));
					rcd.isAllDay = eventCur.getInt(eventCur
							.getColumnIndexOrThrow("allDay")) != 0;
					long dtStart = eventCur.getLong(eventCur
							.getColumnIndexOrThrow("dtstart"));
					// The device zone, not the event's stored zone, decides the DST shift; the
					// shift found for the start instant is reused for the end as well.
					TimeZone timezone = java.util.Calendar.getInstance().getTimeZone();
					Time t = new Time();
					t.set(dtStart); //due to getTime value is effected by timezone
					t.switchTimezone(Time.TIMEZONE_UTC);
					int daylightoffset = 0;
					Date dt = new Date(t.toMillis(false));
					if (timezone.inDaylightTime(dt)) {
						daylightoffset = timezone.getDSTSavings();
					}
					// All-day times are moved back by the device zone's offset; for example in a
					// zone of UTC+8 without DST, midnight UTC of a day becomes 16:00 UTC of the
					// previous day.
					if (rcd.isAllDay) {
						t.set(t.toMillis(false) - timezone.getRawOffset());
						if (daylightoffset != 0) {
							t.set(t.toMillis(false) - daylightoffset);
						}
					}

					rcd.strDTStart = convertLongToRFC2445DateTime(t);

					long dtEnd = eventCur.getLong(eventCur
							.getColumnIndexOrThrow("dtend"));
					// The fallback expects duration in the form P<seconds>S as written by
					// populatePIMEvent; for P3600S the substring is 3600 and dtEnd becomes dtStart
					// plus 3,600,000 ms. Any other form makes parseLong throw.
					if ((dtEnd == 0) || (dtEnd < dtStart))
					{
						rcd.duration = eventCur.getString(eventCur
								.getColumnIndexOrThrow("duration"));
						String strVal = rcd.duration.substring(1, rcd.duration.length()-1);
						dtEnd = dtStart + Long.parseLong(strVal)*1000;
					}
					t.set(dtEnd);
					t.switchTimezone(Time.TIMEZONE_UTC);
					if (rcd.isAllDay) {
						t.set(t.toMillis(false) - timezone.getRawOffset());
						if (daylightoffset != 0) {
							t.set(t.toMillis(false) - daylightoffset);
						}
					}

					rcd.strDTEnd = convertLongToRFC2445DateTime(t);
					//update the latest DTSTAMP
					t.setToNow();
					t.switchTimezone(Time.TIMEZONE_UTC);
					rcd.strDTStamp = convertLongToRFC2445DateTime(t);

					int transparency = eventCur.getInt(eventCur
							.getColumnIndexOrThrow("transparency"));
					// Inverse of the freeBusyStatus mapping in populatePIMEvent: 100 gives "1", 1
					// gives "0", 0 gives "2", 101 gives "3", and any other value falls back to
					// "2".
					switch(transparency) {
					case 100:
						rcd.freeBusyStatus = "1";
						break;
					case 1:
						rcd.freeBusyStatus = "0";
						break;
					case 0:
						rcd.freeBusyStatus = "2";
						break;
					case 101:
						rcd.freeBusyStatus = "3";
						break;
					default:
						rcd.freeBusyStatus = "2";
						break;
					}
					rcd.summary = eventCur.getString(eventCur
							.getColumnIndexOrThrow("title"));
					rcd.location = eventCur.getString(eventCur
							.getColumnIndexOrThrow("eventLocation"));
					rcd.description = eventCur.getString(eventCur
							.getColumnIndexOrThrow("description"));
					String strRRule =eventCur.getString(eventCur
							.getColumnIndexOrThrow("rrule"));
	
					// A null rule leaves rcd.rRule null and the recurrence fields untouched, since
					// getRecurRulePropValue returns null for null data.
					populateEASEventRecurRule(rcd, strRRule);
	
					rcd.rDate = eventCur.getString(eventCur.getColumnIndexOrThrow("rdate"));
					rcd.exRule = eventCur.getString(eventCur.getColumnIndexOrThrow("exrule"));
					rcd.exDate = eventCur.getString(eventCur.getColumnIndexOrThrow("exdate"));
					// Must run after rDate and exDate are set, because it reads them together with
					// rcd.duration, which is set only when the end time came from the duration
					// column.
					populateEASEventRecurExceptions(event_id, rcd);
					populateEASEventAttendees(rcd);
	
		            // Fetch Alarms
		            int hasAlarm = eventCur.getInt(eventCur.getColumnIndexOrThrow("hasAlarm"));
		            // Only the first matching reminder row is used, so an event with several
		            // reminders sends just one reminderMinsBefore value.
		            if (hasAlarm != 0) {
		            	
		                Cursor alarmCursor = pimSyncContext.getContentResolver().query(Calendar.Reminders.CONTENT_URI,
		                		REMINDERS_COLUMN_PROJECTION,
		                		String.format(REMINDERS_SQL_WHERE, Integer.parseInt(rcd.clientID)),
		                		null /* selectionArgs */,
		                		null /* sort */);
		                try {
		                    if (alarmCursor != null && alarmCursor.moveToFirst()) {
		                    	rcd.hasReminder = true;
		                        rcd.reminderMinsBefore = alarmCursor.getLong(1);
		                    }
		                } finally {
		                    if (alarmCursor != null) {
		                        alarmCursor.close();
		                    }
		                }
		            }
				}
			}
		}
		finally{
			if (eventCur != null) {
				eventCur.close();
			}
		}
		return rcd;
	}
	
	/**
	 * Returns false only when there is no tracker; otherwise the tracker fills the three lists,
	 * calling back into populate.
	 */
	public boolean getDeviceChangeList(ArrayList<EASCalEvent> addList,
					ArrayList<EASCalEvent> updateList,
					ArrayList<String> delList)
	{
		if(trackManager == null) return false;
		
		trackManager.getDeviceEventChangeList(this, addList, updateList, delList);		
		
		return true;
	}

	/*
	 * clean deleted events and tracking, then store the sync key
	 */
	public void updateSynckeyAndTracker(String synckey){
		ArrayList<ContentProviderOperation> operationList =
			new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder =
			ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI));
		// This selection has no account filter; only the account query parameters added by
		// appendCallerIsSyncAdapter go with it.
		builder.withSelection( "deleted" + " = " + 1, null);
		operationList.add(builder.build());		

		builder = ContentProviderOperation.newUpdate(appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI));
		builder.withValue("_sync_dirty", 0);
		builder.withSelection("_sync_account_type=? AND _sync_account=?", new String[]{mAccount.type, mAccount.name});
		operationList.add(builder.build());
		
		//clear tracking
		builder = ContentProviderOperation.newDelete(trackManager.getUri());
		builder.withSelection( "_delete = 1", null);
		operationList.add(builder.build());		
		
		builder = ContentProviderOperation.newUpdate(trackManager.getUri());
		builder.withValue("_add", 0);
		builder.withValue("_modify", 0);
		builder.withValue("_syncing", 0);
		operationList.add(builder.build());
		
		builder = ContentProviderOperation.newUpdate(Calendar.CONTENT_EAS_SYNCINFO_URI);
		builder.withValue("synckey", synckey);
		operationList.add(builder.build());
		
		try {
			cResolver.applyBatch("com.android.calendar", operationList);
		} catch (Exception e) {
			Log.e(TAG,String.format("%s: %s", e.toString(), e.getMessage()));
			throw new SyncException(800, "add contact fail");
		}
	}

	/*
	 * map client ids to server ids without setting the syncing flag
	 */
	public void updateClientServerId_withoutSetSyncingFlag(ArrayList<EASCalEvent> list){
		ArrayList<String[]> idMapList = new ArrayList<String[]>();
		if(trackManager == null )return;
		
		for (EASCalEvent event : list) {
			String[] idMap = {event.clientID, event.serverID};
			idMapList.add(idMap);
		}
		trackManager.updateRecord_withoutSetSyncingFlag(idMapList);
	}
	
	/*
	 * map client ids to server ids
	 */
	public void updateClientServerId(ArrayList<EASCalEvent> list){
		ArrayList<String[]> idMapList = new ArrayList<String[]>();
		if(trackManager == null )return;
		
		for (EASCalEvent event : list) {
			String[] idMap = {event.clientID, event.serverID};
			idMapList.add(idMap);
		}
		trackManager.updateRecord(idMapList, false);
	}
	
	// delete the events whose sync failed
	public void cleanSyncFailRecord(){
		
		String ids = trackManager.cleanSyncFailRecord();

		if(ids != null){
			String[] ida = ids.split(",");
			ArrayList<ContentProviderOperation> operationList =
				new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder;
			for(String id : ida){
				Uri.Builder uriBuilder = ContentUris.withAppendedId(Calendar.Events.CONTENT_URI,
				        (Long.parseLong(id))).buildUpon();
				builder = ContentProviderOperation.newDelete(uriBuilder.build());
				operationList.add(builder.build());
			}
			try {
				cResolver.applyBatch("com.android.calendar", operationList);
			} catch (Exception e) {
				Log.e(TAG,String.format("%s: %s", e.toString(), e.getMessage()));
			}
		}
	}
	
	public void reset(){
		if(trackManager != null)
			trackManager.reset();
	}
	
	public void init(){
		if(trackManager != null)
			trackManager.init();
	}
	public void release(){
		if(trackManager != null)
			trackManager.release();
	}
	
	/**
	 * Returns the _id of the first calendar row visible through the sync-adapter URI for this
	 * account, or -1 when there is no row or the query throws.
	 */
	public long getCalendarId() {
		String sortOrder = null;
		Cursor cur = null;
		long calendar_id = -1;
		try {
			cur = cResolver.query(appendCallerIsSyncAdapter(Calendar.Calendars.CONTENT_URI), null, null, null, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				calendar_id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return calendar_id;
	}
	
	/**
	 * Does nothing without an account. It first deletes through the sync-adapter URI with no
	 * selection, then deletes by calendar_id through the plain events URI when a calendar id is
	 * found.
	 */
	public void removeAllEvents(){
		if (mAccount == null) {
			Logger.e(TAG, "removeAllEvents(): Error! mAccount is null");
			return;
		}

		int count;
		count = cResolver.delete(appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI), null, null);
		if (DEBUG) Logger.d(TAG, "removeAllEvents(): count = " + count);

		/* Remove existing event data in EAS table. */
		long calendarId = getCalendarId();
		if (calendarId >= 0) {
			cResolver.delete(Calendar.Events.CONTENT_URI, "calendar_id=?", new String[]{String.valueOf(calendarId)});
		}
	}
	
	/**
	 * Leaves calTimeZone at its previous value when the calendar row is missing.
	 */
	private void getCurCalendarTimeZone(){
		Cursor calendarCursor = cResolver.query(
				Calendar.Calendars.CONTENT_URI, 
				CALENDARS_PROJECTION,
				CALENDARS_WHERE, 
				null /* selection params */,
				null /* sort order */);
		try {
			if (calendarCursor != null && calendarCursor.moveToFirst()) {
				calTimeZone = calendarCursor.getString(CALENDARS_INDEX_TIMEZONE);
			}
		} finally {
			if (calendarCursor != null) {
				calendarCursor.close();
			}
		}
	}

	/**
	 * Builds the body of an SQL IN list, quoting each server id with sqlEscapeString; ids a and
	 * O'X give 'a','O''X'. An empty list gives null, and a null serverID becomes the quoted text
	 * null.
	 */
	String getServerIdList(ArrayList<EASCalEvent> eventList){
		String addServerIdList = null;
		for (EASCalEvent event : eventList) {
			String quotedServerId = DatabaseUtils.sqlEscapeString(String.valueOf(event.serverID));
			if( addServerIdList == null )
				addServerIdList = quotedServerId;
			else
				addServerIdList += "," + quotedServerId;
		}
		return addServerIdList;
	}
	
	/**
	 * Adds caller_is_syncadapter=true and, when an account is set, the account name and type as
	 * query parameters, which the provider reads to identify sync-adapter calls for that account.
	 */
	private Uri appendCallerIsSyncAdapter(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        if (mAccount != null) {
            builder.appendQueryParameter("account_name", mAccount.name);
            builder.appendQueryParameter("account_type", mAccount.type);
        }
		return builder.build();
	}
	
	
	
	/**
	 * Applies server changes in three passes, adds, then updates, then deletes, checking cancel
	 * and pause before each item. A SyncException from setCancelBreak ends the call; every other
	 * path returns true, as provider errors are only printed.
	 */
	public boolean processServerChangeList(ArrayList<EASCalEvent> addObjList, 
			ArrayList<EASCalEvent> updObjList, 
			ArrayList<EASCalEvent> delObjList)
	{
		int index = 0;

		ArrayList<ContentProviderOperation> operationList =
			new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder builder;
		ArrayList<String> attendeeViewedList = new ArrayList<String>();

		getCurCalendarTimeZone();
		
		/*
		 * update add list for map client with existed data 
		 */
		index = 0;
		// Added items whose server id the tracker already knows are moved to the update list so
		// they replace the existing local event instead of duplicating it.
		String addServerIdList = getServerIdList(addObjList);
		//check with SD provide client id if serverId no match
		if(addServerIdList != null )
		{
			ArrayList<String> cids = trackManager.findExistedItem(addServerIdList);
			if( cids != null )
			{
				//without recurrence
				for(index = addObjList.size()-1; index>=0; index--)
				{
					if(cids.contains(addObjList.get(index).serverID)){
						updObjList.add(addObjList.get(index));
						addObjList.remove(index);
					}
				}
			}

		}

		addServerIdList = getServerIdList(addObjList);
		if (addServerIdList==null)
			addServerIdList = getServerIdList(addObjList);
		else
			addServerIdList = addServerIdList + "," + getServerIdList(updObjList);

		// the query for invited AND viewed attendees is built but not run, so attendeeViewedList stays empty
		if (addServerIdList != null) {
			String[] attendeeProjection = new String[]{"iCalGUID"};
			String attendeeSelection = "iCalGUID IN (" + addServerIdList + ") AND Attendees.viewed = 1";
			Uri attendeeUri = Uri.parse("content://com.android.calendar/attendees_ical_guid");
		}

		index = 0;
		// Each added event becomes an event insert, a tracking update, optional child exception
		// rows, and reminder and attendee inserts, all tied to the insert by back-references.
		for (EASCalEvent event : addObjList) {
			setCancelBreak();
			Event rcd = new Event(mAccount);
			populatePIMEvent(event, rcd, actionType.add);
			if (DEBUG) Logger.d(TAG,"adding event #" + (index+1));
            
			ContentValues cv = rcd.getEventCV();
			// The index is taken before the insert is appended and is relative to the current
			// batch, which is cleared after each flush; for example a first event with two
			// reminders fills slots 0 to 3, so the next event's insert lands at slot 4.
			int opEventIndex = operationList.size();
			builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Events.EAS_EVENT_URI));
			builder.withValues(cv);
			operationList.add(builder.build());
			
			// mark the tracking record of the new event as syncing
			builder = ContentProviderOperation.newUpdate(trackManager.getUri());
			builder.withSelection("_id=? ", new String[1]);
			// Selection argument 0 is replaced at apply time by the id returned from the event
			// insert at opEventIndex, so the tracking row for the new event is marked syncing with
			// its server id.
			builder.withSelectionBackReference(0, opEventIndex);
			builder.withValue("_syncing", 1);
			builder.withValue("serverId", event.serverID);
			operationList.add(builder.build());
			
            if ((event.recurExceptions!=null) && (event.recurExceptions.size()!=0)) {
                // Add child records for the recurrence exceptions
            	addChildEvent(operationList,event, rcd,opEventIndex);
            }
            
            ContentValues[] cvs = rcd.getAlarmCV();
            if(cvs != null){
            	for(ContentValues item:cvs){
                    builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Reminders.CONTENT_URI));
                    // The reminder's event_id comes from the result of the event insert in the
                    // same batch, since the new event has no id until the batch runs.
                    builder.withValueBackReference("event_id", opEventIndex);
                    builder.withValues(item);
                    operationList.add(builder.build());
            	}
            }
            cvs = rcd.getAttendeeCV();
            if(cvs != null){
              for (int j=0; j<cvs.length; j++) {
            	  // If the attendee is in the list that is invited AND viewed, they should be set field "viewed" to 1.
                  if (attendeeViewedList.contains(rcd.uid)) {
                      // for multi invitations, if one of them is viewed, we just set the field to 1
                      cvs[j].put("viewed", "1");
                  }
              }
                
              for(ContentValues item:cvs){
                    builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Attendees.CONTENT_URI));
                    builder.withValueBackReference("event_id", opEventIndex);
                    builder.withValues(item);
                    operationList.add(builder.build());
              }
            }
			
            try {
	            // Flushes after every fifth event and after the last one, which keeps every
	            // back-reference inside the batch that holds its event insert.
	            if ((index + 1) % CALENDAR_BATCH_INSERT_SIZE == 0 || (index + 1) == addObjList.size()) {
	                cResolver.applyBatch("com.android.calendar", operationList);
	                operationList.clear();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	// On failure the whole pending batch is dropped, so none of the events in it are
            	// written and none of their tracking rows are marked.
            	operationList.clear();
            }

			try {
				if (updateInterval > 0) {
					Thread.sleep(updateInterval);
				}
			} catch (InterruptedException e) {
			}
			index++;
		}

		index = 0;
		for (EASCalEvent event : updObjList) {
			setCancelBreak();
			// Items whose server id maps to no local event are skipped, though the counter still
			// advances.
			String eventLocalID = getLocalIDbyServerID(event.serverID);
			if( eventLocalID != null ) {
				Event rcd = new Event(mAccount);
                // Setting the id first matters: the child rows built by addChildEvent take their
                // parentID from this event's getId.
                rcd.setId(eventLocalID);
				
				populatePIMEvent(event, rcd, actionType.update);
				
				Uri.Builder uriBuilder = appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI).buildUpon();
				uriBuilder.appendEncodedPath(eventLocalID);
				ContentValues cv = rcd.getEventCV();
				if(cv != null) {
					builder = ContentProviderOperation.newUpdate(uriBuilder.build());
					builder.withValues(cv);
					operationList.add(builder.build());
				}
				// Replace the child records of the recurrence exceptions
				deleteChildEvent(operationList,Long.parseLong(eventLocalID));
				if((event.recurExceptions!=null) && (event.recurExceptions.size()!=0)){
					addChildEvent(operationList,event, rcd,-1);
				}
				ContentValues[] cvs;
				try {
					String selections = "event_id=?";
					String[] selectionArgs = new String[] { eventLocalID };
					// Both branches delete the event's current reminders; only when the new data
					// has an alarm are fresh reminder rows inserted with the known local id.
					if (!rcd.hasAlarm) {
						builder = ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(Calendar.Reminders.CONTENT_URI));
						builder.withSelection(selections, selectionArgs);
		                operationList.add(builder.build());
					} else {
						builder = ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(Calendar.Reminders.CONTENT_URI));
						builder.withSelection(selections, selectionArgs);
		                operationList.add(builder.build());
		                cvs = rcd.getAlarmCV();
		                if(cvs != null){
		                	for (ContentValues alarmCv:cvs) {
		                        builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Reminders.CONTENT_URI));
		                        builder.withValue("event_id", eventLocalID);
		                        builder.withValues(alarmCv);
		                        operationList.add(builder.build());
		                	}
		                }
					}
				} catch (Exception e) {
					Log.e(null, "Execption:" + e.getMessage());
				}
				
				// Replace the attendees except the organizer
				String selections = "event_id=? AND attendeeRelationship < 2";
		        String[] selectionArgs = new String[] { eventLocalID };
		        builder = ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(Calendar.Attendees.CONTENT_URI));
				builder.withSelection(selections, selectionArgs);
                operationList.add(builder.build());
                cvs = rcd.getAttendeeCV();
                if(cvs != null){
                  // If the attendee is in the list that is invited AND viewed, they should be set field "viewed" to 1.                        
                  for (int j=0; j<cvs.length; j++) {
                      if (attendeeViewedList.contains(rcd.uid)) {
                          // for multi invitations, if one of them is viewed, we just set the field to 1
                          cvs[j].put("viewed", "1");
                      }
                  }
                    
                  for(ContentValues attendeeCv:cvs){
                        builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Attendees.CONTENT_URI));
                        builder.withValue("event_id", eventLocalID);
                        builder.withValues(attendeeCv);
                        operationList.add(builder.build());
                    }
                }
	
				// mark the tracking record as syncing
				builder = ContentProviderOperation.newUpdate(trackManager.getUri());
				builder.withSelection("_id=? ", new String[] {eventLocalID});
				builder.withValue("_syncing", 1);
				operationList.add(builder.build());
				
			// Each updated event is applied as its own batch, so a failure affects only that
			// event, and the list is cleared either way.
			try {
				cResolver.applyBatch("com.android.calendar", operationList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			operationList.clear();
			if(DEBUG)Logger.d(TAG,"updating event #" + (index+1));
			}
			index++;
		}
		index = 0;
		for(EASCalEvent event : delObjList){//mapping for cDel, sDel
			setCancelBreak();
			String eventLocalID = getLocalIDbyServerID(event.serverID);
			if( eventLocalID != null ){
                // Child rows are queued for deletion before the parent so they go in the same
                // batch as the parent delete.
                deleteChildEvent(operationList,Long.parseLong(eventLocalID));
                
                Uri contentUri = appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI);
                operationList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(contentUri,Long.parseLong(eventLocalID)))
                    .build());

                // mark the tracking record as syncing
                builder = ContentProviderOperation.newUpdate(trackManager.getUri());
                builder.withSelection("_id=? ", new String[] {eventLocalID});//"?" point to eventLocalID
                builder.withValue("_syncing", 1);
                operationList.add(builder.build());
				
				try {
					cResolver.applyBatch("com.android.calendar", operationList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				operationList.clear();
				if(DEBUG)Logger.d(TAG,"deleting event #" + (index+1));
			}
			index++;
		}
		
		return true;
	}
	
    /**
     * Only exceptions not flagged deleted become child rows; deleted occurrences are carried only
     * by the parent's exDate.
     */
    private void addChildEvent(ArrayList<ContentProviderOperation> operationList, EASCalEvent rcd, Event event,int opEventIndex) {
    	int index = 0;
    	for(index=0; index<rcd.recurExceptions.size(); index++){
    		EASCalException item = rcd.recurExceptions.get(index);
    		//add exception only
    		if(!item.isDeleted)
    			addChildEvent(operationList, item,rcd, event,opEventIndex);
    	}
    }
	/**
	 * Inserts one child event with its reminders and attendees; reminders and attendees refer back
	 * to this child insert through operEventIndex.
	 */
	private void addChildEvent(ArrayList<ContentProviderOperation> operationList, EASCalException rcd, EASCalEvent baseEvent, Event event,int opEventIndex)
	{
		ContentProviderOperation.Builder builder;
		Event childEvent = new Event(mAccount);
		populatePIMEvent(rcd,baseEvent, event,childEvent, actionType.add);
	
		ContentValues cv = childEvent.getEventCV();
		int operEventIndex = operationList.size();
		builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Events.EAS_EVENT_URI));
		// On the add path the parentID is set from the parent's insert result; a negative index,
		// as passed on the update path, keeps the parentID that populatePIMEvent copied from the
		// parent's id.
		if(opEventIndex >= 0)
			builder.withValueBackReference("parentID", opEventIndex);
		builder.withValues(cv);
		operationList.add(builder.build());
	
		ContentValues[] cvs = childEvent.getAlarmCV();
		if(cvs != null){
			for(ContentValues item:cvs){
				builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Reminders.CONTENT_URI));
				builder.withValueBackReference("event_id", operEventIndex);
				builder.withValues(item);
				operationList.add(builder.build());
			}
		}
		cvs = childEvent.getAttendeeCV();
		if(cvs != null){
			for(ContentValues item:cvs){
				builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(Calendar.Attendees.CONTENT_URI));
				builder.withValueBackReference("event_id", operEventIndex);
				builder.withValues(item);
				operationList.add(builder.build());
			}
		}
	}
	    
    /**
     * Queries the provider right away for rows whose parentID is the given id and queues one
     * sync-adapter delete per row; it adds nothing when the cursor is null or empty.
     */
    private void deleteChildEvent(ArrayList<ContentProviderOperation> operationList, long parent_event_id) {
        Cursor cursor = null;

        // These indices are tied to CHILD_ID_PROJECTION.  If CHILD_ID_PROJECTION
        // changes, these must change.
        final int INDEX_EVENT_ID = 0;
        
        String[] CHILD_ID_PROJECTION = new String[] {
        	"_id"
        };
        
        cursor = cResolver.query(Calendar.Events.CONTENT_URI, CHILD_ID_PROJECTION, "parentID=" + parent_event_id, null, null);
        
        if(cursor != null){
        	int nCount = cursor.getCount();
        	if(DEBUG)Logger.i(TAG,"have child event #:" + nCount);
        	
        	if(nCount != 0){                    
	            cursor.moveToFirst();
	            do {
	            	long event_id = cursor.getLong(INDEX_EVENT_ID);
	            	
	        		if(DEBUG)Logger.i(TAG,"child event_id:" + event_id);
	            	
	                operationList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(appendCallerIsSyncAdapter(Calendar.Events.CONTENT_URI),event_id)).build());
	            } while (cursor.moveToNext());
        	}
            
            if(!cursor.isClosed())
            	cursor.close();
        }
    }
	
	private String getLocalIDbyServerID( String serverID){
		return trackManager.getLocalIDbyServerID(serverID);
	}
	
	enum actionType {
		add,
		update,
		delete
	}
	
	/**
	 * Copies an EASCalEvent into a provider Event. All-day events are stored in UTC with an offset
	 * from the device zone, timed events get a zone matched from the server blob, and recurrence
	 * codes are turned back into a rule string.
	 */
	private void populatePIMEvent(EASCalEvent easEvent, Event rcd, actionType action) {
		TimeZone currTimezone = java.util.Calendar.getInstance().getTimeZone();
		
		rcd.uid = easEvent.uid;
		rcd.summary = easEvent.summary;
		rcd.location = easEvent.location;
		rcd.description = easEvent.description;
		rcd._sync_id = easEvent.serverID;
		
		// Maps the server status to the provider value: "0" gives 1, "2" gives 0, "1" gives 100,
		// "3" gives 101; any other non-null text leaves the field as Event set it.
		if(easEvent.freeBusyStatus != null){
			if(easEvent.freeBusyStatus.equalsIgnoreCase("0")){
				rcd.freeBusyStatus = 1;
			}
			else if(easEvent.freeBusyStatus.equalsIgnoreCase("2")){
				rcd.freeBusyStatus = 0;
			}
			else if(easEvent.freeBusyStatus.equalsIgnoreCase("1")){
				rcd.freeBusyStatus = 100;
			}
			else if(easEvent.freeBusyStatus.equalsIgnoreCase("3")){
				rcd.freeBusyStatus = 101;
			}
		}else{
			rcd.freeBusyStatus = 1; // default is FREE
		}
		
		rcd.isAllDay = easEvent.isAllDay;
		if(rcd.isAllDay) {
			rcd.timezone = Time.TIMEZONE_UTC; //NAL/AllDay doesn't need translate difference time zone;

			//EAS_ONLY all day event always use UTC
			int daylightoffset = 0;
			// The offset passed is the device zone's raw offset plus DST savings when the start
			// falls in DST; a UTC+8 zone without DST passes 28,800,000 ms. The same offset is used
			// for the end.
			if( easEvent.strDTStart != null) {
				// Check if the last day of DST is passed. [S]
				Time start = new Time();
				start.parse(easEvent.strDTStart);
				Date dt = new Date(start.toMillis(false));
				if (currTimezone.inDaylightTime(dt)) {
					daylightoffset = currTimezone.getDSTSavings();
				}
				// Check if the last day of DST is passed. [E]
					
				rcd.setStartTime(easEvent.strDTStart, currTimezone.getRawOffset() + daylightoffset);
			}
			if( easEvent.strDTStart != null) {
				rcd.setEndTime(easEvent.strDTEnd, currTimezone.getRawOffset() + daylightoffset);
			}
		} else {
			//EAS_ONLY store timezone in db instead of always UTC if server sent raw data, otherwise, store default timezone id in db
			if(easEvent.timezone != null){
				TimeZone tz = findTZ(easEvent.timezone);
				if (tz != null) {
					rcd.timezone = tz.getID();
				}
				else {
					if (DEBUG_TZ)
						Log.w(TZTAG, "Can't find suitable TZ");
					//use current timezone if can not find suitable TZ
					rcd.timezone = currTimezone.getID();
				}
			}

			if( easEvent.strDTStart != null) {
				rcd.setStartTime(easEvent.strDTStart);
			}
			if( easEvent.strDTEnd != null) {
				rcd.setEndTime(easEvent.strDTEnd);
			}
		}
		
		// add organizer and attendees
		if (easEvent.Attendees != null && easEvent.Attendees.size() > 0) {
			if(rcd.attendees == null)
				rcd.attendees = new ArrayList<Event.Attendee>();
			Event.Attendee organizerAttendee = new Event.Attendee();
			if(action != actionType.update && (easEvent.organizerEmail != null || easEvent.organizerName != null)){
				if (easEvent.organizerEmail==null)
					organizerAttendee.EMail = easEvent.organizerName;
				else
					organizerAttendee.EMail = easEvent.organizerEmail;
				if (easEvent.organizerName==null)
					organizerAttendee.Name = easEvent.organizerEmail;
				else
					organizerAttendee.Name = easEvent.organizerName;
				organizerAttendee.Status = 3;
				organizerAttendee.Type = 1;
				organizerAttendee.isOrganizer = true;
				rcd.attendees.add(organizerAttendee);
			}
			for(Event.Attendee item:easEvent.Attendees)
				rcd.attendees.add(item);
		}
		rcd.selfAttendeeStatus = easEvent.selfAttendeeStatus;
		
		// This is how to handle reoccurring data
		if ( easEvent.recurType != -1 ) {
			// Need to generate duration
			long end = rcd.dtEnd.toMillis(true);
			long start= rcd.dtStart.toMillis(true);
			
			long seconds = (end-start)/1000;
			rcd.duration = "P" + seconds + "S";
			
			String rRULE = "FREQ=";
			// Recurrence codes handled here are 0, 1, 2, 3, 5 and 6; any other code adds nothing
			// after FREQ=.
			switch (easEvent.recurType)
			{
			case 0:
				//  FREQ=DAILY;WKST=SU
				rRULE+="DAILY;WKST=SU";
				break;
			case 1:
				// FREQ=WEEKLY;WKST=SU;BYDAY=TU
				rRULE+="WEEKLY";
				// The day bits map SU=1 up to SA=0x40; for example 0x0A gives
				// FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE.
				if ( easEvent.recurDayOfWeek!=0)
				{
					rRULE += ";WKST=SU;BYDAY=";
					String days="";
					if ((easEvent.recurDayOfWeek&1)!=0) days="SU";
					if ((easEvent.recurDayOfWeek&2)!=0) { if (days.length()!=0) days+=","; days+="MO"; }
					if ((easEvent.recurDayOfWeek&4)!=0) { if (days.length()!=0) days+=","; days+="TU"; }
					if ((easEvent.recurDayOfWeek&8)!=0) { if (days.length()!=0) days+=","; days+="WE"; }
					if ((easEvent.recurDayOfWeek&0x10)!=0) { if (days.length()!=0) days+=","; days+="TH"; }
					if ((easEvent.recurDayOfWeek&0x20)!=0) { if (days.length()!=0) days+=","; days+="FR"; }
					if ((easEvent.recurDayOfWeek&0x40)!=0) { if (days.length()!=0) days+=","; days+="SA"; }
					rRULE+=days;
				}
				break;
			case 2:
				//  FREQ=MONTHLY;WKST=SU;BYMONTHDAY=9
				rRULE+="MONTHLY;WKST=SU";
				rRULE+=";BYMONTHDAY="+easEvent.recurDayOfMonth;
				break;
			case 3:
			case 6: {
					//  Relative Monthly
					//  FREQ=MONTHLY;WKST=SU;BYDAY=3TU
					if (easEvent.recurType==3)
						rRULE+="MONTHLY;WKST=SU";
					else {
						rRULE+="YEARLY";
						rRULE+=";BYMONTH="+easEvent.recurMonthOfYear;
					}
					
					// Week of month 5 stands for the last week and becomes -1. For example
					// recurDayOfWeek 4 with week 2 gives BYDAY=2TU, while 0x3E with week 5 gives
					// the weekday list with BYSETPOS=-1.
					if (easEvent.recurDayOfWeek == 0x7F) {
						// Day
						rRULE+=";BYMONTHDAY=";
						if (easEvent.recurWeekOfMonth != 5) {
							rRULE += easEvent.recurWeekOfMonth;
						} 
						else {
							rRULE+="-1";
						}
					} else if (easEvent.recurDayOfWeek == 0x3E) {
						// Weekday
						rRULE+=";BYDAY=MO,TU,WE,TH,FR;BYSETPOS=";
						if (easEvent.recurWeekOfMonth != 5) {
							rRULE += easEvent.recurWeekOfMonth;
						} else {
							rRULE+="-1";
						}
					} else if (easEvent.recurDayOfWeek == 0x41) {
						// Weekend Day
						rRULE+=";BYDAY=-1SU";
					}
					else {
						rRULE+=";BYDAY="+((easEvent.recurWeekOfMonth == 5) ? -1 : easEvent.recurWeekOfMonth);
						if ((easEvent.recurDayOfWeek&1)!=0) rRULE+="SU";
						if ((easEvent.recurDayOfWeek&2)!=0) rRULE+="MO";
						if ((easEvent.recurDayOfWeek&4)!=0) rRULE+="TU";
						if ((easEvent.recurDayOfWeek&8)!=0) rRULE+="WE";
						if ((easEvent.recurDayOfWeek&0x10)!=0) rRULE+="TH";
						if ((easEvent.recurDayOfWeek&0x20)!=0) rRULE+="FR";
						if ((easEvent.recurDayOfWeek&0x40)!=0) rRULE+="SA";
					}					
				}
				break;
			case 5:
				//  FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=9
				rRULE+="YEARLY";
				rRULE += ";BYMONTH="+easEvent.recurMonthOfYear+";BYMONTHDAY="+easEvent.recurDayOfMonth;
				break;
			default:
				break;
			}

			// The optional parts are appended in a fixed order; interval 2 with 10 occurrences
			// appends ;INTERVAL=2;COUNT=10.
			if(easEvent.recurInterval != 0)
				rRULE+=";INTERVAL="+easEvent.recurInterval;

			if (easEvent.strRecurUntil!=null) {
				rRULE+=";UNTIL="+easEvent.strRecurUntil;
			}
			if (easEvent.recurOccurrences!=0)
				rRULE+=";COUNT="+easEvent.recurOccurrences;
			
			rcd.rRule = rRULE;

			// Every exception, deleted or not, is listed in exDate, because modified occurrences
			// are written as separate child rows by addChildEvent. rDate is reset to empty.
			if ((easEvent.recurExceptions!=null) && (easEvent.recurExceptions.size()!=0))
			{
				rcd.exDate = "";
				rcd.rDate = "";
				int index;
				for(index=0;index<easEvent.recurExceptions.size();index++){
					if(rcd.exDate.length() > 0)
						rcd.exDate += ",";
					if(!easEvent.isAllDay){
						rcd.exDate += easEvent.recurExceptions.get(index).exceptionStartTime;
					}else{
						// For all-day events the exception start is shifted forward by the device
						// offset and written as a date at midnight UTC; a start of 16:00 UTC in a
						// UTC+8 zone becomes the next day's T000000Z.
						Time t = new Time();
						t.parse(easEvent.recurExceptions.get(index).exceptionStartTime);
						//check if passed DST
						int daylightoffset = 0;
						Date dt = new Date(t.toMillis(false));
						if (currTimezone.inDaylightTime(dt)) {
							daylightoffset = currTimezone.getDSTSavings();
						}
						long mills = t.toMillis(false);
						t.set(mills + currTimezone.getRawOffset() + daylightoffset);
						
						String exAllDay = String.format("%d%02d%02dT000000Z", t.year, t.month+1, t.monthDay);
						rcd.exDate += exAllDay;
					}
				}
				
				
			}
		}
		// add alarm
		if(easEvent.reminderMinsBefore != 0){
			rcd.hasAlarm = true;
			rcd.addReminder(easEvent.reminderMinsBefore, 1);
		}
	}

	/**
	 * Builds a child Event for one exception. Each text field, status and time falls back to the
	 * base event when the exception leaves it null, and the attendees always come from the base
	 * event.
	 */
	private void populatePIMEvent(EASCalException exception, EASCalEvent items, Event rootEvent, Event rcd, actionType action) {
		TimeZone currTimezone = java.util.Calendar.getInstance().getTimeZone();

		// On the add path the root event has no id yet; the parentID set here is then replaced by
		// the back-reference in addChildEvent.
		rcd.parentID = rootEvent.getId();
		
		rcd.uid = rootEvent.uid;
		if(exception.summary != null ) { rcd.summary = exception.summary; }
		else { rcd.summary = rootEvent.summary; }
		
		if(exception.location != null ) { rcd.location = exception.location; }
		else { rcd.location = rootEvent.location; }
		
		if(exception.description != null ) { rcd.description = exception.description; }
		else { rcd.description = rootEvent.description; }
		
		if(exception.busyStatus != null){
			if(exception.busyStatus.equalsIgnoreCase("0")){
				rcd.freeBusyStatus = 1;
			}
			else if(exception.busyStatus.equalsIgnoreCase("2")){
				rcd.freeBusyStatus = 0;
			}
			else if(exception.busyStatus.equalsIgnoreCase("1")){
				rcd.freeBusyStatus = 100;
			}
			else if(exception.busyStatus.equalsIgnoreCase("3")){
				rcd.freeBusyStatus = 101;
			}
		}else{
			rcd.freeBusyStatus = rootEvent.freeBusyStatus;
		}
		
		rcd.isAllDay = exception.isAllDay;
		if(rcd.isAllDay) {
			rcd.timezone = Time.TIMEZONE_UTC; //NAL/AllDay doesn't need translate difference time zone;

			//EAS_ONLY all day event always use UTC
			int daylightoffset = 0;
			Time starTime = new Time();
			
			if( exception.startTime != null) {
				starTime.parse(exception.startTime);
				// Check if the last day of DST is passed. [S]
				Date dt = new Date(starTime.toMillis(false));
				if (currTimezone.inDaylightTime(dt)) {
					daylightoffset = currTimezone.getDSTSavings();
				}
				// Check if the last day of DST is passed. [E]
				rcd.setStartTime(exception.startTime, currTimezone.getRawOffset() + daylightoffset);
			} else{
				starTime.parse(items.strDTStart);
				
				Date dt = new Date(starTime.toMillis(false));
				
				if (currTimezone.inDaylightTime(dt)) {
					daylightoffset = currTimezone.getDSTSavings();
				}
				
				rcd.setStartTime(items.strDTStart, currTimezone.getRawOffset() + daylightoffset);
			}
			if( exception.startTime != null) {
				rcd.setEndTime(exception.endTime, currTimezone.getRawOffset() + daylightoffset);
			} else {
				rcd.setEndTime(items.strDTEnd, currTimezone.getRawOffset()  + daylightoffset);
			}
		} else {
			// Timed exceptions always use the device zone id, not the zone matched for the base
			// event.
			rcd.timezone = currTimezone.getID();
			
			if( exception.startTime != null){
				rcd.setStartTime(exception.startTime);
			} else {
				rcd.setStartTime(items.strDTStart);
			}
			if( exception.endTime != null) {
				rcd.setEndTime(exception.endTime);
			} else {
				rcd.setEndTime(items.strDTEnd);
			}
		}
		
		// add organizer and attendees
		if (items.Attendees != null && items.Attendees.size() > 0) {
			if(rcd.attendees == null)
				rcd.attendees = new ArrayList<Event.Attendee>();
			Event.Attendee organizerAttendee = new Event.Attendee();
			if(action != actionType.update && (items.organizerEmail != null || items.organizerName != null)){
				if (items.organizerEmail==null)
					organizerAttendee.EMail = items.organizerName;
				else
					organizerAttendee.EMail = items.organizerEmail;
				if (items.organizerName==null)
					organizerAttendee.Name = items.organizerEmail;
				else
					organizerAttendee.Name = items.organizerName;
				organizerAttendee.Status = 3;
				organizerAttendee.Type = 1;
				organizerAttendee.isOrganizer = true;
				rcd.attendees.add(organizerAttendee);
			}
			for(Event.Attendee item:items.Attendees)
				rcd.attendees.add(item);
		}
		
		// add alarm
		if(exception.reminderMinsBefore != 0){
			rcd.hasAlarm = true;
			rcd.addReminder(exception.reminderMinsBefore, 1);
		}
	}
	
    /**
     * Fills the recurrence exceptions of the event from its child events.
     * @param event_id The local id of the parent event
     */
	public void getExceptionEvent(int event_id, EASCalEvent items) {

		// Returns without changes for a non-positive id, a null record or a record without an
		// exception list; populateEASEventRecurExceptions creates the list before calling.
		if(event_id <= 0 || items == null || items.recurExceptions == null)
			return;
		Cursor cur = null;
		try {
			String[] proj = new String[]{
					"_id", 
					"dtstart",
					"dtend",
					"title",
					"eventLocation",
					"description",
					"eventTimezone",
					"hasAlarm"};
			String where = "parentID=" + Integer.toString(event_id);

			cur = cResolver.query(Calendar.Events.CONTENT_URI, proj, where, null, null);
	
			if(cur != null && cur.moveToFirst()){
				do {	
					String id = cur.getString(cur.getColumnIndexOrThrow("_id"));
					String startTime2445;
					String endTime2445 = null;
					String startTime = cur.getString(cur.getColumnIndexOrThrow("dtstart"));
					String endTime = cur.getString(cur.getColumnIndexOrThrow("dtend"));
					String title = cur.getString(cur.getColumnIndexOrThrow("title"));
					String location = cur.getString(cur.getColumnIndexOrThrow("eventLocation"));
					String descrip = cur.getString(cur.getColumnIndexOrThrow("description"));
					String timezone = cur.getString(cur.getColumnIndexOrThrow("eventTimezone"));
					boolean hasReminder = (cur.getInt(cur.getColumnIndexOrThrow("hasAlarm")) != 0)? true : false;
					
					// Child rows without a start are skipped; start and end are read in the
					// child's stored zone and formatted in UTC.
					if(startTime != null){
						Time tm = new Time(timezone);
						tm.set(Long.valueOf(startTime).longValue());
						tm.switchTimezone(Time.TIMEZONE_UTC);
						startTime2445 = tm.format2445();
						if(endTime != null){
							tm = new Time(timezone);
							tm.set(Long.valueOf(endTime).longValue());
							tm.switchTimezone(Time.TIMEZONE_UTC);
							endTime2445 = tm.format2445();
						}
						String[] exEvent_date = startTime2445.split("T");
						int index = 0;
						String[] eventExStart;
						// A child matches the first exception whose exceptionStartTime has the
						// same date part before T, for example a child starting at T150000Z
						// matches an exception at T090000Z on the same date. Null text fields
						// become empty strings and the match is marked not deleted.
						for(index=0; index < items.recurExceptions.size(); index++){
							eventExStart = items.recurExceptions.get(index).exceptionStartTime.split("T");
							if(eventExStart != null && eventExStart[0].equals(exEvent_date[0]) ) {
								items.recurExceptions.get(index).startTime = startTime2445;
								items.recurExceptions.get(index).endTime = endTime2445;
								items.recurExceptions.get(index).summary = title == null?"":title;
								items.recurExceptions.get(index).location = location == null?"":location;
								items.recurExceptions.get(index).description = descrip == null?"":descrip;
								items.recurExceptions.get(index).isDeleted = false;
								if (hasReminder) {
									Cursor alarmCursor = cResolver.query(Calendar.Reminders.CONTENT_URI,
										REMINDERS_COLUMN_PROJECTION,
										String.format(REMINDERS_SQL_WHERE, Integer.parseInt(id)),
		                					null /* selectionArgs */,
		                					null /* sort */);
		            	        	try {
		                				if (alarmCursor != null && alarmCursor.moveToFirst()) {
		                    				items.recurExceptions.get(index).hasReminder = true;
		                        			items.recurExceptions.get(index).reminderMinsBefore = alarmCursor.getLong(1);
		                				}
		            	        	} finally {
		                				if (alarmCursor != null) {
			                        		alarmCursor.close();
		                				}
		            	        	}
								}
								break;
							}
						}
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// Any failure while reading is printed, leaving the exceptions filled up to that
			// point.
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}		
	}
	
	/**
	 * Builds the exception list from exDate, each entry starting as deleted and keyed by its date
	 * part. Child rows then fill in modified occurrences, and rDate entries with a matching date
	 * mark that exception as moved.
	 */
	private void populateEASEventRecurExceptions(int event_id, EASCalEvent rcd) {
    	//EXDATE setup
    	if (rcd.exDate == null || 0 == rcd.exDate.length())
    		return;
    	String[] exDates = rcd.exDate.split(",");
    	
    	if(exDates == null || 0 == exDates.length)
    		return;
    	
    	rcd.recurExceptions = new ArrayList<EASCalException>(exDates.length);
    	Map<String, EASCalException> mapExDates = new HashMap<String, EASCalException>(exDates.length);
    	
		EASCalException pItem;
		int i = 0;
    	for(i=0; i < exDates.length; i++){
    		pItem = new EASCalException();
    		pItem.isDeleted = true;
    		pItem.exceptionStartTime = exDates[i];
    		
    		String[] tmp = pItem.exceptionStartTime.split("T");    		
    		
    		// Two exDate entries on the same date both stay in the list, but only the later one is
    		// reachable through the map.
    		if(tmp != null && tmp.length > 0)
    			mapExDates.put(tmp[0],pItem);
    		
    		rcd.recurExceptions.add(pItem);
    	}
    	
    	// fill the exceptions from the child events
    	getExceptionEvent(event_id, rcd);
    	
    	// add expose exception
    	if(rcd.rDate != null && rcd.rDate.length() > 0)
    	{
        	String[] rDates = rcd.rDate.split(",");
        	
        	if(rDates == null || rDates.length <= 0)
        		return;
        	
        	for(i=0; i < rDates.length; i++){  
        		String[] tmp = rDates[i].split("T");
        		
        		if(tmp != null && tmp.length > 0) {
        			pItem = mapExDates.get(tmp[0]);
        			if(pItem != null) {
                		pItem.isDeleted = false;
                		pItem.startTime = rDates[i];
                		Time t = new Time();
                		t.parse(pItem.startTime);
                		// The end is the rdate start plus the duration seconds, for example an
                		// rdate at T090000Z with P1800S ends at T093000Z.
                		if(rcd.duration != null) {
                			String strVal = rcd.duration.substring(1, rcd.duration.length()-1);
                			long val = t.toMillis( true /* use isDst */) + Long.parseLong(strVal)*1000;					
                			t.set(val);	
                			t.switchTimezone(Time.TIMEZONE_UTC);
                			pItem.endTime = convertLongToRFC2445DateTime(t);
                		}
                		else
                			pItem.endTime = rDates[i]; //just by rdate start time
        			}
        		}
        	}        		
    	}   	
	}    

    /**
     * Reads the event's attendee rows. The row with relationship 2 becomes the organizer, and the
     * others become attendees with status and type mapped to protocol values. Rows without both a
     * name and an email are skipped, and a null status or type column yields -1.
     */
    private void populateEASEventAttendees(EASCalEvent event) {
        Cursor c;
    	Uri uri = Calendar.Attendees.CONTENT_URI;
        String where = String.format(ATTENDEES_WHERE, Integer.parseInt(event.clientID));
        c = cResolver.query(uri, ATTENDEES_PROJECTION, 
                    where, null, null);
        
        if (c != null && c.moveToFirst()) {
        	//lazy allocate the structure
        	if(event.Attendees == null)
        		event.Attendees = new ArrayList<Event.Attendee>();
        	
            do {
                String attendeeName = null;
                String attendeeEmail = null;
                int attendeeStatus = -1;
                int attendeeType = -1;
                int attendeeRelationship = -1;

                if (!c.isNull(ATTENDEES_INDEX_NAME)) {
                    attendeeName = c.getString(ATTENDEES_INDEX_NAME);
                } else {
                    if (DEBUG) Logger.e(TAG, "mAttendeesCursor is missing attendeesName");
                }

                if (!c.isNull(ATTENDEES_INDEX_EMAIL)) {
                    attendeeEmail = c.getString(ATTENDEES_INDEX_EMAIL);
                } else {
                    if (DEBUG) Logger.e(TAG, "mAttendeesCursor is missing attendeesEmail");
                }
                
                if (!c.isNull(ATTENDEES_INDEX_STATUS)) {
                    attendeeStatus = c.getInt(ATTENDEES_INDEX_STATUS);
                } else {
                    if (DEBUG) Logger.e(TAG, "mAttendeesCursor is missing status");
                }

                if (!c.isNull(ATTENDEES_INDEX_TYPE)) {
                    attendeeType = c.getInt(ATTENDEES_INDEX_TYPE);
                } else {
                    if (DEBUG) Logger.e(TAG, "mAttendeesCursor is missing type");
                }
                
                if (!c.isNull(ATTENDEES_INDEX_RELATIONSHIP)) {
                    attendeeRelationship = c.getInt(ATTENDEES_INDEX_RELATIONSHIP);
                } else {
                    if (DEBUG) Logger.e(TAG, "mAttendeesCursor is missing attendeesRelationship");
                }
                
                //we don't need display connection data into attendee
                if (attendeeName != null && attendeeName.length() != 0 &&
                		attendeeEmail != null && attendeeEmail.length() != 0) {
                	// If several rows have relationship 2, the last one read sets the organizer.
                	if(attendeeRelationship == 2){
                		//organizer
                		event.organizerEmail = attendeeEmail;
                		event.organizerName = attendeeName;
                	} else {
                        Event.Attendee attendee = new Event.Attendee();
                        attendee.Name = attendeeName;
                        attendee.EMail = attendeeEmail;
                        
                        // map the provider status to the EAS status
                        switch (attendeeStatus) {
                        case 0:
                            attendeeStatus = 0;
                            break;
                        case 1:
                            attendeeStatus = 3;
                            break;
                        case 2:
                            attendeeStatus = 4;
                            break;
                        case 4:
                            attendeeStatus = 2;
                            break;
                        default:
                            break;
                        }
                        attendee.Status = attendeeStatus;
                        
                        switch (attendeeType) {
                        case 1:
                            attendeeType = 1;
                            break;
                        case 2:
                            attendeeType = 2;
                            break;
                        default:
                            break;
                        }
                        attendee.Type = attendeeType;
                        attendee.isOrganizer = false;
                        event.Attendees.add(attendee);
                    }
                }
            } while (c.moveToNext());
        }
        if (c != null) {
        	c.close();
        }
    }
    
    /**
     * The Z is literal text, so the Time must already be in UTC; every caller switches to UTC
     * before calling.
     */
    private String convertLongToRFC2445DateTime(Time time) {
        //EAS_ONLY can't use time.format3339, which output +08:00 while time zone is +0800;  
    	return time.format("%Y%m%dT%H%M%SZ"); // format date to 20080102T030405Z
    }
    
    /**
     * The inverse of the rule building in populatePIMEvent. FREQ=MONTHLY;BYDAY=2TU gives code 3
     * with week 2 and day 4, and BYMONTHDAY=-1 is turned into code 3 or 6 with all days and week
     * 5. INTERVAL, COUNT and UNTIL are read for any frequency, and non-numeric numbers make
     * parseInt throw.
     */
    private void populateEASEventRecurRule(EASCalEvent rcd, String rawRule) {
    			rcd.rRule = rawRule;
    			String v;
    	
    			v = getRecurRulePropValue(rawRule, "FREQ=");
    			if (v != null) {
        			if (v.equalsIgnoreCase("DAILY")) {
        				rcd.recurType = 0;
        			}
        			else if (v.equalsIgnoreCase("WEEKLY")) {
        				rcd.recurType = 1;
        				v = getRecurRulePropValue(rawRule, "BYDAY=");
        				if (v != null) {
        					// Bits are ORed onto the current recurDayOfWeek, so BYDAY=MO,WE adds
        					// 2|8, which is 10.
        					if (v.contains("SU"))
        						rcd.recurDayOfWeek |= 1;
        					if (v.contains("MO"))
        						rcd.recurDayOfWeek |= 2;  
        					if (v.contains("TU"))
        						rcd.recurDayOfWeek |= 4;  
        					if (v.contains("WE"))
        						rcd.recurDayOfWeek |= 8; 
        					if (v.contains("TH"))
        						rcd.recurDayOfWeek |= 0x10;
        					if (v.contains("FR"))
							    rcd.recurDayOfWeek |= 0x20;
        					if (v.contains("SA"))
        						rcd.recurDayOfWeek |= 0x40;
        				}
        			}
        			else if (v.equalsIgnoreCase("MONTHLY")) {
        				rcd.recurType = 2;
        				v = getRecurRulePropValue(rawRule, "BYMONTHDAY=");
        				if (v != null) {
        					rcd.recurDayOfMonth = Integer.parseInt(v);
        					if (rcd.recurDayOfMonth == -1) {
        						rcd.recurDayOfMonth = 0;
        						rcd.recurType = 3;
        						rcd.recurDayOfWeek = 0x7F;
        						rcd.recurWeekOfMonth = 5;
        					}
        				}
        				else {
        					// try byday
        					v = getRecurRulePropValue(rawRule, "BYDAY=");
        					if (v != null) {
        						rcd.recurType = 3;
        						populateEASEventRecurRuleByDay(rcd, rawRule, v);
        					}
        				}
        			}
        			else if (v.equalsIgnoreCase("YEARLY")) {
        				rcd.recurType = 5;
        				v = getRecurRulePropValue(rawRule, "BYMONTH=");
        				if (v != null) {
        					rcd.recurMonthOfYear = Integer.parseInt(v);
        				}
        				v = getRecurRulePropValue(rawRule, "BYMONTHDAY=");
        				if (v != null) {
        					rcd.recurDayOfMonth = Integer.parseInt(v);
        					if (rcd.recurDayOfMonth == -1) {
        						rcd.recurDayOfMonth = 0;
        						rcd.recurType = 6;
        						rcd.recurDayOfWeek = 0x7F;
        						rcd.recurWeekOfMonth = 5;
        					}
        				}
        				else {
        					// try byday
        					v = getRecurRulePropValue(rawRule, "BYDAY=");
        					if (v != null) {
        						rcd.recurType = 6;
        						populateEASEventRecurRuleByDay(rcd, rawRule, v);
        					}
        				}
        			}
    			
        			v = getRecurRulePropValue(rawRule, "INTERVAL=");
        			if (v != null) {
        				rcd.recurInterval = Integer.parseInt(v);
        			}
        			v = getRecurRulePropValue(rawRule, "COUNT=");
        			if (v != null) {
        				rcd.recurOccurrences = Integer.parseInt(v);
        			}
        			v = getRecurRulePropValue(rawRule, "UNTIL=");
        			if (v != null) {
        				rcd.strRecurUntil = v;
        			}
    			}
    }
    
    
			// Day Type
			// All 			= 0x007F,
			// Weekday 		= 0x003E,
			// Weekend Day 	= 0x0041,
			// Sunday 		= 0x0001,
			// Monday 		= 0x0002,
			// Tuesday 		= 0x0004,
			// Wednesday 	= 0x0008,
			// Thursday 	= 0x0010,
			// Friday 		= 0x0020,
			// Saturday 	= 0x0040
    
    private void populateEASEventRecurRuleByDay(EASCalEvent rcd, String rawRule, String byDay) {
    	String v;
    	String s = byDay;
    	if (s.equalsIgnoreCase("MO,TU,WE,TH,FR")) {
    		v = getRecurRulePropValue(rawRule, "BYSETPOS=");
    		if (v != null) {
    			rcd.recurDayOfWeek = 62; // Weekday
    			if (v.equalsIgnoreCase("-1"))
    				rcd.recurWeekOfMonth = 5; // Last
    			else
    				rcd.recurWeekOfMonth = Integer.parseInt(v);
    		}
    	}
    	else {
    		// Splitting on two-letter day codes leaves the number prefix, for example -1SU gives
    		// -1, which then becomes week 5 and, being Sunday, mask 65. A multi-day value such as
    		// 1MO,3WE splits into two parts and leaves the week unchanged.
    		String[] num = s.split("[a-zA-Z]{2}");
    		if (num != null && num.length == 1) {
    			rcd.recurWeekOfMonth = Integer.parseInt(num[0]);
    			if (rcd.recurWeekOfMonth == -1) rcd.recurWeekOfMonth  = 5;
    		}
	    	if (s.contains("SU")) {
	        	// Need handle 'last' as special case - need Monthly On The Last Sun
    			// which means DayOfWeek of 0x41 = Z (last day of the month), which is not Sun
	    		if (rcd.recurWeekOfMonth != 5) {
					rcd.recurDayOfWeek = 1; // Sun
				}
				else {
					rcd.recurDayOfWeek = 65; // Z (handling special off 'last' day of the month
				}
	    	}
	    	else if (s.contains("MO"))
	    		rcd.recurDayOfWeek = 2; // Mon  
	    	else if (s.contains("TU"))
	    		rcd.recurDayOfWeek = 4; // Tue	
	    	else if (s.contains("WE"))
	    		rcd.recurDayOfWeek = 8; // Wed 
	    	else if (s.contains("TH"))
	    		rcd.recurDayOfWeek = 16; // Thu
	    	else if (s.contains("FR"))
			    rcd.recurDayOfWeek = 32; // Fri
	    	else if (s.contains("SA"))
	    		rcd.recurDayOfWeek = 64; // Sat
    	} 
    }
    
    /**
     * Returns the text after the first occurrence of tag up to the next semicolon or the end; for
     * FREQ=WEEKLY;BYDAY=MO,WE with tag BYDAY= it returns MO,WE, and it returns null when the tag
     * or data is missing.
     */
    private String getRecurRulePropValue(String data, String tag) {
		int start, end;
		String s = null;

		if (data == null || tag == null)
			return s;

		start = data.indexOf(tag);
		if (start != -1) {
			start += tag.length();
			end = data.indexOf(";", start);
			if (end != -1) {
				s = data.substring(start, end);
			} else {
				s = data.substring(start);
			}
		}

		return s;
	}

	/**
	 * These flags are set from other calls and checked only in setCancelBreak, before each server
	 * item in processServerChangeList.
	 */
	private boolean mCancel = false;
	private boolean mCancelByNetwork = false;
	private boolean mPause = false;
	protected ConditionVariable mPauseCondition = null;
	
	/**
	 * Sets both flags, and setCancelBreak throws only when the network flag is clear, so this
	 * cancel does not stop processServerChangeList.
	 */
	public void cancelSyncByNetworkChange() {
		mCancelByNetwork = true;
		mCancel = true;
	}
	
	public void cancelSync() {
		mCancel = true;
	}
	
	public void cleanCancelStatus() {
		mCancel = false;
		mCancelByNetwork = false;
	}
	
	/**
	 * While paused it blocks on the supplied condition until another thread opens it. A user
	 * cancel is then cleared and thrown as SyncException code 600, so a later call does not throw
	 * again unless the sync is cancelled anew.
	 */
	private void setCancelBreak() throws SyncException {
		if(mPause) {
			Logger.d(TAG, "setCancelBreak(): pause");
			if (mPauseCondition != null)
				mPauseCondition.block();
		}
		if(mCancel && !mCancelByNetwork)
		{
			mCancel = false;
			throw new SyncException(600, "Sync be cancled by user");
		}
	}

	/**
	 * Both values are read only by setCancelBreak; a null condition means a pause does not block.
	 */
	public void setPause(boolean isPause, ConditionVariable pauseCondition) {
		mPause = isPause;
		mPauseCondition = pauseCondition;
	}

	/**
	 * Returns CollID from the first sync info row, or null when there is no row or the query
	 * fails.
	 */
	public String getCollIdFromDB() {	
		Cursor cursor = null;
		String CollId = null;
		try {
			cursor = cResolver.query(Calendar.CONTENT_EAS_SYNCINFO_URI, new String[]{"CollID"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				CollId = cursor.getString(cursor.getColumnIndexOrThrow("CollID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return CollId;
	}

	public void setProtocolVer(double ver){
		mProtocolVer = ver;
	}

	/**
	 * Never returns null: an unmatched blob gives the default zone, which is cached under that
	 * string like a real match.
	 */
	private TimeZone findTZ(String timeZoneString) {
		TimeZone timeZone = sTimeZoneCache.get(timeZoneString);
		if (DEBUG_TZ)
			Log.d(TZTAG, "timeZoneString: " + timeZoneString);
		if (timeZone != null) {
			if (DEBUG_TZ)
				Log.d(TZTAG, " Using cached TimeZone " + timeZone.getID());
		} else {
			timeZone = tziStringToTimeZoneImpl(timeZoneString);
			if (timeZone == null) {
				if (DEBUG_TZ)
					Log.d(TZTAG, "TimeZone not found using default: " + timeZoneString);
				timeZone = TimeZone.getDefault();
			}
			sTimeZoneCache.put(timeZoneString, timeZone);
		}
		return timeZone;
	}

	/**
	 * Reads four bytes little-endian into a signed int; bytes 01 02 00 00 give 513 and FF FF FF FF
	 * give -1, so negative biases keep their sign.
	 */
	private int getLong(byte[] bytes, int offset) {
		int value = bytes[offset++] & 0xFF;
		value |= (bytes[offset++] & 0xFF) << 8;
		value |= (bytes[offset++] & 0xFF) << 16;
		value |= (bytes[offset++] & 0xFF) << 24;
		return value;
	}

	/**
	 * Reads two bytes little-endian as an unsigned value from 0 to 65535.
	 */
	private int getWord(byte[] bytes, int offset) {
		int value = bytes[offset++] & 0xFF;
		value |= (bytes[offset++] & 0xFF) << 8;
		return value;
	}

	/**
	 * One transition read from the blob: month is zero-based for java.util.Calendar, dayOfWeek
	 * uses 1 for Sunday, and time is milliseconds since midnight. year is used only by toString.
	 */
	class TimeZoneDate {
		String year;
		int month;
		int dayOfWeek;
		int day; // 1 = first, ..., -1 = last
		int hour;
		int minute;
		int time;

		@Override
		public String toString() {
			String out = String.format("%s/%2d/%2d %2d:%2d", year, month, day, hour, minute);
			return out;
		}
	}

	/**
	 * Reads words at offsets 0 to 10, the same values as the SYSTEMTIME constants below, and
	 * returns null when the month word is 0. For example month 3, weekday 0, day 5 and hour 2 give
	 * month 2, dayOfWeek 1, day -1 and time 7,200,000 ms.
	 */
	private TimeZoneDate getTimeZoneDateFromSystemTime(byte[] bytes, int offset) {
		TimeZoneDate tzd = new TimeZoneDate();
		int num = getWord(bytes, offset + 0); // Year
		tzd.year = Integer.toString(num);
		num = getWord(bytes, offset + 2); // Month
		if (num == 0) {
			tzd = null; // no tranition.
		} else {
			tzd.month = num - 1;
			// Day of week in EAS is 0-6 with 0 = Sunday; in Java: 1 = Sunday
			tzd.dayOfWeek = getWord(bytes, offset + 4) + 1;
			// Day (starting from 1 or 5 for last)
			num = getWord(bytes, offset + 6);
			if (num == 5) {
				// For the last date, we store -1
				tzd.day = -1;
			} else {
				// The 5th 'Day' is only for the last date
				// All other numbers are "normal", starting from 1
				tzd.day = num;
			}
			tzd.hour = getWord(bytes, offset + 8);
			tzd.minute = getWord(bytes, offset +10);
			tzd.time = tzd.hour * 60 * MINUTES + tzd.minute * MINUTES;
		}
		return tzd;
	}

	private final int MSFT_LONG_SIZE = 4;
	private final int MSFT_WCHAR_SIZE = 2;
	private final int MSFT_WORD_SIZE = 2;
	private final int MSFT_SYSTEMTIME_YEAR = 0;
	private final int MSFT_SYSTEMTIME_MONTH = MSFT_WORD_SIZE;
	private final int MSFT_SYSTEMTIME_DAY_OF_WEEK = 2*MSFT_WORD_SIZE;
	private final int MSFT_SYSTEMTIME_DAY = 3*MSFT_WORD_SIZE;
	private final int MSFT_SYSTEMTIME_HOUR = 4*MSFT_WORD_SIZE;
	private final int MSFT_SYSTEMTIME_MINUTE = 5*MSFT_WORD_SIZE;
	private final int MSFT_SYSTEMTIME_SIZE = 8 * MSFT_WORD_SIZE;

	/**
	 * The offsets work out to standard name at 4, standard date at 68, standard bias at 84,
	 * daylight name at 88, daylight date at 152 and daylight bias at 168, for a size of 172 bytes.
	 */
	private final int MSFT_TIME_ZONE_BIAS_OFFSET = 0;
	private final int MSFT_TIME_ZONE_STANDARD_NAME_OFFSET = MSFT_LONG_SIZE;
	private final int MSFT_TIME_ZONE_STANDARD_DATE_OFFSET =
		MSFT_TIME_ZONE_STANDARD_NAME_OFFSET + 32 * MSFT_WCHAR_SIZE;
	private final int MSFT_TIME_ZONE_STANDARD_BIAS_OFFSET =
		MSFT_TIME_ZONE_STANDARD_DATE_OFFSET + MSFT_SYSTEMTIME_SIZE;
	private final int MSFT_TIME_ZONE_DAYLIGHT_NAME_OFFSET =
		MSFT_TIME_ZONE_STANDARD_BIAS_OFFSET + MSFT_LONG_SIZE;
	private final int MSFT_TIME_ZONE_DAYLIGHT_DATE_OFFSET =
		MSFT_TIME_ZONE_DAYLIGHT_NAME_OFFSET + 32 * MSFT_WCHAR_SIZE;
	private final int MSFT_TIME_ZONE_DAYLIGHT_BIAS_OFFSET =
		MSFT_TIME_ZONE_DAYLIGHT_DATE_OFFSET + MSFT_SYSTEMTIME_SIZE;
	private final int MSFT_TIME_ZONE_SIZE =
		MSFT_TIME_ZONE_DAYLIGHT_BIAS_OFFSET + MSFT_LONG_SIZE;

	/**
	 * SECONDS is milliseconds per second, so MINUTES is 60,000 and HOURS 3,600,000, which turns
	 * blob minutes into Java offsets.
	 */
	private final int SECONDS = 1000;
	private final int MINUTES = 60 * SECONDS;
	private final int HOURS = 60 * MINUTES;
	private final long DAYS = 24 * HOURS;
	/**
	 * Captured when the instance is created, so transitions are always tested in that year even if
	 * the manager lives past a year change.
	 */
	private final int sCurrentYear = new GregorianCalendar().get(java.util.Calendar.YEAR);

	/**
	 * Resolves a transition to an instant in the current year. DAY_OF_WEEK_IN_MONTH -1 picks the
	 * last such weekday of the month, and the hour and minute are read as wall-clock time in the
	 * given zone.
	 */
	private long getMillisAtTimeZoneDateTransition(TimeZone timeZone, TimeZoneDate tzd) {
		GregorianCalendar testCalendar = new GregorianCalendar(timeZone);
		testCalendar.set(java.util.Calendar.YEAR, sCurrentYear);
		testCalendar.set(java.util.Calendar.MONTH, tzd.month);
		testCalendar.set(java.util.Calendar.DAY_OF_WEEK, tzd.dayOfWeek);
		testCalendar.set(java.util.Calendar.DAY_OF_WEEK_IN_MONTH, tzd.day);
		testCalendar.set(java.util.Calendar.HOUR_OF_DAY, tzd.hour);
		testCalendar.set(java.util.Calendar.MINUTE, tzd.minute);
		testCalendar.set(java.util.Calendar.SECOND, 0);
		return testCalendar.getTimeInMillis();
	}

	/**
	 * Matches a base64 blob to a Java zone. The bias at offset 0 is negated into milliseconds, so
	 * -480 gives 28,800,000 and the zones at UTC+8. Without a standard date, a zone with no DST is
	 * taken; otherwise the first zone whose DST start, DST end and savings match within a minute
	 * is returned, falling back to the first zone with that offset.
	 */
	private TimeZone tziStringToTimeZoneImpl(String timeZoneString) {
		final byte[] timeZoneBytes = Base64.decode(timeZoneString, Base64.DEFAULT);
		final int bias = getLong(timeZoneBytes, MSFT_TIME_ZONE_BIAS_OFFSET) * -1 * MINUTES;
		// First, try to find a TimeZone with this bias
		String[] zoneIds = TimeZone.getAvailableIDs(bias);
		// No zone with this offset makes the method return null, and findTZ then uses the default
		// zone.
		if (zoneIds.length <= 0) {
			return null;
		}

		// Get daylight savings information
		TimeZoneDate dstEnd =
			getTimeZoneDateFromSystemTime(timeZoneBytes, MSFT_TIME_ZONE_STANDARD_DATE_OFFSET);
		// If there's no summer time, take a TimeZone without DST
		if (dstEnd == null) {
			// If no candidate has zero DST savings, the loop leaves the last candidate examined,
			// which is then returned.
			TimeZone timeZone = null;
			for (String zoneId : zoneIds) {
				timeZone = TimeZone.getTimeZone(zoneId);
				if (timeZone.getDSTSavings() == 0) {
					break;
				}
			}
			if (DEBUG_TZ)
				Log.d(TZTAG, "TimeZone without DST found by offset: " + timeZone.getDisplayName());
			return timeZone;
		}
		TimeZoneDate dstStart =
			getTimeZoneDateFromSystemTime(timeZoneBytes, MSFT_TIME_ZONE_DAYLIGHT_DATE_OFFSET);
		final long dstSavings =
			getLong(timeZoneBytes, MSFT_TIME_ZONE_DAYLIGHT_BIAS_OFFSET) * -1 * MINUTES;
		// If there is summer time, then we need a TimeZone that goes from Standard
		// to Daylight at the same moment, and from Daylight to Standard at the same moment
		// as the ones defined in the tzi blob
		// We use a little slop here (one minute) to ensure that the transitions are
		// at the same time
		final int slop = MINUTES;
		for (String zoneId : zoneIds) {
			TimeZone zone = TimeZone.getTimeZone(zoneId);
			// See if the transition to Daylight time is the same
			long startTransitionTime = getMillisAtTimeZoneDateTransition(zone, dstStart);
			Date beforeStart = new Date(startTransitionTime - slop);
			Date afterStart = new Date(startTransitionTime + slop);
			// The zone must be outside DST one minute before the blob's start instant and inside
			// DST one minute after it.
			if (!zone.inDaylightTime(beforeStart) && zone.inDaylightTime(afterStart)) {
				// Now try the end of Daylight time
				long endTransitionTime = getMillisAtTimeZoneDateTransition(zone, dstEnd);
				// The end check looks one savings period plus a minute before the end instant, so
				// it must still be in DST there; it also requires equal DST savings.
				Date beforeEnd = new Date(endTransitionTime - (dstSavings + slop));
				Date afterEnd = new Date(endTransitionTime + slop);
				if (zone.inDaylightTime(beforeEnd) && !zone.inDaylightTime(afterEnd) &&
						dstSavings == zone.getDSTSavings()) {
					return zone;
				}
			}
		}
		// If we can't find a match, we'll use the first one available
		TimeZone firstFound = TimeZone.getTimeZone(zoneIds[0]);
		if (DEBUG_TZ)
			Log.d(TZTAG, "No TimeZone with correct DST settings; using first: " + firstFound.getDisplayName());
		return firstFound;
	}

}
