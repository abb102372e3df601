/*
 * When debug logging is on, logs how many milliseconds passed since directoryConnector's startTime
 * once the connection test task runs.
 */
package com.htc.android.mail.mailservice;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class ConnectionTestListener implements ServiceProxy2.Task {
	@Override
    public void execute () {
       	if (MailSettings.debugLog)
       		Logger.e ("DirectoryServiceProxy", "Connection test succeeded in " + (System.currentTimeMillis() - directoryConnector.startTime) + "ms");
    }
	ServiceProxy2 directoryConnector;
};
