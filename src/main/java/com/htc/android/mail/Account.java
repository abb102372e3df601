package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.oauth.OAuthUtil.OAuthToken;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One mail account: a row of the {@code accounts} table of the {@code mail} provider, with its
 * folders. Setters change the copy in memory and remember the change; commit() (also named
 * disconnect, save, update, commitChanges and postChange by callers) writes the changes to the
 * provider and tells the account pools of other processes.
 *
 * Special ids: Long.MAX_VALUE is the combined "all accounts" account, Long.MAX_VALUE - 2 the
 * combined hux account, Long.MAX_VALUE - 1 the account of mails opened from files; none of them
 * has a row.
 */
public class Account implements Parcelable {

	private static final String TAG = "Account";

	public static final long COMBINED_ID = Long.MAX_VALUE;
	public static final long LOCAL_ID = Long.MAX_VALUE - 1;
	public static final long HUX_ID = Long.MAX_VALUE - 2;

	/** Protocols (_protocol): 0 POP3, 1 APOP, 2 IMAP, 4 Exchange, 6 hux, 10 Exchange (Windows Live). */
	public static final int POP3 = 0;
	public static final int APOP = 1;
	public static final int IMAP = 2;
	public static final int EXCHANGE = 4;
	public static final int HUX = 6;

	static final String UPDATE_ACTION = "com.htc.android.mail.action.accountpool.update_account";
	static final String UPDATE_PERMISSION = "com.htc.android.mail.permission.accountpool.update_account";

	private static Context sAppContext;

	private ContentValues values = new ContentValues();
	private ContentValues changes = new ContentValues();
	private transient Context context;
	private Mailboxs mailboxs;
	private int unseenCount;
	private boolean pushEnabled;
	private boolean autoReply;

	// Read and written directly by the older code (ImapServer, OrderlessPOP3Server, MailAccountUI,
	// SMTPAccountErrorNotification). They mirror the row and are refreshed whenever it is loaded.
	public long id;
	public long accountId;
	public String name;
	public String desc;
	public String emailAddress;
	public String userName;
	public String password;
	public String outuserName;
	public String inServer;
	public int inPort;
	public int outPort;
	public int useSSLin;
	public int protocol;
	public int type;
	public String provider;
	public int fetchMailType;
	public int fetchMailDays;
	public int fetchMailNum;
	public int sizeLimit;
	public int sizeLimitIndex;
	public int enableSDsave;
	public long defaultFolderId;
	public int sound;
	public int vibrate;
	public int mEmailNotifications;
	/** Set when the local mails of the account are to be dropped at the next fetch. */
	public boolean clearMails;

	/** Size limits in KB for the _sizelimit index (account_mail_size_entries); 0 is headers only, -1 no limit. */
	private static final int[] SIZE_LIMITS_KB = { 0, 1, 2, 5, 10, 20, 50, -1, 100, 200, 500 };

	// _colorIdx packs the colour table row (high 16 bits) and column (low 16 bits).

	public Account() {
	}

	/** An account not (yet) stored, made from column values. */
	public Account(ContentValues row) {
		if (row != null) {
			values.putAll(row);
		}
		refreshFields();
	}

	/** An account being set up (not stored): the setup screens' column values, for the server check. */
	public Account(Context context, android.os.Bundle row) {
		this(row);
		attachContext(context);
	}

	public Account(android.os.Bundle row) {
		if (row != null) {
			for (String key : row.keySet()) {
				putValue(values, key, row.get(key));
			}
		}
		refreshFields();
	}

