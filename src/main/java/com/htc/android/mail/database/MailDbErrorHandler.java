package com.htc.android.mail.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.htc.android.mail.Account;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.io.File;
import java.util.List;

public final class MailDbErrorHandler implements DatabaseErrorHandler {

    private Context context;

    public MailDbErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e("MailDatabaseErrorHandler", "Corruption reported by sqlite on database: " + dbObj.getPath());
        // Clear account
        Account.removeAllAccounts(context);
        // Clear Account Count
        SharedPreferencesUtil.setAccountCount(context, 0);
        // Reset setup flag
        SharedPreferencesUtil.setDatabaseCorrupted(context, true);

        // A closed database cannot list its attached databases, so only the main file is removed.
        if (!dbObj.isOpen()) {
            deleteDatabaseFile(dbObj.getPath());
            return;
        }

        // Delete the database files
        List<Pair<String, String>> attachedDbs = null;
        try {
            try {
                // if the database is being corrupted, retrieving the list of attached databases can
                // throw an exception
                attachedDbs = dbObj.getAttachedDbs();
            } catch (SQLiteException e) {
            }

            try {
                // Close the database (if we can), which will cause subsequent operations to fail.
                dbObj.close();
            } catch (SQLiteException e) {
            }
        } finally {
            // The attached list includes the main database, so deleting every entry also removes
            // the main file.
            if (attachedDbs != null) {
                for (Pair<String, String> p : attachedDbs) {
                    deleteDatabaseFile(p.second);
                }
            } else {
                // Fall back to the main database file when the attached list is unavailable.
                deleteDatabaseFile(dbObj.getPath());
            }
        }
    }

    private void deleteDatabaseFile(String fileName) {
        // In-memory and empty paths have no file to delete.
        if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0) {
            return;
        }
        Log.e("MailDatabaseErrorHandler", "deleting the database file: " + fileName);
        try {
            new File(fileName).delete();
        } catch (Exception e) {
            /* print warning and ignore exception */
            Log.w("MailDatabaseErrorHandler", "delete failed: " + e.getMessage());
        }
    }
}
