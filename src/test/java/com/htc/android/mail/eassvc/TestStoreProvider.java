/*
 * A generic ContentProvider over its own SQLite database. Every call first maps the uri to a table
 * through table(), which creates the table with only an _id key if needed. withId() narrows the
 * selection to one row when the last path segment is numeric. Inserts and updates first probe each
 * value's column, and queries, updates, deletes and those probes run inside retry(), which adds
 * any column SQLite reports missing as TEXT and tries again. The schema therefore grows from
 * whatever names callers use, and each instance keeps its own data.
 */
package com.htc.android.mail.eassvc;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test-only stand-in for the system's contacts and calendar providers and the tasks store, which
 * Robolectric doesn't have: one table per last non-numeric path segment (raw_contacts, data,
 * events, tasks, ...), a trailing number being the row id; text columns are added as they are named.
 */
public class TestStoreProvider extends ContentProvider {
    /**
     * This matches SQLite's message for a missing column or table, and group 1 is the missing
     * name.
     */
    private static final Pattern MISSING = Pattern.compile("no such (?:column|table): (\\w+)");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so the rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** The table of the uri, created when missing. */
    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = null;
        // The last non-numeric segment wins. For events/12 the table is "events" and 12 is
        // skipped; any character that is not a word character becomes an underscore.
        for (String s : path) {
            if (!TextUtils.isDigitsOnly(s)) {
                table = s.replaceAll("\\W", "_");
            }
        }
        // This runs on every call, so a query made before any insert finds an empty table instead
        // of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return table;
    }

    private static String withId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            return selection;
        }
        // For example, events/12 with the selection "title=?" becomes "_id=12 AND (title=?)". The
        // parentheses keep an OR in the caller's selection inside the id filter.
        return "_id=" + last + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    /** Runs the statement, adding each column it names that the table doesn't have yet. */
    private <T> T retry(String table, java.util.concurrent.Callable<T> op) {
        // Each failure adds one column and tries again. When the message does not match, or once
        // the counter passes 50, the exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                return op.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (i > 50 || !m.find()) {
                    throw e;
                }
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1) + " TEXT");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void addColumns(String table, ContentValues values) {
        for (String key : values.keySet()) {
            retry(table, () -> {
                // LIMIT 0 reads no rows, so the statement only fails, and sets off retry's ALTER
                // TABLE, when the key's column is missing.
                db.rawQuery("SELECT " + key + " FROM " + table + " LIMIT 0", null).close();
                return null;
            });
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        return retry(table, () -> {
            Cursor c = db.query(table, projection, withId(uri, selection), args, null, null, sortOrder);
            // getCount forces the query to run now, inside retry, so a missing column fails here
            // and not later when the caller reads the cursor.
            c.getCount();
            return c;
        });
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        addColumns(table, values);
        // The query part of the uri is dropped before the id that db.insert returns is appended.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        addColumns(table, values);
        return retry(table, () -> db.update(table, values, withId(uri, selection), args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        return retry(table, () -> db.delete(table, withId(uri, selection), args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
