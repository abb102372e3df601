/*
 * Runs on a worker thread and turns the viewer's source URI into an imported message that the
 * detail view then opens. Attachment-provider part URIs are remapped onto the mail provider's
 * parts table and their account is looked up; other URIs that reach this app's own files or
 * providers are refused. The stream is parsed as MIME and passed to MimeViewer.importMessage.
 * Failures post message 101, which ViewerHandler turns into the error dialog.
 */
package com.htc.android.mail.mimemessage;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.common.mime.MailMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

class MessageLoader implements Runnable {
	final ViewerHandler handler;

	MessageLoader(ViewerHandler that) {
		this.handler = that;
	}

	/**
	 * Returns true for a file path inside the app's data directory or a content authority served
	 * by this package. A null path or authority, or a path that cannot be canonicalized, also
	 * returns true; other schemes return false.
	 */
	private boolean isPrivateToApp(Uri uri) {
		Context context = handler.viewer.getApplicationContext();
		String scheme = uri.getScheme();
		if ("file".equalsIgnoreCase(scheme)) {
			String path = uri.getPath();
			if (path == null)
				return true;
			try {
				String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				// Canonical paths resolve ".." and links first; the separator check keeps a
				// sibling such as /data/data/app2 from matching /data/data/app, while
				// /data/data/app/files/x matches.
				return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				return true;
			}
		}
		if ("content".equalsIgnoreCase(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null)
				return true;
			ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
			return info != null && context.getPackageName().equals(info.packageName);
		}
		return false;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		BufferedInputStream input = null;
		long accountId = -1;
		try {
			MailMessage message;
			try {
				Uri parts = null;
				
				if (handler.viewer.sourceUri.toString().startsWith("content://com.htc.android.mail.attachmentprovider/parts/")==true) {
					parts = MailProviderContract.parts;
				} else {
					if (MailSettings.debugLog)
						Logger.debug("MimeViewer","Wrong uri: " + handler.viewer.sourceUri.toString());
					if (isPrivateToApp(handler.viewer.sourceUri)) {
						handler.sendMessage(handler.obtainMessage(101));
						return;
					}
				}
				
				if(parts != null) {
					// The viewer's sourceUri is replaced with the same trailing id on the parts
					// table, so the stream below is opened from the rebuilt URI.
					handler.viewer.sourceUri = ContentUris.withAppendedId(parts,ContentUris.parseId(handler.viewer.sourceUri));
					// query message account id
					cursor = handler.viewer.getApplicationContext().getContentResolver().query(handler.viewer.sourceUri, new String[]{"_account"}, null, null, null);
					if(cursor != null){
						if(cursor.moveToNext()){
							accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_account"));
							
							if(MailSettings.debugLog)
								Logger.debug("MimeViewer", "Use account id:"+accountId+","+handler.viewer.sourceUri);
						}else
							accountId = -1;
					}
				}
			} catch (Exception e) {
				// Lookup failures are only printed; parsing still proceeds with accountId left at
				// -1.
				e.printStackTrace();
			} finally {
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
			}
			
			// the message is read even when the account lookup did not succeed
			message = new MailMessage(handler.viewer.getApplicationContext());
			input = new BufferedInputStream(handler.viewer.getApplicationContext().getContentResolver().openInputStream(handler.viewer.sourceUri));
			message.parse(input);

			// Import message into database
			handler.viewer.importedUri = handler.viewer.importMessage(message);
			if (handler.viewer.importedUri != null) {
				try{
					// TempMessageCleaner later decrements this count of 1 and deletes the message
					// when it reaches zero.
					SharedPreferencesUtil.setTempMessageCount(handler.viewer.getApplicationContext(), handler.viewer.importedUri.toString(), 1);
					
					// launch detail view
					Intent intent = new Intent(Intent.ACTION_VIEW,handler.viewer.importedUri);
					intent.putExtra("fromViewer", true);
					
					// An id of -1 (no lookup or no row) or 0 falls back to the account in use from
					// preferences; if that is 0 too, no extra is added.
					if(accountId !=-1 && accountId !=0)
						intent.putExtra("accountID", accountId);
					else 
						if(SharedPreferencesUtil.getUsingAccount(handler.viewer.getApplicationContext())!=0)
							intent.putExtra("accountID", SharedPreferencesUtil.getUsingAccount(handler.viewer.getApplicationContext()));
					
					// Request code 1 is matched in MimeViewer.onActivityResult, which finishes the
					// viewer when the detail view returns.
					handler.viewer.startActivityForResult(intent, 1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(101));
		} finally {
			if(input!=null)
				try{
					input.close();
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}
}
