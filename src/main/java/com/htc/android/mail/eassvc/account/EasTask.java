/*
 * Holds one task as synced from an Exchange server, with dates as strings and recurrence as
 * separate numeric fields. toContentValues turns it into ContentValues keyed by task column names
 * and parses every date in UTC. When recurType is set, it builds an iCalendar-style RRULE through
 * buildRecurrenceRule and dayOfWeekString. It then clears the recurrence columns again for
 * completed or dead-occurrence tasks. Converting changes the object: a null subject becomes "",
 * rRule is filled and recurUntil is rewritten.
 */
package com.htc.android.mail.eassvc.account;

import android.content.ContentValues;

import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.util.TimeUtils;

import java.util.Locale;
import java.util.TimeZone;

public class EasTask {
	public String subject;
	public String description;
	public String categories;
	public String importance;
	public boolean complete;
	public String dueDate;
	public String utcDueDate;
	public String startDate;
	public String utcStartDate;
	public String reminderTime;
	public boolean reminderSet;
	public String dateCompleted;
	public String sensitivity;
	// Recurrence data
	public int recurRegenerate;
	public int recurDeadOccur;	
	/**
	 * -1 marks a task with no recurrence; toContentValues tests only this value to decide whether
	 * to write recurrence columns.
	 */
	public int recurType = -1;
	public String recurStart;
	public String recurUntil;
	public int recurOccurrences;
	public int recurInterval;
	public int recurDayOfWeek;
	public int recurDayOfMonth;
	public int recurWeekOfMonth;
	public int recurMonthOfYear;
	public String rRule; // RRULE built from the recurrence data
	
	public String id;
	public String serverId;
		
	
	
