/*
 * Accepts files last modified more than maxAgeMillis before the time of each accept call; with a
 * one-day age, a file modified two days ago is accepted.
 */
package com.htc.android.mail.eassvc.core;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

class ExpiredFileFilter implements FileFilter {
    final SyncManager owner;
    final long maxAgeMillis;

    ExpiredFileFilter(SyncManager owner, long maxAgeMillis) {
        this.owner = owner;
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public boolean accept(File file) {
        long now = new Date().getTime();
        return file.lastModified() < now - maxAgeMillis;
    }
}
