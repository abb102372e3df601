// Stand-in for the device maker's storage directory helper (com.htc.lib1.storage.StorageDirectories): the phone storage
// is the primary shared storage; the external storages are the roots of the other (removable) volumes.
package com.htc.lib1.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageDirectories {

    private StorageDirectories() {
    }

    public static File getPhoneStorageDir(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /** The roots of the removable volumes, found from the app's own directory on each of them. */
    public static File[] getExternalStorageDirs(Context context) {
        List<File> roots = new ArrayList<File>();
        File[] appDirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < appDirs.length; i++) {
            File dir = appDirs[i];
            if (dir == null) continue;
            // <root>/Android/data/<package>/files: the root lies four levels up.
            File root = dir.getParentFile();
            for (int up = 0; up < 3 && root != null; up++) root = root.getParentFile();
            if (root != null) roots.add(root);
        }
        return roots.toArray(new File[0]);
    }
}