	/**
	 * Each date string is parsed with TimeUtils.parseDateTime in UTC. Null dates are written as
	 * explicit nulls, so existing values in those columns are cleared.
	 */
	public ContentValues toContentValues(){
		ContentValues rtContentValue = new ContentValues();
		
		if (subject == null)
			subject = "";
		rtContentValue.put("Title", subject);
		rtContentValue.put("ServerId", serverId);
		TimeZone furtherTimeZone = TimeZone.getTimeZone("UTC");
		if (dueDate != null)
			rtContentValue.put("DueDate", TimeUtils.parseDateTime(dueDate, furtherTimeZone));
		else
			rtContentValue.put("DueDate", (Long) null);		
		
		if (utcDueDate != null)
			rtContentValue.put("UTCDueDate", TimeUtils.parseDateTime(utcDueDate, furtherTimeZone));
		else
			rtContentValue.put("UTCDueDate", (Long) null);
		
		if (startDate !=null)
			rtContentValue.put("StartDate",TimeUtils.parseDateTime(startDate, furtherTimeZone));
		else
			rtContentValue.put("StartDate",(Long) null);
		
		if (utcStartDate !=null)
			rtContentValue.put("UTCStartDate",TimeUtils.parseDateTime(utcStartDate, furtherTimeZone));
		else
			rtContentValue.put("UTCStartDate",(Long) null);
		
		rtContentValue.put("ReminderSet", reminderSet?1:0);
		// Unlike the other dates, a null reminderTime leaves the ReminderTime key absent instead
		// of writing null.
		if (reminderTime != null)
			rtContentValue.put("ReminderTime", TimeUtils.parseDateTime(reminderTime, furtherTimeZone));
		rtContentValue.put("Complete", complete?1:0);
		rtContentValue.put("Priority", importance);
		rtContentValue.put("Description", description);
		rtContentValue.put("Reserved3", categories);
		rtContentValue.put("Reserved5", sensitivity);
		
		// Recurrence columns are written first and may be overwritten below. The order matters,
		// because a later put on the same key replaces the earlier one.
		if(recurType != -1){
			if (recurStart !=null)
				rtContentValue.put("_recur_start_date", TimeUtils.parseDateTime(recurStart, furtherTimeZone));
			rtContentValue.put("_recur_regen", recurRegenerate);
			rtContentValue.put("_recur_dead_occur", recurDeadOccur);
			// build the RRULE
			buildRecurrenceRule();
			rtContentValue.put("Recurrence", rRule);
		}else{
			rtContentValue.put("_recur_start_date", (Long) null);
			rtContentValue.put("_recur_regen", 0);
			rtContentValue.put("_recur_dead_occur", 0);
			rtContentValue.put("Recurrence", (String) null);
		}
		
		// A completed task with a completion date drops its recurrence. Without a completion date,
		// only an error is logged and the recurrence columns stay as set above.
		if (complete) {
			if (dateCompleted != null) {
				rtContentValue.put("DateCompleted", TimeUtils.parseDateTime(dateCompleted, furtherTimeZone));
				rtContentValue.put("_recur_start_date", (Long) null);
				rtContentValue.put("_recur_regen", 0);
				rtContentValue.put("_recur_dead_occur", 0);
				rtContentValue.put("Recurrence", (String) null);
			} else {
				EasLog.e("EASTask", "TASK Err : [Get ERROR format Task from Exchange Server], no DateCompleted !! "
								+ toString());
			}
		}
		
		// This runs last, so a recurDeadOccur of 1 always leaves the recurrence columns empty,
		// even though the branch above wrote the value 1.
		if (recurDeadOccur == 1) {
			rtContentValue.put("_recur_start_date", (Long) null);
			rtContentValue.put("_recur_regen", 0);
			rtContentValue.put("_recur_dead_occur", 0);
			rtContentValue.put("Recurrence", (String) null);
		}
		
		
		return rtContentValue;
		
	}
	
	
	/**
	 * Appends parts to "FREQ=" by recurType, then the optional INTERVAL, UNTIL and COUNT. For
	 * example, weekly with recurDayOfWeek 10 (the Monday and Wednesday bits) and interval 2 gives
	 * "FREQ=WEEKLY;WKST=SU;BYDAY=MO,WE;INTERVAL=2". A recurType with no case, such as 4, leaves
	 * only "FREQ=" before the optional parts.
	 */
	private void buildRecurrenceRule(){
            String freqs = "FREQ=";

            switch (recurType) {
            	case 0: // daily
                    freqs += "DAILY;WKST=SU";
                    if (recurDayOfWeek !=0)
                    	freqs += ";BYDAY="+ dayOfWeekString();                        
                    break;                    
                    
                case 1: // weekly
                    freqs += "WEEKLY";
                    if (recurDayOfWeek !=0)
                    	freqs += ";WKST=SU;BYDAY="+ dayOfWeekString();                        
                    break;
                case 2: // monthly on a day of the month
                    freqs += "MONTHLY;WKST=SU";
                    freqs += ";BYMONTHDAY="+recurDayOfMonth;
                    break;                    
                case 3: // monthly on a week of the month
                case 6: // yearly on a week of the month
                	if (recurType == 3){
                		freqs += "MONTHLY;WKST=SU";
                	}else{
                		freqs += "YEARLY" + ";BYMONTH="+recurMonthOfYear;
                	}
                    // 127 sets every day bit, 62 sets Monday to Friday, and 65 sets Sunday plus
                    // Saturday. For these three masks the week number goes into BYMONTHDAY or
                    // BYSETPOS, and week 5 is written as -1.
                    if (recurDayOfWeek ==127){
                        freqs += ";BYMONTHDAY=";
                        freqs += (recurWeekOfMonth==5)? "-1" : recurWeekOfMonth;
                    } else if (recurDayOfWeek == 62) {
                        freqs += ";BYDAY=MO,TU,WE,TH,FR;BYSETPOS=";
                        freqs += (recurWeekOfMonth==5)? "-1" : recurWeekOfMonth;
                    } else if (recurDayOfWeek == 65){
                    	freqs += ";BYDAY=SU,SA;BYSETPOS=";
                    	freqs += (recurWeekOfMonth==5)? "-1" : recurWeekOfMonth;
                    } else {
                        // Otherwise the week number prefixes the day list. For example, week 2
                        // with mask 4 gives "BYDAY=2TU", and week 5 gives "BYDAY=-1TU".
                        freqs += ";BYDAY="+ (recurWeekOfMonth==5? "-1" : recurWeekOfMonth);
                        freqs += dayOfWeekString();
                    }
                    
                    break;
                case 5: // yearly on a day of a month
                    freqs += "YEARLY" + ";BYMONTH="+recurMonthOfYear + ";BYMONTHDAY="+recurDayOfMonth;
                    break;
                    
            }

            if (recurInterval != 0)
            	freqs += ";INTERVAL="+recurInterval;
            // Hyphens are removed and the first eight characters are kept, so "YYYY-MM-DD..."
            // becomes "YYYYMMDDT000000Z". A second conversion of that text yields the same value.
            // A string shorter than eight characters throws, is logged, and leaves UNTIL out,
            // while recurUntil keeps its hyphens removed.
            if (recurUntil != null) {
            	try{
            		recurUntil = recurUntil.replace("-", "");
            		recurUntil = String.format(Locale.US, "%sT000000Z",
    						recurUntil.substring(0, 8));
            		freqs += ";UNTIL="+ recurUntil;
            	}catch (Exception e){
            		EasLog.e("EASTask", "TASK Err : set Rec ERROR data into DB  !! " + toString());
            		e.printStackTrace();
            	}
            }
            if (recurOccurrences != 0)
            	freqs += ";COUNT="+ recurOccurrences;
            
            rRule = freqs;
	}

