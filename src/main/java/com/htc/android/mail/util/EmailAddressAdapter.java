/*
 * Supplies recipient autocomplete suggestions for the compose screen. runQueryOnBackgroundThread
 * calls queryContacts, which merges the account's frequent contacts with same-domain address-book
 * contacts into one SuggestionCursor. It then queues a task on the contact search thread, handing
 * it that cursor and the selection for other-domain addresses. The adapter shows up to three
 * virtual rows (a frequent label, a contacts label and a server-search row) whose positions are
 * stored in the current SuggestionCursor. getCount, getView, getItem, getItemId and isEnabled map
 * list positions past those rows through toCursorPosition. setAccount must run before any query or
 * frequency call, because domain, accountAddress and accountType feed every SQL clause and
 * provider URI; the three handler threads started in the constructor live until releaseHandlers.
 */
package com.htc.android.mail.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;

import com.htc.util.FeatureCheck;
import com.htc.android.mail.Account;
import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setup.EcAccountUtil;
import com.htc.android.mail.widget.SimpleListItem;
import com.htc.lib1.popup.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.popup.widget.HtcListItemSeparator;

import java.util.ArrayList;

public class EmailAddressAdapter extends CursorAdapter {
	
    /**
     * Read once at class load; CloseCursorTask reads the same flag.
     */
    static boolean debug = DebugFlags.debugLog;
    
    private static final Uri imeUri = Uri.parse("content://htc_ime");
    private static final String[] typoColumns = {
        "typo_correct_contacts_display_name",
        "typo_correct_top_website"
    };
    
    /**
     * Linear search by exact match; it returns the index of the first equal name, so with a
     * duplicated name the first occurrence wins, and -1 when absent.
     */
    private static int findColumnIndex(String[] cols, String name) {
        int i = 0;
        for (i = 0; i < cols.length; i++) {
        	if (cols[i].equals(name))
        		return i;
        }
        
        return -1;
    }

    /**
     * Columns requested from the contacts filter URI; queryContacts looks each one up by name in
     * the result.
     */
    static final String[] contactProjection = new String[] {
        "display_name",
        "data1",
        "contact_id",
        "_id"
    };
    
    /**
     * Layout of every SuggestionCursor row, and the static indexes below are resolved against it
     * once, so reordering this array moves them all. In the style column, 1 marks a same-domain
     * frequent row, which bindView renders through formatAddress.
     */
    private static final String[] frequentProjection = new String[] { 
        "_id",
        "data1",
        "display_name",
        "contact_id",
        "_id",
        "style"
    };
    
    /**
     * Worked values for this array: frequentIdIndex 0, frequentDataIndex 1, frequentNameIndex 2,
     * frequentContactIdIndex 3, styleIndex 5.
     */
    static final int frequentIdIndex = findColumnIndex(frequentProjection, "_id");
    static final int frequentDataIndex = findColumnIndex(frequentProjection, "data1");
    static final int frequentNameIndex = findColumnIndex(frequentProjection, "display_name");
    static final int frequentContactIdIndex = findColumnIndex(frequentProjection, "contact_id");
    static final int frequentRowIdIndex = findColumnIndex(frequentProjection, "_id");
    private static final int styleIndex = findColumnIndex(frequentProjection, "style");

    protected Context context;
    
    /**
     * Overwritten as a side effect of every formatAddress call.
     */
    String localPart; //local part of a mail address
    /**
     * Set by setAccount and null before it; formatAddress then falls back to the plain bracketed
     * form.
     */
    private String domain;  //domain part of the account's mail address
    String accountAddress;
    String accountType;
    
    private Resources resources;
    private LayoutInflater inflater;
    
    private Runnable searchTask;
    
    Handler contactSearchHandler = null;
    Handler galSearchHandler = null;
    private Handler frequentHandler = null;
    /**
     * Reset to false at the start of each queryContacts; getView and isEnabled use it to turn the
     * server-search row from a spinner into a plain, non-clickable label.
     */
    boolean galSearchDone = false;
    
    private int maxResults = 5;
    /**
     * Set through setLastConstraint; runQueryOnBackgroundThread hands back its cursor only when
     * the constraint it ran with still equals this value.
     */
    String lastConstraint = null;
    /**
     * True only while the last queryContacts reserved a server-search row.
     */
    boolean galSearchPending = false;
    
    Runnable queuedTask;
	
