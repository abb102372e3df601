/*
 * Hides some rows of a wrapped message cursor and counts the read rows of each thread group.
 * prepareIdToPosMap scans the underlying rows once, mapping each _id to its row and, for thread
 * lists, counting the rows with a nonzero _read per _group. setMessageStatus then turns the
 * pending-delete ids into underlying rows through that map, so it must run after the map is built.
 * It keeps the row list of the rows left, and every position override reads that list.
 */
package com.htc.android.mail.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.htc.android.mail.MailServiceBase.PendingIdSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A message-list cursor that hides the messages whose delete is pending, and counts the read
 * messages of each conversation (_group) of a thread list.
 */
public class MailCursor extends CursorWrapper {

    /**
     * Keys are _id values and values are underlying row numbers. A duplicate _id keeps its last
     * row.
     */
    private final HashMap<Long, Integer> idToPosition = new HashMap<Long, Integer>();
    /**
     * A null _group is counted under the null key, since HashMap accepts it.
     */
    private final HashMap<String, Integer> groupReadCount = new HashMap<String, Integer>();
    /** Visible position to underlying row; null while no row is hidden. */
    private ArrayList<Integer> visibleRows;
    /**
     * Used only while visibleRows is set: -1 is before the first visible row, and
     * visibleRows.size() is after the last.
     */
    private int position = -1;

    public MailCursor(Cursor cursor) {
        super(cursor);
    }

    /** Maps each _id to its row; for a thread list, also counts the read rows per _group. */
    public void prepareIdToPosMap(boolean threaded) {
        Cursor c = getWrappedCursor();
        idToPosition.clear();
        groupReadCount.clear();
        int idColumn = c.getColumnIndex("_id");
        int groupColumn = c.getColumnIndex("_group");
        int readColumn = c.getColumnIndex("_read");
        // The scan moves the wrapped cursor itself, so rows are underlying rows whatever is
        // hidden. The saved position is restored afterwards.
        int saved = c.getPosition();
        // The loop ends when moveToPosition fails past the last row. An empty cursor leaves both
        // maps empty.
        for (int row = 0; c.moveToPosition(row); row++) {
            if (idColumn != -1) {
                idToPosition.put(c.getLong(idColumn), row);
            }
            if (threaded && groupColumn != -1 && readColumn != -1 && c.getInt(readColumn) != 0) {
                String group = c.getString(groupColumn);
                Integer n = groupReadCount.get(group);
                groupReadCount.put(group, n == null ? 1 : n + 1);
            }
        }
        c.moveToPosition(saved);
    }

    /** Hides the rows of the messages in deletes (ids mapped by prepareIdToPosMap). */
    public void setMessageStatus(PendingIdSet deletes) {
        if (deletes == null) {
            return;
        }
        ArrayList<Integer> hidden = new ArrayList<Integer>();
        for (long id : deletes.getIds()) {
            // Ids missing from the map, for example messages not in this list, hide nothing.
            Integer row = idToPosition.get(id);
            if (row != null) {
                hidden.add(row);
            }
        }
        if (hidden.isEmpty()) {
            return;
        }
        int count = getWrappedCursor().getCount();
        // For example, with 5 rows and rows 1 and 3 hidden, visibleRows is [0, 2, 4], getCount
        // gives 3, and moveToPosition(1) lands on underlying row 2.
        visibleRows = new ArrayList<Integer>(count);
        for (int row = 0; row < count; row++) {
            if (!hidden.contains(row)) {
                visibleRows.add(row);
            }
        }
        // Old positions no longer match the new numbering, so the cursor starts again before the
        // first row.
        position = -1;
        getWrappedCursor().moveToPosition(-1);
    }

    public int getGroupReadNum(String group) {
        Integer n = groupReadCount.get(group);
        return n == null ? 0 : n;
    }

    @Override
    public int getCount() {
        return visibleRows == null ? super.getCount() : visibleRows.size();
    }

    @Override
    public int getPosition() {
        return visibleRows == null ? super.getPosition() : position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        if (visibleRows == null) {
            return super.moveToPosition(newPosition);
        }
        int count = visibleRows.size();
        if (newPosition < 0 || newPosition >= count) {
            // Out-of-range targets clamp. With 3 visible rows, moveToPosition(7) sets position 3
            // and puts the wrapped cursor after its last row.
            position = newPosition < 0 ? -1 : count;
            getWrappedCursor().moveToPosition(newPosition < 0 ? -1 : getWrappedCursor().getCount());
            return false;
        }
        position = newPosition;
        return getWrappedCursor().moveToPosition(visibleRows.get(newPosition));
    }

    @Override
    public boolean move(int offset) {
        // Relative moves go through moveToPosition, so they step over hidden rows.
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public boolean isFirst() {
        return getCount() != 0 && getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        return getCount() != 0 && getPosition() == getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before the first and after the last row.
        return getCount() == 0 || getPosition() == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || getPosition() == getCount();
    }
}
