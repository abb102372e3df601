/*
 * An activity with no layout that only finishes as soon as it is created. When debug logging is
 * on, it first logs a warning that it should not be started.
 */
package com.htc.android.mail.activity.permission;

import android.app.Activity;
import android.os.Bundle;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

public class GetDefaultEmailPermActivity extends Activity {

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        if (DebugFlags.debugLog) Logger.warn("GetDefaultEmailPermActivity", "onCreate(), it's fake activity used to get Email default permission, should not be created.");
	        finish();
	    }
}
