/*
 * Keeps, for each mail account, a list of contacts with a use frequency in a private SQLite file,
 * and serves it through content-provider style calls on "mail" authority URIs. query, insert,
 * update, delete2 and getType each route on the code the static UriMatcher returns. Account-scoped
 * URIs name the account by "accountAddress" and "accountType" query parameters, which are resolved
 * to a frequent_account row id. Each of these calls reaches the database through getDatabase,
 * which opens it lazily and at most once per instance. On that first open it may purge accounts
 * that AccountManager no longer lists, and a trigger removes a purged account's contacts.
 */
package com.htc.android.mail.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StringUtils;

import java.util.ArrayList;

/**
 * Each call resolves its URI to an integer code and switches on it, and any code a method does not
 * handle falls through to a logged no-op that returns null or 0.
 */
public class FrequentContactManager {

    /**
     * Gates most of the logging below; errors inside FrequentDatabase are logged whatever its
     * value.
     */
    private static final boolean DEBUG = MailSettings.debugLog;
    private static final String TAG = "FrequentContactManager";
    /**
     * Used for the content resolver, shared preferences, AccountManager and the collation lookup,
     * and to build the open helper on first use.
     */
    private Context context;
    /**
     * -1 is UriMatcher.NO_MATCH, so match returns -1 for any URI not registered below, which
     * isFrequentContactUri and every default branch rely on.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    static 
    {	
        // Code 1 is the whole contact table, 2 a single row by numeric id, 3 to 9 the
        // account-scoped operations and 10 the raw account table; "#" only matches a numeric
        // segment, so the named paths never fall into code 2.
        uriMatcher.addURI("mail", "frequent_contact", 1);
        uriMatcher.addURI("mail", "frequent_contact/#", 2);
        uriMatcher.addURI("mail", "frequent_contact/query_top", 3);
        uriMatcher.addURI("mail", "frequent_contact/query_filter", 4);
        uriMatcher.addURI("mail", "frequent_contact/insert", 5);
        uriMatcher.addURI("mail", "frequent_contact/update", 6);
        uriMatcher.addURI("mail", "frequent_contact/update_frequency_plus", 7);
        uriMatcher.addURI("mail", "frequent_contact/update_frequency_minus", 8);
        uriMatcher.addURI("mail", "frequent_contact/delete", 9);
        uriMatcher.addURI("mail", "frequent_account", 10);
    }

    private static final String TABLE_FREQUENT_ACCOUNT = "frequent_account";
    private static final String TABLE_FREQUENT_CONTACT = "frequent_contact";
    
    /**
     * Created on first use inside the synchronized getDatabase and never replaced afterwards.
     */
    private FrequentDatabase database;
    
    public FrequentContactManager(Context context) {
        this.context = context;
    }
    
    /**
     * True for every registered URI, including codes such as 1 and 2 that the write methods
     * refuse.
     */
    public boolean isFrequentContactUri(Uri uri) {
        boolean isFrequentContactUri = false;
        
        if(uriMatcher.match(uri) != -1)
        {
            isFrequentContactUri = true;
            MailUtils.log(TAG, "isFrequentContactUri> uri: ", uri.toString());
        }
        
        return isFrequentContactUri;
    }

    /**
     * Synchronized so two threads making their first call cannot both build a helper or both run
     * the clean pass.
     */
    private synchronized FrequentDatabase getDatabase(){
        if(database == null){
            database = new FrequentDatabase(new FrequentContactOpenHelper(context));
            // The field is assigned before the clean pass because that pass calls delete2, which
            // calls getDatabase again on the same thread; the monitor is reentrant, and the
            // non-null field keeps the inner call from creating a second database or cleaning
            // again.
            cleanStaleAccounts(database);
        }
        return database;
    }
    
