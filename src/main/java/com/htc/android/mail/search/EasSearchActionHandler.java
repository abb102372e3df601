/*
 * Forwards activity callbacks to a ServerSearchHelper built with this object as its result
 * callback, and turns the helper's results into screens. Opening a found message shows it in
 * ReadThreadActivity, and a reply, reply-all or forward command opens ComposeActivity. Unlike the
 * IMAP handler, it records whether the last loaded row is a meeting, so forwarding that message
 * becomes a meeting forward. The flag is only current if onCursorLoaded ran before
 * onSearchStateChanged.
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

public class EasSearchActionHandler implements ActivityEvents, SearchResultCallback {

	private static boolean debug = DebugFlags.DEBUG;
    private ServerSearchHelper delegate;
    private MailActivity activity;
    /**
     * Set from the row given to the last onCursorLoaded call; false until then.
     */
    private boolean isMeeting;

    public EasSearchActionHandler(MailActivity mailActivity, Account account) {
    	delegate = new ServerSearchHelper(mailActivity, account, this);
    	activity = mailActivity;
    }
    
	public void onCreate(Bundle savedInstanceState) {
		delegate.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState) {
		delegate.saveState(outState);
	}

	/**
	 * Resume calls the helper's onResume() and pause suspends its observer; both handlers map them
	 * this same way.
	 */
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

	@Override
	public void onCursorLoaded(Cursor cursor) {
		if(cursor == null){
			if (debug)
				Logger.debug("EasSearch", "onCreateContextMenu null>");
		}
		else{
			// Reads the current row; if no column "_messageClassInt" exists, this throws.
			// isMeeting follows the most recently loaded row, so forwards match that message.
			int messageClassInt = cursor.getInt(cursor.getColumnIndexOrThrow("_messageClassInt"));
			// message class 6 marks a meeting
			isMeeting = (messageClassInt == 6);
		}
		
	}

	@Override
	public void onItemOpened(long id, long accId, Uri messageIdsUri, String where) {
		// The reader gets the message URI built from the row id, plus the search's id URI, its
		// filter and a newest-first sort rule.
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
			Logger.debug("EasSearch", "composeMessage>" + messageID);
		Uri uri = Uri.parse("content://mail/messages/" + messageID);
		Intent i = new Intent(Intent.ACTION_MAIN,uri,activity, ComposeActivity.class);

		i.putExtra("accountID",accId);
		i.putExtra("id",messageID);
		i.putExtra("FromSearchSvrMailView", true);
		if(debug)
			Logger.debug("EasSearch", "composeMessage> itemId: " + cmoseCmd);

		// For example, cmoseCmd 3 sets cmd "replyall". Any value other than 2, 3 or 4 sets no cmd
		// but still starts ComposeActivity.
		switch(cmoseCmd){
		case 2:
			i.putExtra("cmd","reply");
			break;
		case 3:
			i.putExtra("cmd","replyall");
			break;
		case 4:
    		// Meeting forwards also carry meetingView true and meetingResp "4".
    		if (isMeeting) {
    			// forward meetings
    			i.putExtra("cmd", "forwardMeeting");
    			i.putExtra("meetingView", isMeeting);
    			i.putExtra("meetingResp","4");
        	}
    		else{
    			i.putExtra("cmd","forward");
    		}
			break;
		}
		activity.startActivity(i);
	}

}