	/**
	 * Passing false to super disables automatic requery. Each HandlerThread started here keeps
	 * running its looper until releaseHandlers quits it.
	 */
	public EmailAddressAdapter (Activity context, Cursor c) {
        super(context, c, false);
        
        if (debug) Logger.info("EmailAddressAdapter", "EmailAddressAdapter create>");

        this.context = context;
        this.resources = this.context.getResources ();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        HandlerThread galThread = new HandlerThread("GALSearchThread");
        galThread.start();
        
        if (galSearchHandler == null) {
            galSearchHandler = new Handler(galThread.getLooper());
        }

        HandlerThread searchThread = new HandlerThread("ContactSearchThread");
        searchThread.start();
        
        if (contactSearchHandler == null) {
        	contactSearchHandler = new SearchHandler(searchThread.getLooper());
        }

        HandlerThread frequentContactThread = new HandlerThread("FrequentContactThread");
        frequentContactThread.start();
        
        if (frequentHandler == null) {
            frequentHandler = new FrequentContactHandler(frequentContactThread.getLooper());
        }
    }
	
    @Override
    public void changeCursor(Cursor cursor) {
        // swapCursor returns the previous cursor without closing it, so closing is done here, off
        // the calling thread.
        Cursor oldCursor = swapCursor(cursor);

        closeOldCursor(oldCursor);
    }
    
    /**
     * Each non-null cursor gets its own short-lived thread running CloseCursorTask.
     */
    private void closeOldCursor(Cursor oldCursor) {
        if (oldCursor != null) {
            new Thread(new CloseCursorTask(this, oldCursor)).start();
        }
    }

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	
    	View view = new SimpleListItem(context);
        