    /**
     * The first run ever only stores the current time under "Last_Clean_DB"; later runs purge only
     * when more than 30 days (1000L*60*60*24*30 = 2,592,000,000 ms, computed in long arithmetic)
     * have passed since the stored time.
     */
    private void cleanStaleAccounts(FrequentDatabase database) {
        long lastCleanTime = SharedPreferencesUtil.getLongValue(context, "Frequent_Contact", "Last_Clean_DB", 0L);
        long currentTime = System.currentTimeMillis();
        
        if (lastCleanTime == 0) {
            SharedPreferencesUtil.putLongValue(context, "Frequent_Contact", "Last_Clean_DB", currentTime);
        }
        else if (currentTime - lastCleanTime > 1000L * 60 * 60 * 24 * 30) {
            AccountManager accountManager = AccountManager.get(context);
            // Every account on the device is fetched, whatever its type, and used to exclude
            // frequent_account rows that are still registered.
            Account[] accounts = accountManager.getAccounts(); // Get all accounts currently in Account Manager
            int size = accounts.length;
            SQLiteQueryBuilder sqlb = new SQLiteQueryBuilder();
            String[] projection = {"_account_address", "_account_type"};
            ArrayList<String> selectionArgs = new ArrayList<String>();
            
            StringBuilder builder = new StringBuilder();
            
            // Select accounts which are not in Account Manager
            for (int i = 0; i < size; i++) {
                // Each account adds "(addr!=? OR type!=?)" and the groups are joined with AND, so
                // a row survives only if it differs from every registered account; with two
                // accounts the args are [name1, type1, name2, type2]. With no accounts the
                // selection is empty, the query has no WHERE, and every stored account counts as
                // stale.
                builder.append("(").append("_account_address").append("!=?").append(" OR ").
                             append("_account_type").append("!=?").append(")");
                
                if(i != size - 1) {
                    builder.append(" AND ");
                }
                selectionArgs.add(accounts[i].name);
                selectionArgs.add(accounts[i].type);
            }
            String selection = builder.toString();
            String[] selectionArgsArray = new String[selectionArgs.size()];
            selectionArgs.toArray(selectionArgsArray);
            sqlb.setTables(TABLE_FREQUENT_ACCOUNT);
            Cursor cursor = sqlb.query(
                    database.getReadableDatabase(),
                    projection, 
                    selection, 
                    selectionArgsArray, 
                    null, 
                    null, 
                    null,
                    null);
            
            if (cursor != null) {
                
                // Delete stale accounts
                while(cursor.moveToNext()) {
                    String accountAddress = cursor.getString(cursor.getColumnIndexOrThrow("_account_address"));
                    String accountType = cursor.getString(cursor.getColumnIndexOrThrow("_account_type"));
                    // Address and type go in as query parameters because delete2's account-delete
                    // branch reads them from there rather than from a selection.
                    Uri deleteUri = MailProviderContract.frequentContactDelete.buildUpon().appendQueryParameter("accountAddress", accountAddress).
                                    appendQueryParameter("accountType", accountType).build();
                    // delete2 looks the account id up again and deletes that account row, so the
                    // table trigger also removes its contacts.
                    delete2(deleteUri, null, null);
                }
                cursor.close();
            }
            // Stored only after the purge loop, so the next pass waits another full 30 days from
            // this run.
            SharedPreferencesUtil.putLongValue(context, "Frequent_Contact", "Last_Clean_DB", currentTime);
        }
    }
    
