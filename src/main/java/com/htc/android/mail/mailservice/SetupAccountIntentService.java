/*
 * Runs account setup requests on the IntentService worker thread. A CREATE action builds a mail
 * account from an address, a password and a provider group; a RESTORE action rebuilds one, with
 * its per-account settings, from backup extras. Each request copies the intent extras into the
 * instance fields, filling server details from the provider-settings table where needed, and
 * rejects the request if any required value is missing. It then checks the accounts table for a
 * duplicate, inserts a row built from those fields, records the new account id in MailSettings and
 * marks the incoming and outgoing server endpoints certified or not in shared preferences. The
 * fields are per-request scratch state shared by every helper, so onHandleIntent ends with
 * clearData to reset them before the next intent.
 */
package com.htc.android.mail.mailservice;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;

/**
 * IntentService handles queued intents one at a time on a single worker thread, which is what lets
 * each request's data live in plain instance fields instead of being passed between the helper
 * methods.
 */
public class SetupAccountIntentService extends IntentService {

    /**
     * Application context, reassigned at the start of every onHandleIntent. All provider queries,
     * preference writes and MailUtils calls go through it, so no helper can run before it is set.
     */
    Context context = null;
    /**
     * Set only by readProviderIntent when the group is Yahoo. It makes checkAccountNotExist
     * encrypt the address before searching for a duplicate; the restore path never sets it.
     */
    private boolean yahooAccount = false;

    // automatic setup & initial settings
    private String mName = null;
    /**
     * The string fields stay null and most int fields stay -1 until a read method fills them. That
     * value means "not supplied": the completeness checks reject it for required data, and
     * putGeneralSettings skips it for optional settings.
     */
    private String mEmailaddress = null;
    private String mUsername = null;
    private String mPassword = null;
    private String mOutUsername = null;
    private String mOutPassword = null;
    /**
     * Provider-settings row id. It is copied from the first matching row of the provider-settings
     * table, fixed at 100 for the Other group, or left at 0 on restore when no row matched. Any
     * negative value fails validation.
     */
    private int mProviderid = -1;
    private String mProvider = null;
    private String mProviderGroup = null;
    private String mAccountType = null;
    private String mInServer = null;
    private int mInport = -1;
    private String mOutServer = null;
    private int mOutport = -1;
    private int mInprotocol = -1;
    private int mUseSSLin = -1;
    private int mUseSSLout = -1;
    private int mSmtpauth = -1;
    private String mDesc = null;
    private String mDomain = null;

    //initial general settings
    private int mFontSize = -1;
    private int mUseSignature = -1;
    private String mSignature = null;
    private int mDefaultAccount = -1;
    private int mAttachmentCache = -1;
    private int mAskBeforeDelete = -1;
    private int mPreviewLineNum = -1;
    private int mShowThreadedView = -1;


    // initial sync, send & receive settings
    private int mPeakOn = -1;
    private int mPeakDay = -1;
    private int mPeakStart = -1;
    private int mPeakEnd = -1;
    private int mPeakOff = -1;
    private int mFetchMailType = -1;
    private int mFetchMailNum = -1;
    private int mFetchMailDays = -1;
    private int mRefreshOnOpen = -1;
    private int mForwardWithAttach = -1;
    private String mFolderToSync = null;
    private int mSyncDeleteFromServer = -1;
    private int mSizeLimit = -1;
    private int mReplyWithOriText = -1;
    private int mDownloadWhenScroll = -1;
    private int mAlwaysBccMe = -1;
    private int mDeleteOnServer = -1;
    /**
     * Unlike the neighbouring settings these three default to 0, not -1, so putGeneralSettings
     * writes them unconditionally, as 0 when the backup lacked them.
     */
    private int mAutoDownloadSize = 0;
    private int mAutoDownloadOnWifi = 0;
    private int mShowSubjectInPrimaryView = 0;


    // notifications
    private int mShowNotifications = -1;
    private int mNotificationSound = -1;
    private int mNotificationVibrate = -1;
    private String mNotificationRingtone = null;


    // ui
    private int mSortBy = -1;
    private int mSearchOptions = -1;
    private int mFilterBy = -1;

    /**
     * Filled from backup_mail_db_version on restore and only logged here. The certified decision
     * in onHandleIntent reads the same extra from the intent directly.
     */
    private int mDBVersion = -1;
    /**
     * True when the restore intent marks this as the last account of the batch. It triggers the
     * default-account check after that restore, whatever the restore's outcome.
     */
    private boolean mRestoreLastAccount = false;

