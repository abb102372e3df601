package com.htc.android.mail;

import android.content.Context;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings changes made by a setup or sync step, kept until they are committed: the account just
 * set up or edited (committed as the account the mail list opens next), and the calendar items a
 * sync added or changed.
 */
public class MailSettingsStore {

	private Context context;
	private long accountId = -1L;
	/**
	 * A set, so an item recorded twice counts once. Items keep their first-recorded order.
	 */
	private final Set<Long> addedItems = new LinkedHashSet<Long>();
	private final Set<Long> changedItems = new LinkedHashSet<Long>();

	private void attach(Context context) {
		if (context != null) {
			// The application context, when there is one, so a store kept past a screen does not
			// hold that activity.
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/** Forgets what was recorded and not committed. */
	public synchronized void clear() {
		accountId = -1L;
		addedItems.clear();
		changedItems.clear();
	}

	public void reset() {
		// Same as clear().
		clear();
	}

	/** The account to open next. */
	public synchronized void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void add(long accountId) {
		setAccountId(accountId);
	}

	public void addAccount(long accountId) {
		setAccountId(accountId);
	}

	/** Drops a pending account (it was edited away or deleted). */
	public synchronized void clearAccount(long accountId) {
		// The pending id is dropped only when it is the one given.
		if (this.accountId == accountId) {
			this.accountId = -1L;
		}
	}

	public synchronized void recordAdded(long itemId) {
		addedItems.add(itemId);
	}

	public synchronized void recordChanged(long itemId) {
		changedItems.add(itemId);
	}

	/** Writes what was recorded: the account becomes the one the mail list opens. */
	public synchronized void commit(Context context) {
		// With a null context an earlier attached one is used. With none at all, nothing is
		// written and the records are kept.
		attach(context);
		if (this.context == null) {
			return;
		}
		// Ids of 0 or less, including the -1 of none, are not written and stay pending.
		if (accountId > 0) {
			SharedPreferencesUtil.setLastAccountEnter(this.context, accountId);
			accountId = -1L;
		}
		if (!addedItems.isEmpty() || !changedItems.isEmpty()) {
			// One change notice on the calendar events URI covers all recorded items. The ids
			// themselves are not sent.
			this.context.getContentResolver().notifyChange(android.provider.CalendarContract.Events.CONTENT_URI, null);
			addedItems.clear();
			changedItems.clear();
		}
	}

	public void commit() {
		// Works only if a context was attached by an earlier call.
		commit(null);
	}

	public void save(Context context) {
		commit(context);
	}

	/** Reads again what other screens committed: the account list is told of the change. */
	public void reload(Context context) {
		attach(context);
		// This only sends the change notice. Nothing is read here.
		notifyChanged(context);
	}

	/** Tells the account list (drawer, counts) that the accounts or their mails changed. */
	public void notifyChanged(Context context) {
		attach(context);
		if (this.context != null) {
			this.context.getContentResolver().notifyChange(MailProviderContract.accountSwitcherChanged, null);
		}
	}

	/** Meeting mails of the account went to the trash: their notifications are recounted. */
	public void removeMeetings(Context context, long accountId, long[] messageIds) {
		MailSettings.MessageChangeNotifier.notifyMessagesRemoved(context, accountId, messageIds);
	}
}