	Account(Parcel in) {
		values = in.readParcelable(ContentValues.class.getClassLoader());
		changes = in.readParcelable(ContentValues.class.getClassLoader());
		mailboxs = in.readParcelable(Mailboxs.class.getClassLoader());
		unseenCount = in.readInt();
		clearMails = in.readInt() == 1;
		pushEnabled = in.readInt() == 1;
		if (values == null) values = new ContentValues();
		if (changes == null) changes = new ContentValues();
		refreshFields();
	}

	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}

		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(values, flags);
		dest.writeParcelable(changes, flags);
		dest.writeParcelable(mailboxs, flags);
		dest.writeInt(unseenCount);
		dest.writeInt(clearMails ? 1 : 0);
		dest.writeInt(pushEnabled ? 1 : 0);
	}

	/* ---------------------------------------------------------------------------------------
	 * Context
	 * --------------------------------------------------------------------------------------- */

	public void attachContext(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			rememberContext(this.context);
		}
	}

	private static void rememberContext(Context context) {
		if (context != null && sAppContext == null) {
			sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	Context getContext() {
		return context != null ? context : sAppContext;
	}

	/* ---------------------------------------------------------------------------------------
	 * Column access
	 * --------------------------------------------------------------------------------------- */

	private synchronized String str(String column) {
		return values.getAsString(column);
	}

	private synchronized int num(String column, int def) {
		try {
			Integer v = values.getAsInteger(column);
			return v == null ? def : v;
		} catch (Exception e) {
			return def;
		}
	}

	private synchronized long lng(String column, long def) {
		try {
			Long v = values.getAsLong(column);
			return v == null ? def : v;
		} catch (Exception e) {
			return def;
		}
	}

	private boolean flag(String column, boolean def) {
		return num(column, def ? 1 : 0) != 0;
	}

	/** Sets a column in memory and remembers it for commit(); unchanged values are not recorded. */
	private synchronized void set(String column, Object value) {
		Object old = values.get(column);
		if (old == null ? value == null : (value != null && old.toString().equals(value.toString()))) {
			return;
		}
		putValue(values, column, value);
		putValue(changes, column, value);
		refreshFields();
	}

	/** Sets a column in memory only: the value came from another process or is not stored. */
	private synchronized void apply(String column, Object value) {
		putValue(values, column, value);
		refreshFields();
	}

	private static void putValue(ContentValues cv, String column, Object value) {
		if (value == null) cv.putNull(column);
		else if (value instanceof Integer) cv.put(column, (Integer) value);
		else if (value instanceof Long) cv.put(column, (Long) value);
		else if (value instanceof Boolean) cv.put(column, ((Boolean) value) ? 1 : 0);
		else cv.put(column, value.toString());
	}

	private void refreshFields() {
		id = lng("_id", -1L);
		accountId = id;
		name = str("_name");
		desc = str("_desc");
		emailAddress = str("_emailaddress");
		userName = str("_username");
		password = unscrambleString(str("_password"));
		outuserName = str("_outusername");
		inServer = str("_inserver");
		inPort = num("_inport", 0);
		outPort = num("_outport", 0);
		useSSLin = num("_useSSLin", 0);
		protocol = num("_protocol", 0);
		type = protocol;
		provider = str("_provider");
		fetchMailType = num("_fetchMailType", 0);
		fetchMailDays = num("_fetchMailDays", 0);
		fetchMailNum = num("_fetchMailNum", 0);
		sizeLimitIndex = num("_sizelimit", 7);
		sizeLimit = sizeLimitKb(sizeLimitIndex);
		enableSDsave = num("_enableSDsave", 0);
		defaultFolderId = lng("_defaultfolderId", -1L);
		sound = num("_sound", 1);
		vibrate = num("_vibrate", 0);
		mEmailNotifications = num("_emailnotifications", 1);
	}

	private static int sizeLimitKb(int index) {
		return index >= 0 && index < SIZE_LIMITS_KB.length ? SIZE_LIMITS_KB[index] : -1;
	}

	/* ---------------------------------------------------------------------------------------
	 * Loading from the provider
	 * --------------------------------------------------------------------------------------- */

	static Account fromCursor(Context context, Cursor c) {
		Account account = new Account();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String column = c.getColumnName(i);
			switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				account.values.putNull(column);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				account.values.put(column, c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				account.values.put(column, c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				account.values.put(column, c.getBlob(i));
				break;
			default:
				String s = c.getString(i);
				account.values.put(column, MailUtils.isEncrypted(s) ? MailUtils.decrypt(context, s) : s);
				break;
			}
		}
		account.attachContext(context);
		account.refreshFields();
		return account;
	}

	private static Account query(Context context, String selection, String[] args) {
		if (context == null) return null;
		rememberContext(context);
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, null, selection, args, null);
			if (c != null && c.moveToFirst()) {
				return fromCursor(context, c);
			}
		} catch (Exception e) {
			Logger.error(TAG, "query accounts failed", e);
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	/** Reads the account from the provider, bypassing the pool. */
	public static Account getAccountById(Context context, long accountId) {
		if (accountId == LOCAL_ID) {
			ContentValues row = new ContentValues();
			row.put("_id", LOCAL_ID);
			row.put("_protocol", -1);
			row.put("_del", -1);
			Account local = new Account(row);
			local.attachContext(context);
			return local;
		}
		return query(context, "_id = ?", new String[] { String.valueOf(accountId) });
	}

	public static Account getAccountByEmail(Context context, String emailAddress, int protocol) {
		if (emailAddress == null || context == null) return null;
		String encrypted = MailUtils.encrypt(context, MailUtils.getKey(context), emailAddress);
		return query(context, "(_emailaddress = ? COLLATE NOCASE OR _emailaddress = ?) AND _protocol = ?",
				new String[] { emailAddress, encrypted, String.valueOf(protocol) });
	}

	/** The account of a system (AccountManager) account: same address and account type. */
	public static Account getAccountByAccount(Context context, android.accounts.Account authAccount) {
		if (authAccount == null || context == null) return null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, null, null, null, null);
			while (c != null && c.moveToNext()) {
				Account a = fromCursor(context, c);
				if (authAccount.name.equalsIgnoreCase(String.valueOf(a.getEmailAddress()))
						&& authAccount.type.equals(a.getAccountType())) {
					return a;
				}
			}
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	/** The combined account (id Long.MAX_VALUE) over the accounts held in store. */
	public static Account createCombinedAccount(Context context, AccountPool.AccountStore store) {
		ContentValues row = new ContentValues();
		row.put("_id", COMBINED_ID);
		row.put("_name", context.getString(R.string.all_accounts));
		row.put("_desc", context.getString(R.string.all_accounts));
		row.put("_protocol", -1);
		row.put("_del", -1);
		Account combined = new Account(row);
		combined.attachContext(context);
		// its folders are built when asked for, from the accounts of the pool at that time
		return combined;
	}

	/** The combined hux account (id Long.MAX_VALUE - 2) over all hux (protocol 6) accounts. */
	public static Account createHuxAccount(Context context) {
		ContentValues row = new ContentValues();
		row.put("_id", HUX_ID);
		row.put("_protocol", HUX);
		row.put("_del", -1);
		Account hux = new Account(row);
		hux.attachContext(context);
		Account first = query(context, "_protocol = ? AND _del = -1", new String[] { String.valueOf(HUX) });
		if (first != null) {
			hux.values.put("_name", first.getName());
			hux.values.put("_emailaddress", first.getEmailAddress());
			hux.values.put("_desc", first.getDescription());
			hux.refreshFields();
		}
		return hux;
	}

	/** The five combined folders (inbox, drafts, sent, outbox, trash), each over its members. */
	private static Mailboxs combinedMailboxs(Context context, long owner, Account[] accounts) {
		Mailboxs result = new Mailboxs();
		int[] types = { Integer.MAX_VALUE, 2147483644, 2147483645, 2147483643, 2147483646 };
		for (int i = 0; i < types.length; i++) {
			Mailbox combined = new Mailbox(context, owner, Long.MAX_VALUE - i, -1, null, null, null, 0,
					null, null, 0, 0, 1);
			combined.setType(2147483642);
			if (accounts != null) {
				for (Account a : accounts) {
					if (a == null) continue;
					Mailbox member = a.getMailboxs().getMailboxByType(types[i]);
					if (member != null) combined.addMemberId(member.getMailboxId());
				}
			}
			result.add(combined);
		}
		return result;
	}

	/* ---------------------------------------------------------------------------------------
	 * Folders
	 * --------------------------------------------------------------------------------------- */

	public synchronized Mailboxs getMailboxs() {
		if (mailboxs == null) {
			Context ctx = getContext();
			long accountId = getAccountId();
			if (accountId == COMBINED_ID || accountId == HUX_ID) {
				AccountPool pool = AccountPool.getInstance(ctx);
				mailboxs = combinedMailboxs(ctx, accountId,
						accountId == COMBINED_ID ? pool.getAccounts(ctx) : pool.getAccounts(ctx, HUX));
			} else {
				mailboxs = Store.getMailboxs(ctx, accountId);
			}
		}
		return mailboxs;
	}

	public Mailboxs getMailboxes() {
		return getMailboxs();
	}

	public synchronized void setMailboxes(Mailboxs mailboxes) {
		this.mailboxs = mailboxes;
	}

	/** Reloads the folders from the provider (the combined accounts: from the pool's accounts). */
	public synchronized void refreshFolders() {
		mailboxs = null;
	}

	/** The combined accounts' folders follow the accounts that were added or removed. */
	private static void refreshCombined(Context context) {
		AccountPool pool = AccountPool.getInstance(context);
		pool.getAccount(context, COMBINED_ID).refreshFolders();
		Account hux = pool.getAccount(context, HUX_ID);
		if (hux != null) hux.refreshFolders();
	}

	public Mailbox getMailboxById(long mailboxId) {
		return getMailboxs().getMailboxById(mailboxId);
	}

	public Mailbox getMailbox(long mailboxId) {
		return getMailboxById(mailboxId);
	}

	public Mailbox getMailbox2(long mailboxId) {
		return getMailboxById(mailboxId);
	}

	public Mailbox getMailboxByIndex(int index) {
		return getMailboxs().get(index);
	}

	public int getMailboxIndex(long mailboxId) {
		return getMailboxs().indexOf(mailboxId);
	}

	public String[] getMailboxNames() {
		return getMailboxs().getNames();
	}

	public Mailbox getMailboxByType(int type) {
		return getMailboxs().getMailboxByType(type);
	}

	/** This account's folder of the same kind (type, else name) as a folder of another account. */
	public Mailbox findMailbox(Mailbox other) {
		if (other == null) return null;
		Mailboxs list = getMailboxs();
		if (other.getType() != 0) {
			Mailbox m = list.getMailboxByType(other.getType());
			if (m != null) return m;
		}
		for (int i = 0; i < list.size(); i++) {
			Mailbox m = list.get(i);
			if (m.getUndecodeName() != null && m.getUndecodeName().equals(other.getUndecodeName())) {
				return m;
			}
		}
		return null;
	}

	public Mailbox getInboxMailbox() {
		return getMailboxs().getDefaultMailbox();
	}

	public Mailbox getTrashMailbox() {
		return getMailboxs().getTrashMailbox();
	}

	public Mailbox getSentMailbox() {
		return getMailboxs().getSentMailbox();
	}

	public Mailbox getDraftsMailbox() {
		return getMailboxs().getDraftMailbox();
	}

	public Mailbox getDraftMailbox() {
		return getDraftsMailbox();
	}

	public Mailbox getOutboxMailbox() {
		return getMailboxs().getOutMailbox();
	}

	/** The local folder of server search results (type 2147483641), made on first use. */
	public Mailbox getContactsMailbox() {
		if (getMailboxByType(2147483641) == null && getContext() != null) {
			ContentValues box = new ContentValues();
			box.put("_account", getAccountId());
			box.put("_undecodename", "hTCSearchLocalFolder");
			box.put("_decodename", "hTCSearchLocalFolder");
			box.put("_shortname", "hTCSearchLocalFolder");
			box.put("_defaultfolder", 2147483641);
			box.put("_serverfolder", 0);
			box.put("_noselect", 1);
			Uri uri = getContext().getContentResolver().insert(MailProviderContract.mailboxes, box);
			ContentValues folderId = new ContentValues();
			folderId.put("_searchfolderId", ContentUris.parseId(uri));
			getContext().getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.accounts, getAccountId()), folderId, null, null);
			refreshFolders();
		}
		return getMailboxByType(2147483641);
	}

	/** The folders that can be chosen for synchronization: all but the outbox. */
	public Mailboxs getMailboxsDefault() {
		Mailboxs all = getMailboxs();
		Mailboxs result = new Mailboxs();
		for (int i = 0; i < all.size(); i++) {
			if (!all.get(i).isOutbox()) result.add(all.get(i));
		}
		return result;
	}

	/** The id of the drafts folder (ComposeActivity deletes a sent draft from it). */
	public long getLastUpdateTime() {
		Mailbox drafts = getDraftsMailbox();
		return drafts != null ? drafts.getMailboxId() : lng("_draftfolderId", -1L);
	}

	/** The mailbox id of the first folder. */
	public long getMinSyncInterval() {
		Mailbox inbox = getInboxMailbox();
		return inbox != null ? inbox.getMailboxId() : -1L;
	}

	public void deleteMailbox(long mailboxId) {
		Mailbox.deleteMailbox(getContext(), mailboxId);
		refreshFolders();
	}

	// Folder values applied from another process (AccountPool.AccountUpdateReceiver).
	public void setMailboxName(long mailboxId, String name) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setDecodeName(name);
	}

	public void setMailboxFlag(long mailboxId, boolean enabled) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setSyncEnabled(enabled);
	}

	public void setMailboxFlagSilently(long mailboxId, boolean pinned) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setPinned(pinned);
	}

	public void setSyncKey(long mailboxId, String label) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setLabel(label);
	}

	public void setUidValidity(long mailboxId, String alias) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setAlias(alias);
	}

	public void setServerId(long mailboxId, String serverId) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setRemoteId(serverId);
	}

	public void setUidNext(long mailboxId, long lastUpdate) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setLastUpdate(lastUpdate);
	}

	public void updateShortNameQuietly(long mailboxId, String shortName) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setShortName(shortName);
	}

	public void setMailboxDisplayName2(long mailboxId, String label) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setLabel(label);
	}

	public void setUndecodeName(long mailboxId, String name) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setUndecodeName(name);
	}

	public void setParentId(long mailboxId, long parentId) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setParentId(parentId);
	}

	public void setMailboxNumber(long mailboxId, int type) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setType(type);
	}

	public void setHasChild(long mailboxId, int hasChild) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setHasChild(hasChild);
	}

	public void setGroupId(long mailboxId, int priority) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setPriority(priority);
	}

	public void setNoSelect(long mailboxId, int noSelect) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setNoSelect(noSelect);
	}

	public void setSyncOption(long mailboxId, int position) {
		Mailbox m = getMailboxById(mailboxId);
		if (m != null) m.setPosition(position);
	}

	private final Map<Long, ContentValues> mailboxChanges = new HashMap<Long, ContentValues>();

	private void changeMailbox(long mailboxId, String column, int value) {
		synchronized (mailboxChanges) {
			ContentValues cv = mailboxChanges.get(mailboxId);
			if (cv == null) {
				cv = new ContentValues();
				mailboxChanges.put(mailboxId, cv);
			}
			cv.put(column, value);
		}
	}

	/** Whether the folder is synchronized; stored by commitMailboxes(). */
	public void setMailboxSyncEnabled(long mailboxId, boolean enabled) {
		setMailboxFlag(mailboxId, enabled);
		changeMailbox(mailboxId, "_enablesync", enabled ? 1 : 0);
	}

	/** How the folder is synchronized (its fetch option); stored by commitMailboxes(). */
	public void setMailboxSyncOption(long mailboxId, int option) {
		changeMailbox(mailboxId, "_default_sync", option);
	}

	/** The folder chosen (or not) in the folders-to-sync dialog; stored at once. */
	public void setMailboxChecked(long mailboxId, boolean checked) {
		setMailboxSyncEnabled(mailboxId, checked);
		commitMailboxes();
	}

	/** Writes the folder changes made by setMailboxSyncEnabled/Option to the provider. */
	public void commitMailboxes() {
		Context ctx = getContext();
		Map<Long, ContentValues> pending;
		synchronized (mailboxChanges) {
			pending = new HashMap<Long, ContentValues>(mailboxChanges);
			mailboxChanges.clear();
		}
		if (ctx == null) return;
		for (Map.Entry<Long, ContentValues> e : pending.entrySet()) {
			ctx.getContentResolver().update(MailProviderContract.mailboxes, e.getValue(), "_id = ?",
					new String[] { String.valueOf(e.getKey()) });
		}
		commit();
	}

	/**
	 * What the fetch option of the folder, else of the account, allows: the number of mails, or the
	 * days when fetching by days; -1 for all (as Pop3Server reads it). The folder option is stored
	 * one above the account's index, 0 meaning the account default.
	 */
	public int getSyncOptionValue(Context context, Mailbox mailbox, String tag) {
		boolean byDays = getFetchMailTypeValue(context) == 1;
		int index = byDays ? getFetchMailDaysValue(context) : getFetchMailNumValue(context);
		if (mailbox != null) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(MailProviderContract.mailboxes,
						new String[] { "_default_sync" }, "_id = ?",
						new String[] { String.valueOf(mailbox.getMailboxId()) }, null);
				if (c != null && c.moveToFirst() && !c.isNull(0) && c.getInt(0) > 0) {
					if (DebugFlags.debugLog) Logger.debug(tag, "folder sync option>" + c.getInt(0));
					index = c.getInt(0) - 1;
				}
			} catch (Exception e) {
				Logger.debug(tag, "getSyncOptionValue> " + e);
			} finally {
				if (c != null) c.close();
			}
		}
		int[] values = byDays ? new int[] { 1, 3, 7, 14, 30, -1 } : new int[] { 25, 50, 100, 200, 500, -1 };
		return index >= 0 && index < values.length ? values[index] : values[byDays ? 2 : 0];
	}

	/* ---------------------------------------------------------------------------------------
	 * Identity
	 * --------------------------------------------------------------------------------------- */

	public long getAccountId() {
		return lng("_id", -1L);
	}

	public long getId() {
		return getAccountId();
	}

	public String getRemoteId() {
		return String.valueOf(getAccountId());
	}

	public boolean isCombinedAccount() {
		return getAccountId() == COMBINED_ID;
	}

	public boolean isSystemAccount() {
		long accountId = getAccountId();
		return accountId == COMBINED_ID || accountId == LOCAL_ID || accountId == HUX_ID;
	}

	public int getProtocol() {
		return num("_protocol", 0);
	}

	public int getType() {
		return getProtocol();
	}

	public boolean isSpecialType() {
		int p = getProtocol();
		return p == EXCHANGE || p == 10;
	}

	public boolean isEasAccount() {
		return isSpecialType();
	}

	public boolean isEasType() {
		return isSpecialType();
	}

	public boolean isExchange() {
		return isSpecialType();
	}

	public boolean isExchangeType() {
		return isSpecialType();
	}

	public boolean isImapAccount() {
		return getProtocol() == IMAP;
	}

	public boolean isPopAccount() {
		int p = getProtocol();
		return p == POP3 || p == APOP;
	}

	public boolean isImapType() {
		return getProtocol() == IMAP;
	}

	/** IMAP4, as the SMTP error screen's "_isIMAP4" extra expects. */
	public boolean isProtocolValid() {
		return getProtocol() == IMAP;
	}

	public boolean isProtocolSix() {
		return getProtocol() == HUX;
	}

	public boolean isNotProtocolSix() {
		return !isProtocolSix();
	}

	public boolean isPopOrImap() {
		int p = getProtocol();
		return p == POP3 || p == APOP || p == IMAP;
	}

	/** An account with its own incoming server settings (POP3, IMAP or hux). */
	public boolean isIncoming() {
		int p = getProtocol();
		return p == POP3 || p == APOP || p == IMAP || p == HUX;
	}

	/** IMAP and hux servers keep the mails, so fetching can be pushed; POP3 cannot. */
	public boolean isPushCapable() {
		int p = getProtocol();
		return p == IMAP || p == HUX || isSpecialType();
	}

	/** Only POP3 keeps a choice to delete mails on the server. */
	public boolean supportsDeleteMailOnServer() {
		int p = getProtocol();
		return p == POP3 || p == APOP;
	}

	/** Exchange folders (smart forward) are used when forwarding from an Exchange account. */
	public boolean folderEnabled() {
		return isSpecialType();
	}

	public boolean isSmartForwardSupported() {
		return isSpecialType() && getEasVersion() >= 12.0;
	}

	/** Mail (POP3, IMAP) accounts and Exchange below 12.0 fetch a forward's attachments before sending it. */
	public boolean isDownloadForwardSupported() {
		return !isSpecialType() || getEasVersion() < 12.0;
	}

	private double getEasVersion() {
		try {
			return Double.parseDouble(getEasServerProtocol());
		} catch (Exception e) {
			return -1.0;
		}
	}

	public boolean isGmail() {
		String address = getEmailAddress();
		String server = getOutServer();
		return (address != null && address.toLowerCase(Locale.US).endsWith("@gmail.com"))
				|| (server != null && server.toLowerCase(Locale.US).contains("gmail.com"))
				|| "Gmail".equalsIgnoreCase(getProvider());
	}

	/** The system account (AccountManager) of this account. */
	public android.accounts.Account toSyncAccount(Context context) {
		String address = getEmailAddress();
		return address == null ? null : new android.accounts.Account(address, getAccountType());
	}

	/* ---------------------------------------------------------------------------------------
	 * Getters of the row
	 * --------------------------------------------------------------------------------------- */

	public String getName() {
		return str("_name");
	}

	public String getSenderName() {
		return getName();
	}

	public String getEmailAddress() {
		return str("_emailaddress");
	}

	public String getDescription() {
		return str("_desc");
	}

	/** The description, else the address. */
	public String getDisplayName(Context context) {
		String d = getDescription();
		return TextUtils.isEmpty(d) ? getEmailAddress() : d;
	}

	public String getAccountName(Context context) {
		return getDisplayName(context);
	}

	public String getUserName() {
		return str("_username");
	}

	public String getPassword() {
		return unscrambleString(str("_password"));
	}

	public String getOutUsername() {
		return str("_outusername");
	}

	public String getOutPassword() {
		return unscrambleString(str("_outpassword"));
	}

	/** The incoming server's host. */
	public String getOwnerName() {
		return str("_inserver");
	}

	public int getInport() {
		return num("_inport", 0);
	}

	public String getOutServer() {
		return str("_outserver");
	}

	public int getOutPort() {
		return num("_outport", 0);
	}

	/** Security of the incoming connection: 0 none, 1 SSL/TLS, 2 STARTTLS. */
	public int getUseSslIn() {
		return num("_useSSLin", 0);
	}

	public int getUseSslOut() {
		return num("_useSSLout", 0);
	}

	public int getSmtpAuth() {
		return num("_smtpauth", 1);
	}

	/** Whether the outgoing server requires a login (the SMTP auth setting). */
	public int getAutoSyncMode() {
		return getSmtpAuth();
	}

	public String getProvider() {
		return str("_provider");
	}

	public String getProviderGroup() {
		return str("_providerGroup");
	}

	public String getAccountType() {
		String t = str("_accountType");
		return TextUtils.isEmpty(t) ? "com.htc.android.mail" : t;
	}

	/** 1 for the default account. */
	public int getReplyMode() {
		return num("_defaultaccount", 0);
	}

	/** -1 for a live account, 1 while it is being deleted. */
	public int getDeleteFlag() {
		return num("_del", -1);
	}

	public int getState() {
		return getDeleteFlag();
	}

	public int getStatus() {
		return getDeleteFlag() == 1 ? 1 : 0;
	}

	public int getAccountStatus() {
		return getStatus();
	}

	public String getSignature() {
		return str("_signature");
	}

	public int getUseSignature() {
		return num("_useSignature", 1);
	}

	public int getReplyWithText() {
		return num("_replyWithText", 1);
	}

	public int getEnableSdSave() {
		return num("_enableSDsave", 0);
	}

	/** Where attachments are saved: the same storage setting as getEnableSdSave(). */
	public int getStoragePreference() {
		return getEnableSdSave();
	}

	public int getSound() {
		return num("_sound", 1);
	}

	public int getVibrate() {
		return num("_vibrate", 0);
	}

	public String getRingtone() {
		return str("_ringtone");
	}

	public int getEmailNotifications() {
		return num("_emailnotifications", 1);
	}

	public int getSortBy() {
		return num("_sortby", 0);
	}

	public int getFilterBy() {
		return num("_filterby", 0);
	}

	public int getNormalizedFontSize() {
		return num("_fontSize", 1);
	}

	/** Always Bcc myself: 1 on, 0 off. */
	public int getAlwaysBcc() {
		return num("_alwaysBccMyself", 0);
	}

	public int getMailboxType() {
		return getAlwaysBcc();
	}

	public int getDeleteFromServer() {
		return num("_deleteFromServer", 0);
	}

	public int getSyncWithServer() {
		return num("_syncWithServer", 1);
	}

	public int getAutoDownloadAttach() {
		return num("_autoDownloadAttach", 0);
	}

	/** Size limits in KB for the automatic attachment download index; 0 is off. */
	private static final int[] AUTO_DOWNLOAD_KB = { 0, 100, 500, 1024, 5120, -1 };

	public int getAutoDownloadAttachLimit() {
		int index = getAutoDownloadAttach();
		return index >= 0 && index < AUTO_DOWNLOAD_KB.length ? AUTO_DOWNLOAD_KB[index] : 0;
	}

	public boolean isAutoDownloadAttach() {
		return getAutoDownloadAttach() != 0;
	}

	public boolean isAutoDownloadOnWifi() {
		return flag("_autoDownloadOnWifi", false);
	}

	public boolean isForwardWithAttach() {
		return flag("_forward_with_attach", true);
	}

	public boolean isDownloadWhenScroll() {
		return flag("_downloadMessageWhenScroll", true);
	}

	public boolean isRefreshWhenOpen(Context context) {
		return flag("_refreshMailWhenOpenFolder", false);
	}

	public boolean isShowSubject(Context context) {
		return flag("_showSubjectInPrimaryView", false);
	}

	public boolean isThreadedMail(Context context) {
		return flag("_threadedMail", false);
	}

	public boolean isAskBeforeDeleteEnabled(Context context) {
		return flag("_askBeforeDelete", true);
	}

	public int getMaxPreviewLines(Context context) {
		return num("_previewLinesNumber", 1);
	}

	public int getFetchMailTypeValue(Context context) {
		return num("_fetchMailType", 0);
	}

	public int getFetchMailNumValue(Context context) {
		return num("_fetchMailNum", 0);
	}

	public int getFetchMailDaysValue(Context context) {
		return num("_fetchMailDays", 0);
	}

	/** Number of mails to fetch: the index of _fetchMailNum in the choices 25, 50, 100, 200, 500, all. */
	public int getFetchMailNum(Context context) {
		int[] nums = { 25, 50, 100, 200, 500, Integer.MAX_VALUE };
		int i = getFetchMailNumValue(context);
		return i >= 0 && i < nums.length ? nums[i] : nums[0];
	}

	/** Days of mails to fetch: the index of _fetchMailDays in 1, 3, 7, 14, 30 days, all. */
	public int getFetchMailDays(Context context) {
		int[] days = { 1, 3, 7, 14, 30, Integer.MAX_VALUE };
		int i = getFetchMailDaysValue(context);
		return i >= 0 && i < days.length ? days[i] : days[2];
	}

	public int getSizeLimitIndex(Context context) {
		return num("_sizelimit", 7);
	}

	/** The size limit in KB, -1 for none. */
	public int getSizeLimit(Context context) {
		return sizeLimitKb(getSizeLimitIndex(context));
	}

	public int getPeakDays(Context context) {
		return num("_peakdays", 62);
	}

	public int getPeakTimeStart(Context context) {
		return num("_peaktimestart", 480);
	}

	public int getPeakTimeEnd(Context context) {
		return num("_peaktimeend", 1080);
	}

	public int getPeakOnFrequency(Context context) {
		return num("_peakonfrequency", 3);
	}

	public int getPeakOffFrequency(Context context) {
		return num("_peakofffrequency", 3);
	}

	public int getPeakFrequency(Context context) {
		return getPeakOnFrequency(context);
	}

	public int getOffPeakFrequency(Context context) {
		return getPeakOffFrequency(context);
	}

	public int getPeakSchedule(Context context) {
		return getPeakOnFrequency(context);
	}

	public int getOffPeakSchedule(Context context) {
		return getPeakOffFrequency(context);
	}

	/** The polling frequency index; 9 is push. */
	public int getPollFrequency(Context context) {
		return num("_poll_frequency_number", 3);
	}

	/**
	 * Poll frequency choices of POP3, IMAP and hux accounts: their labels and the values stored in
	 * _poll_frequency_number, as MailService and DirectPushService treat them. That is the schedule
	 * list without its Push (1: no timed sync here); on an account that can push (IMAP, hux), 9 is
	 * push mail, as items arrive, instead of once a day, and stands first.
	 */
	public String[] getPollFrequencyLabels() {
		return pollFrequencyList(R.array.scheduling_entries, getContext().getString(R.string.push_mail_label));
	}

	public String[] getPollFrequencyValues() {
		return pollFrequencyList(R.array.scheduling_values, "9");
	}

	/** The schedule list, whose first item is Push (1) and whose last is once a day (9), as above. */
	private String[] pollFrequencyList(int array, String push) {
		String[] list = getContext().getResources().getStringArray(array);
		if (isPushCapable()) {
			list[0] = push;
			return java.util.Arrays.copyOf(list, list.length - 1);
		}
		return java.util.Arrays.copyOfRange(list, 1, list.length);
	}

	public String[] getPollFrequencyEntries() {
		return getPollFrequencyLabels();
	}

	public String[] getPollFrequencyEntryValues() {
		return getPollFrequencyValues();
	}

	/** The position of a stored poll frequency among getPollFrequencyValues(); 0 if absent. */
	public int convertPollFrequencyIndex(int value) {
		String[] values = getPollFrequencyValues();
		for (int i = 0; i < values.length; i++) {
			if (String.valueOf(value).equals(values[i])) return i;
		}
		return 0;
	}

	/** Colour of the account: row and column of the colour table, packed in _colorIdx. */
	public int getSignatureMode() {
		return splitShort(num("_colorIdx", -1))[0];
	}

	public int getConversationMode() {
		return splitShort(num("_colorIdx", -1))[1];
	}

	/** The high and low 16 bits of value, each as a signed short. */
	public static int[] splitShort(int value) {
		return new int[] { (short) (value >> 16), (short) value };
	}

	public String getEasServerProtocol() {
		return str("_easSvrProtocol");
	}

	public String getEasDomain() {
		return str("_easDomain");
	}

	public EASOptions getEasOptions() {
		return ExchangeSyncSources.loadSyncOptions(getContext(), getAccountId(), getEasServerProtocol());
	}

	public String getAccessToken() {
		return str("_accessToken");
	}

	public String getRefreshToken() {
		return str("_refreshToken");
	}

	public String getTokenType() {
		return str("_tokenType");
	}

	public long getExpiresDate() {
		return lng("_expiresDate", 0L);
	}

	/** The password is an OAuth 2 access token (the account signed in with OAuth). */
	public boolean isOAuth2Password() {
		return !TextUtils.isEmpty(getAccessToken());
	}

	public long getLastMailboxId() {
		return SharedPreferencesUtil.getLastMailboxId(getContext(), getAccountId());
	}

	/** The last time the hux tags were fetched. */
	public long getLastSyncTime2() {
		return SharedPreferencesUtil.getVzwHuxLastFetchTagsTime(getContext());
	}

	/** Set by Pop3Server's caller when the local mails are to be dropped before the next fetch. */
	public boolean isSyncMode() {
		return clearMails;
	}

	public boolean isSyncEnabled() {
		return pushEnabled;
	}

	/** Deletes the account, as its callers mean (settings' delete, the authenticator's removal, hux clean-up). */
	public boolean isConnected() {
		delete();
		return true;
	}

	/** Whether the account can switch its list display (not the combined accounts). */
	public boolean canSwitch(Context context) {
		return !isSystemAccount();
	}

	/** Attachments of POP3 mails come with the mail; the others are fetched by the service. */
	public boolean useServiceDownload(boolean fromServer) {
		return fromServer && !isBatchDownload(getProtocol());
	}

	/**
	 * A request to download one attachment of this account (POP3: the whole mail), for the mail
	 * service's addRequest. The attachment is marked as downloading with it.
	 */
	public Request createDownloadRequest(Attachment attachment, long messageId, long mailboxId, String uid,
			int readTotalSize, WeakReference<Handler> handler) {
		Request request = new Request();
		request.setAccountId(getAccountId());
		request.callbackHandler = handler;
		request.extras = new android.os.Bundle();
		request.extras.putLong("messageId", messageId);
		request.extras.putLong("mailboxId", mailboxId);
		request.extras.putString("uid", uid);
		if (isBatchDownload(getProtocol())) {
			request.extras.putString("uidList", uid);
			request.extras.putInt("totalSize", readTotalSize);
		}
		if (attachment != null) {
			request.extras.putLong("partId", attachment.partId);
			request.extras.putString("index", attachment.contentLocation);
			request.extras.putString("encode", attachment.contentEncoding);
			request.extras.putString("mimeType", attachment.mimeType);
			request.extras.putString("charset", attachment.fileName);
			request.extras.putBoolean("saveAsFile", true);
			request.extras.putInt("downloadFlags", attachment.flags);
			attachment.request = request;
			attachment.status = Attachment.AttachmentStatus.downloading;
		}
		return request;
	}

	/** SQL selecting this account's mails waiting in its outbox. */
	public String getSqlWhereForSendingMail(Context context) {
		Mailbox outbox = getOutboxMailbox();
		long outboxId = outbox != null ? outbox.getMailboxId() : lng("_outfolderId", -1L);
		return "_account = " + getAccountId() + " AND _mailboxId = " + outboxId;
	}

	/* ---------------------------------------------------------------------------------------
	 * Setters (kept until commit())
	 * --------------------------------------------------------------------------------------- */

	public void setName(String v) { set("_name", v); }
	public void setAccountName(String v) { set("_desc", v); }
	public void setEmailAddress(String v) { set("_emailaddress", v); }
	public void setDescription(String v) { set("_desc", v); }
	public void setUserName(String v) { set("_username", v); }
	public void setPassword(String v) { set("_password", scrambleString(v)); }
	public void setOutUserName(String v) { set("_outusername", v); }
	public void setOutPassword(String v) { set("_outpassword", scrambleString(v)); }
	public void setInServer(String v) { set("_inserver", v); }
	public void setInPort(Integer v) { set("_inport", v); }
	public void setOutServer(String v) { set("_outserver", v); }
	public void setOutPort(Integer v) { set("_outport", v); }
	public void setProtocol(Integer v) { set("_protocol", v); }
	public void setProvider(String v) { set("_provider", v); }
	public void setSmtpAuth(Integer v) { set("_smtpauth", v); }
	public void setUseSslIn(Integer v) { set("_useSSLin", v); }
	public void setUseSslIn(int v) { set("_useSSLin", v); }
	public void setUseSslOut(Integer v) { set("_useSSLout", v); }
	public void setUseSslOut(int v) { set("_useSSLout", v); }
	public void setUseSsl(int v) { set("_useSSLin", v); }
	public void setIdentity(String v) { set("_username", v); }
	public void setAccessToken(String v) { set("_accessToken", v); }
	public void setRefreshToken(String v) { set("_refreshToken", v); }
	public void setTokenType(String v) { set("_tokenType", v); }
	public void setExpiresDate(long v) { set("_expiresDate", v); }
	public void setLocalFolder(String v) { set("_desc", v); }
	public void setDeleteFlag(int v) { set("_del", v); }
	public void setReplyMode(int v) { set("_defaultaccount", v); }
	public void setReplyWithText(int v) { set("_replyWithText", v); }
	public void setFetchMailType(int v) { set("_fetchMailType", v); }
	public void setFetchMailDays(int v) { set("_fetchMailDays", v); }
	public void setFetchMailNum(int v) { set("_fetchMailNum", v); }
	public void setFetchByDaysIndex(int v) { setFetchMailDays(v); }
	public void setFetchByNumIndex(int v) { setFetchMailNum(v); }
	/** Fetch all mails (type 0) or only a window (type 1). */
	public void setFetchEnabled(boolean fetchAll) { setFetchMailType(fetchAll ? 0 : 1); }
	/** The sync period of an IMAP account (the days of mails kept). */
	public void setCharset(int v) { setFetchMailDays(v); }
	public void setEnableSdSave(int v) { set("_enableSDsave", v); }
	public void setUseSignature(int v) { set("_useSignature", v); }
	public void setSignatureText(String v) { set("_signature", v); }
	public void setPreviewLinesNumber(int v) { set("_previewLinesNumber", v); }
	public void setRefreshWhenOpen(boolean v) { set("_refreshMailWhenOpenFolder", v ? 1 : 0); }
	public void setSyncWhenOpen(boolean v) { setRefreshWhenOpen(v); }
	public void setUpdateWhenOpen(boolean v) { setRefreshWhenOpen(v); }
	public void setSyncWithServer(int v) { set("_syncWithServer", v); }
	public void setDeleteMailFlag(int v) { setDeleteFromServer(v); }
	public void setDownloadWhenScroll(boolean v) { set("_downloadMessageWhenScroll", v ? 1 : 0); }
	public void setAutoDownloadMessage(boolean v) { setDownloadWhenScroll(v); }
	public void setDeleteFromServer(int v) { set("_deleteFromServer", v); }
	public void setAskBeforeDelete(int v) { set("_askBeforeDelete", v); }
	public void setSound(int v) { set("_sound", v); }
	public void setPlaySound(int v) { setSound(v); }
	public void setVibrate(int v) { set("_vibrate", v); }
	public void setVibrateNotify(int v) { setVibrate(v); }
	public void setRingtone(String v) { set("_ringtone", v); }
	public void setEmailNotifications(int v) { set("_emailnotifications", v); }
	public void setNotificationEnabled(int v) { setEmailNotifications(v); }
	/** The delete dialog's tick box: 0 keeps the deleted mail on the server, 1 deletes it there too. */
	public void setNotifyFlag(int v) { setDeleteFromServer(v); }
	public void setNotificationsEnabled(boolean v) { setEmailNotifications(v ? 1 : 0); }
	public void setSortBy(int v) { set("_sortby", v); }
	public void setFilterBy(int v) { set("_filterby", v); }
	public void setFontSize(int v) { set("_fontSize", v); }
	public void setThreadedMail(boolean v) { set("_threadedMail", v ? 1 : 0); }
	public void setDisplayFlag(boolean v) { setThreadedMail(v); }
	public void setForwardWithAttach(boolean v) { set("_forward_with_attach", v ? 1 : 0); }
	public void setForwardAttach(boolean v) { setForwardWithAttach(v); }
	public void setAlwaysBcc(int v) { set("_alwaysBccMyself", v); }
	public void setAutoDownloadFlag(boolean v) { set("_autoDownloadOnWifi", v ? 1 : 0); }
	public void setAutoDownloadOnWifi(boolean v) { setAutoDownloadFlag(v); }
	public void setAttachSizeIndex(int v) { set("_autoDownloadAttach", v); }
	public void setAttachmentSizeLimit(int v) { setAttachSizeIndex(v); }
	public void setAutoDownload(boolean v) { if (!v) setAttachSizeIndex(0); else if (getAutoDownloadAttach() == 0) setAttachSizeIndex(1); }
	public void setMailSizeIndex(int v) { set("_sizelimit", v); }
	public void setConnectionTimeout(int v) { setMailSizeIndex(v); }
	public void setPeakDays(int v) { set("_peakdays", v); }
	public void setPeakTimeStart(int v) { set("_peaktimestart", v); }
	public void setPeakTimeEnd(int v) { set("_peaktimeend", v); }
	public void setPeakOnFrequency(int v) { set("_peakonfrequency", v); }
	public void setPeakOffFrequency(int v) { set("_peakofffrequency", v); }
	public void setPeakFrequency(int v) { setPeakOnFrequency(v); }
	public void setOffPeakFrequency(int v) { setPeakOffFrequency(v); }
	public void setPollFrequency(int v) { set("_poll_frequency_number", v); }
	public void setPollInterval(int v) { setPollFrequency(v); }
	public void setEasServerProtocol(String v) { set("_easSvrProtocol", v); }
	/** The contacts group whose senders the list's group tab shows (kept with the account's preferences). */
	public void setContactGroup(String v) {
		SharedPreferencesUtil.putStringValue(getContext(), "account", "contact_group_" + getAccountId(), v);
	}

	public String getContactGroup() {
		return SharedPreferencesUtil.getStringValue(getContext(), "account", "contact_group_" + getAccountId(), null);
	}

	public void setLastMailboxId(long mailboxId) {
		SharedPreferencesUtil.setLastMailboxId(getContext(), getAccountId(), mailboxId);
	}
	/** The Exchange mail body type, truncation and sync schedule, kept by the Exchange engine. */
	public void setMailBodyType(int v) { set("_easMailBodyType", v); }
	public void setTruncationSize(int v) { set("_easTruncationSize", v); }
	public void setSyncSchedule(int v) { setPollFrequency(v); }
	public void setAccountKind(int v) { set("_providerid", v); }
	public void setActiveToken(String v) { setAccessToken(v); }
	public void setSenderName(String v) { setName(v); }
	public void setEmailAddress2(String v) { setEmailAddress(v); }
	public void setDescription2(String v) { setDescription(v); }
	public void setUserName2(String v) { setUserName(v); }
	public void setRetryCount(int v) { set("AccountVerify", v); }
	public void setUnseenCount(int v) { unseenCount = v; }
	public void setSyncEnabled2(boolean v) { pushEnabled = v; }
	public void setPushEnabled2(boolean v) { pushEnabled = v; }
	public void setAutoReplyFlag(boolean v) { autoReply = v; }
	/** After the local mails were dropped (Pop3Server). */
	public void setEnabled2(boolean v) { clearMails = v; }

	/** Turns automatic synchronization of the account on (0) or off (1). */
	public void setSyncMode(int mode) {
		Context ctx = getContext();
		android.accounts.Account sync = ctx == null ? null : toSyncAccount(ctx);
		if (sync != null) {
			ContentResolver.setSyncAutomatically(sync, MailProviderContract.AUTHORITY, mode == 0);
		}
	}

	public void setSyncMode2(int mode) {
		setSyncMode(mode);
	}

	/**
	 * Marks (or clears) that the account's mails are to be fetched again from the start: set when
	 * its sync period grows, cleared by the hux server after that first sync.
	 */
	public void setAccountEnabled(Context context, boolean enabled) {
		SharedPreferencesUtil.setFetchLongerDate(context, getAccountId(), enabled);
	}

	public boolean isAccountEnabled(Context context) {
		return SharedPreferencesUtil.isFetchLongerDate(context, getAccountId());
	}

	/** Refresh the account's mails when a folder is opened (Exchange settings). */
	public void setEnabled(boolean enabled) {
		setRefreshWhenOpen(enabled);
	}

	/** Makes this the default account (and no other). */
	public void setAsDefault() {
		Context ctx = getContext();
		if (ctx != null) {
			ContentValues off = new ContentValues();
			off.put("_defaultaccount", 0);
			ctx.getContentResolver().update(MailProviderContract.accounts, off, "_id != ?",
					new String[] { String.valueOf(getAccountId()) });
			AccountPool pool = AccountPool.AccountLookup.getAccountPool(ctx);
			if (pool != null) {
				for (Account a : pool.getAccounts(ctx)) {
					if (a != null && a != this) a.apply("_defaultaccount", 0);
				}
			}
		}
		setReplyMode(1);
	}

	public void applyOAuthToken(OAuthToken token) {
		if (token == null) return;
		setAccessToken(token.getAccessToken());
		if (token.getRefreshToken() != null) setRefreshToken(token.getRefreshToken());
		setTokenType(token.getTokenType());
		setExpiresDate(token.getExpiresAt());
		commit();
	}

	/* Values applied in memory from another process (AccountPool.AccountUpdateReceiver). */
	public void applyName(String v) { apply("_name", v); }
	public void applyOwnerName(String v) { apply("_inserver", v); }
	public void applyProviderGroup(String v) { apply("_providerGroup", v); }
	public void applyProvider(String v) { apply("_provider", v); }
	public void applyOutUsername(String v) { apply("_outusername", v); }
	public void applySignature(String v) { apply("_signature", v); }
	/** The stored (scrambled) password. */
	public void applyPassword(String v) { apply("_password", v); }
	public void applyPasswordField(String v) { apply("_password", scrambleString(v)); }
	public void applyOutPassword(String v) { apply("_outpassword", v); }
	public void applyOutServer(String v) { apply("_outserver", v); }
	public void applySmtpAuth(int v) { apply("_smtpauth", v); }
	public void applySizeLimitIndex(int v) { apply("_sizelimit", v); }
	public void applyAuthType(int v) { apply("_flags", v); }
	public void applyBackupName(String v) { apply("_accountType", v); }
	public void applyProtocol(int v) { apply("_protocol", v); }
	public void applyPeakDays(int v) { apply("_peakdays", v); }
	public void applyPeakTimeStart(int v) { apply("_peaktimestart", v); }
	public void applyEasDomain(String v) { apply("_easDomain", v); }
	public void applySyncWindow(int v) { apply("_fetchMailDays", v); }
	public void applyServerId(String v) { apply("_easDeviceID", v); }
	public void applyDefaultAccount(long accountId) { apply("_defaultaccount", accountId == getAccountId() ? 1 : 0); }
	/** The time the hux tags were fetched. */
	public void applyLastUpdateTime(long time) { SharedPreferencesUtil.setVzwHuxLastFetchTagsTime(getContext(), time); }

	/** Reloads the row from the provider into this object (another process changed it). */
	public void refreshPool() {
		Account fresh = Store.getAccountById(getContext(), getAccountId());
		if (fresh != null) {
			synchronized (this) {
				values = fresh.values;
				refreshFields();
			}
		}
	}

	/** Reads the row and the folders again (after the server's folder list changed). */
	public void refresh() {
		refreshPool();
		refreshFolders();
	}

	public void refreshMailboxes() {
		refreshFolders();
	}

	public void refreshDefaultAccount() {
		refreshPool();
	}

	public void resetState() {
		synchronized (this) {
			changes.clear();
		}
		refreshPool();
		refreshFolders();
	}

	/** Drops the changes not committed yet. */
	public synchronized void clearState() {
		changes.clear();
	}

	/* ---------------------------------------------------------------------------------------
	 * Storing
	 * --------------------------------------------------------------------------------------- */

	/** Transaction ids of AccountPool.AccountUpdateReceiver for the columns it applies, with the extra's kind. */
	private static final Map<String, Object[]> TRANSACTIONS = new HashMap<String, Object[]>();
	static {
		Object[][] table = {
			{ "_name", 1, 'S' }, { "_inserver", 2, 'S' }, { "_providerGroup", 3, 'S' }, { "_provider", 4, 'S' },
			{ "_emailaddress", 5, 'S' }, { "_outusername", 6, 'S' }, { "_desc", 7, 'S' },
			{ "_easSvrProtocol", 8, 'S' }, { "_signature", 9, 'S' }, { "_replyWithText", 10, 'I' },
			{ "_password", 11, 'S' }, { "_fetchMailDays", 12, 'I' }, { "_outpassword", 13, 'S' },
			{ "_fetchMailNum", 14, 'I' }, { "_fetchMailType", 15, 'I' }, { "_useSSLin", 16, 'I' },
			{ "_enableSDsave", 17, 'I' }, { "_username", 19, 'S' }, { "_useSignature", 20, 'I' },
			{ "_outserver", 21, 'S' }, { "_previewLinesNumber", 22, 'I' },
			{ "_refreshMailWhenOpenFolder", 24, 'Z' }, { "_syncWithServer", 25, 'I' },
			{ "_downloadMessageWhenScroll", 26, 'Z' }, { "_smtpauth", 27, 'I' }, { "_sizelimit", 28, 'I' },
			{ "_deleteFromServer", 29, 'I' }, { "_useSSLout", 30, 'I' }, { "_flags", 31, 'I' },
			{ "_accountType", 33, 'S' }, { "_askBeforeDelete", 34, 'I' }, { "_protocol", 35, 'I' },
			{ "_sound", 36, 'I' }, { "_peakdays", 37, 'I' }, { "_sortby", 38, 'I' }, { "_filterby", 39, 'I' },
			{ "_peakonfrequency", 40, 'I' }, { "_peakofffrequency", 41, 'I' }, { "_threadedMail", 42, 'Z' },
			{ "_peaktimestart", 43, 'I' }, { "_emailnotifications", 44, 'I' }, { "_del", 45, 'I' },
			{ "_forward_with_attach", 49, 'Z' }, { "_easDomain", 51, 'S' }, { "_vibrate", 52, 'I' },
			{ "_providerid", 53, 'I' }, { "_defaultaccount", 55, 'I' }, { "_poll_frequency_number", 56, 'I' },
			{ "_tokenType", 57, 'S' }, { "_fontSize", 58, 'I' }, { "_accessToken", 92, 'S' },
			{ "_expiresDate", 90, 'L' },
		};
		for (Object[] row : table) {
			TRANSACTIONS.put((String) row[0], new Object[] { row[1], row[2] });
		}
	}

	/**
	 * Writes the changes made since the last commit to the provider and sends them to the account
	 * pools of other processes.
	 */
	public void commit() {
		ContentValues pending;
		synchronized (this) {
			if (changes.size() == 0) return;
			pending = new ContentValues(changes);
			changes.clear();
		}
		Context ctx = getContext();
		long accountId = getAccountId();
		if (ctx == null || accountId <= 0 || isSystemAccount()) return;
		try {
			ctx.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.accounts, accountId),
					pending, null, null);
		} catch (Exception e) {
			Logger.error(TAG, "commit failed", e);
			return;
		}
		boolean reload = false;
		for (String column : pending.keySet()) {
			Object[] tx = TRANSACTIONS.get(column);
			if (tx == null) {
				reload = true;
				continue;
			}
			Intent intent = updateIntent(ctx, accountId, (Integer) tx[0]);
			switch ((Character) tx[1]) {
			case 'S': intent.putExtra("value", pending.getAsString(column)); break;
			case 'I': intent.putExtra("value", num(column, 0)); break;
			case 'L': intent.putExtra("value", lng(column, 0L)); break;
			default: intent.putExtra("value", flag(column, false)); break;
			}
			ctx.sendBroadcast(intent, UPDATE_PERMISSION);
		}
		if (reload) {
			// txid 61 makes the receiving pool reload the whole row
			ctx.sendBroadcast(updateIntent(ctx, accountId, 61), UPDATE_PERMISSION);
		}
		ctx.getContentResolver().notifyChange(MailProviderContract.accountSwitcherChanged, null);
	}

	private static Intent updateIntent(Context ctx, long accountId, int txid) {
		Intent intent = new Intent(UPDATE_ACTION);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("calling_pid", Process.myPid());
		intent.putExtra("account_id", accountId);
		intent.putExtra("transaction_id", txid);
		return intent;
	}

	public void disconnect() { commit(); }
	public void save() { commit(); }
	public void update() { commit(); }
	public void commitChanges() { commit(); }
	public void postChange() { commit(); }

	/** Deletes this account (row, folders and mails). */
	public void delete() {
		deleteAccount(getContext(), getAccountId());
	}

	/** Asks the mail service for a sync of the account's folders. */
	public void sync() {
		Context ctx = getContext();
		if (ctx != null) {
			Intent intent = new Intent("com.htc.android.mail.intent.action.MAIL_SERVICE_SYNC_MAIL");
			intent.setClassName(ctx, "com.htc.android.mail.mailservice.MailService");
			intent.putExtra("checkAccountID", getAccountId());
			try {
				ctx.startService(intent);
			} catch (Exception e) {
				Logger.warn(TAG, "sync> " + e);
			}
		}
	}

	/** Stops a sync of the account that is running. */
	public void cancelSync() {
		Context ctx = getContext();
		if (ctx != null) {
			RequestController.getInstance(ctx).refreshAccount(getAccountId());
		}
	}

	/** Sets the account's next sync alarm from its schedule. */
	public void resetSyncAlarm() {
		Context ctx = getContext();
		if (ctx != null) {
			com.htc.android.mail.mailservice.MailService.reschedule(ctx);
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Static: the accounts table
	 * --------------------------------------------------------------------------------------- */

	/** Inserts an account row and its default folders; returns the account's URI or null. */
	public static Uri insertAccount(Context context, ContentValues values) {
		rememberContext(context);
		ContentValues row = new ContentValues(values);
		if (!row.containsKey("_del")) row.put("_del", -1);
		Uri uri;
		try {
			uri = context.getContentResolver().insert(MailProviderContract.accounts, row);
		} catch (Exception e) {
			Logger.error(TAG, "insertAccount failed", e);
			return null;
		}
		if (uri == null) return null;
		long accountId = ContentUris.parseId(uri);
		Integer protocol = row.getAsInteger("_protocol");
		insertDefaultMailboxes(context, accountId, protocol == null ? 0 : protocol);
		if (!"1".equals(row.getAsString("_del"))) {
			// A new account's automatic sync starts on (MailUtils.isAccountAutoSyncEnabled reads it).
			Account created = AccountPool.getInstance(context).getAccount(context, accountId);
			if (created != null) created.setSyncMode(0);
		}
		refreshCombined(context);
		SharedPreferencesUtil.setAccountCount(context, -1);
		context.getContentResolver().notifyChange(MailProviderContract.accountSwitcherChanged, null);
		// China139AccountVerify waits for this to close once the 139 account exists.
		context.sendBroadcast(new Intent("com.htc.android.mail.intent.action.MAIL_SERVICE_ACCOUNT_CREATED").setPackage(context.getPackageName())
				.putExtra("provider", String.valueOf(row.getAsString("_provider"))).putExtra("email", String.valueOf(row.getAsString("_emailaddress"))));
		return uri;
	}

	public static Uri insert(Context context, ContentValues values) {
		return insertAccount(context, values);
	}

	/** Inserts an account restored from a backup; makes it the default when asked and none is. */
	public static Uri insertRestoredAccount(Context context, ContentValues values, boolean checkDefault) {
		Uri uri = insertAccount(context, values);
		if (uri != null && checkDefault) {
			checkDefaultAccount(context);
		}
		return uri;
	}

	/** Names, server flags and account columns of the default folders. */
	private static final Object[][] DEFAULT_FOLDERS = {
		{ Integer.MAX_VALUE, "_defaultfolderId", R.string.mailbox_inbox_undecode, R.string.mailbox_inbox_decode, R.string.mailbox_inbox_short, 1, 1, 1 },
		{ 2147483646, "_trashfolderId", R.string.mailbox_trash_undecode, R.string.mailbox_trash_decode, R.string.mailbox_trash_short, 0, 1, 1 },
		{ 2147483644, "_draftfolderId", R.string.mailbox_drafts_undecode, R.string.mailbox_drafts_decode, R.string.mailbox_drafts_short, 0, 1, 2 },
		{ 2147483643, "_outfolderId", R.string.mailbox_out_undecode, R.string.mailbox_out_decode, R.string.mailbox_out_short, 0, 0, 2 },
		{ 2147483645, "_sentfolderId", R.string.mailbox_sent_undecode, R.string.mailbox_sent_decode, R.string.mailbox_sent_short, 0, 1, 2 },
	};

	/**
	 * POP3, IMAP and hux accounts get five folders; only the inbox is a server folder for POP3, all
	 * but the outbox for IMAP and hux (whose server splits its INBOX into inbox, drafts and sent by
	 * keyword). Exchange folders come from its server. Nothing is added when the account has folders
	 * already.
	 */
	private static void insertDefaultMailboxes(Context context, long accountId, int protocol) {
		if (protocol == HUX) protocol = IMAP;
		if (protocol != POP3 && protocol != APOP && protocol != IMAP) return;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(MailProviderContract.mailboxes, new String[] { "_id" }, "_account = ?",
				new String[] { String.valueOf(accountId) }, null);
		try {
			if (c != null && c.getCount() > 0) return;
		} finally {
			if (c != null) c.close();
		}
		ContentValues folderIds = new ContentValues();
		for (Object[] f : DEFAULT_FOLDERS) {
			ContentValues box = new ContentValues();
			box.put("_undecodename", protocol == IMAP && (Integer) f[0] == Integer.MAX_VALUE
					? "INBOX" : context.getString((Integer) f[2]));
			box.put("_decodename", context.getString((Integer) f[3]));
			box.put("_shortname", context.getString((Integer) f[4]));
			box.put("_serverfolder", protocol == IMAP ? (Integer) f[6] : (Integer) f[5]);
			box.put("_defaultfolder", (Integer) f[0]);
			box.put("_account", accountId);
			box.put("_movegroup", (Integer) f[7]);
			box.put("_showsender", (Integer) f[7] == 1 ? 1 : 0);
			Uri boxUri = cr.insert(MailProviderContract.mailboxes, box);
			if (boxUri != null) folderIds.put((String) f[1], ContentUris.parseId(boxUri));
		}
		if (folderIds.size() > 0) {
			cr.update(ContentUris.withAppendedId(MailProviderContract.accounts, accountId), folderIds, null, null);
		}
	}

	/** Deletes an account: its mails, parts, folders and row, and drops it from the pools. */
	public static void deleteAccount(Context context, long accountId) {
		if (context == null || accountId <= 0) return;
		ContentResolver cr = context.getContentResolver();
		String[] args = { String.valueOf(accountId) };
		try {
			cr.delete(MailProviderContract.parts, "_account = ?", args);
			cr.delete(MailProviderContract.messages, "_account = ?", args);
			cr.delete(MailProviderContract.mailboxes, "_account = ?", args);
			cr.delete(MailProviderContract.accounts, "_id = ?", args);
		} catch (Exception e) {
			Logger.error(TAG, "deleteAccount failed", e);
		}
		AccountPool.getInstance(context).removeAccount(accountId);
		refreshCombined(context);
		SharedPreferencesUtil.clearLastAccountEnter(context, accountId);
		SharedPreferencesUtil.setAccountCount(context, -1);
		cr.notifyChange(MailProviderContract.accountSwitcherChanged, null);
	}

	public static boolean exists(Context context, long accountId) {
		if (context == null) return false;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
					"_id = ?", new String[] { String.valueOf(accountId) }, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * True while the account is still usable: it exists and is not being deleted (_del = 1). The
	 * settings screens finish when this is false.
	 */
	public static boolean isPendingDelete(Context context, long accountId) {
		if (context == null) return false;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_del" },
					"_id = ?", new String[] { String.valueOf(accountId) }, null);
			return c != null && c.moveToFirst() && c.getInt(0) != 1;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) c.close();
		}
	}

	public static long findAccountIdByEmail(Context context, String email) {
		if (email == null) return -1L;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
					"_emailaddress = ? COLLATE NOCASE AND _del = -1", new String[] { email }, "_id");
			return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Makes the first live account the default when no live account is. */
	public static void checkDefaultAccount(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(MailProviderContract.accounts, new String[] { "_id", "_defaultaccount" }, "_del = -1",
					null, "_id");
			if (c == null || c.getCount() == 0) return;
			long first = -1L;
			while (c.moveToNext()) {
				if (c.getInt(1) == 1) return;
				if (first == -1L) first = c.getLong(0);
			}
			setDefault(context, first);
		} finally {
			if (c != null) c.close();
		}
	}

	/** Makes the first live account the default, whichever was. */
	public static void forceDefaultAccount(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(MailProviderContract.accounts, new String[] { "_id" }, "_del = -1", null, "_id");
			if (c != null && c.moveToFirst()) setDefault(context, c.getLong(0));
		} finally {
			if (c != null) c.close();
		}
	}

	private static void setDefault(Context context, long accountId) {
		Account account = AccountPool.getInstance(context).getAccount(context, accountId);
		if (account != null) {
			account.setAsDefault();
			account.commit();
		}
	}

	/** Drops all accounts from the pools so they are read again from the provider. */
	public static void refreshAccounts(Context context) {
		AccountPool.getInstance(context).clearAccounts();
		context.getContentResolver().notifyChange(MailProviderContract.accountSwitcherChanged, null);
	}

	public static void invalidateAllAccounts(Context context) {
		refreshAccounts(context);
	}

	/** Deletes every account (after a broken database). */
	public static void removeAllAccounts(Context context) {
		Cursor c = null;
		java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" }, null, null, null);
			while (c != null && c.moveToNext()) ids.add(c.getLong(0));
		} catch (Exception e) {
			Logger.error(TAG, "removeAllAccounts", e);
		} finally {
			if (c != null) c.close();
		}
		for (long accountId : ids) deleteAccount(context, accountId);
		refreshAccounts(context);
	}

	/** After an update of the app: cached accounts are read again and services re-enabled. */
	public static void handlePackageReplaced(Context context) {
		refreshAccounts(context);
		DebugFlags.updateServicesEnabled(context);
	}

	/** Whether accounts of the system account type are backed up (all but Exchange ones). */
	public static boolean needsBackup(Context context, int accountType) {
		return accountType != EXCHANGE && accountType != 10;
	}

	/** Whether an account of this protocol and provider group can be backed up and restored. */
	public static boolean isAccountTypeSupported(Context context, int protocol, String providerGroup) {
		if (protocol == EXCHANGE || protocol == 10) {
			return !com.htc.android.mail.util.MailAccountCustomization.isBackupRestoreEasNotSupported();
		}
		return protocol != HUX;
	}

	/** POP3 accounts: the mail's attachments come with it in one download. */
	public static boolean isBatchDownload(int protocol) {
		return protocol == POP3 || protocol == APOP;
	}

	public static boolean applyAccountType(int protocol) {
		return isBatchDownload(protocol);
	}

	/** POP3: the mails live on the phone only. */
	public static boolean isLocalType(int protocol) {
		return protocol == POP3 || protocol == APOP;
	}

	/** The system account type of an account of this protocol and provider. */
	public static String getAccountPackage(Context context, int protocol, String provider, String providerGroup) {
		if (protocol == EXCHANGE || protocol == 10) return "com.htc.android.mail.eas";
		String key = (providerGroup != null ? providerGroup : provider != null ? provider : "").toLowerCase(Locale.US);
		if (protocol == HUX) {
			String p = provider == null ? "" : provider.toLowerCase(Locale.US);
			if (p.contains("yahoo")) return "com.htc.android.mail.huxservice.yahoo";
			if (p.contains("aol")) return "com.htc.android.mail.huxservice.aol";
			if (p.contains("msn") || p.contains("hotmail") || p.contains("live")) return "com.htc.android.mail.huxservice.msn";
			return "com.htc.android.mail.huxservice.google";
		}
		if (key.contains("yahoo")) return "com.htc.android.mail.yahoo";
		if (key.contains("hotmail") || key.contains("windowslive")) return "com.htc.android.mail.hotmail";
		if (key.contains("aol")) return "com.htc.android.mail.aol";
		if (key.contains("verizon")) return "com.htc.android.mail.verizon_net";
		if (key.contains("womail")) return "com.htc.android.mail.womail";
		return "com.htc.android.mail";
	}

	public static String getAccountType(Context context, int protocol, String provider, String providerGroup) {
		return getAccountPackage(context, protocol, provider, providerGroup);
	}

	/** Exchange truncation size in KB for a body type and the server's truncation choices. */
	public static int computeTruncationSize(String timeZoneOffset, int bodyType, int truncateSize, int mimeTruncateSize) {
		return bodyType == 4 ? mimeTruncateSize : truncateSize;
	}

	/** Stores a hux folder's sync key and next uid. */
	public static void applySyncKeyAndUidNext(Context context, long accountId, long mailboxId, String syncKey, long uidNext) {
		ContentValues cv = new ContentValues();
		cv.put("_synckey", syncKey);
		cv.put("_lastuid", uidNext);
		context.getContentResolver().update(MailProviderContract.mailboxes, cv, "_id = ? AND _account = ?",
				new String[] { String.valueOf(mailboxId), String.valueOf(accountId) });
	}

	/* ---------------------------------------------------------------------------------------
	 * Static: credentials
	 * --------------------------------------------------------------------------------------- */

	private static final String SCRAMBLE_MARK = "~s1:";
	private static final byte[] SCRAMBLE_KEY = "htc.mail.account".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Masks a credential for storage, backup and logs: UTF-8 bytes XORed with a key stream that
	 * depends on the position, then Base64, behind a mark. unscrambleString reverses it.
	 */
	public static String scrambleString(String plain) {
		if (plain == null) return null;
		byte[] b = plain.getBytes(StandardCharsets.UTF_8);
		xor(b);
		return SCRAMBLE_MARK + android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
	}

	/** The inverse of scrambleString; a value that is not scrambled comes back unchanged. */
	public static String unscrambleString(String scrambled) {
		if (scrambled == null || !scrambled.startsWith(SCRAMBLE_MARK)) return scrambled;
		try {
			byte[] b = android.util.Base64.decode(scrambled.substring(SCRAMBLE_MARK.length()), android.util.Base64.NO_WRAP);
			xor(b);
			return new String(b, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return scrambled;
		}
	}

	private static void xor(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] ^= (byte) (SCRAMBLE_KEY[i % SCRAMBLE_KEY.length] + 31 * i);
		}
	}

	public static String encode(String plain) {
		return scrambleString(plain);
	}

	public static String encodePwd(String plain) {
		return scrambleString(plain);
	}

	/* ---------------------------------------------------------------------------------------
	 * Static: hux (carrier) account state
	 * --------------------------------------------------------------------------------------- */

	/** The hux account name (the token the provisioning server gave). */
	public static String getDefaultAccountName(Context context) {
		return SharedPreferencesUtil.getVzwHuxToken(context);
	}

	public static void setDefaultAccountName(Context context, String token) {
		SharedPreferencesUtil.setVzwHuxToken(context, token);
	}

	/** The hux account key (PIN). */
	public static String getDefaultAccountKey(Context context) {
		return SharedPreferencesUtil.getVzwHuxPin(context);
	}

	public static void setDefaultAccountKey(Context context, String pin) {
		SharedPreferencesUtil.setVzwHuxPin(context, pin);
	}

	public static void setDeviceToken(Context context, String expiry) {
		SharedPreferencesUtil.setVzwHuxTokenExpiry(context, expiry);
	}

	/** Whether the hux accounts are to be synchronized with the server. */
	public static boolean isAccountSyncFlag(Context context) {
		return SharedPreferencesUtil.isNeedSyncHuxAccount(context);
	}

	public static void setAccountSyncFlag(Context context, boolean flag) {
		SharedPreferencesUtil.setNeedSyncHuxAccount(context, flag);
	}

	/** Whether the hux mails are synchronized after the accounts are. */
	public static boolean isDefaultAccountFlag(Context context) {
		return SharedPreferencesUtil.isHuxNeedSyncAfterSyncAccount(context);
	}

	public static void setDefaultAccountFlag(Context context, boolean flag) {
		SharedPreferencesUtil.setHuxNeedSyncAfterSyncAccount(context, flag);
	}

	/** Whether this device was verified by the hux provisioning server. */
	public static boolean isDeviceFlagSet(Context context) {
		return SharedPreferencesUtil.getBooleanValue(context, "account", "hux_device_verified", false);
	}

	public static void setDeviceFlag(Context context, boolean flag) {
		SharedPreferencesUtil.putBooleanValue(context, "account", "hux_device_verified", flag);
	}

	/** The time the device information was last verified with the hux server. */
	public static long getLastSyncTime(Context context) {
		return SharedPreferencesUtil.getHuxVerifyDeviceInfoUpdateTime(context);
	}

	public static void saveVerifyDeviceInfo(Context context, HUXUTIL.VerifyDeviceInfo info) {
		SharedPreferencesUtil.saveAvailableEndpoints(context, info);
		SharedPreferencesUtil.setHuxVerifyDeviceInfoUpdateTime(context, System.currentTimeMillis());
	}

	/** The phone number (MDN) of this device, the hux user name. */
	public static String getPhoneNumber(Context context) {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			number = tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			Logger.warn(TAG, "getPhoneNumber> " + e);
		}
		return number == null ? "" : number;
	}

	/** The Exchange account of the hux profile, saved until the Exchange setup uses it. */
	public static void saveExchangeSettings(Context context, HUXUTIL.ProfileInfo info) {
		if (info == null || info.exchangeInfo == null) return;
		HUXUTIL.ExchangeInfo ex = info.exchangeInfo;
		android.os.Bundle s = new android.os.Bundle();
		s.putString("server", ex.server);
		s.putString("domain", ex.domain);
		s.putString("user", ex.user);
		s.putString("email", ex.email);
		s.putString("nickName", ex.nickName);
		android.os.Bundle i = new android.os.Bundle();
		i.putInt("daysToSync", ex.daysToSync);
		android.os.Bundle z = new android.os.Bundle();
		z.putBoolean("secure", ex.secureFlag);
		SharedPreferencesUtil.saveBundleValues(context, "hux_exchange", s, i, null, null, z);
		SharedPreferencesUtil.setExchangeSaved(context, false);
	}

	public static boolean isExchangeSaved(Context context) {
		return SharedPreferencesUtil.isExchangeSaved(context);
	}

	public static EASAccountInfo getSavedEasAccountInfo(Context context) {
		String server = SharedPreferencesUtil.getStringValue(context, "hux_exchange", "server", null);
		if (server == null) return null;
		EASAccountInfo info = new EASAccountInfo();
		info.serverHost = server;
		info.domain = SharedPreferencesUtil.getStringValue(context, "hux_exchange", "domain", null);
		info.userName = SharedPreferencesUtil.getStringValue(context, "hux_exchange", "user", null);
		info.emailAddress = SharedPreferencesUtil.getStringValue(context, "hux_exchange", "email", null);
		info.displayName = SharedPreferencesUtil.getStringValue(context, "hux_exchange", "nickName", null);
		info.accountName = info.emailAddress;
		info.syncWindow = SharedPreferencesUtil.getIntValue(context, "hux_exchange", "daysToSync", 0);
		info.useSsl = SharedPreferencesUtil.getBooleanValue(context, "hux_exchange", "secure", true);
		return info;
	}

	/* ---------------------------------------------------------------------------------------
	 * Static: China 139 mail
	 * --------------------------------------------------------------------------------------- */

	/** The id of the 139 mail account, or -1. */
	public static long find139Account() {
		return find139(false);
	}

	/** The id of a 139 mail account whose verification has not finished, or -1. */
	public static long findNeedVerify139Account() {
		return find139(true);
	}

	private static long find139(boolean needVerify) {
		Context context = sAppContext;
		if (context == null) return -1L;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MailProviderContract.accounts, null,
					"_emailaddress LIKE ? AND _del = -1", new String[] { "%@139.com" }, "_id");
			while (c != null && c.moveToNext()) {
				int verifyIndex = c.getColumnIndex("AccountVerify");
				int verify = verifyIndex < 0 || c.isNull(verifyIndex) ? 0 : c.getInt(verifyIndex);
				if (!needVerify || verify != 0) {
					return c.getLong(c.getColumnIndexOrThrow("_id"));
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "find139", e);
		} finally {
			if (c != null) c.close();
		}
		return -1L;
	}

	/* ---------------------------------------------------------------------------------------
	 * Nested classes
	 * --------------------------------------------------------------------------------------- */

	/** Reads accounts and folders straight from the provider (no pool); works in any process. */
	public static class Store {
		public static Account getAccountById(Context context, long accountId) {
			return Account.getAccountById(context, accountId);
		}

		public static Account getAccountByEmail(Context context, String emailAddress, int protocol) {
			return Account.getAccountByEmail(context, emailAddress, protocol);
		}

		public static Account getAccountByAccount(Context context, android.accounts.Account authAccount) {
			return Account.getAccountByAccount(context, authAccount);
		}

		/** The account's folders, in id order. */
		public static Mailboxs getMailboxs(Context context, long accountId) {
			Mailboxs result = new Mailboxs();
			if (context == null) return result;
			Cursor c = null;
			try {
				c = context.getContentResolver().query(MailProviderContract.mailboxes, null, "_account = ?",
						new String[] { String.valueOf(accountId) }, "_id");
				while (c != null && c.moveToNext()) {
					result.add(toMailbox(context, accountId, c));
				}
			} catch (Exception e) {
				Logger.error(TAG, "getMailboxs", e);
			} finally {
				if (c != null) c.close();
			}
			return result;
		}

		private static Mailbox toMailbox(Context context, long accountId, Cursor c) {
			Mailbox m = new Mailbox(context, accountId, c.getLong(c.getColumnIndexOrThrow("_id")), -1,
					string(c, "_undecodename"), string(c, "_decodename"), string(c, "_shortname"),
					integer(c, "_serverfolder", 0), string(c, "_serverid"), null,
					(long) integer(c, "_parentid", 0), 0, integer(c, "_enablesync", 1));
			int special = integer(c, "_defaultfolder", 0);
			boolean sync = m.isSyncEnabled();
			if (special != 0) m.setType(special);
			m.setSyncEnabled(sync);
			m.setHasChild(integer(c, "_haschild", 0));
			m.setNoSelect(integer(c, "_noselect", 0));
			m.setRemoteId(string(c, "_serverid"));
			return m;
		}

		private static String string(Cursor c, String column) {
			int i = c.getColumnIndex(column);
			return i < 0 ? null : c.getString(i);
		}

		private static int integer(Cursor c, String column, int def) {
			int i = c.getColumnIndex(column);
			return i < 0 || c.isNull(i) ? def : c.getInt(i);
		}
	}

	/** The pool's lookup by another name (DirectPushService). */
	public static final AccountPool.AccountLookup poolInstance = new AccountPool.AccountLookup();

	/** How a copy of the pool in another process reads what it has not cached. */
	public static final Store setterLookup = new Store();

	/** A change of one account sent between processes. */
	public static class Setter implements Parcelable {
		long accountId;
		ContentValues values;

		Setter(Parcel in) {
			accountId = in.readLong();
			values = in.readParcelable(ContentValues.class.getClassLoader());
		}

		public static final Parcelable.Creator<Setter> CREATOR = new SetterCreator();

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(accountId);
			dest.writeParcelable(values, flags);
		}
	}

	/** What identifies this device to the hux provisioning server. */
	public static class DeviceInfo {
		public String mdn;
		public String meid;
		public String androidId;
		/** The hux user name: the phone number, else the Android id. */
		public String accountKey;

		public DeviceInfo(Context context) {
			mdn = getPhoneNumber(context);
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			meid = SharedPreferencesUtil.getStringValue(context, "account", "hux_meid", androidId);
			accountKey = TextUtils.isEmpty(mdn) ? androidId : mdn;
		}
	}

	/**
	 * The hux servers: settings (SharedPreferences "hux_server_settings", or
	 * "hux_testing_server_settings" once the testing server is chosen) with defaults that point at
	 * this machine.
	 */
	public static class AccountSync {
		private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
		static {
			DEFAULTS.put("provserver", "http://localhost:8080");
			DEFAULTS.put("inserver", "localhost");
			DEFAULTS.put("inport", "143");
			DEFAULTS.put("outserver", "localhost");
			DEFAULTS.put("outport", "25");
			DEFAULTS.put("useSSLin", "0");
			DEFAULTS.put("useSSLout", "0");
			DEFAULTS.put("smtpauth", "1");
		}

		public static String getSettingValue(Context context, String key) {
			String file = SharedPreferencesUtil.isHuxTestingServerSetting(context)
					? "hux_testing_server_settings" : "hux_server_settings";
			return SharedPreferencesUtil.getStringValue(context, file, key, DEFAULTS.get(key));
		}

		public static String getSetting(Context context, String key) {
			return getSettingValue(context, key);
		}

		public static String getString(Context context, String key) {
			return getSettingValue(context, key);
		}

		/** Starts a sync of the hux accounts (after the server was switched). */
		public static void sync() {
			Context context = sAppContext;
			if (context != null) {
				Account.setAccountSyncFlag(context, true);
				Intent intent = new Intent("com.htc.mail.SYNC_HUX_ACCOUNT");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}
	}
}