    public SetupAccountIntentService() {
        // The name given to the superclass labels the worker thread.
        super("MailIntentService");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the same intent again. If the first insert had
        // completed, the duplicate check then stops a second one.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // debugLog gates the short outcome messages and verboseLog gates the full field dumps, in
        // which passwords are printed only as a mask.
        if (MailSettings.debugLog)
            Log.i("SetupAccountIntentService", "onHandleIntent>action = " + action);

        // Taken fresh for every intent because the helpers read this field rather than a
        // parameter.
        context = this.getApplicationContext();

        // Create path: readProviderIntent fills and validates the fields, createAccount inserts
        // the row, and only a true result leads to the endpoints being stored.
        if ("com.htc.android.mail.mailservice.SetupAccountIntentService.CREATE".equals(action)) {
            if (readProviderIntent(intent)) {
                boolean result = createAccount(intent);
                if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "create account reslut>" + result);

                if (result) {
                    // Accounts made through the CREATE action are always recorded as certified.
                    saveServerSettings(true);
                }
            } else {
                if (MailSettings.debugLog)
                        Log.i("SetupAccountIntentService", "initial account reslut>false");
            }
        } else if ("com.htc.android.mail.mailservice.SetupAccountIntentService.RESTORE".equals(action)) {
            // Restore path: same shape as create, but restoreAccount also writes the restored
            // settings and search options with the account.
            if (readRestoreIntent(intent)) {
                boolean result = restoreAccount(intent);
                if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "restore account reslut>" + result);

                if (result) {
                    // Backups from mail DB versions before 210 are saved as certified.
                    boolean certified = intent.getIntExtra("backup_mail_db_version", -1) < 210;
                    saveServerSettings(certified);
                }
            } else {
                if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "initial restore account reslut>false");
            }
        
            // Once the last account has been restored, check the default account.
            if (mRestoreLastAccount) {
                if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "restored last account already, check default account.");
                com.htc.android.mail.Account.checkDefaultAccount(context);
            }
            
        }

        // Resets every field so that nothing from this request carries into the next one handled
        // by the same service instance.
        clearData();
    }

    /**
     * Writes a certified flag keyed by host, protocol and port for each side: the incoming server
     * with the account's own protocol, and the outgoing server with the fixed protocol value 3. It
     * reads the fields, so it must run before clearData.
     */
    private void saveServerSettings(boolean certified) {
        SharedPreferencesUtil.setCertified(context, mInServer, mInprotocol, mInport, certified);
        SharedPreferencesUtil.setCertified(context, mOutServer, 3, mOutport, certified);
    }

    /**
     * The values here must match the field initializers. The create path never sets mOutUsername
     * or mOutPassword, so buildAccountValues falls back to the address and password only if they
     * are null again. Likewise -1 must return for putGeneralSettings to skip a setting on the next
     * restore.
     */
    private void clearData() {
        if (MailSettings.debugLog)
            Log.i("SetupAccountIntentService", "cleanData()");

        yahooAccount = false;

        // automatic setup & initial settings
        mName = null;
        mEmailaddress = null;
        mUsername = null;
        mPassword = null;
        mOutUsername = null;
        mOutPassword = null;
        mProviderid = -1;
        mProvider = null;
        mProviderGroup = null;
        mAccountType = null;
        mInServer = null;
        mInport = -1;
        mOutServer = null;
        mOutport = -1;
        mInprotocol = -1;
        mUseSSLin = -1;
        mUseSSLout = -1;
        mSmtpauth = -1;
        mDesc = null;
        mDomain = null;

        //initial general settings
        mFontSize = -1;
        mUseSignature = -1;
        mSignature = null;
        mDefaultAccount = -1;
        mAttachmentCache = -1;
        mAskBeforeDelete = -1;
        mPreviewLineNum = -1;
        mShowThreadedView = -1;


        // initial sync, send & receive settings
        mPeakOn = -1;
        mPeakDay = -1;
        mPeakStart = -1;
        mPeakEnd = -1;
        mPeakOff = -1;
        mFetchMailType = -1;
        mFetchMailNum = -1;
        mFetchMailDays = -1;
        mRefreshOnOpen = -1;
        mForwardWithAttach = -1;
        mFolderToSync = null;
        mSyncDeleteFromServer = -1;
        mSizeLimit = -1;
        mReplyWithOriText = -1;
        mDownloadWhenScroll = -1;
        mAlwaysBccMe = -1;
        mDeleteOnServer = -1;
        mAutoDownloadSize = 0;
        mAutoDownloadOnWifi = 0;
        mShowSubjectInPrimaryView = 0;


        // notifications
        mShowNotifications = -1;
        mNotificationSound = -1;
        mNotificationVibrate = -1;
        mNotificationRingtone = null;


        // ui
        mSortBy = -1;
        mSearchOptions = -1;
        mFilterBy = -1;

        mDBVersion = -1;
        mRestoreLastAccount = false;
    }

    /**
     * Fills the fields for a CREATE request and returns false when anything the account row needs
     * is missing. Address, password and provider group are checked first. Yahoo and Gmail then
     * take their servers, ports, protocol and security flags from the provider-settings table,
     * while Other takes them from the intent extras.
     */
    private boolean readProviderIntent(Intent intent) {
        boolean result = true;

        mEmailaddress = intent.getStringExtra("emailaddress");
        mPassword = intent.getStringExtra("password");
        mProviderGroup = intent.getStringExtra("provider_group");

        // Empty strings are rejected as well as nulls, before any substring or table lookup uses
        // these values.
        if (mEmailaddress == null
            || mEmailaddress.length() == 0
            || mPassword == null 
            || mPassword.length() == 0
            || mProviderGroup == null 
            || mProviderGroup.length() == 0) {

            if (MailSettings.debugLog)
                Log.i("SetupAccountIntentService", "email address or password or providerGroup is null.");
            
            result = false;
        } else {
            // The username may be absent; buildAccountValues then stores the address as the
            // username.
            mUsername = intent.getStringExtra("username");

            if (MailSettings.verboseLog) {
                Log.i("SetupAccountIntentService", "mEmailaddress  = " + mEmailaddress);
                Log.i("SetupAccountIntentService", "mPassword      = ******");
                Log.i("SetupAccountIntentService", "mProviderGroup = " + mProviderGroup);
                Log.i("SetupAccountIntentService", "mUsername      = " + mUsername);
            }

            mDomain = mEmailaddress.substring(mEmailaddress.indexOf("@") + 1, mEmailaddress.length());

            if (mProviderGroup == null) {
                mProviderGroup = "Other";
            }

            // Group names are compared case-sensitively. Any group other than these three leaves
            // provider and servers unset, so the completeness check below returns false for it.
            if (mProviderGroup.equals("Yahoo") || mProviderGroup.equals("Gmail")) {
                // Depends on mDomain and mProviderGroup having been set above, because the lookups
                // bind them as query arguments.
                matchProviderSettings();
            } else if (mProviderGroup.equals("Other")) {
                // For Other, the provider name is the group extra itself, and the provider id is
                // fixed at 100 instead of being looked up.
                mProvider = intent.getStringExtra("provider_group");
                mInServer = intent.getStringExtra("inserver");
                mInport = intent.getIntExtra("inport", -1);
                mOutServer = intent.getStringExtra("outserver");
                mOutport = intent.getIntExtra("outport", -1);
                mSmtpauth = intent.getIntExtra("smtpauth", -1);
                mUseSSLin = intent.getIntExtra("security_type_in", -1);
                mUseSSLout = intent.getIntExtra("security_type_out", -1);
                mInprotocol = intent.getIntExtra("protocol_type", -1);
                mProviderid = 100;
            }

            // Computed after the provider branch because it uses the resolved port, provider and
            // group, which the table lookup may have just replaced.
            mAccountType = Account.getAccountType(context, mInport, mProvider, mProviderGroup);

            // The description defaults to the domain and the display name defaults to the address;
            // a non-empty account_name or display_name extra replaces them.
            mDesc = mDomain;
            if (intent.hasExtra("account_name")) {
            	String account_name = intent.getStringExtra("account_name");
            	if(account_name != null && !account_name.isEmpty())
            		mDesc = account_name;
            }
            
            mName = mEmailaddress;
            if (intent.hasExtra("display_name")) {
            	String display_name = intent.getStringExtra("display_name");
            	if (display_name != null && !display_name.isEmpty())
            		mName = display_name;
            }

            // Only the create path can mark an account as Yahoo, and it does so after any table
            // match, so a domain-only match that rewrote the group decides this flag.
            if (mProviderGroup.equals("Yahoo")) {
                yahooAccount = true;
            }

            if (MailSettings.debugLog)
                Log.i("SetupAccountIntentService", "is Yahoo Account = " + yahooAccount);

            if (MailSettings.verboseLog) {
                Log.i("SetupAccountIntentService", "[Provider Settings Start]----------------------------------");
                Log.i("SetupAccountIntentService", "mName          = " + mName);
                Log.i("SetupAccountIntentService", "mEmailaddress  = " + mEmailaddress);
                Log.i("SetupAccountIntentService", "mPassword      = ******");
                Log.i("SetupAccountIntentService", "mDomain        = " + mDomain);
                Log.i("SetupAccountIntentService", "mProviderid    = " + mProviderid);
                Log.i("SetupAccountIntentService", "mProvider      = " + mProvider);
                Log.i("SetupAccountIntentService", "mProviderGroup = " + mProviderGroup);
                Log.i("SetupAccountIntentService", "mProviderid    = " + mProviderid);
                Log.i("SetupAccountIntentService", "mAccountType   = " + mAccountType);
                Log.i("SetupAccountIntentService", "mInServer      = " + mInServer);
                Log.i("SetupAccountIntentService", "mInport        = " + mInport);
                Log.i("SetupAccountIntentService", "mOutServer     = " + mOutServer);
                Log.i("SetupAccountIntentService", "mOutport       = " + mOutport);
                Log.i("SetupAccountIntentService", "mInprotocol    = " + mInprotocol);
                Log.i("SetupAccountIntentService", "mUseSSLin      = " + mUseSSLin);
                Log.i("SetupAccountIntentService", "mUseSSLout     = " + mUseSSLout);
                Log.i("SetupAccountIntentService", "mSmtpauth      = " + mSmtpauth);
                Log.i("SetupAccountIntentService", "mDesc          = " + mDesc);
                Log.i("SetupAccountIntentService", "[Provider Settings End]----------------------------------");
            }

            //incomplete data
            if (mEmailaddress == null
                || mEmailaddress.length() == 0
                || mPassword == null
                || mPassword.length() == 0
                || mDomain == null 
                || mDomain.length() == 0
                || mProvider == null
                || mProvider.length() == 0
                || mProviderGroup == null
                || mProviderGroup.length() == 0
                || mAccountType == null
                || mAccountType.length() == 0
                || mInServer == null 
                || mInServer.length() == 0
                || mOutServer == null 
                || mOutServer.length() == 0
                || mDesc == null
                || mDesc.length() == 0
                || mProviderid < 0
                || mInport < 0 
                || mOutport < 0 
                || mInprotocol < 0 
                || mUseSSLin < 0 
                || mUseSSLout < 0
                || mSmtpauth < 0) {

                // Reached when any string is null or empty, or any id, port, protocol, SSL or auth
                // value is negative. For example, an Other request without an inport extra keeps
                // -1 and ends here, as does a Yahoo or Gmail domain that matched no table row.
                result = false;
            }
        }

        return result;
    }

    /**
     * Tries three progressively looser lookups and stops at the first hit: domain and group
     * together, then domain alone, then group alone. A hit overwrites provider, group, servers,
     * ports, protocol and flags with the row's values, so a domain-only match can replace the
     * requested group. If nothing matches, those fields keep their unset values and validation
     * fails.
     */
    private void matchProviderSettings() {
        if (!queryProviderSettings(true, true, null)) {
            if (!queryProviderSettings(true, false, null)) {
                if (!queryProviderSettings(false, true, null)) {
                    if (MailSettings.debugLog)
                        Log.i("SetupAccountIntentService", "no math provider settings");
                }
            }
        }
    }

    /**
     * Same three-step fallback as matchProviderSettings, narrowed by provider name; with a
     * non-null name a hit sets only mProviderid. It returns true only when the first lookup, by
     * domain and group, matches, though the later lookups can still set the id.
     */
    private boolean matchProviderByName(String name) {
        boolean result = false;

        if (!queryProviderSettings(true, true, name)) {
            if (!queryProviderSettings(true, false, name)) {
                if (!queryProviderSettings(false, true, name)) {
                    if (MailSettings.debugLog)
                        Log.i("SetupAccountIntentService", "no math provider settings");
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Builds a LIKE selection from the two flags, adding a _provider condition when a name is
     * given, and queries the provider-settings table. Only the first row is used: its _id always
     * goes into mProviderid, and the full server configuration is copied only when name is null.
     * Returns whether any row matched.
     */
    private boolean queryProviderSettings(boolean byDomain, boolean byGroup, String name) {
        boolean result = false;
        String select = null;
        String[] selectArgs = null;

        // Example: byDomain and byGroup with a null name give "_domain like ? AND _providerGroup
        // like ?" with the arguments {mDomain, mProviderGroup}. Values are bound as arguments, not
        // spliced into the selection text.
        if (byDomain && byGroup) {
            if (name == null) {
                select = "_domain like ? AND _providerGroup like ?";

                selectArgs = new String[2];
                selectArgs[0] = mDomain;  
                selectArgs[1] = mProviderGroup;
            } else {
                select = "_domain like ? AND _providerGroup like ? AND _provider like ?";

                selectArgs = new String[3];
                selectArgs[0] = mDomain;  
                selectArgs[1] = mProviderGroup;
                selectArgs[2] = name;
            }
        } else if (byDomain) {
            if (name == null) {
                select = "_domain like ?";

                selectArgs = new String[1];
                selectArgs[0] = mDomain;
            } else {
                select = "_domain like ? AND _provider like ?";

                selectArgs = new String[2];
                selectArgs[0] = mDomain;
                selectArgs[1] = name;
            }
        } else if (byGroup) {
            if (name == null) {
                select = "_providerGroup like ?";

                selectArgs = new String[1];
                selectArgs[0] = mProviderGroup;
            } else {
                select = "_providerGroup like ? AND _provider like ?";

                selectArgs = new String[2];
                selectArgs[0] = mProviderGroup;
                selectArgs[1] = name;
            }
        }

        // Every condition uses LIKE, so a '%' or '_' inside a domain, group or name acts as a LIKE
        // wildcard rather than a literal character.
        Cursor cursor = this.context.getContentResolver().query(MailProviderContract.providerSettings, null, select, selectArgs, null);

        // Only the first row counts. No sort order is passed, so with several matches the
        // provider's default order decides which row wins.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            mProviderid = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            // With a name, the caller supplies or later reads its own server values and only needs
            // the row id from here.
            if(name == null) {
                mProvider = cursor.getString(cursor.getColumnIndexOrThrow("_provider"));
                mProviderGroup = cursor.getString(cursor.getColumnIndexOrThrow("_providerGroup"));
                mInServer = cursor.getString(cursor.getColumnIndexOrThrow("_inserver"));
                mInport = cursor.getInt(cursor.getColumnIndexOrThrow("_inport"));
                mOutServer = cursor.getString(cursor.getColumnIndexOrThrow("_outserver"));
                mOutport = cursor.getInt(cursor.getColumnIndexOrThrow("_outport"));
                mInprotocol = cursor.getInt(cursor.getColumnIndexOrThrow("_inprotocol"));
                mUseSSLin = cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLin"));
                mUseSSLout = cursor.getInt(cursor.getColumnIndexOrThrow("_useSSLout"));
                mSmtpauth = cursor.getInt(cursor.getColumnIndexOrThrow("_smtpauth"));
            }
            
            result = true;
        }

        // Closed only after every column has been read, on both the hit and miss paths.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return result;
    }

    /**
     * Inserts a new account only when no row with the same address exists in the same protocol
     * family. It returns true once the insert yields a URI. That value is set before
     * onAccountCreated runs, so an exception thrown there is caught and logged but the method
     * still returns true. A duplicate, a null URI or an exception before the insert returns false.
     */
    private boolean createAccount(Intent intent) {
        boolean result = false;

        try {
            if (checkAccountNotExist()) {
                ContentValues values = buildAccountValues();

                if (values != null) {
                    Uri uri = Account.insertAccount(context, values);

                    if (uri != null) {
                        if (MailSettings.verboseLog)
                            Log.i("SetupAccountIntentService", "uri>" + uri);

                        result = true;
                        // parseId reads the trailing numeric segment of the returned content URI;
                        // a URI ending in /7 gives 7.
                        long mNewaccountid = ContentUris.parseId(uri);

                        if (MailSettings.verboseLog)
                            Log.i("SetupAccountIntentService", "new account id>" + mNewaccountid);

                        onAccountCreated(uri, mNewaccountid, intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (MailSettings.debugLog)
                Log.i("SetupAccountIntentService", "new account exceptions", e);
        }

        return result;
    }

    /**
     * Returns true when the accounts table has no row with a matching address in the same protocol
     * family. Protocols 4 and 10 form one family and every other protocol forms the other. So an
     * address already stored with protocol 4 blocks a new protocol-10 account, but not one with
     * any other protocol.
     */
    private boolean checkAccountNotExist() {
        StringBuilder builder = new StringBuilder();

        builder.append("_emailaddress like ? ");

        // The protocol numbers are appended as literals; only the address is a bound argument.
        if(mInprotocol == 4 || mInprotocol == 10) {
            builder.append(" AND _protocol").append(" IN (").append(4).append(", ").
                    append(10).append(") ");
        } else {
            builder.append(" AND _protocol").append(" NOT IN (").append(4).append(", ").
            append(10).append(") ");
        }

        String selection = builder.toString();

        String account = mEmailaddress;
        // Yahoo accounts search for the MailUtils.encrypt form of the address, made with the key
        // from MailUtils.getKey, instead of the plain text.
        if (yahooAccount) {
            byte[] key = MailUtils.getKey(context);
            account = MailUtils.encrypt(context, key, mEmailaddress);
        }

        if (MailSettings.verboseLog)
            Log.i("SetupAccountIntentService", "verify emailAddress exist>" + account);

        Cursor cursor = this.context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
                selection, new String[] { account }, null);

        boolean mAccountNotExist = true;
        // A single matching row is enough to count as existing; a null cursor counts as not
        // existing.
        if (cursor != null && cursor.getCount() > 0) {
            mAccountNotExist = false;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (MailSettings.debugLog)
            Logger.debug("SetupAccountIntentService", "account already exist>" + !mAccountNotExist);

        return mAccountNotExist;
    }

    /**
     * Maps the fields onto account columns. Usernames fall back to the address, the outgoing
     * password falls back to the incoming one, and both passwords pass through Account.encode. The
     * finished map then goes through MailUtils.encryptAccountValues. It never returns null.
     */
    private ContentValues buildAccountValues() {
        ContentValues values = new ContentValues();

        // The count comes from SharedPreferencesUtil, not from querying the accounts table. For
        // example, 0 gives _defaultaccount 1, making the first account the default, and 2 gives 0.
        int count = SharedPreferencesUtil.getAccountCount(context);

        if (count == 0) {
                values.put("_defaultaccount", 1);
        } else {
                values.put("_defaultaccount", 0);
        }

        values.put("_protocol", mInprotocol);
        values.put("_inserver", mInServer);
        values.put("_inport", mInport);
        values.put("_outserver", mOutServer);
        values.put("_outport", mOutport);
        values.put("_name", mName);
        values.put("_emailaddress", mEmailaddress);
        values.put("_desc", mDesc);
        values.put("_provider", mProvider);
        values.put("_providerid", mProviderid);
        values.put("_flags", 0);
        values.put("_useSSLin", mUseSSLin);
        values.put("_useSSLout", mUseSSLout);
        values.put("_smtpauth", mSmtpauth);
        values.put("_providerGroup", mProviderGroup);
        values.put("_accountType", mAccountType);
        // Restore has already replaced missing usernames with the address, so these fallbacks
        // matter mainly on the create path.
        values.put("_username", mUsername != null ? mUsername : mEmailaddress);
        values.put("_password", Account.encode(mPassword));
        values.put("_outusername", mOutUsername != null ? mOutUsername : mEmailaddress);
        // The outgoing password is encoded on its own. When there is no outgoing password, which
        // is always the case on create, the encoding of the incoming password is stored.
        values.put("_outpassword", mOutPassword != null ? Account.encode(mOutPassword) : Account.encode(mPassword));
        values.put("AccountVerify", 3);

        // Runs last so it sees every column set above. On restore, putGeneralSettings adds its
        // columns to the map after this call.
        MailUtils.encryptAccountValues(values, context);

        return values;
    }

    /**
     * Initialises MailSettings, resets its settings store, records the new account id in it and
     * saves it, then starts the background thread for the address. The reset comes first so the
     * saved store carries the new id.
     */
    private void onAccountCreated(Uri uri, long accountId, Intent intent) {
        MailSettings.init(context);
        MailSettings.settingsStore.reset();

        MailSettings.settingsStore.setAccountId(accountId);
        MailSettings.settingsStore.save(context);

        startBackgroundTask(mEmailaddress);
    }

    /**
     * Starts an AccountInserterThread with this service and the address; a null or empty address
     * starts nothing. The thread is not joined, so onHandleIntent and clearData can finish first.
     * It gets the address as an argument, so clearing the field does not affect it.
     */
    private void startBackgroundTask(String emailAddress) {
        if (emailAddress != null && !"".equals(emailAddress)) {
            AccountInserterThread task = new AccountInserterThread(this, emailAddress);  
            task.start();  
        }
    }

    /**
     * Fills every field for a RESTORE request and returns true only if the required account data
     * is complete. Missing name, usernames and outgoing password fall back to the address or the
     * password. The provider id is 100 for Other or looked up by provider name, and server data
     * always comes from the extras. Optional settings keep their unset values when absent and take
     * no part in validation.
     */
    private boolean readRestoreIntent(Intent intent) {

        boolean result = false;

        mEmailaddress = intent.getStringExtra("emailaddress");

        // Without an address nothing is read and the result stays false.
        if (mEmailaddress != null) {
            mName = intent.getStringExtra("name");
            if (mName == null) {
                mName = mEmailaddress;
            }

            mDomain = mEmailaddress.substring(mEmailaddress.indexOf("@") + 1, mEmailaddress.length());

            mUsername = intent.getStringExtra("username");
            if (mUsername == null) {
                mUsername = mEmailaddress;
            }
            mPassword = intent.getStringExtra("password");
            mOutUsername = intent.getStringExtra("outUsername");
            if (mOutUsername == null) {
                mOutUsername = mEmailaddress;
            }
            mOutPassword = intent.getStringExtra("outPassword");
            if (mOutPassword == null) {
                mOutPassword = mPassword;
            }
            mProvider = intent.getStringExtra("provider");
            mProviderGroup = intent.getStringExtra("provider_group");
            // An absent or empty group is treated as Other.
            if (mProviderGroup == null || mProviderGroup.isEmpty()) {
                mProviderGroup = "Other";
            }

            // 0 is the id kept when the named lookup finds nothing, and it still passes the
            // non-negative check.
            mProviderid = 0;
            if (mProviderGroup.equals("Other")) {
                mProviderid = 100;
            } else {
                // If mProvider is null, the lookup runs in its name-less form and can overwrite
                // provider, group, servers and flags from the table. The servers, ports and flags
                // are replaced from the extras just below, but provider and group keep the table
                // values.
                if (matchProviderByName(mProvider)) {
                    if (MailSettings.debugLog)
                        Logger.info("SetupAccountIntentService", "Find provider id.");
                }
            }

            

            // Read after the provider lookup so that the backup's own servers, ports, protocol and
            // security flags override anything a lookup wrote.
            mInServer = intent.getStringExtra("inserver");
            mOutServer = intent.getStringExtra("outserver");
            mInport = intent.getIntExtra("inport", -1);
            mOutport = intent.getIntExtra("outport", -1);
            mSmtpauth = intent.getIntExtra("smtpauth", -1);
            mUseSSLin = intent.getIntExtra("security_type_in", -1);
            mUseSSLout = intent.getIntExtra("security_type_out", -1);
            mInprotocol = intent.getIntExtra("protocol_type", -1);

            // A stored account type is kept; otherwise it is recomputed from port, provider and
            // group, as on the create path.
            mAccountType = intent.getStringExtra("accountType");
            if (TextUtils.isEmpty(mAccountType)) {
                mAccountType = Account.getAccountType(context, mInport, mProvider, mProviderGroup);
            }
            // Unlike create, there is no fallback here, so a backup without a description fails
            // validation.
            mDesc = intent.getStringExtra("description");

            //general settings
            mFontSize = intent.getIntExtra("font_size", -1);
            mUseSignature = intent.getIntExtra("use_signature", -1);
            mSignature = intent.getStringExtra("signature");
            mDefaultAccount = intent.getIntExtra("default_account", -1);
            mAttachmentCache = intent.getIntExtra("attachment_cache", -1);
            mAskBeforeDelete = intent.getIntExtra("ask_before_delete", -1);
            mPreviewLineNum = intent.getIntExtra("preview_line_num", -1);
            mShowThreadedView = intent.getIntExtra("show_threaded_view", -1);


            //sync, send & receive
            mPeakOn = intent.getIntExtra("peak_on_frequency", -1);
            mPeakDay = intent.getIntExtra("peak_day", -1);
            mPeakStart = intent.getIntExtra("peak_start", -1);
            mPeakEnd = intent.getIntExtra("peak_end", -1);
            mPeakOff = intent.getIntExtra("peak_off_frequency", -1);
            mFetchMailType = intent.getIntExtra("fetch_mail_type", -1);
            mFetchMailNum = intent.getIntExtra("fetch_mail_num", -1);
            mFetchMailDays = intent.getIntExtra("fetch_mail_days", -1);
            mRefreshOnOpen = intent.getIntExtra("refresh_on_open", -1);
            mForwardWithAttach = intent.getIntExtra("forward_with_attach", -1);
            mSyncDeleteFromServer = intent.getIntExtra("sync_delete_from_server", -1);
            mSizeLimit = intent.getIntExtra("size_limit", -1);
            mReplyWithOriText = intent.getIntExtra("reply_with_original_text", -1);
            mDownloadWhenScroll = intent.getIntExtra("download_mail_when_scroll", -1);
            mAlwaysBccMe = intent.getIntExtra("always_bcc_me", -1);
            mDeleteOnServer = intent.getIntExtra("delete_on_server", -1);
            mAutoDownloadSize = intent.getIntExtra("auto_download_size", 0);
            mAutoDownloadOnWifi = intent.getIntExtra("auto_download_on_wifi", 0);
            mShowSubjectInPrimaryView = intent.getIntExtra("show_subject_in_primary_view", 0);


            //notifications
            mShowNotifications = intent.getIntExtra("email_notifications", -1);
            mNotificationSound = intent.getIntExtra("notification_sound", -1);
            mNotificationVibrate = intent.getIntExtra("notification_vibrate", -1);
            mNotificationRingtone = intent.getStringExtra("notification_ringtone");


            //UI
            mSortBy = intent.getIntExtra("sort", -1);
            mSearchOptions = intent.getIntExtra("search_options", -1);
            // Defaults to 0, not -1, so putGeneralSettings writes a filter value even when the
            // backup has none.
            mFilterBy = intent.getIntExtra("filterby", 0);

            //DB Version
            mDBVersion = intent.getIntExtra("backup_mail_db_version", -1);
            mRestoreLastAccount = intent.getBooleanExtra("restore_last_account", false);

            if (MailSettings.verboseLog) {
                Log.i("SetupAccountIntentService", "Initial Restore Account Data :");
                Log.i("SetupAccountIntentService", "mName          = " + mName);
                // The address is logged through Account.encode rather than in plain form.
                Log.i("SetupAccountIntentService", "mEmailaddress  = " + Account.encode(mEmailaddress));
                Log.i("SetupAccountIntentService", "mUsername      = " + mUsername);
                Log.i("SetupAccountIntentService", "mPassword      = ******");
                Log.i("SetupAccountIntentService", "mOutUsername   = " + mOutUsername);
                Log.i("SetupAccountIntentService", "mOutPassword   = ******");
                Log.i("SetupAccountIntentService", "mDomain        = " + mDomain);
                Log.i("SetupAccountIntentService", "mProvider      = " + mProvider);
                Log.i("SetupAccountIntentService", "mProviderGroup = " + mProviderGroup);
                Log.i("SetupAccountIntentService", "mProviderid    = " + mProviderid);
                Log.i("SetupAccountIntentService", "mAccountType   = " + mAccountType);
                Log.i("SetupAccountIntentService", "mInServer      = " + mInServer);
                Log.i("SetupAccountIntentService", "mInport        = " + mInport);
                Log.i("SetupAccountIntentService", "mOutServer     = " + mOutServer);
                Log.i("SetupAccountIntentService", "mOutport       = " + mOutport);
                Log.i("SetupAccountIntentService", "mInprotocol    = " + mInprotocol);
                Log.i("SetupAccountIntentService", "mUseSSLin      = " + mUseSSLin);
                Log.i("SetupAccountIntentService", "mUseSSLout     = " + mUseSSLout);
                Log.i("SetupAccountIntentService", "mSmtpauth      = " + mSmtpauth);
                Log.i("SetupAccountIntentService", "mDesc          = " + mDesc);

                Log.i("SetupAccountIntentService", "Initial Restore General settings :");
                Log.i("SetupAccountIntentService", "mFontSize        = " + mFontSize);
                Log.i("SetupAccountIntentService", "mUseSignature    = " + mUseSignature);
                Log.i("SetupAccountIntentService", "mSignature       = " + mSignature);
                Log.i("SetupAccountIntentService", "mDefaultAccount  = " + mDefaultAccount);
                Log.i("SetupAccountIntentService", "mAttachmentCache = " + mAttachmentCache);
                Log.i("SetupAccountIntentService", "mAskBeforeDelete = " + mAskBeforeDelete);
                Log.i("SetupAccountIntentService", "mPreviewLineNum  = " + mPreviewLineNum);
                Log.i("SetupAccountIntentService", "mShowThreadView  = " + mShowThreadedView);

                Log.i("SetupAccountIntentService", "Initial Restore Sync, Send & Receive settings :");
                Log.i("SetupAccountIntentService", "mPeakOn               = " + mPeakOn);
                Log.i("SetupAccountIntentService", "mPeakDay              = " + mPeakDay);
                Log.i("SetupAccountIntentService", "mPeakStart            = " + mPeakStart);
                Log.i("SetupAccountIntentService", "mPeakEnd              = " + mPeakEnd);
                Log.i("SetupAccountIntentService", "mPeakOff              = " + mPeakOff);
                Log.i("SetupAccountIntentService", "mFetchMailType        = " + mFetchMailType);
                Log.i("SetupAccountIntentService", "mFetchMailNum         = " + mFetchMailNum);
                Log.i("SetupAccountIntentService", "mFetchMailDays        = " + mFetchMailDays);
                Log.i("SetupAccountIntentService", "mRefreshOnOpen        = " + mRefreshOnOpen);
                Log.i("SetupAccountIntentService", "mForwardWithAttach    = " + mForwardWithAttach);
                Log.i("SetupAccountIntentService", "mFolderToSync         = " + mFolderToSync);
                Log.i("SetupAccountIntentService", "mSyncDeleteFromServer = " + mSyncDeleteFromServer);
                Log.i("SetupAccountIntentService", "mSizeLimit            = " + mSizeLimit);
                Log.i("SetupAccountIntentService", "mReplyWithOriText     = " + mReplyWithOriText);
                Log.i("SetupAccountIntentService", "mDownloadWhenScroll   = " + mDownloadWhenScroll);
                Log.i("SetupAccountIntentService", "mAlwaysBccMe          = " + mAlwaysBccMe);
                Log.i("SetupAccountIntentService", "mDeleteOnServer       = " + mDeleteOnServer);
                Log.i("SetupAccountIntentService", "mAutoDownloadSizeIndex = " + mAutoDownloadSize);
                Log.i("SetupAccountIntentService", "mAutoDownloadOnWifi   = " + mAutoDownloadOnWifi);
                Log.i("SetupAccountIntentService", "mShowSubjectInPrimaryView = " + mShowSubjectInPrimaryView);

                Log.i("SetupAccountIntentService", "Initial Notification settings :");
                Log.i("SetupAccountIntentService", "mShowNotifications   = " + mShowNotifications);
                Log.i("SetupAccountIntentService", "mNotificationSound   = " + mNotificationSound);
                Log.i("SetupAccountIntentService", "mNotificationVibrate = " + mNotificationVibrate);
                Log.i("SetupAccountIntentService", "mNotificationRingtone = " + mNotificationRingtone);

                Log.i("SetupAccountIntentService", "Initial UI settings :");
                Log.i("SetupAccountIntentService", "mSortBy        = " + mSortBy);
                Log.i("SetupAccountIntentService", "mSearchOptions = " + mSearchOptions);
                Log.i("SetupAccountIntentService", "mFilterBy = " + mFilterBy);

                Log.i("SetupAccountIntentService", "Initial DB version :");
                Log.i("SetupAccountIntentService", "mDBVersion = " + mDBVersion);
                Log.i("SetupAccountIntentService", "Initial Others :");
                Log.i("SetupAccountIntentService", "mRestoreLastAccount = " + mRestoreLastAccount);
            }

            //incomplete data
            if (mEmailaddress == null
                || mEmailaddress.length() == 0
                || mUsername == null
                || mUsername.length() == 0
                || mPassword == null
                || mPassword.length() == 0
                || mOutUsername == null
                || mOutUsername.length() == 0
                || mOutPassword == null
                || mOutPassword.length() == 0
                || mDomain == null 
                || mDomain.length() == 0
                || mProvider == null
                || mProvider.length() == 0
                || mProviderGroup == null
                || mProviderGroup.length() == 0
                || mAccountType == null
                || mAccountType.length() == 0
                || mInServer == null 
                || mInServer.length() == 0
                || mOutServer == null 
                || mOutServer.length() == 0
                || mDesc == null
                || mDesc.length() == 0
                || mProviderid < 0
                || mInport < 0 
                || mOutport < 0 
                || mInprotocol < 0 
                || mUseSSLin < 0 
                || mUseSSLout < 0
                || mSmtpauth < 0) {

                if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "Not Complete Account Data.");

                // Same rule as the create check, plus both usernames and the outgoing password.
                // For example, a backup missing its password or description ends here.
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Inserts a restored account, with its general settings, through
     * Account.insertRestoredAccount. It returns false for a duplicate, a null URI, or an exception
     * before the insert completes. Once a URI comes back the result stays true, and failures in
     * saving search options or settings are only logged by the inner handler.
     */
    private boolean restoreAccount(Intent intent) {

        boolean result = true;

        try {
            if (checkAccountNotExist()) {
                ContentValues values = buildAccountValues();

                // Put general settings from intent if needed.
                putGeneralSettings(values);

                if (values != null) {
                    Uri uri = Account.insertRestoredAccount(context, values, true);

                    if (uri != null) {
                        if (MailSettings.verboseLog)
                            Log.i("SetupAccountIntentService", "uri>" + uri);

                        // The account is inserted; later failures do not change the result.
                        try {
                            long newAccountId = ContentUris.parseId(uri);

                            if (MailSettings.verboseLog)
                                Log.i("SetupAccountIntentService", "new account id>" + newAccountId);

                            // Search options are stored in shared preferences keyed by the new id,
                            // so they need the id parsed above; onAccountCreated then records that
                            // id in MailSettings.
                            saveSearchOptions(intent, newAccountId);
                            onAccountCreated(uri, newAccountId, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (MailSettings.debugLog)
                                Log.i("SetupAccountIntentService", "new account exceptions", e);
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            if (MailSettings.debugLog)
                    Log.i("SetupAccountIntentService", "new account exceptions", e);
        } 

        return result;
    }

    /**
     * Copies restored settings into the account values as strings and skips any still at -1 or
     * null, so those columns are left out of the insert. The attachment-cache, auto-download and
     * subject-view values are always written. A restored _defaultaccount overrides the value
     * buildAccountValues chose.
     */
    private void putGeneralSettings(ContentValues values) {
        if (mFontSize != -1)
            values.put("_fontSize", String.valueOf(mFontSize));
        if (mUseSignature != -1)
            values.put("_useSignature", String.valueOf(mUseSignature));
        if (mSignature != null)
            values.put("_signature", mSignature);
        if (mDefaultAccount != -1)
            values.put("_defaultaccount", String.valueOf(mDefaultAccount));
        if (mAskBeforeDelete != -1)
            values.put("_askBeforeDelete", String.valueOf(mAskBeforeDelete));
        if (mPreviewLineNum != -1)
            values.put("_previewLinesNumber", String.valueOf(mPreviewLineNum));
        if (mShowThreadedView != -1) {
            // Threaded view is written only when MailProvider reports database version 140 or
            // later; otherwise the restored value is dropped.
            if (MailProvider.getDatabaseVersion() >= 140) {
                values.put("_threadedMail", String.valueOf(mShowThreadedView));
            }
        }
        
        // Attachment-cache normalisation, for example: 1 or more with a storage type other than 3
        // becomes 2, and 0 becomes 2. With storage type 3 a positive value is kept as is, and -1
        // stays -1. The storage type is queried only for positive values, and the result is
        // written even when it is -1.
        if( mAttachmentCache >= 1
                && StorageControl.getStorageType(context) != 3) {
                mAttachmentCache = 2;
            } else if(mAttachmentCache == 0) {
                mAttachmentCache = 2;
            }
        values.put("_enableSDsave", String.valueOf(mAttachmentCache));
        
        
        if (mPeakOn != -1)
            values.put("_peakonfrequency", String.valueOf(mPeakOn));
        if (mPeakDay != -1)
            values.put("_peakdays", String.valueOf(mPeakDay));
        if (mPeakStart != -1)
            values.put("_peaktimestart", String.valueOf(mPeakStart));
        if (mPeakEnd != -1)
            values.put("_peaktimeend", String.valueOf(mPeakEnd));
        if (mPeakOff != -1)
            values.put("_peakofffrequency", String.valueOf(mPeakOff));
        if (mFetchMailType != -1)
            values.put("_fetchMailType", String.valueOf(mFetchMailType));
        if (mFetchMailDays != -1)
            values.put("_fetchMailDays", String.valueOf(mFetchMailDays));
        if (mFetchMailNum != -1)
            values.put("_fetchMailNum", String.valueOf(mFetchMailNum));
        if (mSyncDeleteFromServer != -1)
            values.put("_syncWithServer", String.valueOf(mSyncDeleteFromServer));
        if (mSizeLimit != -1)
            values.put("_sizelimit", String.valueOf(mSizeLimit));
        if (mReplyWithOriText != -1)
            values.put("_replyWithText", String.valueOf(mReplyWithOriText));
        if (mDownloadWhenScroll != -1)
            values.put("_downloadMessageWhenScroll", String.valueOf(mDownloadWhenScroll));
        if (mAlwaysBccMe != -1)
            values.put("_alwaysBccMyself", String.valueOf(mAlwaysBccMe));
        if (mForwardWithAttach != -1)
            values.put("_forward_with_attach", String.valueOf(mForwardWithAttach));
        if (mDeleteOnServer != -1)
            values.put("_deleteFromServer", String.valueOf(mDeleteOnServer));
        // Written without a -1 check because these default to 0 both in the fields and in the
        // restore extras.
        values.put("_autoDownloadAttach", String.valueOf(mAutoDownloadSize));
        values.put("_autoDownloadOnWifi", String.valueOf(mAutoDownloadOnWifi));
        values.put("_showSubjectInPrimaryView", String.valueOf(mShowSubjectInPrimaryView));

        if (mRefreshOnOpen != -1)
            values.put("_refreshMailWhenOpenFolder", String.valueOf(mRefreshOnOpen));

        if (mShowNotifications != -1)
            values.put("_emailnotifications", String.valueOf(mShowNotifications));
        if (mNotificationSound != -1)
            values.put("_sound", String.valueOf(mNotificationSound));
        if (mNotificationVibrate != -1)
            values.put("_vibrate", String.valueOf(mNotificationVibrate));
        if (mNotificationRingtone != null)
            values.put("_ringtone", mNotificationRingtone);

        if (mSortBy != -1)
            values.put("_sortby", String.valueOf(mSortBy));
        // mFilterBy is read with a default of 0, so this is skipped only when the backup
        // explicitly stored -1.
        if (mFilterBy != -1)
            values.put("_filterby", String.valueOf(mFilterBy));
    }

    /**
     * Stores the restored search options in shared preferences under the new account id; the
     * stored value is -1 when the backup had none.
     */
    private void saveSearchOptions(Intent intent, long accountId) {
        SharedPreferencesUtil.setSearchFilterPref(context, accountId, mSearchOptions);
    }


}
