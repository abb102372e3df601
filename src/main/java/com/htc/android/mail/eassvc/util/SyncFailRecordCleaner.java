/*
 * Queries a content provider for failed sync records chosen by a caller-supplied
 * FailRecordColumns, either gathering and deleting every match or looking up one id by key value.
 * Both queries append the selection suffix to their filter, and every call uses the uri, context
 * and columns given at construction.
 */
package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;

public class SyncFailRecordCleaner {
	
	/**
	 * The suffix is concatenated directly after getSelection() and after the key filter, so it
	 * must carry its own joining operator and spacing.
	 */
	public static interface FailRecordColumns {
		public String getIdColumn();
		public String getKeyColumn();
		public String getSelection();
		public String getSelectionSuffix();
	}
	
	private Uri uri;
	private ExchangeAccount account;
	private Context context;
	private FailRecordColumns columns;
	
	public SyncFailRecordCleaner(Context context, Uri uri, ExchangeAccount account, FailRecordColumns columns) {
		this.context = context;
		this.uri = uri;
		this.account = account;
		this.columns = columns;
	}
	
	public void reset() {
	}
	
	public void release() {
	}
	
	/**
	 * Collects the ids of all failed records as a comma-separated list, then deletes those records.
	 */
	public String collectAndDeleteFailRecords() {
		// Stays null when the cursor is null or empty; ids 3 and 7 yield "3,7".
		String result = null;
		Cursor c = context.getContentResolver().query(uri, 
				new String[] {
			columns.getIdColumn()
		},
		columns.getSelection() + columns.getSelectionSuffix(), 
		null, 
		null);
		try {
			if(c != null) {
				if(c.moveToFirst()) {
					for(int i = 0; i < c.getCount(); i++) {
						int columnIndex = c.getColumnIndexOrThrow(columns.getIdColumn());
						String value = c.getString(columnIndex);
						if(result == null) { result = value; }
						else { result += ","+value; }
						c.moveToNext();
					}
				}
			}
		} finally {
			if(c != null) { c.close(); }
		}
		// Runs even when the query gave no cursor, using the same selection as the query.
		int ret = context.getContentResolver().delete(uri, 
				columns.getSelection() + columns.getSelectionSuffix(), null);
		if(ret > 0) {
			EasLog.info("SyncTrackManager", "cleanSyncFailRecord(): delete " + ret + " items.");
		}
		return result;
	}
	
	public String findColumnValue(String keyValue) {
		String colName = null;
		
		Cursor c = context.getContentResolver().query(uri,
				new String[] {
					columns.getIdColumn()
				},
				columns.getKeyColumn() + "=?" 
				+ columns.getSelectionSuffix(), 
				new String[] { keyValue }, 
				null);
		try {
			if(c != null) {
				if(c.moveToFirst()) {
					// Only the first matching row's id is returned.
					colName = c.getString(c.getColumnIndexOrThrow(columns.getIdColumn()));
				}
			}
		} finally {
			if(c != null) { c.close(); }
		}
		
		return colName;
	}

	public Uri getUri() {
		return uri;
	}
	
}
