/*
 * Preference screen that tells BackupManager the app's data changed on every creation, which asks
 * the system to schedule a backup.
 */
package com.htc.android.mail;

import android.app.backup.BackupManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BackupAgentTest extends PreferenceActivity {

    private BackupManager mBackupManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackupManager = new BackupManager(getBaseContext());
        mBackupManager.dataChanged();
    }
}
