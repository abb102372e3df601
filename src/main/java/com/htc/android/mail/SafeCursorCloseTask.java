/*
 * Runnable that closes its cursor only when the cursor is non-null and not yet closed, so running
 * it twice does no harm.
 */
package com.htc.android.mail;

import android.database.Cursor;

class SafeCursorCloseTask implements Runnable{
	
	MailListFragment.MailQueryHandler owner = null;
	private Cursor cursor = null;
	
	SafeCursorCloseTask(MailListFragment.MailQueryHandler h,Cursor c){
		owner = h;
		cursor = c;
	}
	
	@Override
	public void run(){
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
}
