/*
 * Answers device-wipe data queries in two hops. When the ADW customization is on, onReceive
 * re-targets any broadcast with a non-empty action to MailIntentService and keeps the original
 * action under ORI_ACTION. handleDeviceWipeQuery takes such a forwarded intent and acts only on
 * the QUERY_DATA_MAIL action. It counts rows in the accounts or messages table, chosen by the
 * QUERY extra. sendQueryResult then inserts the query ID, query and result as one row into the
 * device-wipe data provider.
 */
package com.htc.android.mail.mailservice;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailAccountCustomization;

/**
 * Device wipe broadcast dispatcher.
 * Forwards received broadcasts to MailIntentService, which answers the
 * device wipe data queries.
 */
public class AttDeviceWipeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// With the customization off, the broadcast is dropped and nothing reaches the service.
		if (MailAccountCustomization.isAdwEnabled() == false) {
			if (DebugFlags.DEBUG) {
                Logger.info("AttDeviceWipeReceiver", "onReceive > ADW cust is disable");
            }
			return;
		}

		String action = intent.getAction();
		if (DebugFlags.DEBUG) {
            Logger.info("AttDeviceWipeReceiver", "onReceive > " + action);
        }

		if (!TextUtils.isEmpty(action)) {
			// The received intent itself is reused, so extras such as QUERY_ID and QUERY travel
			// with it to the service. Its action is replaced, which is why the original is saved
			// in ORI_ACTION.
			intent.setClass(context, MailIntentService.class);
			intent.setAction("com.htc.android.mail.mailservice.MailIntentService.ACTION_DEVICE_WIPE_BROADCAST_RECEIVED");
			intent.putExtra("ORI_ACTION", action);
			context.startService(intent);
		}
		if (DebugFlags.DEBUG) {
            Logger.info("AttDeviceWipeReceiver", "onReceive <");
        }
	}

	public static void handleDeviceWipeQuery(Context context, Intent intent) 
	{
		if (intent == null) return;
		String action = intent.getStringExtra("ORI_ACTION");
		if (action == null) return;
        
		if (DebugFlags.DEBUG) {
            Logger.info("AttDeviceWipeReceiver", "action : " + action);
        }
        
		if (action.equals("com.htc.devicewipe.action.QUERY_DATA_MAIL")) {
			String queryId = intent.getStringExtra("QUERY_ID");
			String query = intent.getStringExtra("QUERY");
			// An unrecognised query is still answered, with an empty result string.
			String result = "";
			if ("MAILACT=NR".equals(query)) {
				// MAILACT=NR asks for the account count and MAIL=NR for the message count. Each
				// count is sent back as a decimal string, so 3 accounts gives "3".
				result = Integer.toString(queryRowCount(context, MailProviderContract.accounts));
			} else if ("MAIL=NR".equals(query)) {
				result = Integer.toString(queryRowCount(context, MailProviderContract.messages));
			}
			sendQueryResult(context, queryId, query, result);
		}
	}
	
	private static int queryRowCount(Context context, Uri uri) 
	{
		int rowCount = 0;
		Cursor cursor = null;
		if (context != null && uri != null) {
			try {
				// Projecting count(_id) makes the provider return one row whose first column is
				// the number of rows.
				cursor = context.getContentResolver().query(uri, new String[] {"count(_id)"}, null, null, null);
				if (cursor != null) {
					// A thrown exception, a null cursor or an empty cursor all leave the count at
					// 0, so a failed query looks the same as an empty table.
					if (cursor.getCount() > 0 && cursor.moveToNext()) {
						rowCount = cursor.getInt(0);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rowCount;
	}
	
	private static void sendQueryResult(Context context, String queryId, String query, String result) 
	{
		// A null context is only logged, and no result row is written.
		if (context == null) {
			if (DebugFlags.DEBUG) {
	            Logger.info("AttDeviceWipeReceiver", "Null context.");
	        }
			return;
		} else {
			if (DebugFlags.DEBUG) {
	            Logger.info("AttDeviceWipeReceiver", "Query ID     :  " + queryId);
	            Logger.info("AttDeviceWipeReceiver", "Query Demand :  " + query);
	            Logger.info("AttDeviceWipeReceiver", "Query Result :  " + result);
	        }
		}

		Uri resUri = null;
		Uri dataUri = Uri.parse("content://com.htc.devicewipe.provider.data");
		
		ContentValues values = new ContentValues();
		values.put("QUERY_ID", queryId);
		values.put("QUERY", query);
		values.put("RESULT", result);
		
		try {
			// Exceptions from the insert are caught and printed. resUri then stays null, which
			// only shows up in the debug log.
			resUri = context.getContentResolver().insert(dataUri, values);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (DebugFlags.DEBUG) {
				if (resUri == null) {
					Logger.info("AttDeviceWipeReceiver", "resUri is null.");	
				} else {
					Logger.info("AttDeviceWipeReceiver", "resUri : " + resUri.toString());
				}
			}
		}
	}
}
