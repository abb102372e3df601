package com.htc.android.mail.util;

import android.os.Environment;

import java.io.File;

/**
 * Storage places the mail app can save files to.
 */
public class StorageInfo {

    /**
     * One storage volume: the phone's own storage or an external card.
     */
    public static class StorageVolume {
        public final int storageId;
        public final boolean external;
        public final boolean emulated;
        /** Mount state, one of the Environment.MEDIA_* values. */
        public final String state;
        public final String description;
        private String path;
        private File directory;

        public StorageVolume(int storageId, String path, boolean external, boolean emulated,
                String state, String description) {
            this.storageId = storageId;
            // setDirectory can replace this path later.
            this.path = path;
            this.external = external;
            this.emulated = emulated;
            this.state = state;
            this.description = description;
        }

        public boolean isExternalStorage() {
            return external;
        }

        public String getPath() {
            return path;
        }

        public void setDirectory(File directory) {
            this.directory = directory;
            // setDirectory(null) clears the directory but keeps the old path.
            if (directory != null) {
                this.path = directory.getPath();
            }
        }

        /** A volume can be written while it is mounted read-write. */
        public boolean isAvailable() {
            // A null state and MEDIA_MOUNTED_READ_ONLY both count as unavailable.
            return Environment.MEDIA_MOUNTED.equals(state);
        }
    }
}
