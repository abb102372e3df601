/*
 * Handles SQLite corruption reports for a database only by logging the database's path as an error
 * and doing nothing else.
 */
package com.htc.android.mail.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.htc.android.mail.Logger;

public class FrequentContactDatabaseErrorHandler implements DatabaseErrorHandler {

    @Override
    public void onCorruption(SQLiteDatabase db) {
        Logger.error("FrequentContactDatabaseErrorHandler", "Corruption reported by sqlite on database: " + db.getPath());
    }
}
