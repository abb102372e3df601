package com.htc.android.mail.util;

import java.io.File;
import java.io.FileFilter;

final class OldFileFilter implements FileFilter {
    // accepts files last modified at least three days ago
    @Override
    public boolean accept(File pathname) {
        // 259200000 ms is 3 * 24 * 60 * 60 * 1000. Directories are always rejected. A file with a
        // future timestamp gives a negative age and is rejected.
        return !pathname.isDirectory() && System.currentTimeMillis() - pathname.lastModified() >= 259200000L;
    }
}
