package com.htc.android.mail.eassvc.calendar;

import com.htc.android.mail.eassvc.util.EasCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Per-event sync bookkeeping compared and stored alongside the event row.
 */
public class EventSyncState {
	public class StringToken {
		private String value = null;
		
		private StringToken() {}
		
		public void setValue(String token) {
			value = token;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * A null value never matches, even against null.
		 */
		public boolean matchesObject(Object compare) {
			if (value == null)
				return false;
			return value.equals(compare);
		}
	}
	
	public class BoolFlag {
		private boolean value = false;
		
		private BoolFlag() {}
		
		public void setValue(boolean _value) {
			value = _value;
		}
		
		public boolean getValue() {
			return value;
		}
		
		public boolean matches(boolean compare) {
			return (value == compare); 
		}
	}
	
	public class AttendeeList {
		private String value = null;
		
		private AttendeeList() {}
		
		public void setValue(String strEmails) {
			value = strEmails;
		}
		
		public void setAttendees(ArrayList<CalendarEvent.Attendee> list) {
			setValue(joinAttendeeEmails(list));
		}
		
		public String getValue() {
			return value;
		}

		/** The attendee addresses, under the name the meeting requests use. */
		public String describe() {
			return getValue();
		}

		
		/** @return null if none-attendee. */
		public String[] getValues() {
			return value == null ? null : value.split(",");
		}
		
		/**
		 * Check if current attendee list and 'compare' are equal. <br>
		 * <em>  Ignoring uppercase/lowercase: true <br></em>
		 * <em>  Ignoring order/position: true     
		 *   
		 * @param compare list to compare
		 * @return true if current attendee list and 'compare' are equal, otherwise false.          
		 
		 */
		public boolean matchesAttendees(ArrayList<CalendarEvent.Attendee> compare) {
			// Compares case-insensitively and ignores order, but duplicates count: "a,a" does not
			// equal "a,b".
			String compValue = joinAttendeeEmails(compare);
			if (value == null && compValue == null) return true;
			if (value == null || compValue == null) return false;
			
			String[] arrValues = value.toLowerCase().split(",");
			String[] arrcompValues = compValue.toLowerCase().split(",");
			
			if (arrValues.length != arrcompValues.length)
				return false;
			
			Arrays.sort(arrValues);
			Arrays.sort(arrcompValues);
			
			return Arrays.equals(arrValues, arrcompValues);
		}
	}
	
	public class SyncMarker {
		/**
		 * -1 is the sentinel checked by isUnset().
		 */
		private int value = -1;
		
		public void setValue(int newval) {
			value = newval;
		}
		
		public boolean isUnset() {
			return (value == -1);
		}
	}
	
	public AttendeeList event = null;
	public StringToken token = null;
	public BoolFlag flag = null;
	public SyncMarker marker = null;
	
	public EventSyncState() {
		event = new AttendeeList();
		token = new StringToken();
		flag = new BoolFlag();
		marker = new SyncMarker();
	}
	
	public void setMarker(int newval) {
		this.marker.setValue(newval);
	}
	
	public boolean isMarkerUnset() {
		return marker.isUnset();
	}

	/** An item that was never synced has no marker yet. */
	public boolean isNew() {
		return isMarkerUnset();
	}
	
	/**
	 * Returns null, not an empty string, when no non-organizer attendee has a valid address, so an
	 * all-organizer list matches a null list.
	 */
	public static String joinAttendeeEmails(ArrayList<CalendarEvent.Attendee> list) {
		String joined = null;
		
		if (list != null) {
			StringBuilder builder = null;
			for (CalendarEvent.Attendee ea: list) {
				// Skip the organizer and entries without a valid e-mail address
				if (ea.isOrganizer)
					continue;
				if (!EasCommonUtil.isEmailAddress(ea.email))
					continue;
				
				if (builder == null)
					builder = new StringBuilder();
				else
					builder.append(",");
				
				builder.append(ea.email);
			}
			if (builder != null)
				joined = builder.toString();
		}
		
		return joined;
	}
}
