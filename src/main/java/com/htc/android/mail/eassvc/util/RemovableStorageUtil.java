package com.htc.android.mail.eassvc.util;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * Removable storage of the device.
 */
public class RemovableStorageUtil {
    /** Whether the device has a removable storage volume (an SD card slot). */
    public static boolean hasRemovableSlot(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Without a StorageManager the device counts as having no slot.
        if (sm == null) {
            return false;
        }
        // Only isRemovable is tested; the mount state of a volume is not checked.
        for (StorageVolume v : sm.getStorageVolumes()) {
            if (v.isRemovable()) {
                return true;
            }
        }
        return false;
    }
}
