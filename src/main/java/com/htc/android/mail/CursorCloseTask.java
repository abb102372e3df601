/*
 * Runnable that keeps a cursor and its adapter and closes the cursor whenever the task runs.
 */
package com.htc.android.mail;

import android.database.Cursor;

class CursorCloseTask implements Runnable{
	
	MailListFragment.MessageCursorAdapter owner = null;
	private Cursor cursor = null;
	
	CursorCloseTask(MailListFragment.MessageCursorAdapter a, Cursor c){
		owner = a;
		cursor = c;
	}
	
	@Override
	public void run(){
		cursor.close();
	}
}