    /**
     * Returns null for unknown codes and for account-scoped codes whose parameters are missing or
     * empty, so callers must handle a null cursor.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FrequentDatabase db = getDatabase();
        int uriId = uriMatcher.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Strict mode makes SQLiteQueryBuilder check that the selection cannot break out of the
        // parentheses it is wrapped in.
        builder.setStrict(true);
        String limit = null;
        String where = selection;
        String sortBy = sortOrder;
        String[] whereArgument = selectionArgs;
        switch (uriId) {
        case 1:
            builder.setTables(TABLE_FREQUENT_CONTACT);
            break;
        // The id from the last path segment becomes the whole WHERE clause, and any caller
        // selection is dropped.
        case 2:
            where = TABLE_FREQUENT_CONTACT + "._id=" + ContentUris.parseId(uri);
            builder.setTables(TABLE_FREQUENT_CONTACT);
            break;
        case 3: 
            // Both joined tables have an _id column, so unqualified names would be ambiguous;
            // "_email" becomes "frequent_contact._email", while a name that already contains the
            // prefix is left as is. The caller's array is changed in place.
            int columnCount = projection.length;
            // add table name if there is no
            for(int i = 0; i < columnCount; i++)
            {
                if(!projection[i].contains(TABLE_FREQUENT_CONTACT + "."))
                projection[i] = TABLE_FREQUENT_CONTACT + "." + projection[i];
            }
            
            String topAccountAddress = uri.getQueryParameter("accountAddress"); 
            String topAccountType = uri.getQueryParameter("accountType");
            
            // The caller's selection is kept and ANDed with the account match and the join
            // condition. The result is capped at 10 rows ordered by frequency, the caller's
            // sortOrder is ignored, and the notification URI becomes the general contact URI that
            // update and delete2 notify.
            if (topAccountAddress != null && !"".equals(topAccountAddress) && topAccountType != null && !"".equals(topAccountType)) {
                where = buildAccountSelection(selection, topAccountAddress, topAccountType);
                limit = "10";
                builder.setTables(TABLE_FREQUENT_ACCOUNT + ", " + TABLE_FREQUENT_CONTACT);
                sortBy = "_frequency DESC";
                uri = MailProviderContract.frequentContact;
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "query: incorrect params");
                }
                return null;
            }
            break;
        case 4:
            int columnCount2 = projection.length;
            // add table name if there is no
            for(int i = 0; i < columnCount2; i++)
            {
                // Same qualification as the top query, needed for the same two-table join.
                if(!projection[i].contains(TABLE_FREQUENT_CONTACT + "."))
                projection[i] = TABLE_FREQUENT_CONTACT + "." + projection[i];
            }
            
            String filterAccountAddress = uri.getQueryParameter("accountAddress");
            String filterAccountType = uri.getQueryParameter("accountType");
            String filterWord = uri.getQueryParameter("filter");

            // All three parameters must be present and non-empty. The '!' escape is doubled first
            // so that the escapes added next are not doubled again: "a_b%" becomes "a!_b!%", and
            // "x!" becomes "x!!".
            if (filterAccountAddress != null && !"".equals(filterAccountAddress) &&
                filterAccountType != null && !"".equals(filterAccountType) &&
                filterWord != null && !"".equals(filterWord)) {
                // escape LIKE wildcards with '!'
                String filterWordLike = filterWord.replace("!", "!!").replace("_", "!_").replace("%", "!%");
                String filterNameLike = StringUtils.normalizeFilter(context, filterWordLike);
                if (filterNameLike != null) {
                    // quotes would end the SQL string literal
                    filterNameLike = filterNameLike.replace("'", "''");
                }
                // The collation function is applied only to the display name; emails are matched
                // with LOWER instead.
                String collateString = MailUtils.getCollateFunction(context);
                
                StringBuilder whereBuilder = new StringBuilder(); 
                whereBuilder.append("(   " + collateString + "(").append(TABLE_FREQUENT_CONTACT).append(".")
                        .append("_display_name").append(") LIKE '").append(filterNameLike).append("%' ESCAPE '!' ");
                whereBuilder.append(" OR " + collateString + "(").append(TABLE_FREQUENT_CONTACT).append(".")
                        .append("_display_name").append(") LIKE '% ").append(filterNameLike).append("%' ESCAPE '!' ");
                whereBuilder.append(" OR " + collateString + "(").append(TABLE_FREQUENT_CONTACT).append(".")
                        .append("_display_name").append(") LIKE '%!_").append(filterNameLike).append("%' ESCAPE '!' ");
                whereBuilder.append(" OR LOWER(").append(TABLE_FREQUENT_CONTACT).append(".").append("_email")
                        .append(") LIKE '%!_").append(filterNameLike).append("%' ESCAPE '!' ");
                whereBuilder.append(" OR LOWER(").append(TABLE_FREQUENT_CONTACT).append(".").append("_email")
                        .append(") LIKE '").append(filterNameLike).append("%' ESCAPE '!')");
                
                where = buildAccountSelection(whereBuilder.toString(), filterAccountAddress, filterAccountType);
                limit = "10";
                builder.setTables(TABLE_FREQUENT_ACCOUNT + ", " + TABLE_FREQUENT_CONTACT);
                sortBy = "_frequency DESC";
                uri = MailProviderContract.frequentContact;
                // The filter clause is built with literals and has no placeholders, and the
                // caller's selection is replaced, so no arguments are bound.
                whereArgument = null;
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "query: incorrect params");
                }
                return null;
            }
            break;
        case 10:
            // Code 10 exposes the account table with the caller's projection, selection and order
            // unchanged.
            builder.setTables(TABLE_FREQUENT_ACCOUNT);
            break;
        default:
            if (DEBUG) {
                Logger.log(TAG, "query: Unkonw URI - " + uri);
            }
            return null;
        }
        
        Cursor cursor = null;
        if (DEBUG) {
            Logger.log(TAG, "query: where - " + where + ", " + sortBy);
        }
        
        cursor = builder.query(
                db.getReadableDatabase(), 
                projection, 
                where, 
                whereArgument, 
                null, 
                null, 
                sortBy,
                limit);
        
        if (cursor != null) {
            // Lets observers of the chosen URI requery; for codes 3 and 4 that is the general
            // contact URI set above.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        
        return cursor;
    }
    
    private static String buildAccountSelection(String selection, String accountAddress, String accountType) {
        StringBuilder boundSql = new StringBuilder();
        boundSql.append("_account_address").append(" = ").append(DatabaseUtils.sqlEscapeString(accountAddress));
        boundSql.append(" AND ");
        boundSql.append("_account_type").append(" = ").append(DatabaseUtils.sqlEscapeString(accountType));
        boundSql.append(" AND ");
        boundSql.append(TABLE_FREQUENT_CONTACT).append(".").append("_account_id");
        boundSql.append(" = ");
        boundSql.append(TABLE_FREQUENT_ACCOUNT).append(".").append("_id");
        
        if (selection != null) {
            selection = "(" + selection + ") AND " + boundSql.toString();
        } else {
            selection = boundSql.toString();
        }
        
        return selection;
    }
    
    /**
     * Only code 5 inserts; code 1 and unknown codes return null without touching the database.
     */
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        FrequentDatabase db = getDatabase();
        ContentResolver resolver = context.getContentResolver();
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
        case 1:
            if (DEBUG) {
                Logger.log(TAG, "insert frequent contact: do not support modifying table directly");
            }
            return null;
        
