/*
 * Resets the owning GroupCursor's position to -1 whenever the wrapped cursor reports a change or
 * an invalidation, so the next move starts from before the first row.
 */
package com.htc.android.mail.database;

import android.database.DataSetObserver;
import android.util.Log;

class CursorDataSetObserver extends DataSetObserver {
    final GroupCursor groupCursor;

    CursorDataSetObserver(GroupCursor groupCursor) {
        this.groupCursor = groupCursor;
    }

    @Override
    public void onChanged() {
        Log.v("AbstractMailCursor", "DateSet onChanged");        
        groupCursor.position = -1;
    }

    @Override
    public void onInvalidated() {
        groupCursor.position = -1;
    }
}
