/*
 * Carries one synced item's ids, names, sync key, counters, flags and settings as public mutable
 * fields, with no behavior of its own.
 */
package com.htc.android.mail.eassvc.account;

import com.htc.android.mail.eassvc.calendar.EventRecord;
import com.htc.android.mail.eassvc.calendar.EventSyncState;

import java.util.ArrayList;

public class SyncItem {
  
  /**
   * Starts at -1 rather than 0, as do unreadCount, lastModified, rank and position, while
   * messageCount starts at 0.
   */
  public long accountIdValue = -1;
  public String sourceId;
  public String serverId;
  
  public String token;
  
  public String name;
  
  public String syncKey;
  
  public String parentId;
  
  public int flags;
  
  public String displayTag;
  public String hierarchyName;
  public String bodyPreview;
  public String subject;
  
  public int messageCount = 0;
  
  public int unreadCount = -1;
  
  public int retryCount;
  
  public int status;
  public int errorCode;
  public String shortName;

  public boolean visible = true;
  public String etag;
  public boolean dirty;
  public int lastModified = -1;
  public boolean locked = false;
  public int rank = -1;
  
  public String lastSyncTime;
  public ArrayList<AccountConfigStub> children;
  public int windowSize;
  public ArrayList<EventRecord.Attendee> attachments;
  
  public String owner;
  
  public int priority;

  public boolean selected;

  public String remoteId;

  public boolean enabled;

  public String label;

  public String note;
  
  /**
   * Created with each instance, so it is not null unless a caller assigns null.
   */
  public EventSyncState settings = new EventSyncState();
  
  public int position = -1;
  
  public String type;
  public String listName;
  
  public String masterId;
  public String contentId;
  
}
