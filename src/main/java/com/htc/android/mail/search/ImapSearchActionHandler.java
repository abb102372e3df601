/*
 * Passes activity callbacks to a ServerSearchHelper built with this object as its callback, and
 * acts on the helper's results by starting activities. Opening a found message starts
 * ReadThreadActivity for a result, with the search's id URI, filter and a newest-first sort.
 * Compose commands start ComposeActivity, marked as coming from the server search view. Pausing
 * only suspends the helper's observer.
 */
package com.htc.android.mail.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.activity.ReadThreadActivity;

public class ImapSearchActionHandler implements ActivityEvents, SearchResultCallback {
	
	private static boolean debug = DebugFlags.DEBUG;
    private ServerSearchHelper delegate;
    private MailActivity activity;


	public ImapSearchActionHandler(MailActivity mailActivity, Account account) {
		delegate = new ServerSearchHelper(mailActivity, account, this);
		activity = mailActivity;
    }
    
	public void onCreate(Bundle savedInstanceState) {
		delegate.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		delegate.saveState(outState);
	}
	
	public void onResume() {
	   delegate.onResume();
	}

	public void onPause() {
	   delegate.suspendObserver();
	   
	}
	
	public void onDestroy() {
	  delegate.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	  delegate.onConfigurationChanged(newConfig);
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         delegate.onActivityResult(requestCode, resultCode, data);
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return delegate.onKeyDown(keyCode, event);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		delegate.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		// An options-menu item goes to the helper's onContextItemSelected, not to a separate
		// options handler.
		return delegate.onContextItemSelected(item);
	}
	
	/**
	 * No row data is read, so forwards from this handler never take a meeting path.
	 */
	public void onCursorLoaded(Cursor cursor) {
		
		
	}

	@Override
	public void onItemOpened(long id, long accId, Uri messageIdsUri, String where) {

		String strIdUri = "content://mail/messages/" + id;
        Uri uri = Uri.parse(strIdUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri,activity, ReadThreadActivity.class);
        intent.putExtra("accountID",accId);
    	intent.putExtra("messageIdsUriStr",messageIdsUri);
    	intent.putExtra("where",where);
    	intent.putExtra("sortRule", "_internaldate DESC");
    	intent.putExtra("FromSearchSvrMailView", true);
    	// The reader's result comes back through onActivityResult, which passes request code 4 on
    	// to the helper.
    	activity.startActivityForResult(intent, 4);
	}

	@Override
	public void onSearchStateChanged(long messageID, long accId, int cmoseCmd) {
		if(debug)
			Logger.debug("ImapSearch", "composeMessage>" + messageID);
		Uri uri = Uri.parse("content://mail/messages/" + messageID);
		Intent i = new Intent(Intent.ACTION_MAIN,uri,activity, ComposeActivity.class);

		i.putExtra("accountID",accId);
		i.putExtra("id",messageID);
		i.putExtra("FromSearchSvrMailView", true);
		if(debug)
			Logger.debug("ImapSearch", "composeMessage> itemId: " + cmoseCmd);

		// Command codes: 2 reply, 3 reply all, 4 forward. Any other value starts ComposeActivity
		// without a cmd extra.
		switch(cmoseCmd){
		case 2:
			i.putExtra("cmd","reply");
			break;
		case 3:
			i.putExtra("cmd","replyall");
			break;
		case 4:
			i.putExtra("cmd","forward");
			break;
		}
		activity.startActivity(i);

	}

}
