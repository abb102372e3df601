/*
 * Lists Activity lifecycle, key, menu and result callbacks so an activity can forward them to a
 * handler object. EasSearchActionHandler and ImapSearchActionHandler implement it by passing the
 * calls on to a ServerSearchHelper.
 */
package com.htc.android.mail.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

public interface ActivityEvents {
	public void onResume();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onConfigurationChanged(Configuration newConfig);
	public void onCreate(Bundle savedInstanceState);
	public void onSaveInstanceState(Bundle outState);
	public boolean onKeyDown(int keyCode, KeyEvent event);
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	public boolean onOptionsItemSelected(MenuItem item);
	public void onPause();
	public void onDestroy();
}
