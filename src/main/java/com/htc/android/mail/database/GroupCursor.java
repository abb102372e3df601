/*
 * Base cursor that wraps another Cursor and forwards column reads, column names, close state and
 * observer registration to it. The constructor can register a CursorDataSetObserver on the wrapped
 * cursor, which resets position to -1 when that cursor's data changes or is invalidated. The
 * listener and account hooks are empty defaults for subclasses to override.
 */
package com.htc.android.mail.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;

import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.util.IdPositionMap;

import java.util.LinkedList;

public abstract class GroupCursor extends BaseCursor {

	private final String logTag = "AbstractMailCursor";
	protected IdPositionMap idPositions = null;
	protected Cursor cursor = null;
	protected LinkedList<Integer> excluded = new LinkedList<Integer>();
	protected int excludedCount = 0;
	protected boolean ready = true;
	protected boolean registerObserver = true;
	/**
	 * The field initializer runs before the constructor body, so this observer already exists when
	 * the constructor registers it on the wrapped cursor.
	 */
	private DataSetObserver dataSetObserver = new CursorDataSetObserver(this);
    
    public void addListener(MailServiceBase.PendingIdSet listener) {}
    /**
     * The default returns false; ConversationChildCursor overrides it to reset the position.
     */
    public boolean stopAccount(long accountId) { return false; }
    public void removeListener(MailServiceBase.PendingIdSet listener) {}
    public void notifyListener(MailServiceBase.PendingIdSet returnStart) {}
    public void clearPending() {}
    
	public GroupCursor(Cursor c) {
		// Defaults to registering the observer on c.
		this(c, true);
	}
	
	public GroupCursor(Cursor c, boolean registerObserver) {
		cursor = c;
		this.registerObserver = registerObserver;
		Log.v(logTag, "AbstractMailCursor mRegisterObserver: " + this.registerObserver);
		if (cursor!=null && registerObserver) {
			cursor.registerDataSetObserver(dataSetObserver);
		}
	}
	
	@Override
	public String getString(int column) {
		// The value getters dereference cursor without a null check, unlike getColumnNames and
		// isClosed, so they throw NullPointerException when cursor is null.
		return cursor.getString(column);
	}
    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }
    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }
    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }
    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }
    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }
    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }
    @Override
    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }
	@Override
	public String[] getColumnNames() {
		return cursor != null ? cursor.getColumnNames() : new String[0];
	}
	@Override
	public boolean isClosed() {
		// A null cursor is reported as not closed.
		return cursor!=null ? cursor.isClosed() : false;
	}
	@Override
	public void close() {
		// closed is set only when an open wrapped cursor is closed, so a null or already-closed
		// cursor leaves the flag untouched.
		if (cursor!=null && !cursor.isClosed()) {
			closed = true;
			cursor.close();
		}
	}	
	@Override
	public void registerContentObserver(ContentObserver observer) {
		if (cursor!=null)
			cursor.registerContentObserver(observer);
	}
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		if (cursor!=null)
			cursor.unregisterContentObserver(observer);
	}
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (cursor!=null)
			cursor.registerDataSetObserver(observer);
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (cursor!=null)
			cursor.unregisterDataSetObserver(observer);
	}
}