    	((SimpleListItem) view).clearBadge();
    	return view;
    }

	@Override
    public void bindView(View view, Context context, Cursor cursor) {
        SimpleListItem listItem = (SimpleListItem) view;
        
		String display_name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
		String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
		int style = 0;
		
		try{
		    style = cursor.getInt(cursor.getColumnIndexOrThrow("style"));
		}
		catch (Exception e){
		    style = 0;
		}
		
		if (display_name == null || display_name.trim().length() == 0) {		    
		    display_name = context.getText(R.string.contact_no_name).toString();
		}
		
		if (style == 1)
		    listItem.setTexts(display_name, formatAddress(emailAddress));
		else
		    listItem.setTexts(display_name, "<" +emailAddress + ">");
    }
    
    /**
     * This text is what the input field receives when a suggestion is picked.
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        return getAddressFromCursor(cursor);
    }
    
    /**
     * Returns "" for a null or closed cursor, or for a position outside 0..count-1. Otherwise it
     * returns the display name, falling back to the address when the name is null or empty. It
     * reads the fixed frequentProjection indexes, so the cursor must use that layout.
     */
    public String getAddressFromCursor(Cursor cursor) {
    	String address = "";
    	
    	if (cursor == null || cursor.isClosed()) {
    		if (debug) {
    			Logger.info("EmailAddressAdapter", "convertToString: cursor = " + cursor);
    		}
    		
    		return address;
    	}
    	
    	int count = cursor.getCount();
    	int position = cursor.getPosition();
    	
    	if (count == 0 || position < 0 || position >= count) {
    		if (debug) {
        		Logger.info("EmailAddressAdapter", "convertToString: cursor wrong value " + count + ": " + position);
        	}
    		
    		return address;
        }
    	
    	address = cursor.getString(frequentNameIndex);
    	
    	if (address == null || address.length() == 0) {
    		address = cursor.getString(frequentDataIndex);
    	}
    	
    	return address;
    }
    
    public void setLastConstraint(String constraint) {
    	lastConstraint = constraint;
    }
    
	/**
	 * A null or empty constraint yields null, and "*" lists all contacts by querying with an empty
	 * filter. If the constraint changed while this query ran, the built cursor is closed on a
	 * background thread and null is returned, so stale results never reach the list.
	 */
	@Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {		
		if (DebugFlags.debugLog) {
			Logger.debug("EmailAddressAdapter", "Search Constraint>'" + constraint + "'");
		}
		
        if (constraint != null && constraint.length() != 0) {
        	Cursor result = null;
        	String constraintStr = constraint.toString();
            if (constraintStr.equals("*")) {
                result = queryContacts("");
            } else {
                result = queryContacts(constraintStr);
            }
            
            if (lastConstraint.equals(constraintStr)) {
        		return result;
        	}
            
            if (result != null) {
            	closeOldCursor(result);
            }
    	}
        
        return null;
    }
    
    public CharSequence formatAddress(String address) {
		CharSequence formatedAddress = address;
		
		if (address == null) {
			return formatedAddress;
		}
		
		localPart = EcAccountUtil.getEmailUsername(address);

		if (domain != null && localPart != null && !"".equals(localPart)) {
			formatedAddress = Html.fromHtml("&lt;" + localPart + "@<b>" + domain + "</b>&gt;");
		} else {
			formatedAddress = "<" + address + ">";
		}
		return formatedAddress;
	}
    
    /**
     * Runs on the filter thread and returns a cursor holding the frequent rows, then the
     * same-domain contact rows, with label and server-search positions set; it returns null if
     * either provider query fails.
     */
    Cursor queryContacts(String constraint) {
		galSearchDone = false;
		Cursor result = null;
		Cursor frequentCursor = null;
		
		// The result is built in frequentProjection layout so bindView, getAddressFromCursor and
		// the queued task can use the static indexes.
		SuggestionCursor sc = new SuggestionCursor(frequentProjection);
		StringBuffer frequentContactSql = new StringBuffer();
		
		try {
			String[] queryColumns = { 
				"_email", 
				"_display_name" 
			};
			// Frequent contacts of the current account matching the constraint; the filter
			// parameter is added only because the constraint is non-null here.
			Uri frequentUri = buildFrequencyUri(MailProviderContract.frequentContactQueryFilter, accountAddress, accountType, constraint, null);
			frequentCursor = context.getContentResolver().query(frequentUri, queryColumns, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
			
			closeCursor(frequentCursor);
			closeCursor(result);
			
			return null;
		}
		
		// Both are assigned inside the next try and read after it to build the deferred task.
		Uri contactUri;
		String noDomainWhere;

		try {
			// Same-domain frequent rows are added at once with style 1, and others are parked and
			// appended after the loop with style 0, so same-domain entries come first. Each row's
			// _id is its 1-based position in sc when added.
			if (frequentCursor != null) {
				int emailIdx = frequentCursor.getColumnIndexOrThrow("_email");
				int displayNameIdx = frequentCursor.getColumnIndexOrThrow("_display_name");
				int columnCount = sc.getColumnCount();
				ArrayList<Object> nonDomainRecipientList = new ArrayList<Object>();
								
				while (frequentCursor.moveToNext()) {
					String recipientEmailAddress = frequentCursor.getString(emailIdx);
					String recipientDisplayName = frequentCursor.getString(displayNameIdx);
		            
					if (debug) {
						Logger.debug("EmailAddressAdapter", "FreqContCursor: " + recipientEmailAddress + ": " + recipientDisplayName);
					}
					
					Object[] row = new Object[columnCount];
					row[frequentDataIndex] = recipientEmailAddress;
					row[frequentNameIndex] = recipientDisplayName;
					
					if (DeviceUtils.isSameDomain(recipientEmailAddress, domain)) {
						row[frequentIdIndex] = (sc.getCount()+1);
						row[styleIndex] = 1;
						sc.addRow(row);
					} else {
						nonDomainRecipientList.add(row);
					}
					
					// The lowercasing comes after the row is stored, so the displayed address
					// keeps its case while the exclusion list is lowercase to match lower(data1).
					if (recipientEmailAddress != null) {
						recipientEmailAddress = recipientEmailAddress.toLowerCase();
					}
					
					if (frequentContactSql.length() == 0) {
						frequentContactSql.append(DatabaseUtils.sqlEscapeString(recipientEmailAddress));
					} else {
						frequentContactSql.append(", ").append(DatabaseUtils.sqlEscapeString(recipientEmailAddress));
					}
				}
				
				for (Object recipient : nonDomainRecipientList) {
					Object[] row = (Object[]) recipient;
					row[frequentIdIndex] = (sc.getCount()+1);
					row[styleIndex] = 0;
					sc.addRow(row);
				}
			}
			
			if (debug) {
				if (frequentCursor != null) {
					Logger.debug("EmailAddressAdapter", "FreqContCursor=" + Integer.toString(frequentCursor.getCount()));
				} else {
					Logger.debug("EmailAddressAdapter", "FreqContCursor, null");
				}
			}
			
		
			// When FeatureCheck allows it, the app's own contact filter URI is used, with the
			// constraint appended as an already-encoded path; otherwise the platform email filter
			// URI is used, with the constraint encoded first.
			if (FeatureCheck.isFeatureEnabled(context)) {
				Uri.Builder builder = MailProviderContract.contactsFilterEmailAddress.buildUpon();
				builder.appendEncodedPath(constraint);
				contactUri = builder.build();
			} else {
				contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,     
		                Uri.encode(constraint));
			}
			
			// Two selections are built: same-domain addresses (like '%@domain') are queried now,
			// and other-domain addresses (not like) go to the queued task. Both skip null or empty
			// addresses and, when any frequent contact exists, those frequent addresses.
			StringBuilder domainWhereBuilder = new StringBuilder();
			StringBuilder noDomainWhereBuilder = new StringBuilder();
	        
	        if (frequentContactSql.length() != 0) { // contact cursor need no frequent contacts
	        	String domainWhere = "data1" + " is not null" + " AND " + "data1" + "  <> '' AND lower(" + "data1" + ") like '%@" + domain + "'";
	        	String noDomainClause = "data1" + " is not null AND " + "data1" + " <> '' AND lower(" + "data1" + ") not like '%@" + domain + "'";
				String frequentContactWhere = "lower(" + "data1" + ") not in (" + frequentContactSql.toString() + ") ";
				domainWhereBuilder.append(frequentContactWhere).append(" AND ").append(domainWhere);
				noDomainWhereBuilder.append(frequentContactWhere).append(" AND ").append(noDomainClause);
				
			} else {
				domainWhereBuilder.append("data1").append(" is not null AND ").append("data1").append(" <> '' AND lower(").append("data1").append(") like '%@").append(domain).append("'");
				noDomainWhereBuilder.append("data1").append(" is not null AND ").append("data1").append(" <> '' AND lower(").append("data1").append(") not like '%@").append(domain).append("'");
			}
	        
	        //Get email addresses from the same domain.
	        result = context.getContentResolver().query(contactUri, contactProjection, domainWhereBuilder.toString(), null, null);
	                        
	        if (debug) {
	        	Logger.debug("EmailAddressAdapter", "ContCDomain=" + Integer.toString(result.getCount()));
	        }
	        
            // Kept for createGalSearchTask below; featureFlagB only controls logging it.
            noDomainWhere = noDomainWhereBuilder.toString();
            if (DebugFlags.featureFlagB) {
            	Logger.debug("EmailAddressAdapter", "whereWithoutDomain>" + noDomainWhere);
            }
	        // Contact rows never fill the style slot, so bindView reads it as 0 and shows the
	        // plain bracketed address.
	        if (result != null) {
	        	int displayNameIdx = result.getColumnIndexOrThrow("display_name");
				int emailIdx = result.getColumnIndexOrThrow("data1");
				int contactIdIdx = result.getColumnIndexOrThrow("contact_id");
				int rowIdIdx = result.getColumnIndexOrThrow("_id");
				int columnCount = sc.getColumnCount();
				Object[] row = new Object[columnCount];
				
				while(result.moveToNext()) {
					String recipientDisplayName = result.getString(displayNameIdx);
	                String recipientEmailAddress = result.getString(emailIdx);
	                long contactId = result.getLong(contactIdIdx);
                    long rowId = result.getLong(rowIdIdx);
                    
                    if (debug) {
						Logger.debug("EmailAddressAdapter", "ContCDomain: " + recipientEmailAddress + ": " + recipientDisplayName + ": " + contactId + ": " + rowId);
					}
	                
	                row[frequentIdIndex] = sc.getCount()+1;
	                row[frequentNameIndex] = recipientDisplayName;
	                row[frequentDataIndex] = recipientEmailAddress;
                    row[frequentContactIdIndex] = contactId;
                    row[frequentRowIdIndex] = rowId;
	                
                    sc.addRow(row);
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
			
			closeCursor(frequentCursor);
			closeCursor(result);
			
			return null;
		}
		
		// Virtual row positions are in list space. Example: 3 frequent and 4 contacts put the
		// frequent label at 0, the contact label at 3+1 = 4, and (below) the server-search row at
		// 3+4+1+1 = 9; list positions 1-3 are frequent rows and 5-8 are contacts.
		if (frequentCursor != null && frequentCursor.getCount() > 0) {
			sc.setFrequentLabelPosition(0);
			sc.setFrequentCount(frequentCursor.getCount());
		}
				
		if (result != null && result.getCount() > 0) {
			sc.setContactCount(result.getCount());
			int contactIdx = (frequentCursor != null) ? frequentCursor.getCount() : 0;
			sc.setContactLabelPosition((sc.getFrequentLabelPosition() != -1) ? contactIdx+1 : contactIdx);
		}
		
		galSearchPending = false;

		// The cast requires the adapter to have been built with a ComposeActivity. The
		// server-search row is reserved only when both checks pass, and it always goes after every
		// data row and label.
		if (((ComposeActivity) context).isExchangeAtLeast25() && DeviceUtils.isGalSearchAvailable(context)) {
			galSearchPending = true;
			
			if (debug) {
				Logger.debug("EmailAddressAdapter", "Need to search GAL");
			}
			
			int idx = (frequentCursor == null) ? 0 : frequentCursor.getCount();
			idx += (result == null) ? 0 : result.getCount();
			idx = (sc.getFrequentLabelPosition() != -1) ? idx+1 : idx;
			sc.setLoadingPosition((sc.getContactLabelPosition() != -1) ? idx+1 : idx);
		}
		
		// Both source cursors can close now, since their values have already been written into sc.
		closeCursor(frequentCursor);
		closeCursor(result);
		
		// Dropping message 100 discards a task from an earlier query that has not started yet, so
		// at most one such task waits behind the running one.
		contactSearchHandler.removeMessages(100);
		searchTask = createGalSearchTask(constraint, contactUri, noDomainWhere, sc);
		Message msg = contactSearchHandler.obtainMessage(100, searchTask);
		contactSearchHandler.sendMessage(msg);
		
		return sc;
	}
     
    /**
     * Wraps the other-domain follow-up search for the given constraint, URI and selection, which
     * will work on mc.
     */
    private Runnable createGalSearchTask(String searchString, Uri queryUri, String selectString, SuggestionCursor mc) {
    	return new ContactNoDomainRunnable(this, searchString, selectString, queryUri, mc);
	}
    
    /**
     * Builds the server (GAL) search task for a constraint; mc is the cursor it works on.
     */
    Runnable getSearchGALRunnable(String searchString, SuggestionCursor mc) {
    	return new GalSearchRunnable(this, searchString, mc);
    }
   
    /**
     * Accepts null and already closed cursors without error.
     */
    void closeCursor(Cursor c) {
    	if (c == null || c.isClosed()) {
			return;
		}
		
		c.close();
    }
    
    /**
     * MatrixCursor carrying the list positions of the virtual rows (-1 means absent) and
     * per-section counts; the adapter reads them from its current cursor. close and isClosed are
     * synchronized on the cursor, so they serialize with each other and with any other code that
     * locks the same cursor.
     */
    static class SuggestionCursor extends MatrixCursor {
        
        private int frequentLabelPosition = -1;
        private int contactLabelPosition = -1;
    	private int loadingPosition = -1;
    	
    	private int frequentCount = 0;
    	private int contactCount = 0;
    	private int galCount = 0;
		
		public SuggestionCursor(String[] columnNames) {
			super(columnNames);
		}
		
		public synchronized void close() {
			super.close();
		}
        
        public synchronized boolean isClosed() {
        	return super.isClosed();
        }
        
        void setFrequentLabelPosition(int position) {
        	frequentLabelPosition = position;
        }
        
        int getFrequentLabelPosition() {
        	return frequentLabelPosition;
        }
        
        void setContactLabelPosition(int position) {
        	contactLabelPosition = position;
        }
        
        int getContactLabelPosition() {
        	return contactLabelPosition;
        }
        
        void setLoadingPosition(int position) {
        	loadingPosition = position;
        }
        
        int getLoadingPosition() {
        	return loadingPosition;
        }
        
        int getFrequentCount() {
        	return frequentCount;
        }
        
        int getContactCount() {
        	return contactCount;
        }
        
        int getGalCount() {
        	return galCount;
        }
        
        void setFrequentCount(int count) {
        	frequentCount = count;
        }
        
        void setContactCount(int count) {
        	contactCount = count;
        }
    }
    
    /**
     * Runs the Runnable carried by a what-100 message on the contact search thread and ignores
     * other codes; queued tasks therefore run one at a time, in order.
     */
    private static class SearchHandler extends Handler {
    	
    	public SearchHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    			case 100:
    			    Runnable doSearch = (Runnable)msg.obj;
				doSearch.run();
                            break;
    			default:
    			    break;
    		}
    	}
    }
    
    
    /**
     * This and the next two lookups return -1 when there is no cursor or it is not a
     * SuggestionCursor, which removes all virtual rows.
     */
    private int getFrequentSeparatorPosition() {
        int frequentSeparatorPosition = -1;
        Cursor cursor = getCursor();
        if (cursor instanceof SuggestionCursor) {
            frequentSeparatorPosition = ((SuggestionCursor) cursor).getFrequentLabelPosition();
        }
        return frequentSeparatorPosition;
    }

    private int getContactSeparatorPosition() {
        int contactSeparatorPosition = -1;
        Cursor cursor = getCursor();
        if (cursor instanceof SuggestionCursor) {
        	contactSeparatorPosition = ((SuggestionCursor) cursor).getContactLabelPosition();
        }
        return contactSeparatorPosition;
    }

    private int getLoadingPosition() {
        int loadingPosition = -1;
        Cursor cursor = getCursor();
        if (cursor instanceof SuggestionCursor) {
        	loadingPosition = ((SuggestionCursor) cursor).getLoadingPosition();
        }
        return loadingPosition;
    }

    /**
     * -1 is AdapterView's ignore type, so the list does not recycle the freshly built label and
     * spinner views.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getFrequentSeparatorPosition()|| position == getContactSeparatorPosition() || position == getLoadingPosition()) {
        	return -1;
        }
        return super.getItemViewType(position);
    }

	/**
	 * Virtual rows are built new on every call. The server-search row shows a spinner until
	 * galSearchDone and then a plain label; data rows are mapped to cursor positions before
	 * CursorAdapter.getView moves the cursor.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;        
        
        if (position == getFrequentSeparatorPosition()) {
        	HtcListItemSeparator separator = new HtcListItemSeparator(context);
        	view = separator;
        	separator.setText(0, context.getString(R.string.frequentLabel));
        } else if (position == getContactSeparatorPosition()) {
    	    HtcListItemSeparator separator = new HtcListItemSeparator(context);
        	view = separator;
        	separator.setText(0, context.getString(R.string.cache_list_contact));
        } else if (position == getLoadingPosition()) {
        	if (galSearchDone) {
        		HtcListItemSeparator separator = new HtcListItemSeparator(context);
            	view = separator;
            	separator.setText(0, context.getString(R.string.cache_list_distribution_list));
        	} else {
        	    view = inflater.inflate(R.layout.common_recipient_dropdown_separator, parent, false);
            	HtcListItem1LineCenteredText listItem = (HtcListItem1LineCenteredText) view.findViewById(R.id.loading_text);
            	listItem.setText(DeviceUtils.formatString(context, context.getString(R.string.cache_list_search_on_server)));
        		ProgressBar progressBar = new ProgressBar(context, null, R.attr.htcProgressBarStyleIndeterminateSmall);
        		progressBar.setIndeterminateDrawable(resources.getDrawable(R.drawable.progress_spinner));
        		progressBar.setVisibility(View.VISIBLE);
        		listItem.setView(progressBar);
        	}
	    } else {
	        int pos = toCursorPosition(position);
	        view = super.getView(pos, convertView, parent);
        }
        
    	return view;
    }
	
    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

	/**
	 * Label rows are never selectable; the server-search row is selectable only while its search
	 * has not finished.
	 */
	@Override
    public boolean isEnabled(int position) {
        return position != getFrequentSeparatorPosition()
                && position != getContactSeparatorPosition()
                && (position != getLoadingPosition() || (position == getLoadingPosition() && !galSearchDone));
    }
	
	/**
	 * Adds one for each virtual row present on top of the cursor's row count, e.g. 7 data rows
	 * with all three virtual rows give 10.
	 */
	@Override
    public int getCount() {
        int superCount = super.getCount();
        if (getFrequentSeparatorPosition() != -1) superCount++;
        if (getContactSeparatorPosition() != -1) superCount++;
        if (getLoadingPosition() != -1) superCount++;        
        
		return superCount;
    }
    
	/**
	 * Subtracts each virtual row that lies before position. With labels at 0 and 4 and loading at
	 * 9, position 5 becomes 5-2 = 3, the first contact row. Virtual positions themselves map to a
	 * neighbouring row, so callers check them first.
	 */
	public int toCursorPosition(int position) {
        int extra = 0;
        int frequentSeparatorPosition = getFrequentSeparatorPosition();
        int contactSeparatorPosition = getContactSeparatorPosition();
        int loadingPosition = getLoadingPosition();        
        if (frequentSeparatorPosition != -1 && position > frequentSeparatorPosition) extra++;
        if (contactSeparatorPosition != -1 && position > contactSeparatorPosition) extra++;
        if (loadingPosition != -1 && position > loadingPosition) extra++;      
        return position - extra;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(toCursorPosition(position));
    }

    /**
     * Virtual rows report id -1; data rows report their cursor id after position mapping.
     */
    @Override
    public long getItemId(int position) {
        return position != getFrequentSeparatorPosition()
                && position != getContactSeparatorPosition()
                && position != getLoadingPosition()
                ? super.getItemId(toCursorPosition(position)) : -1;
    }

    /**
     * Must precede queries and frequency calls; domain is derived from the account address and
     * used in formatAddress and every domain clause.
     */
    public void setAccount(Account account) {
    	accountAddress = account.getEmailAddress();
    	accountType = account.getAccountType();
    	domain = EcAccountUtil.getEmailDomain(accountAddress);
	}
    
    /**
     * Posted to the frequent-contact thread so the provider write stays off the caller's thread;
     * posted tasks run in posting order.
     */
    public void plusFrequency(String displayName, String email, long photoId) {
    	frequentHandler.post(new OwnerQueryRunnable(this, displayName, email, photoId));
	}
    
    public void removeFrequent(String email) {
    	frequentHandler.post(new OwnerQueryByNameRunnable(this, email));
    }
    
    /**
     * Sends what 1 to the frequent-contact thread; replyTo later receives a what-1 message whose
     * obj is an ArrayList of Bundles.
     */
    public void loadFrequentContacts(Handler replyTo) {
    	Message msg = frequentHandler.obtainMessage(1);
		msg.obj = replyTo;
		msg.sendToTarget();
    } 

    public void requestFrequentRefresh() {
    	frequentHandler.post(new OwnerRefreshRunnable(this));
    }
    
    /**
     * Update-then-insert: the frequency-plus URI targets this contact's email and, if no row
     * changed, a new row is inserted. Example: the first send to an address updates 0 rows, so it
     * is inserted with _frequency 1 plus the name, photo id and time already in values.
     */
    void handlePlusFrequency(String accountAddress, String accountType, String displayName, String email, long photoId) {
		ContentValues values = new ContentValues();
		values.put("_display_name", displayName);
		values.put("_photo_id", photoId);
		values.put("_time", System.currentTimeMillis());
        
        if (debug) {
        	Logger.info("EmailAddressAdapter", "handlePlusFrequency> update - " + accountType + ", " + photoId);   	
        }
        
        DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> accountAddress: ", accountAddress);
        DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> displayName: ", displayName);
        DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> email: ", email);
        
        // get uri for contentResolver update
        Uri updateFreqUri = buildFrequencyUri(MailProviderContract.frequentContactUpdateFrequencyPlus, accountAddress, accountType, null, email);
		
		// update frequency if record exists first
		if(context.getContentResolver().update(updateFreqUri, values, null, null) == 0) {

			// otherwise, insert a new record
			values.put("_email", email);
			// Added only for the insert, so an update never changes the stored email or resets the
			// count.
			values.put("_frequency", 1);

			if (debug) {
	        	Logger.info("EmailAddressAdapter", "handlePlusFrequency> insert - " + accountType + ", " + photoId);   	
	        }
			
			DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> accountAddress: ", accountAddress);
	        DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> displayName: ", displayName);
	        DeviceUtils.logValue("EmailAddressAdapter", "handlePlusFrequency> email: ", email);
	        
	        Uri insertFreqUri = buildFrequencyUri(MailProviderContract.frequentContactInsert, accountAddress, accountType, null, null);

			// first time to insert this contact
			context.getContentResolver().insert(insertFreqUri, values);
		}
	}

	/**
	 * Sends empty values; the decrement is chosen by the URI alone.
	 */
	void handleMinusFrequency(String accountAddress, String accountType, String email) {
		if (debug) {
        	Logger.info("EmailAddressAdapter", "handleMinusFrequency> update - " + accountType);   	
        }
		
		DeviceUtils.logValue("EmailAddressAdapter", "handleMinusFrequency> accountAddress: ", accountAddress);
        DeviceUtils.logValue("EmailAddressAdapter", "handleMinusFrequency> email: ", email);
 
        Uri updateFreqUri = buildFrequencyUri(MailProviderContract.frequentContactUpdateFrequencyMinus, accountAddress, accountType, null, email);

		// decrease the frequency of this contact
		context.getContentResolver().update(updateFreqUri, new ContentValues(), null, null);
	}
	
	/**
	 * Deletes every frequent row of the account, then tells the list to refresh.
	 */
	void handleClearFrequentList(String accountAddress, String accountType) {
		if (debug) {
        	Logger.info("EmailAddressAdapter", "handleClearFrequentList: clearFrequentList - " + accountAddress + ": " + accountType);   	
        }
		
		Uri deleteFreqUri = buildFrequencyUri(MailProviderContract.frequentContactDelete, accountAddress, accountType,  null, null);
		context.getContentResolver().delete(deleteFreqUri, null, null);
		notifyDataSetChanged();
	}
	
	/**
	 * Inner handler on the frequent-contact thread. It reads accountAddress, accountType and
	 * domain when each message runs, so a later setAccount affects loads that are still queued.
	 */
	private class FrequentContactHandler extends Handler {
		
		public FrequentContactHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Handler replyTo = (Handler) msg.obj;
				Cursor cursor = null;
				String[] queryColumns = {
					"_display_name",
					"_photo_id",
					"_email",
				};
				
				// Top frequent contacts of the account; the Bundles use contact-style keys, with
				// same-domain entries first and the rest after them.
				Uri queryFreqUri = buildFrequencyUri(MailProviderContract.frequentContactQueryTop, accountAddress, accountType, null, null);
				cursor = context.getContentResolver().query(queryFreqUri, queryColumns, null, null, null);
				
				ArrayList<Bundle> list = new ArrayList<Bundle>();
				
				if (cursor != null) {
					int displayNameIdx = cursor.getColumnIndexOrThrow("_display_name");
					int photoIdIdx = cursor.getColumnIndexOrThrow("_photo_id");
					int emailIdx = cursor.getColumnIndexOrThrow("_email");
					ArrayList<Bundle> nonDomainList = new ArrayList<Bundle>();
					
					while (cursor.moveToNext()) {
						String email = cursor.getString(emailIdx);
						 
						Bundle recipient = new Bundle();
						recipient.putString("display_name", cursor.getString(displayNameIdx));
						recipient.putLong("photo_id", cursor.getLong(photoIdIdx));
						recipient.putString("data1", email);
						recipient.putString("mimetype", "vnd.android.cursor.item/email_v2");
						
						if (DeviceUtils.isSameDomain(email, domain)) {
							list.add(recipient);
						} else {
							nonDomainList.add(recipient);
						}
					}
					
					list.addAll(nonDomainList);
					cursor.close();
				}
				
				// Load requests queued while this one ran are dropped, and only this replyTo gets
				// an answer.
				if (frequentHandler.hasMessages(1)) {
					frequentHandler.removeMessages(1);
				}
				
				// A null provider cursor still produces a reply, with an empty list.
				Message reply = replyTo.obtainMessage(1);
				reply.obj = list;
				reply.sendToTarget();
				break;
			default:
			    if (debug )
				Logger.info("EmailAddressAdapter", "Unkonw message - " + msg.what);
			}
		}
		
	}
	
	/**
	 * Adds account parameters, plus filter and contactEmail only when non-null; Uri.Builder
	 * encodes each value. Example: base?accountAddress=a&accountType=t&filter=q.
	 */
	public static Uri buildFrequencyUri(Uri baseUri, String accountAddress, String accountType, String queryStr, String contactEmail) {
        Uri.Builder b = baseUri.buildUpon();
        b.appendQueryParameter("accountAddress", accountAddress);
        b.appendQueryParameter("accountType", accountType);

        if (queryStr != null) {
            b.appendQueryParameter("filter", queryStr);
        }
        
        if (contactEmail != null) {
            b.appendQueryParameter("contactEmail", contactEmail);
        }
        
        return b.build();
    }
	
	/**
	 * Quits all three loopers; messages posted to these handlers afterwards are not delivered and
	 * post returns false.
	 */
	public void releaseHandlers() {
		if (galSearchHandler != null) {
			galSearchHandler.getLooper().quit();
		}
		
		if (contactSearchHandler != null) {
			contactSearchHandler.getLooper().quit();
		}
		
		if (frequentHandler != null) {
			frequentHandler.getLooper().quit();
		}
	}
	
}
