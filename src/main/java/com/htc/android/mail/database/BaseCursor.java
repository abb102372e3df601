package com.htc.android.mail.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.htc.android.mail.MailServiceBase.PendingIdSet;

/**
 * Base of the mail-list cursors: a cursor whose visible rows are a subset of another cursor's.
 * Subclasses map a visible position to a row in onMove; rows leave the list through
 * deleteMessage (grouped lists) or excludeId (flat lists), and pending read, delete and star
 * changes are applied to the rows before they are shown.
 */
public abstract class BaseCursor implements CrossProcessCursor {

    /** The visible position; -1 is before the first row. */
    protected int position = -1;
    protected boolean closed = false;
    /** The _id column and the _id of the current row (two names of one thing: both kept). */
    protected int idColumn = -1;
    protected long currentId = -1;
    protected int mRowIdColumnIndex = -1;
    protected Long mCurrentRowID;
    private Bundle extras = Bundle.EMPTY;
    private Uri notificationUri;

    /** Moves the underlying cursor to the row of newPosition. */
    public abstract boolean onMove(int oldPosition, int newPosition);

    @Override
    public CursorWindow getWindow() {
        // There is no window of its own: rows reach a CursorWindow only through fillWindow.
        return null;
    }

    @Override
    public void fillWindow(int startPosition, CursorWindow window) {
        CursorWindowFiller.fillCursorWindow(this, startPosition, window);
    }

    @Override
    public int getColumnCount() {
        return getColumnNames().length;
    }

    @Override
    public int getColumnIndex(String columnName) {
        String[] names = getColumnNames();
        for (int i = 0; i < names.length; i++) {
            // Names match ignoring case; with duplicate names the first column wins.
            if (names[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getColumnNames()[columnIndex];
    }

    @Override
    public int getType(int column) {
        // Every column reports the string type whatever its value, so readers that branch on
        // getType read it as text.
        return FIELD_TYPE_STRING;
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        // A null value sets sizeCopied to 0 and leaves buffer.data as it was; any other value
        // replaces buffer.data with a new array.
        String value = getString(columnIndex);
        if (value == null) {
            buffer.sizeCopied = 0;
        } else {
            char[] chars = value.toCharArray();
            buffer.data = chars;
            buffer.sizeCopied = chars.length;
        }
    }

    @Override
    public void deactivate() {
    }

    @Override
    @Deprecated
    public boolean requery() {
        return false;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // Only the uri is kept. The resolver is not used, and the observer methods below do
        // nothing, so no change is ever reported.
        notificationUri = uri;
    }

    @Override
    public Uri getNotificationUri() {
        return notificationUri;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle extras) {
        // Null is stored as Bundle.EMPTY, so getExtras never returns null.
        this.extras = extras == null ? Bundle.EMPTY : extras;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return Bundle.EMPTY;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        final int count = getCount();
        // Past the end parks the cursor after the last row (position == count) without calling
        // onMove.
        if (newPosition >= count) {
            position = count;
            return false;
        }
        if (newPosition < 0) {
            position = -1;
            return false;
        }
        // A failed onMove leaves the cursor before the first row, not at its old position.
        if (!onMove(position, newPosition)) {
            position = -1;
            return false;
        }
        position = newPosition;
        return true;
    }

    @Override
    public boolean move(int offset) {
        // The offset is relative to the current position: from -1, move(1) goes to row 0.
        return moveToPosition(position + offset);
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
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0 && getCount() != 0;
    }

    @Override
    public boolean isLast() {
        final int count = getCount();
        return position == count - 1 && count != 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // On an empty cursor this and isAfterLast are both true, whatever the position.
        return getCount() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || position == getCount();
    }

    /** Called when the underlying data changed. */
    public void onDataChanged() {
    }

    /** Takes one message out of the list; false when it is not in it. */
    public boolean deleteMessage(long messageId) {
        // deleteMessage falls back to excludeId, which hides nothing until a subclass overrides
        // one of them.
        return excludeId(messageId);
    }

    public void deleteMessages(PendingIdSet messages) {
        excludeIds(messages);
    }

    public void deletePendingMessages(PendingIdSet pendingDeletes) {
        deleteMessages(pendingDeletes);
    }

    /** The pending read states shown over the rows' own. */
    public void setReadStatus(PendingIdSet readStatus) {
    }

    /** Hides the row of a message id; false when there is none. */
    public boolean excludeId(long id) {
        return false;
    }

    public void excludeIds(PendingIdSet pending) {
        if (pending != null) {
            // This goes through deleteMessage, so a subclass's override of it decides what happens
            // to each id.
            for (long id : pending.getIds()) {
                deleteMessage(id);
            }
        }
    }

    public void includeIds(PendingIdSet pending) {
    }

    public void updateIds(PendingIdSet pending) {
    }

    /** Maps each message id of the underlying cursor to its row. */
    public void rebuildIdMap() {
    }

    public boolean remove(long messageId) {
        return deleteMessage(messageId);
    }

    public boolean excludeMessage(long messageId) {
        return excludeId(messageId);
    }

    /** Reads the underlying rows; run on a worker thread before the list shows the cursor. */
    public void load() {
        // load and prepare only rebuild the id map; a subclass whose rebuildIdMap does nothing
        // reads no rows here.
        rebuildIdMap();
    }

    public void prepare() {
        rebuildIdMap();
    }

    /** Takes out the messages whose delete is pending. */
    public void applyDeleteStatus(PendingIdSet deletes) {
        if (deletes != null) {
            deleteMessages(deletes);
        }
    }

    /** In a starred list: takes out the messages whose pending star state is not starred (2). */
    public void applyFlagStatus(PendingIdSet flags) {
        if (flags != null) {
            for (long id : flags.getIds()) {
                // Any pending state other than 2 takes the row out, whether it is unstarred or
                // some other value.
                if (flags.getFlags(id) != 2) {
                    deleteMessage(id);
                }
            }
        }
    }

    public void setDeleteFlags(PendingIdSet deletes) {
        applyDeleteStatus(deletes);
    }

    public void setReadFlags(PendingIdSet reads) {
        setReadStatus(reads);
    }
}
