/*
 * Orders EASLastSyncInfo objects by ascending lastSyncTime, so earlier syncs sort first; the raw
 * compare casts both arguments, so other types throw ClassCastException.
 */
package com.htc.android.mail.eassvc.account;

import com.htc.android.mail.eassvc.pim.EASLastSyncInfo;

import java.util.Comparator;

final class LastSyncComparator implements Comparator {

    public int compare(Object obj, Object obj1) {
        return compareLastSync((EASLastSyncInfo)obj, (EASLastSyncInfo)obj1);
    }

    public int compareLastSync(EASLastSyncInfo lastSync0, EASLastSyncInfo lastSync1) {
        return Long.valueOf(lastSync0.lastSyncTime).compareTo(Long.valueOf(lastSync1.lastSyncTime));
    }

    LastSyncComparator() {
    }
}
