package com.htc.android.mail.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.htc.android.mail.MailServiceBase.PendingIdSet;
import com.htc.android.mail.util.IdPositionMap;

/**
 * excluded holds underlying row positions in ascending order without duplicates; onMove depends on
 * that order to map a visible position to a real row.
 */
public class ExcludingCursor extends GroupCursor {
    // This cursor uses an excluded index list to keep track of rows that have been removed.

    public ExcludingCursor(Cursor cursor) {
        super(cursor);
    }

    // If the id exists in this cursor it's removed from the cursor and its position is
    // added to the excluded list.
    @Override
    public boolean excludeId(long id) {
        boolean removed = false;
        if (idPositions != null) {
            // -1 in idPositions means the id is unknown or already excluded, so excluding it twice
            // does not change the count.
            final int index = (int)idPositions.get(id, -1L);
            if (index != -1) {
                idPositions.put(id, -1L);

                // Put the item in the excluded list
                int pos = 0;
                boolean canAdd = true;
                // Finds the sorted insertion point, e.g. excluded [2,5] with index 4 gives pos 1,
                // which results in [2,4,5].
                for (Integer ex : this.excluded) {
                    if (index < ex) {
                        break;
                    }
                    if (index == ex) {
                        canAdd = false;
                        break;
                    }
                    pos++;
                }
                if (canAdd) {
                    excludedCount++;
                    this.excluded.add(pos, index);
                    int shift = index - pos;
                }

                // Resets the position because the visible positions after the removed row shift
                // down by one.
                position = -1;

                // Clear the current position on the cursor so it requeries
                cursor.moveToPosition(-1);
                return true;
            }
        }
        return removed;
    }

    @Override
    public void excludeIds(PendingIdSet pending) {
        if (pending != null) {
            long[] ids = pending.getIds();

            for(int i = 0; i < ids.length; i++)
                excludeId(ids[i]);
        }
    }

    @Override
    public void includeIds(PendingIdSet pending) {
        // Excluded rows are never restored, so updateIds amounts to excludeIds.
        return;
    }

    @Override
    public void updateIds(PendingIdSet pending) {
        excludeIds(pending);
    }

    @Override
    public void rebuildIdMap() {
        final int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);

        // First step is to rebuild our index->long id map.
        cursor.moveToPosition(-1); // reset the cursor to before first
        int index = 0;
        // Positions are raw positions in the underlying cursor, which match the values stored in
        // excluded.
        idPositions = new IdPositionMap(cursor.getCount());
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(idColumn);
            idPositions.put(id, index);
            index++;
        }
        cursor.moveToPosition(-1); // reset the cursor
    }

    @Override
    public int getCount() {
        // Clamped at 0 in case exclusions outnumber the rows of a cursor that has since shrunk.
        int count = cursor.getCount() - excludedCount;
        if (count < 0) {
            count = 0;
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean res = false;
        if (cursor != null) {
            // Each excluded position at or below the running position skips one row, e.g. excluded
            // [1,3] maps visible 2 to raw 4.
            int pos = newPosition;
            for (Integer ex : this.excluded) {
                if (pos >= ex) {
                    pos++;
                } else {
                    // We haven't gotten to the point where we've gone past the point of the
                    // cursor so we can skip the rest of the array.
                    break;
                }
            }

            res = cursor.moveToPosition(pos);
        }
        return res;
    }

    @Override
    public int getType(int columnIndex) {
        return cursor.getType(columnIndex);
    }
}