	// recurDayOfWeek is a bit mask: bit 0 is Sunday, bit 6 is Saturday
	private String dayOfWeekString() {
		// Lists the days from Sunday to Saturday, comma separated; for example, 65 gives "SU,SA".
		// A mask of 0 gives "" rather than null.
		String days = null;

		if ((recurDayOfWeek & 1) !=0)
			days = "SU";
		if ((recurDayOfWeek & 2) !=0){
			if (days== null)
				days = "MO";
			else
				days+= ",MO";
		}
		if ((recurDayOfWeek & 4)!=0){
			if (days== null)
				days = "TU";
			else
				days+= ",TU";
		}
		if ((recurDayOfWeek & 8)!=0){
			if (days== null)
				days = "WE";
			else
				days+=",WE";
		}
		if ((recurDayOfWeek & 16)!=0){
			if (days== null)
				days = "TH";
			else
				days+= ",TH";
		}
		if ((recurDayOfWeek & 32)!=0){
			if (days== null)
				days = "FR";
			else
				days+= ",FR";
		}
		if ((recurDayOfWeek & 64)!=0){
			if (days== null)
				days = "SA";
			else
				days+=",SA";
		}
		
		if (days== null){
			days= "";
		}
		return days;
	}
	  
    /**
     * Used in the error logs of toContentValues and buildRecurrenceRule. It lists the raw fields,
     * including rRule as last built.
     */
    @Override
    public String toString() {
    	StringBuffer sb= new StringBuffer(1024);
    	sb.append(" ::_id=").append(id);
    	sb.append(", ::serverID=").append(serverId);    	
    	sb.append(", ::Complete=").append(complete);
    	sb.append(", ::DateCompleted=").append(dateCompleted);
    	sb.append(", ::DueDate=").append(dueDate);
    	sb.append(", ::UTCDueDate=").append(utcDueDate);
    	sb.append(", ::Importance=").append(importance);
    	sb.append(", ::StartDate=").append(startDate);
    	sb.append(", ::UTCStartDate=").append(utcStartDate);    	
    	sb.append(", ::Subject=").append(subject);
    	sb.append(", ::Descriptions=").append(description);
    	sb.append(", ::Categories=").append(categories);  
    	
    	sb.append(", ::recurStart=").append(recurStart);    	
    	sb.append(", ::recurUntil=").append(recurUntil);
    	sb.append(", ::recurRegenerate=").append(recurRegenerate);
    	sb.append(", ::recurDeadOccur=").append(recurDeadOccur);
    	sb.append(", ::recurType=").append(recurType);
    	sb.append(", ::recurOccurrences=").append(recurOccurrences);
    	sb.append(", ::recurInterval=").append(recurInterval);
    	sb.append(", ::recurDayOfWeek=").append(recurDayOfWeek);
    	sb.append(", ::recurDayOfMonth=").append(recurDayOfMonth);
    	sb.append(", ::recurWeekOfMonth=").append(recurWeekOfMonth);
    	sb.append(", ::recurMonthOfYear=").append(recurMonthOfYear);
    	
    	
    	sb.append(", ::ReminderSet=").append(reminderSet);
    	sb.append(", ::ReminderTime=").append(reminderTime);
    	sb.append(", ::Sensitivity=").append(sensitivity);
    	sb.append(", ::rRule=").append(rRule);
    	
    	return sb.toString();
    }
}
