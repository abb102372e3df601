package com.htc.android.mail.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.util.Locale;

public class DowngradeHelper {

    private final String logTag = "DowngradeHelper";
    
    Context context = null;
    SQLiteOpenHelper openHelper = null;
    SQLiteDatabase database = null;
    boolean defaultTablesCreated = false;
    
    public DowngradeHelper(Context context, SQLiteOpenHelper helper, SQLiteDatabase db) {
        this.context = context;
        this.openHelper = helper;
        this.database = db;
    }

    
    public boolean start() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "start>");
        
        // The backup must come first: dropOtherTables() spares only the _tmp names, so any data
        // left under the live names would be lost.
        boolean result = backupTables();
        if (result) {
            result = dropAllAndRecreate(false);        
        }
        
        if (result) {
            // Set before restore() so that, if restore fails, dropAllOnFailure() keeps the new
            // empty tables and removes only the backups.
            defaultTablesCreated = true;
            result = restore();        
        }
        
        if (DebugFlags.debugLog) Logger.debug(logTag, "start<" + result);
        return result;
    }
    
    /**
     * Back up essential tables
     * 
     * @return true if success; otherwise false
     */
    private boolean backupTables() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "backup>");
        
        boolean result = false;
        if (database != null) { 
            // If accounts or mailboxs does not exist, execSQL throws instead of returning false.
            database.execSQL("ALTER TABLE accounts RENAME TO accounts_tmp");
            database.execSQL("ALTER TABLE mailboxs RENAME TO mailboxs_tmp");
            result = true;
        }

        return result;
    }

    /**
     * Clean up after a failed downgrade. If the default tables were already created,
     * only the backup tables are dropped; otherwise all tables are dropped and the
     * default tables are created again.
     * 
     * @return true if success; otherwise false
     */
    public boolean dropAllOnFailure() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "dropAllWhenFail> is default tables created (" + defaultTablesCreated + ")");
        
        boolean result = false;
        // If the default tables already exist, the failure came during restore, so only the
        // backups need removing. Otherwise the schema is rebuilt empty, and the backed-up data is
        // discarded.
        if (defaultTablesCreated) {
            result = dropTempTables();            
            
        } else {
            result = dropAllAndRecreate(true);
        }
        
        return result;
    }
    
    /**
     * Drop all tables except the reserved ones and the backup tables. After that, create default tables.
     * The backup tables are dropped as well when dropTemp is true.
     * 
     * @return true if success; otherwise false 
     */
    private boolean dropAllAndRecreate(boolean dropTemp) {
        if (DebugFlags.debugLog) Logger.debug(logTag, "dropAllAndRereate>" + dropTemp);
        
        boolean result = false;
        // After release() these references are null, and this method returns false without
        // touching the database.
        if ((database != null) &&
            (openHelper != null)) {
            if (dropOtherTables() &&
                createDefaultTables()) {
                result = true;
            }
            
            // This runs whether or not the recreate succeeded, so the backups are gone after a
            // failure cleanup.
            if (dropTemp) {
                dropTempTables();
            }
        }
        
        return result;
    }

    /**
     * Drop all schema objects except the reserved tables and the backup tables.
     * 
     * @return true if success; otherwise false
     */
    private boolean dropOtherTables() {
        Cursor c = null;
        try {
            c = database.query(
                    "sqlite_master", 
                    new String[]{ "type", "name" },
                    null, null, null, null, "type");
            
            if (c != null) {
                while (c.moveToNext()) {
                    String name = c.getString(1);
                    // The renamed backups must survive this pass because restore() copies from
                    // them, and the two SQLite-reserved tables are left alone.
                    if (name.equals("sqlite_sequence") ||      // it's reserved table name for getting last 'AutoIncrement' number
                        name.startsWith("sqlite_autoindex_") || // automatic index, removed with its table
                        name.equals("android_metadata") ||     // it's reserved table
                        name.equals("accounts_tmp") ||         // the table is used to restore the "data"
                        name.equals("mailboxs_tmp")) {
                        continue; // skip it, don't drop the table
                    }
                    
                    String type = c.getString(0).toUpperCase(Locale.US);
                    // Rows are ordered by type, so indexes are dropped before tables and triggers
                    // after them. Dropping a table also removes its indexes and triggers, and IF
                    // EXISTS keeps later rows for those already-removed objects from failing.
                    database.execSQL("DROP " + type + " IF EXISTS " + name);                
                }
            }
        } finally {
            if (c != null) c.close();
        }

        return true;
    }

    /**
     * Create default tables. 
     * 
     * @return true if success; otherwise false
     */
    private boolean createDefaultTables() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "createDefaultTables>");
        
        // The helper's onCreate builds the current schema on this same database handle.
        openHelper.onCreate(database);        
        
        return true;
    }
    
    /**
     * Restore the data/values into tables and reset the mailbox sync state and counters
     * 
     * @return true if success; otherwise false
     */
    private boolean restore() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "restore>");
        
        String sql = buildAccountsInsertSql();        
        database.execSQL(sql);
        
        sql = buildMailboxesInsertSql();        
        database.execSQL(sql);
        
        sql = buildMailboxResetSql();
        database.execSQL(sql);

        dropTempTables();
        return true;
    }

    /**
     * Drop the backup tables.
     * 
     * @return true if success; otherwise false
     */
    private boolean dropTempTables() {
        database.execSQL("DROP TABLE IF EXISTS accounts_tmp");
        database.execSQL("DROP TABLE IF EXISTS mailboxs_tmp");
        return true;
    }
    
    /**
     * Build insert SQL statement for Account table
     * 
     * @return insert SQL
     */
    private String buildAccountsInsertSql() {
        StringBuilder sql = new StringBuilder();
        Cursor c = null;
        try {
            c = database.query(
                    "accounts", 
                    null, null, null, null, null, null);
            
            if (c != null) {
                // The column list is read from the freshly created table, not from the backup.
                // This only works after onCreate has run. Backup columns missing from the new
                // schema are dropped, and every new column must also exist in accounts_tmp or the
                // INSERT fails.
                sql.append("INSERT INTO accounts SELECT ");
                
                int count = c.getColumnCount();
                for (int i = 0; i < count; i++) {
                    // No column list is given after INSERT INTO, so the names are emitted in the
                    // new table's own column order. For columns (_id, name) this produces "INSERT
                    // INTO accounts SELECT _id, name  FROM accounts_tmp".
                    sql.append(c.getColumnName(i));
                    if (i != count - 1) sql.append(",");
                    sql.append(" ");
                }
                sql.append(" FROM accounts_tmp");
            }
        } finally {
            if (c != null) c.close();
        }
        
        return sql.toString();
    }
    
    /**
     * Build insert SQL statement for Mailboxes table
     * 
     * @return insert SQL
     */
    private String buildMailboxesInsertSql() {
        StringBuilder sql = new StringBuilder();
        Cursor c = null;
        try {
            c = database.query(
                    "mailboxs", 
                    null, null, null, null, null, null);
            
            if (c != null) {
                // Same column-matching rule as the accounts copy: the live mailboxs schema decides
                // which columns are read from mailboxs_tmp.
                sql.append("INSERT INTO mailboxs SELECT ");
                
                int count = c.getColumnCount();
                for (int i = 0; i < count; i++) {
                    sql.append(c.getColumnName(i));
                    if (i != count - 1) sql.append(",");
                    sql.append(" ");
                }
                sql.append("FROM mailboxs_tmp");
            }
        } finally {
            if (c != null) c.close();
        }
        
        return sql.toString();
    }
    
    /**
     * Build update SQL statement for Mailboxes table
     * 
     * @return update SQL
     */
    private String buildMailboxResetSql() {
        StringBuilder sql = new StringBuilder();
        // There is no WHERE clause, so every restored mailbox gets its sync key and all unread
        // counters reset to '0'.
        sql.append("UPDATE mailboxs SET _synckey = '0', ")
           .append("_unread_count = '0', ")
           .append("_marked_unread_count = '0', ")
           .append("_meeting_unread_count = '0', ")
           .append("_attached_unread_count = '0' ");
        
        return sql.toString();
    }
    
    public void release() {
        context = null;
        openHelper = null;
        database = null;
    }
}