        case 5:
            String accountAddress = uri.getQueryParameter("accountAddress"); 
            String accountType = uri.getQueryParameter("accountType");
            
            if (accountAddress != null && !"".equals(accountAddress) && accountType != null && !"".equals(accountType)) {
                // getAccountId returns 0 when no row matches, so a first contact for an account
                // creates the account row here.
                long accountId = getAccountId(accountAddress, accountType);
                
                if (accountId <= 0) {
                    ContentValues accountValues = new ContentValues();
                    accountValues.put("_account_address", accountAddress);
                    accountValues.put("_account_type", accountType);
                    accountId = db.insert(TABLE_FREQUENT_ACCOUNT, null, accountValues);
                }
                // Writes the resolved account id into the caller's ContentValues, so the caller's
                // object is changed.
                values.put("_account_id", accountId);
                // The insert uses CONFLICT_IGNORE, so a second contact with the same account and
                // email adds no row, insertId is not positive, and the method returns null without
                // notifying.
                long insertId = db.insert(TABLE_FREQUENT_CONTACT, null, values);
    
                if (insertId > 0) {
                    insertUri = Uri.withAppendedPath(MailProviderContract.frequentContact, Long.toString(insertId));
                    // Notifies the request URI itself, whereas update and delete2 notify the
                    // general contact URI.
                    resolver.notifyChange(uri, null, false);
                }
                break;
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "insert: incorrect params");
                }
                return insertUri;
            }
                
        default:
            if (DEBUG) {
            	Logger.log(TAG, "insert: Unkonw URI - " + uri);
            }
            return null;
        }
        
        return insertUri;
    }
    
    // Builds the UPDATE by hand so the frequency is changed relative to its current value
    private int updateFrequency(boolean isPlus, SQLiteDatabase database, ContentValues values, String where, String[] selectionArgs) {
        // The SQL has the form "UPDATE frequent_contact SET _frequency = _frequency ± 1[,col=?...]
        // WHERE ...", with the caller's other values set beside the counter change.
        int rowsAffected = 0;
        
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append(TABLE_FREQUENT_CONTACT);
        sqlBuilder.append(" SET ");
        // Removing the key keeps a caller-supplied _frequency from also being assigned and
        // clashing with the relative change.
        values.remove("_frequency");
        int cnt = values.size();
        Object[] valuesArray;
        // A comma follows the frequency expression only when other columns will follow it.
        String separator = cnt > 0 ? "," : "";
        if (isPlus) {
            sqlBuilder.append("_frequency = _frequency + 1" + separator);
        }
        else {
            sqlBuilder.append("_frequency = _frequency - 1" + separator);
            where = where + " AND _frequency > 0";
        }
        
        // The array holds the SET values first and the WHERE arguments after them, matching the
        // order of the "?" placeholders in the SQL.
        int addValueCount;
        if(selectionArgs == null) {
            addValueCount = 0;
            valuesArray = new Object[cnt + addValueCount];
        }
        else {
            addValueCount = selectionArgs.length;
            valuesArray = new Object[cnt + addValueCount];
        };

        int i = 0;
        // For values {_time: 5L}, a plus update and args ["3", "a@b"], this yields "SET _frequency
        // = _frequency + 1,_time=? WHERE _account_id=? AND _email=?" bound as [5, "3", "a@b"].
        for (String colName: values.keySet()) {
            sqlBuilder.append((i > 0) ? "," : "");
            sqlBuilder.append(colName);
            valuesArray[i++] = values.get(colName);
            sqlBuilder.append("=?");
        } 
        
        if (selectionArgs != null) {
            for (i = cnt; i < (cnt + addValueCount); i++) {
                valuesArray[i] = selectionArgs[i-cnt];
            }
        }
            
        if (!TextUtils.isEmpty(where)) {
            sqlBuilder.append(" WHERE ");
            sqlBuilder.append(where);
        }
        
        if (DEBUG) {
            Logger.log(TAG, "rawFrequencyExecute: sql - " + sqlBuilder.toString());
        }
        
        if (DEBUG) {
            Logger.log(TAG, "rawFrequencyExecute: num of bindArgs - " + valuesArray.length);
        }
        SQLiteStatement statement = database.compileStatement(sqlBuilder.toString());
        // Bind indexes are 1-based. Double and Float bind as doubles, Long as a long, byte[] as a
        // blob and null as NULL; anything else, Integer included, binds as its string form.
        for (i = 0; i < (valuesArray.length); i++) {
            Object value = valuesArray[i];
            int index = i+1;
            if (value == null) {
                statement.bindNull(index);
            }
            else if ((value instanceof Double) || (value instanceof Float)) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            }
            else if (value instanceof Long) {
                statement.bindLong(index, ((Number) value).longValue());
            }
            else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            }
            else {
                statement.bindString(index, value.toString());
            }
        }
        // executeUpdateDelete returns the number of rows the UPDATE changed.
        rowsAffected = statement.executeUpdateDelete();
        statement.close();
        if (DEBUG) {
            Logger.log(TAG, "rawFrequencyExecute: rowsAffected - " + rowsAffected);
        }
        
        return rowsAffected;
    }
    
    /**
     * Returns 0 when no account row matches. AUTOINCREMENT ids start at 1, so callers read 0 as
     * "unknown account", and a lookup for an unknown account matches no contact rows.
     */
    private long getAccountId(String accountAddress, String accountType) {
        long result = 0;
        FrequentDatabase db = getDatabase();
        SQLiteQueryBuilder sqlb = new SQLiteQueryBuilder();
        sqlb.setTables(TABLE_FREQUENT_ACCOUNT);
        String[] projection = {"_id"};
        // Select from frequent account table
        String selection = "_account_address=? AND _account_type=?";
        if (DEBUG) {
            Logger.log(TAG, "getAccountId: where - " + selection);
        }
        String[] selectionArgs = {accountAddress, accountType};
        Cursor accountIdCursor = sqlb.query(
                db.getReadableDatabase(), 
                projection, 
                selection, 
                selectionArgs, 
                null, 
                null, 
                null,
                null);
        
        if (accountIdCursor != null) {
            if (accountIdCursor.moveToFirst()) {
                result = accountIdCursor.getLong(accountIdCursor.getColumnIndexOrThrow("_id"));
            }
            accountIdCursor.close();
        }
        if (DEBUG) {
        	Logger.log(TAG, "getAccountId: result - " + result);
        }
        
        return result;
    }

    /**
     * The writable database is opened before the URI is checked, so even refused or unknown codes
     * create the database on first use.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        FrequentDatabase db = getDatabase();
        ContentResolver resolver = context.getContentResolver();
        SQLiteDatabase database = db.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        int rowsUpdated = 0;
        switch (uriType) {
        case 1:
            if (DEBUG) {
                Logger.log(TAG, "update frequent contact: do not support modifying table directly");
            }
            break;
        case 2:
            if (DEBUG) {
                Logger.log(TAG, "update frequent contact: do not support modifying table directly");
            }
            break;
        // Code 6 sets plain column values on one contact, found by account id and email; _id and
        // _account_id are removed so the row cannot be renumbered or moved to another account.
        case 6:
            String accountAddress = uri.getQueryParameter("accountAddress"); 
            String accountType = uri.getQueryParameter("accountType");
            String contactEmail = uri.getQueryParameter("contactEmail");
            
            if (accountAddress != null && !"".equals(accountAddress) && accountType != null && !"".equals(accountType)
                    && contactEmail != null && !"".equals(contactEmail)) {
                long accountId = getAccountId(accountAddress, accountType);
                selection = "_account_id=? AND _email=?";
                selectionArgs = new String[] {String.valueOf(accountId), contactEmail};
                values.remove("_id");
                values.remove("_account_id");
                rowsUpdated = database.update(TABLE_FREQUENT_CONTACT, values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    resolver.notifyChange(MailProviderContract.frequentContact, null, false);
                }
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "update: incorrect params");
                }
                return 0;
            }
            break;
        // Code 7 adds 1 to the frequency of the contact with this account and email, and the
        // UNIQUE(_account_id, _email) constraint means at most one row changes.
        case 7:
            String accountAddressPlus = uri.getQueryParameter("accountAddress"); 
            String accountTypePlus = uri.getQueryParameter("accountType");
            String contactEmailPlus = uri.getQueryParameter("contactEmail");
            
            if (accountAddressPlus != null && !"".equals(accountAddressPlus) && accountTypePlus != null && !"".equals(accountTypePlus)
                    && contactEmailPlus != null && !"".equals(contactEmailPlus)) {
                long accountId = getAccountId(accountAddressPlus, accountTypePlus);
                selection = "_account_id=? AND _email=?";
                selectionArgs = new String[] {String.valueOf(accountId), contactEmailPlus};
                values.remove("_id");
                values.remove("_account_id");
                rowsUpdated = updateFrequency(true, database, values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    resolver.notifyChange(MailProviderContract.frequentContact, null, false);
                }
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "update: incorrect params");
                }
                return 0;
            }
            break;
        // Code 8 subtracts 1 down to a floor of 0 and returns 0 when the row is already at 0, so
        // no notification is sent in that case.
        case 8:
            String accountAddressMinus = uri.getQueryParameter("accountAddress"); 
            String accountTypeMinus = uri.getQueryParameter("accountType");
            String contactEmailMinus = uri.getQueryParameter("contactEmail");
            
            if (accountAddressMinus != null && !"".equals(accountAddressMinus) && accountTypeMinus != null && !"".equals(accountTypeMinus)
                    && contactEmailMinus != null && !"".equals(contactEmailMinus)) {
                long accountId = getAccountId(accountAddressMinus, accountTypeMinus);
                selection = "_account_id=? AND _email=?";
                selectionArgs = new String[] {String.valueOf(accountId), contactEmailMinus};
                values.remove("_id");
                values.remove("_account_id");
                rowsUpdated = updateFrequency(false, database, values, selection, selectionArgs);
                if (rowsUpdated > 0) {
                    resolver.notifyChange(MailProviderContract.frequentContact, null, false);
                }
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "update: incorrect params");
                }
                return 0;
            }
            break;
        default:
            if (DEBUG) {
            	Logger.log(TAG, "update: Unkonw URI - " + uri);
            }
        }
        return rowsUpdated;
    }
    
    /**
     * Only code 9 deletes. It removes a whole account row by its resolved id and its contacts
     * through the trigger, so single contacts are never deleted here.
     */
    public int delete2(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        FrequentDatabase db = getDatabase();
        ContentResolver resolver = context.getContentResolver();
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
        case 1:
            if (DEBUG) {
                Logger.log(TAG, "delete frequent contact: do not support modifying table directly");
            }
            return rowsDeleted;
        case 2:
            if (DEBUG) {
                Logger.log(TAG, "delete frequent contact: do not support modifying table directly");
            }
            return rowsDeleted;
        case 9:
            String accountAddress = uri.getQueryParameter("accountAddress"); 
            String accountType = uri.getQueryParameter("accountType");
            
            if (accountAddress != null && !"".equals(accountAddress) && accountType != null && !"".equals(accountType)) {
                long accountId = getAccountId(accountAddress, accountType);
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(accountId)};
                // The returned count covers only the account row; SQLite's change count leaves out
                // rows deleted by the trigger.
                rowsDeleted = db.delete(TABLE_FREQUENT_ACCOUNT, selection, selectionArgs);
                if (rowsDeleted > 0) {
                    resolver.notifyChange(MailProviderContract.frequentContact, null, false);
                }
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "delete: incorrect params");
                }
                return rowsDeleted;
            }
            break;
        default:
            if (DEBUG) {
            	Logger.log(TAG, "delete: Unkonw URI - " + uri);
            }
            return 0;
        }
        
        return rowsDeleted;
    }

    /**
     * Only codes 1 and 2 have MIME types, a directory type and an item type; every other code
     * returns null.
     */
    public String getType(Uri uri) {
        String type = null;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
        case 1:
            type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/mail";
            break;
        case 2:
            type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mail";
            break;
        case 3:
            break;
        case 4:
            break;
        case 5:
            break;
        case 7:
            break;
        case 8:
            break;
        case 9:
            break;
        default:
            if (DEBUG) {
                Logger.log(TAG, "gettype: Unknown URI - " + uri);
            }
        }
        
        return type;
    }
    
    
    /**
     * Version 1 database file "frequent_contact.db", with its error handling given to
     * FrequentContactDatabaseErrorHandler.
     */
    private static class FrequentContactOpenHelper extends SQLiteOpenHelper {

        public FrequentContactOpenHelper(Context context) {
            super(context, "frequent_contact.db", null, 1, new FrequentContactDatabaseErrorHandler());
            
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The account table, together with its delete trigger, is created before the contact
            // table.
            createAccountTable(db);
            createContactTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
        private void createAccountTable(SQLiteDatabase db) {
            // UNIQUE(address, type) keeps a single row per account, so getAccountId finds at most
            // one id.
            String sql = "CREATE TABLE " + TABLE_FREQUENT_ACCOUNT
                    + " (" + "_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "_account_address" + " TEXT NOT NULL,"
                    + "_account_type" + " TEXT NOT NULL, UNIQUE(" 
                    + "_account_address" + ", " + "_account_type" + "));";
            if (DEBUG) {
                Logger.log(TAG, "execSQL: " + sql);
            }
            db.execSQL(sql);

            // Deleting an account row first deletes every contact row that points at it; delete2
            // and the stale-account purge rely on this cascade.
            sql = "CREATE TRIGGER IF NOT EXISTS delete_frequent_account BEFORE DELETE ON " + TABLE_FREQUENT_ACCOUNT 
                   + " BEGIN "
                   + " DELETE FROM " + TABLE_FREQUENT_CONTACT + " WHERE " + "_account_id"
                   + " = OLD." + "_id" + "; END;";
            if (DEBUG) {
                Logger.log(TAG, "execSQL: " + sql);
            }
            db.execSQL(sql);
        }

        private void createContactTable(SQLiteDatabase db) {
            // UNIQUE(_account_id, _email) keeps one row per email per account, and _time and
            // _frequency start at 0 for a new contact.
            String sql = "CREATE TABLE " + TABLE_FREQUENT_CONTACT
                    + " (" + "_id" + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "_account_id" + " INTEGER NOT NULL,"
                    + "_email" + " TEXT NOT NULL,"
                    + "_display_name" + " TEXT,"
                    + "_photo_id" + " INTEGER,"
                    + "_time" + " INTEGER DEFAULT 0,"
                    + "_frequency" + " INTEGER DEFAULT 0, UNIQUE("
                    + "_account_id" + ", " + "_email" + "));";
            if (DEBUG) {
                Logger.log(TAG, "execSQL: " + sql);
            }
            db.execSQL(sql);
        }
    }
    
 /**
  * Wraps the open helper so inserts and deletes catch their own exceptions and return a plain
  * number.
  */
 private static class FrequentDatabase {  
        private SQLiteOpenHelper openHelper;  
          
        public FrequentDatabase(SQLiteOpenHelper sqLiteOpenHelper) {  
            this.openHelper = sqLiteOpenHelper;  
        }  
            
        public SQLiteDatabase getReadableDatabase() {  
            SQLiteDatabase db = openHelper.getReadableDatabase();  
            return db;  
        }  
            
        public SQLiteDatabase getWritableDatabase() {  
            SQLiteDatabase db = openHelper.getWritableDatabase();  
            return db;  
        }  
          
        public long insert(String table, String nullColumnHack,  
                ContentValues values) { 
            // Defaults to CONFLICT_IGNORE, so a duplicate row is skipped rather than thrown.
            return insert(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        public long insert(String table, String nullColumnHack,  
                ContentValues values, int conflictAlgorithm) {
            // The method returns the new row id on success. It returns -1 when
            // insertWithOnConflict returns -1 or a non-constraint SQLException occurs, and 0 when
            // the database is not open, on a constraint exception (caught before its SQLException
            // superclass) or on IllegalStateException.
            long id = 0;
            SQLiteDatabase db = getWritableDatabase();
            try {
                if (db.isOpen()) {
                    id = db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
                    if (id == -1) {
                        Logger.log(TAG, "mDb.insert() returns -1");
                    } else {
                        return id;
                    }
                }
            } catch (SQLiteConstraintException e) {
            
            } catch (SQLException e) {
                Logger.log(TAG, "insert exception" + e);
                id = -1;
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException:" + e);
            }
                
            return id;  
        }  
          
        /**
         * Returns 0 when the database is not open or any exception is thrown, so a failure looks
         * like "nothing matched".
         */
        public int delete(String table, String whereClause, String[] whereArgs) {  
            if(DEBUG) {
                Logger.log(TAG, "delete() table: " + table + " whereClause: " + whereClause);
            }
            int count = 0;
            SQLiteDatabase db = getWritableDatabase();
            try {
                if (db.isOpen()) {
                    count = db.delete(table, whereClause, whereArgs);  
                }
            } catch (IllegalStateException ex) {
                Log.d(TAG, "IllegalStateException:" + ex);
            } catch (Exception ex) {
                Logger.log(TAG, "delete exception: " + ex);
            }
                
            return count;  
        }  
    }
    
}
