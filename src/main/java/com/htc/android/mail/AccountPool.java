/*
 * Keeps a per-process cache of Account objects and shares it across processes. When the provider's
 * GET_PID answer equals this process's pid, AccountLookup uses the pool built by getInstance, and
 * lookups fill its AccountStore from the database on a miss. Any other process receives a
 * parcelled copy through GET_ACCOUNTPOOL; the copy is marked remote, so its misses go through
 * Account.setterLookup instead. Removals in a copy are forwarded to the pool's binder through a
 * Setter, and broadcast field updates from other processes are applied to cached accounts by
 * AccountUpdateReceiver. Every access to an AccountStore runs under that store's monitor.
 */
package com.htc.android.mail;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.server.ServerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages a pool of Account objects accessible from the application context and threadsafe from worker threads.
 *
 * Singleton that instantiates only once during the lifetime of the process.
 */
public class AccountPool extends IAccountPool.Stub implements Parcelable {

	/**
	 * Application context used for every lookup and registration; after unparcelling it stays null
	 * until updateContext is called.
	 */
	private Context appContext               = null;
	/**
	 * Pool built in this process by getInstance(Context); a process that only holds a parcelled
	 * copy keeps this null.
	 */
	private static AccountPool instance      = null;
	/**
	 * Guards the first construction in getInstance(Context) so that concurrent first callers build
	 * only one pool.
	 */
	private static final ReentrantLock
		instanceLock                         = new ReentrantLock();
	/**
	 * Cache of accounts; replaced wholesale when the pool is unparcelled.
	 */
	private AccountStore accountStore        = null;
	/**
	 * True only for a pool made from a Parcel; it switches cache misses to Account.setterLookup,
	 * stops loadAccounts, and makes removals also reach the pool the parcel came from.
	 */
	private boolean remote                   = false;

	/**
	 * Indexes the same Account objects four ways: by id in the bundle, by email and account type,
	 * by lowercased email and protocol, and as a list. Only the bundle is written to a Parcel; the
	 * other indexes are rebuilt from it on read.
	 */
	public static class AccountStore implements Parcelable {
		/**
		 * Keyed by accountKey(account), so that an android.accounts.Account with the same name and
		 * type finds it.
		 */
		private Map<String, Account> accountsByKey;
		private Map<String, Account> accountsByEmail;
		/**
		 * Maps String.valueOf(accountId) to the Account; it is the authority for containsKey,
		 * keys, by-id lookups and parcelling.
		 */
		private Bundle bundle;
		/**
		 * Accounts in insertion order, excluding the two special ids that put() skips; it backs
		 * getAccounts.
		 */
		private ArrayList<Account> accountList;
		/**
		 * Cached array copy of accountList, valid only while dirty is false.
		 */
		private Account[] accountArray;
		/**
		 * Set by every put that adds to the list and by every remove, so the next getAccounts
		 * rebuilds accountArray.
		 */
		private boolean dirty;

		public AccountStore() {
			accountsByKey   = new HashMap<String, Account>();
			accountsByEmail = new HashMap<String, Account>();
			accountList     = new ArrayList<Account>();
			dirty           = true;
			bundle          = new Bundle();
		}
		/**
		 * The maps start empty; readFromParcel then replaces the bundle and rebuilds them from it.
		 */
		AccountStore(Parcel in) {
			accountsByKey   = new HashMap<String, Account>();
			accountsByEmail = new HashMap<String, Account>();
			accountList     = new ArrayList<Account>();
			dirty           = true;
			readFromParcel(in);
		}
		/**
		 * Rebuilds the array only when dirty and attaches the context to each account at that
		 * moment. Later calls return the same array instance, so callers share it and must not
		 * write into it.
		 */
		public synchronized Account[] getAccounts(Context context) {
			if (dirty) {
				accountArray = accountList.toArray(new Account[0]);
				for (Account account : accountArray) {
					if (account != null) {
						account.attachContext(context);
					}
				}
				dirty = false;
			}
			return accountArray;
		}
		/**
		 * Looks up through the bundle, so accounts restored from a parcel are found by id as well.
		 */
		public synchronized Account getAccount(Context context, long accountId) {
			Account account = (Account)bundle.get(String.valueOf(accountId));
			if (account != null) {
				account.attachContext(context);
			}
			return account;
		}
		/**
		 * Finds an entry only when authAccount.name equals the stored email and authAccount.type
		 * equals the stored account type, or equals "com.htc.android.mail" when that type is
		 * empty.
		 */
		public synchronized Account getAccount(Context context, android.accounts.Account authAccount) {
			Account account = accountsByKey.get(authKey(authAccount));
			if (account != null) {
				account.attachContext(context);
			}
			return account;
		}
		public synchronized Account getAccount(Context context, String emailAddress, int protocol) {
			if (emailAddress == null) {
				return null;
			}
			Account account = accountsByEmail.get(emailAddress.toLowerCase() + ":" + protocol);
			if (account != null) {
				account.attachContext(context);
			}
			return account;
		}
		public synchronized void put(Account account) {
			put(account, false);
		}
		/**
		 * restoreOnly skips the bundle write, for the case where the bundle already holds the
		 * entry (readFromParcel). A second put with the same keys replaces the map entries.
		 */
		public synchronized void put(Account account, boolean restoreOnly) {
			if (account != null) {
				long accountId = account.getAccountId();
				if (!restoreOnly) {
					bundle.putParcelable(String.valueOf(accountId), account);
				}
				// Every map write uses the key built from the account's current fields. If those
				// fields change later, the old keys stay until remove() rebuilds them from the new
				// values.
				accountsByKey.put(accountKey(account), account);
				// An account with no email address is stored under "", so at most one such account
				// stays reachable through this map.
				accountsByEmail.put(
					account.getEmailAddress() == null ? "" :
							account.getEmailAddress().toLowerCase() + ":" + account.getProtocol(),
					account);
				// The Long.MAX_VALUE account and the 9223372036854775805L account go into the maps
				// and bundle but not into the list, so getAccounts, and every count or search
				// built on it, leaves them out.
				if (accountId != Long.MAX_VALUE
				 && accountId != 9223372036854775805L) {
					accountList.add(account);
					dirty = true;
				}
			}
		}
		/**
		 * Removal is driven by the bundle entry. An id that is not in the bundle removes nothing
		 * and returns null, but it still marks the array dirty.
		 */
		public synchronized Account remove(long accountId) {
			Account account = (Account)bundle.get(String.valueOf(accountId));
			if (account != null) {
				bundle.remove(String.valueOf(accountId));
				accountsByKey.remove(accountKey(account));
				// The email key is built as put() builds it ("" for an account with no address).
				accountsByEmail.remove(account.getEmailAddress() == null ? "" :
						account.getEmailAddress().toLowerCase() + ":" + account.getProtocol());
				// ArrayList.remove uses equals(), which drops the first matching entry from the
				// list.
				accountList.remove(account);
			}
			dirty = true;
			return account;
		}
		public synchronized boolean containsKey(long accountId) {
			return bundle.containsKey(String.valueOf(accountId));
		}
		/**
		 * Returns the bundle's live key set, so callers that remove entries while iterating must
		 * copy it first, as clearAccounts does.
		 */
		public synchronized Set<String> keys() {
			return bundle.keySet();
		}

		private String accountKey(Account account) {
			String accountType = account.getAccountType();
			String emailAddress = account.getEmailAddress();
			if (TextUtils.isEmpty(accountType)) {
				if (DebugFlags.debugLog) {
					Logger.d(TAG, "accountType is empty");
				}
				accountType = "com.htc.android.mail";
			}
			return emailAddress + ":" + accountType;
		}
		/**
		 * Uses the same "name:type" shape as accountKey, so both indexes share one key space.
		 */
		private String authKey(android.accounts.Account account) {
			return account.name + ":" + account.type;
		}
		public static final Parcelable.Creator<AccountStore> CREATOR = new AccountStoreCreator();
		@Override
		public int describeContents() {
			return 0;
		}
		/**
		 * Only the bundle crosses the process boundary, and each Account inside it must be
		 * Parcelable for this to work.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeBundle(bundle);
		}
		/**
		 * The class loader lets the bundle unparcel Account values. The loop then rebuilds the
		 * maps and list with restoreOnly, so the bundle is not written again, and the list order
		 * follows the bundle's key iteration order.
		 */
		public void readFromParcel(Parcel in) {
			bundle = in.readBundle(AccountStore.class.getClassLoader());
			for (String key : bundle.keySet()) {
				put((Account)bundle.get(key), true);
			}
		}
	}

	/* client static factory for accessing the AccountPool singleton, potentially from another process */
	public static class AccountLookup {
		/**
		 * Separate from AccountPool.instance. In the process whose pid the provider reports, both
		 * refer to the same pool. Anywhere else, this field holds an unparcelled remote copy.
		 */
		private static AccountPool instance = null;

		/**
		 * The context must be non-null, since it is dereferenced before getAccountPool can check
		 * it. When neither attempt to obtain the pool succeeds, the method returns null instead of
		 * throwing.
		 */
		public static Account getAccountById(Context context, long accountId) {
			context = context.getApplicationContext();
			if (instance == null) {
				getAccountPool(context);
			}
			if (instance == null) {
				getAccountPool(context);
			}
			return (instance == null ? null : instance.getAccount(context, accountId));
		}

		public static Account getAccountByEmail(Context context, String emailAddress, int protocol) {
			context = context.getApplicationContext();
			if (instance == null) {
				getAccountPool(context);
			}
			if (instance == null) {
				getAccountPool(context);
			}
			// As in getAccountById, a failed handshake leaves instance null and the lookup
			// returns null.
			return (instance == null ? null : instance.getAccountByEmail(context, emailAddress, protocol));
		}
		/**
		 * authAccount must be non-null; only its name and type reach the pool.
		 */
		public static Account getAccountByAuth(Context context, android.accounts.Account authAccount) {
			context = context.getApplicationContext();
			if (instance == null) {
				getAccountPool(context);
			}
			if (instance == null) {
				getAccountPool(context);
			}
			return (instance == null ? null : instance.getAccountByAuth(context, authAccount.name, authAccount.type));
		}
		/**
		 * Resolves the pool at most once per process into the static field. Every failed provider
		 * call leaves instance null, so the next call tries again.
		 */
		public static AccountPool getAccountPool(Context context) {
			if (instance == null) {
				if (context == null) {
					if (DebugFlags.debugLog) {
						Logger.e(TAG, "getAccountPool>> context is null");
					}
				} else {
					context = context.getApplicationContext();
					// The provider calls run while the class monitor is held, so concurrent first
					// callers wait for one handshake instead of each fetching a copy.
					ContentResolver resolver = context.getContentResolver();
					Bundle args = new Bundle();
					Bundle result = null;
					/*
					 * Using double-checked locking to ensure that only ONE thread initializes instance
					 */
					synchronized (AccountPool.class) {
						if (instance == null) {	// if instantiated between outer check and monitor, then we're done
							/*
							 * Determine if our process is the same process that instatiantiated the
							 * AccountPool. Comparing process ids is a reliable way to do this.
							 */
							try {
								// The provider returns its process id under "pid". An exception
								// here is printed and leaves result null, and then no instance is
								// set.
								result = resolver.call(MailProviderContract.CONTENT_URI,
										"GET_PID", null, args);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (result != null) {
								// Same pid means the provider runs in this process, so the
								// existing singleton is used directly instead of a copy.
								if (result.getInt("pid") == Process.myPid()) {
									/* 
									 * Our process instantiated AccountPool, so just reuse the loaded instance
									 */
									instance = AccountPool.getInstance(context);
								} else {
									/*
									 * In remote process, so just use request/response to fetch existing
									 * instance via serialization.
									 */
									try {
										// The reply carries a parcelled AccountPool under
										// "accountPool", and unparcelling it sets remote to true.
										result = resolver.call(MailProviderContract.CONTENT_URI,
												"GET_ACCOUNTPOOL", null, args);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (result != null) {
										// Without this class loader the bundle could not unparcel
										// AccountPool and the Account objects nested in it.
										result.setClassLoader(AccountPool.class.getClassLoader());
										AccountPool accountPool = (AccountPool)result.getParcelable("accountPool");
										if (accountPool != null) {
											// An unparcelled pool has no context, so one must be
											// attached before it can query or register receivers.
											// Registering the receiver lets broadcasts from other
											// processes update this copy.
											accountPool.updateContext(context);
											accountPool.registerUpdateReceiver();
										}
										// May assign null when the parcel held no pool, which
										// leaves the next call to retry.
										instance = accountPool;
									}
								}
							}
						}
					}
				}
			}
			return instance;
		}

		/* the other names callers use for the lookups above */
		public static Account getAccount(Context context, long accountId) {
			// The following static methods are alternative names that delegate to the lookups
			// above and share their caching and failure behaviour.
			return getAccountById(context, accountId);
		}

		public static Account lookupAccount(Context context, long accountId) {
			return getAccountById(context, accountId);
		}

		public static Account getAccount(Context context, String emailAddress, int protocol) {
			return getAccountByEmail(context, emailAddress, protocol);
		}

		public static Account findAccountByEmail(Context context, String emailAddress, int protocol) {
			return getAccountByEmail(context, emailAddress, protocol);
		}

		public static Account findAccount(Context context, String emailAddress, int protocol) {
			return getAccountByEmail(context, emailAddress, protocol);
		}

		public static Account findByAuth(Context context, android.accounts.Account authAccount) {
			return getAccountByAuth(context, authAccount);
		}

		public static Account getAccountBySystemAccount(Context context, android.accounts.Account authAccount) {
			return getAccountByAuth(context, authAccount);
		}

		public static AccountPool getInstance(Context context) {
			return getAccountPool(context);
		}

		public static AccountPool getPool(Context context) {
			return getAccountPool(context);
		}

		public static AccountPool getLookup(Context context) {
			return getAccountPool(context);
		}

		public static AccountPool getStore(Context context) {
			return getAccountPool(context);
		}

		public static AccountPool get(Context context) {
			return getAccountPool(context);
		}

		public static AccountPool forContext(Context context) {
			return getAccountPool(context);
		}

		/**
		 * Asks the provider; no cached pool is involved.
		 */
		public static int getAccountCount(Context context, int protocol) {
			return countAccounts(context, protocol);
		}

		public static Setter getSetter(Context context) {
			// Returns a Setter whose binder points at the pool on the provider side, or null when
			// the client, the call or the parcel fails. The caller owns the result and must call
			// release() to free the provider client it holds.
			Setter setter = null;
			context = context.getApplicationContext();
			ContentResolver resolver = context.getContentResolver();
			Bundle args = new Bundle();
			Bundle result = null;
			ContentProviderClient client = null;
			try {
				// Acquiring the "mail" provider client keeps a reference to the provider for as
				// long as the Setter lives. A null client skips the call entirely.
				client = resolver.acquireUnstableContentProviderClient("mail");
				if (client != null) {
					result = resolver.call(MailProviderContract.CONTENT_URI,
						"GET_ACCOUNTPOOL_SETTER", null, args);
					if (result != null) {
						result.setClassLoader(AccountPool.class.getClassLoader());
						// The Setter travels under the same "accountPool" key used for the pool
						// itself; unparcelling turns its binder into an IAccountPool proxy.
						setter = (Setter)result.getParcelable("accountPool");
						if (setter != null) {
							// An unparcelled Setter has neither context nor client, so both are
							// attached here. The attached client is released later by
							// Setter.release or finalize.
							setter.setAppContext(context);
							setter.setClient(client);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// the client stays acquired only while a setter holds it
				if (client != null) {
					// Releases the client when no Setter took ownership of it: either no reply or
					// an empty parcel.
					if (result == null || setter == null) {
						client.release();
					}
				}
			}
			return setter;
		}
		
		/**
		 * Sends the protocol under "type" and reads "accountCount" from the reply. A failed call
		 * or a null reply yields 0, which cannot be told apart from having no accounts.
		 */
		public static int countAccounts(Context context, int protocol) {
			ContentResolver resolver = context.getApplicationContext().getContentResolver();
			Bundle args = new Bundle();
			args.putInt("type", protocol);
			Bundle result = null;
			try {
				result = resolver.call(MailProviderContract.CONTENT_URI,
						"GET_ACCOUNT_COUNT", null, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (result != null ? result.getInt("accountCount") : 0);			
		}
		
		/**
		 * Unlike countAccounts, this uses the caller's context directly rather than the
		 * application context. A failed call reads as false.
		 */
		public static boolean containsExchange(Context context) {
			ContentResolver resolver = context.getContentResolver();
			Bundle result = null;
			try {
				result = resolver.call(MailProviderContract.CONTENT_URI,
						"CONTAINS_EXCHANGE", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (result != null ? result.getBoolean("exists") : false);			
		}

		/**
		 * Same shape as containsExchange with a different provider method. Any failure reads as
		 * false.
		 */
		public static boolean containsExchangeExcludeWindowsLive(Context context) {
			ContentResolver resolver = context.getContentResolver();
			Bundle result = null;
			try {
				result = resolver.call(MailProviderContract.CONTENT_URI,
						"CONTAINS_EXCHANGE_EXCLUDE_WINDOWS_LIVE", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (result != null ? result.getBoolean("exists") : false);			
		}

		/**
		 * Returns the provider's "version" string, or null when the call fails.
		 */
		public static String getExchangeLargestProtocol(Context context) {
			ContentResolver resolver = context.getApplicationContext().getContentResolver();
			Bundle result = null;
			try {
				result = resolver.call(MailProviderContract.CONTENT_URI,
						"GET_EXCHANGE_LARGEST_PROTOCOL", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (result != null ? result.getString("version") : null);			
		}
	}

	/* the other names callers use for AccountLookup */
	public static class AccountPoolInstance extends AccountLookup {
	}
	/**
	 * These subclasses add nothing. Static calls made through them, for example
	 * Lookup.getAccountById, resolve to AccountLookup's methods and share its single static
	 * instance field.
	 */
	public static class lookup extends AccountLookup {
	}
	public static class Holder extends AccountLookup {
	}
	public static class accountLookup extends AccountLookup {
	}
	public static class Lookup extends AccountLookup {
	}
	public static class Loader extends AccountLookup {
	}
	public static class Accounts extends AccountLookup {
	}

	private static final String TAG = "AccountPool";

	/**
	 * Private, so a live pool can only come from getInstance(Context) or, as a remote copy, from a
	 * Parcel.
	 */
	private AccountPool(Context context) {
		appContext   = context.getApplicationContext();
		accountStore = new AccountStore();
	}

	/**
	 * Used by the Creator; it leaves appContext null and marks the pool remote through
	 * readFromParcel.
	 */
	AccountPool(Parcel in) {
		readFromParcel(in);
	}

	public static void startInitService(Context context) {
		// Uses an explicit component, so only that service in the named package receives the
		// INIT_ACCOUNT_POOL action.
		Intent setupIntent = new Intent("com.htc.android.mail.mailservice.MailIntentService.INIT_ACCOUNT_POOL");
		setupIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
		context.startService(setupIntent);
	}

	/**
	 * Double-checked creation under instanceLock. The pool is fully set up before it is published,
	 * so other threads never see a half-built one.
	 */
	public static AccountPool getInstance(Context context) {
		if (instance == null) {
			AccountPool.instanceLock.lock();
			try {
				if (instance == null) {
					AccountPool pool = new AccountPool(context);
					// Caches the Long.MAX_VALUE account, built by Account.createCombinedAccount
					// from this pool's store, before the instance becomes visible to other
					// callers.
					pool.getAccount(context, Long.MAX_VALUE);
					instance = pool;
				}
			} finally {
				AccountPool.instanceLock.unlock();
			}
		}
		return instance;
	}

	/** The pool of this process, once one was made (getInstance(Context)); null before. */
	public static AccountPool getInstance() {
		return instance;
	}

	public Context getContext() {
		return appContext;
	}

	/**
	 * Always keeps the application context, so a pool never holds an Activity.
	 */
	public void updateContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Registers a new receiver on every call, and none is unregistered in this code. Only
	 * broadcasters holding the named permission can deliver the update action.
	 */
	public void registerUpdateReceiver() {
		AccountUpdateReceiver accountReceiver = new AccountUpdateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.htc.android.mail.action.accountpool.update_account");
		appContext.registerReceiver(accountReceiver, filter,
				"com.htc.android.mail.permission.accountpool.update_account", null);
	}

	public void release() {
	}

	/**
	 * Creates a client-side setter that exposes a limited API for
	 * modifying the AccountPool from remote processes through the
	 * provided Parcelable.
	 */
	public Setter createSetter() {
		// Wraps this pool, which is itself an IAccountPool.Stub, so writing the Setter to a Parcel
		// sends this pool's binder.
		return new Setter(appContext, this);
	}

	/* -------------------------------------------------------------------------------------------
	 * -------------------------------------------------------------------------------------------
	 * - 
	 * - PUBLIC METHODS
	 * - 
	 * -------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------- */

	/**
	 * Looks up Account by accountId in the pool. If not present, it instantiates from persistent disk data instead
	 * and adds it to the pool, unless another thread has added it in the meantime.
	 *
	 * @param accountId
	 * @return Account
	 */
	public Account getAccount(Context context, long accountId) {
		// The context parameter is not used; lookups and loads use appContext.
		Account account;
		// The cache is checked under the store's monitor, but the load happens outside it, so a
		// slow database or IPC load does not block other readers.
		synchronized (accountStore) {
			account = accountStore.getAccount(appContext, accountId);
		}
		if (account == null) {
			// In the pool built by getInstance, the three special ids are recognised before
			// falling back to a database load by id. A remote copy sends every miss, including the
			// special ids, to Account.setterLookup.
			if (!remote) {
				if (accountId == Long.MAX_VALUE) {
					// The combined account is built from accountStore, so it depends on the
					// accounts already cached there.
					account = Account.createCombinedAccount(appContext, accountStore);
				} else if (accountId == 9223372036854775805L) {
					account = Account.createHuxAccount(appContext);
				} else if (accountId == 9223372036854775806L) {
					// returned without being added to the pool
					return Account.getAccountById(appContext, accountId); 
				} else {
					account = Account.getAccountById(appContext, accountId);
				}
			} else {
				account = Account.setterLookup.getAccountById(appContext, accountId);
			}
			synchronized (accountStore) {	// keep as small synchronized block as possible
				// Re-checks under the lock before storing, so two threads that miss at once end up
				// returning the same cached object.
				Account other = accountStore.getAccount(appContext, accountId);
				if (other == null) {  // put only if no one has beat us to the punch
					// A null load is never cached, so a missing id is looked up again on every
					// call.
					if (account != null) {
						accountStore.put(account);
					}
				} else {
					account = other; // someone else beat us to the punch
				}
			}
		}
		return account;
	}

	/**
	 * Retrieves the account using the account attributes returned by the AccountManager.
	 *
	 * @param name
	 * @param type
	 * @return
	 */
	public Account getAccountByAuth(Context context, String name, String type) {
		// Builds a framework Account only to form the "name:type" key, which means a hit needs
		// name to equal the cached email and type to equal the account type.
		android.accounts.Account authAccount = new android.accounts.Account(name, type);
		Account account;
		synchronized (accountStore) {
			account = accountStore.getAccount(appContext, authAccount);
		}
		if (account == null) {
			// Misses follow the same load-then-recheck pattern as getAccount(Context, long), with
			// the loader chosen by remote.
			if (!remote) {
				account = Account.getAccountByAccount(appContext, authAccount);
			} else {
				account = Account.setterLookup.getAccountByAccount(appContext, authAccount);
			}
			synchronized (accountStore) {	// keep as small synchronized block as possible
				Account other = accountStore.getAccount(appContext, authAccount);
				if (other == null) {  // put only if no one has beat us to the punch
					if (account != null) {
						accountStore.put(account);
					}
				} else {
					account = other; // someone else beat us to the punch
				}
			}
		}
		return account;
	}

	/**
	 * Retrieves the account by email address and protocol.
	 *
	 * @param emailAddress
	 * @param protocol
	 * @return
	 */
	public Account getAccountByEmail(Context context, String emailAddress, int protocol) {
		Account account;
		synchronized (accountStore) {
			// A null emailAddress always misses the cache and is passed to the loader unchanged.
			account = accountStore.getAccount(appContext, emailAddress, protocol);
		}
		if (account == null) {
			if (!remote) {
				account = Account.getAccountByEmail(appContext, emailAddress, protocol);
			} else {
				account = Account.setterLookup.getAccountByEmail(appContext, emailAddress, protocol);
			}
			synchronized (accountStore) {	// keep as small synchronized block as possible
				Account other = accountStore.getAccount(appContext, emailAddress, protocol);
				if (other == null) {  // put only if no one has beat us to the punch
					if (account != null) {
						accountStore.put(account);
					}
				} else {
					account = other; // someone else beat us to the punch
				}
			}
		}
		return account;
	}

	/**
	 * Loads every live account (_del = -1) into the pool: at start (MailIntentService
	 * INIT_ACCOUNT_POOL) and whenever the list of all accounts is asked for.
	 */
	public static void initialize(Context context) {
		// Creates the pool in this process if needed and loads every live account. The initialize
		// call path never loads accounts into a remote copy.
		getInstance(context).loadAccounts(context);
	}

	/**
	 * Returns immediately for a remote copy or a pool without a context, so in those cases only
	 * accounts already in the parcel or loaded by id are seen.
	 */
	private void loadAccounts(Context context) {
		if (remote || appContext == null) {
			return;
		}
		android.database.Cursor c = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// Reads only ids, sorted by _id, so accounts enter the list in ascending id order
			// unless some were cached earlier.
			c = appContext.getContentResolver().query(MailProviderContract.accounts, new String[] { "_id" },
					"_del = -1", null, "_id");
			while (c != null && c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} catch (Exception e) {
			Logger.e(TAG, "loadAccounts failed", e);
			// A failed query loads nothing and leaves the existing cache unchanged.
			return;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The ids are collected first and the cursor is closed before per-account loads begin, so
		// no cursor stays open during the loads. Ids already cached cost only a lookup.
		for (Long id : ids) {
			getAccount(appContext, id);
		}
	}

	/** All accounts, in the order they were loaded. */
	public Account[] getAccounts(Context context) {
		// Queries the provider on every call before returning the cached array.
		loadAccounts(context);
		return getAllAccounts(context);
	}

	/**
	 * Loads like getAccounts(Context), then filters by protocol into a new array.
	 */
	public Account[] getAccounts(Context context, int protocol) {
		loadAccounts(context);
		return getAccountsByProtocol(context, protocol);
	}

	public Account[] getAccountsByType(Context context, int protocol) {
		return getAccounts(context, protocol);
	}

	public Account[] findAccounts(Context context, int protocol) {
		return getAccounts(context, protocol);
	}

	/** The first account that downloads attachments by itself, or -1. */
	public long getDownloadAccountId(Context context) {
		// Loads all accounts first, then returns the id of the first one in list order whose
		// isAutoDownloadAttach() is true.
		for (Account account : getAccounts(context)) {
			if (account != null && account.isAutoDownloadAttach()) {
				return account.getAccountId();
			}
		}
		return -1L;
	}

	/**
	 * Gets array of all accounts with the specified protocol type.
	 *
	 * @param protocol the specified protocol type of accounts
	 * @return the array of all accounts with the specified protocol type. returns empty array if no account
	 * is found with the specified protocol.
	 */
	public Account[] getAccountsByProtocol(Context context, int protocol) {
		// Reads the cache only, with no load. The special ids never appear because they are not in
		// the list.
		ArrayList<Account> list = new ArrayList<Account>();
		
		synchronized (accountStore) {
			for (Account account : accountStore.getAccounts(appContext)) {
				if (account.getProtocol() == protocol)
					list.add(account);
			}
		}
		
		// Both branches return a new array that the caller may modify.
		return (!list.isEmpty()) ? list.toArray(new Account[list.size()]) : new Account[0];
	}
	
	/**
	 * Returns all accounts.
	 *
	 */
	public Account[] getAllAccounts(Context context) {
		Account[] accounts = null;
		synchronized (accountStore) {
			// Returns the store's shared cached array, not a copy.
			accounts = accountStore.getAccounts(appContext);
		}
		return accounts;
	}

	/**
	 * Checks only cached list accounts for protocol value 4; it does not load from the database.
	 */
	public boolean hasExchangeAccount(Context context) {
		synchronized (accountStore) {
			Account[] accounts = accountStore.getAccounts(appContext);
			for (Account account : accounts) {
				if (account.getProtocol() == 4) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Requires both protocol value 4 and the account type "com.htc.android.mail.eas".
	 */
	public boolean hasEasAccount(Context context) {
		synchronized (accountStore) {
			Account[] accounts = accountStore.getAccounts(appContext);
			for (Account account : accounts) {
				if (account.getProtocol() == 4) {
					if ("com.htc.android.mail.eas".equals(account.getAccountType())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Counts cached list accounts only. For a count from the provider, use
	 * AccountLookup.countAccounts.
	 */
	public int countAccountsByProtocol(Context context, int protocol) {
		int count = 0;
		synchronized (accountStore) {
			Account[] accounts = accountStore.getAccounts(appContext);
			for (Account account : accounts) {
				if (account.getProtocol() == protocol) {
					count++;
				}
			}
			return count;
		}	
	}
	
	/**
	 * Keeps the numerically largest EAS server protocol string among protocol-4 accounts, for
	 * example "12.1" and then "14.0" gives "14.0". Returns "Unknown" when none has a usable value.
	 */
	public String getLargestEasProtocol(Context context) {
		String unknown = "Unknown";
		synchronized (accountStore) {
			Account[] accounts = accountStore.getAccounts(appContext);
			String easProtocol = unknown;
			for (Account account : accounts) {
				if (account.getProtocol() == 4) {
					// Empty values and the literal "Unknown" are skipped. Any other value must
					// parse as a double, because Double.valueOf would throw on text such as "v14".
					if (TextUtils.isEmpty(account.getEasServerProtocol()) || unknown.equals(account.getEasServerProtocol())) {
						continue;
					} else {
						// The first usable value is taken as is. Only later values are compared
						// numerically, and the string of the winner is what gets returned.
						if (easProtocol.equals(unknown)) {
							easProtocol = account.getEasServerProtocol();
						} else {
							double a = Double.valueOf(easProtocol);
							double b = Double.valueOf(account.getEasServerProtocol());
							if (b > a) {
								easProtocol = account.getEasServerProtocol();
							}
						}
					}
				}
			}
			return easProtocol;
		}

	}
	
	/**
	 * Scans the cache in list order. The database is consulted only when no cached account
	 * matches.
	 */
	public long getDefaultAccountId(Context context) {
		synchronized (accountStore) {
			Account[] accounts = accountStore.getAccounts(appContext);
			for (Account account : accounts) {
				// Takes the first account with delete flag -1 and reply mode 1.
				if (account != null && account.getDeleteFlag() == -1 && account.getReplyMode() == 1) {
					return account.getAccountId();
				}
			}
			// fallback to db
			return MailProviderUtil.getDefaultAccountId(context);
		}		
	}

	/* -------------------------------------------------------------------------------------------
	 * -------------------------------------------------------------------------------------------
	 * - 
	 * - IPC SETTER OVERRIDES
	 * - 
	 * -------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------- */

	/**
	 * Update account status.
	 *
	 * @param accountId
	 * @param type
	 * @param status
	 */
	@Override
	public void setAccountState(long accountId, int type, boolean status) {

		// Refreshes request state for the account before its cached copies are dropped.
		RequestController requestController = RequestController.getInstance(appContext);
		// Only type 6 with a true status also refreshes and evicts the 9223372036854775805L
		// account.
		if (type == 6 && status) {
			requestController.refreshAccount(9223372036854775805L);
		}
		requestController.refreshAccount(accountId);
		
		// Clear up account in local accountpool
		synchronized (accountStore) {
			// Evicting rather than updating means the next getAccount reloads the account from
			// storage, or through setterLookup in a remote copy.
			if (type == 6 && status)
				accountStore.remove(9223372036854775805L);
			accountStore.remove(accountId);
			
			// Clear up account in local serverppool
			ServerPool serverpool = ServerPool.getInstance(appContext);
			if (type == 6 && status)
				serverpool.clearAccount(9223372036854775805L);
			serverpool.clearAccount(accountId);
		}
		
		if (!remote) {
		}
	}

	/**
	 * Evicts the account here. In a remote copy it also reaches the originating pool through a
	 * freshly acquired Setter, which is released right after use.
	 */
	@Override
	public void removeAccount(long accountId) {
		
		// Refreshes request state before eviction, as setAccountState does.
		RequestController.getInstance(appContext).refreshAccount(accountId);

		synchronized (accountStore) {
			accountStore.remove(accountId);
			ServerPool.getInstance(appContext).clearAccount(accountId);
		}
		if (remote) {
			// Clear up the cached account in the serving process's instance of IAccountPool.
			Setter setter = AccountLookup.getSetter(appContext);
			if (setter != null) {
				setter.removeAccount(accountId);
				setter.release();
			}
		}
	}

	/**
	 * Removes every cached id one by one through removeAccount, and then, for a remote copy, asks
	 * the originating pool to clear all of its accounts too.
	 */
	@Override
	public void clearAccounts() {
		synchronized (accountStore) {
			Set<String> keys = accountStore.keys();
			// iterate over a copy, removeAccount() modifies the key set
			for (String key : new ArrayList<String>(keys)) {
				// Keys were written as String.valueOf(accountId), so parsing them gives the
				// original ids back. In a remote copy, each removeAccount call also acquires its
				// own Setter.
				removeAccount(Long.parseLong(key));
			}
		}
		// The forwarded clearAccounts runs on the originating pool with remote false, so it clears
		// only there.
		if (remote) {
			Setter setter = AccountLookup.getSetter(appContext);
			if (setter != null) {
				setter.clearAccounts();
				setter.release();
			}
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * -------------------------------------------------------------------------------------------
	 * - 
	 * - IPARCELABLE IMPLEMENTATION
	 * - 
	 * -------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------- */

	public static final Parcelable.Creator<AccountPool> CREATOR = new AccountPoolCreator();

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the store is sent. The receiving side gets no context and no receiver until
		// AccountLookup.getAccountPool attaches them.
		dest.writeParcelable(accountStore, 0);
	}

	public void readFromParcel(Parcel in) {
		// Any pool built from a Parcel counts as a copy, whatever process reads it.
		remote = true;
		accountStore = in.<AccountStore>readParcelable(AccountStore.class.getClassLoader());
	}

	/* -------------------------------------------------------------------------------------------
	 * -------------------------------------------------------------------------------------------
	 * - 
	 * - CLIENT-SIDE SETTER
	 * - 
	 * -------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------- */

	/** Client-side proxy implementation for limited interprocess setting of data on IAccountPool. */
	public static class Setter implements Parcelable {
		/**
		 * Set by the constructor or by setAppContext after unparcelling.
		 */
		private Context appContext;
		/**
		 * Provider client acquired in AccountLookup.getSetter. The Setter owns it and frees it
		 * exactly once.
		 */
		private ContentProviderClient client;
		/**
		 * Makes release() idempotent and tells finalize whether the client still needs releasing.
		 */
		private boolean released = false;
		/**
		 * A local pool when made by createSetter, or a binder proxy after unparcelling.
		 */
		private IAccountPool accountPool;

		public Setter(Context appContext, IAccountPool accountPool) {
			this.appContext      = appContext.getApplicationContext();
			this.accountPool     = accountPool;
		}
		/**
		 * Rebuilds only the binder proxy; the context and client must be attached afterwards.
		 */
		Setter(Parcel in) {
			readFromParcel(in);
		}
		public void setAppContext(Context appContext) {
			this.appContext = appContext.getApplicationContext();
		}
		
		public void setClient(ContentProviderClient client) {
			this.client = client;
		}
		
		/**
		 * Only the first call releases the client; later calls do nothing.
		 */
		public void release() {
			if (!released) {
				if (client != null) {
					client.release();
				}
				released = true;
			}
		}
		/**
		 * Releases the client when the owner never called release(), so a lost Setter does not
		 * keep the provider reference forever.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				if (!released && client != null) {
					client.release();
				}
			} finally {
				super.finalize();
			}
		}
		@SuppressWarnings("javadoc")
		public void removeAccount(long accountId) {
			try {
				// A call on an unparcelled Setter goes over binder to the pool that was parcelled.
				accountPool.removeAccount(accountId);
			} catch (RemoteException e) {
				// A RemoteException is rethrown unchecked, so callers of removeAccount and
				// clearAccounts must be ready for a RuntimeException.
				throw new RuntimeException("AccountPool.Setter has died", e);
			}
		}
		@SuppressWarnings("javadoc")
		public void clearAccounts() {
			try {
				accountPool.clearAccounts();
			} catch (RemoteException e) {
				throw new RuntimeException("AccountPool.Setter has died", e);
			}
		}
		public static final Parcelable.Creator<Setter> CREATOR = new SetterCreator2();
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Sends only the binder; the context and client stay behind in this process.
			dest.writeStrongBinder(accountPool.asBinder());
		}
		public void readFromParcel(Parcel in) {
			// asInterface returns the local Stub itself when the binder lives in this process, and
			// a proxy otherwise.
			this.accountPool = IAccountPool.Stub.asInterface(in.readStrongBinder());
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * -------------------------------------------------------------------------------------------
	 * - 
	 * - ACCOUNT UPDATE RECEIVER
	 * - 
	 * -------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------- */

	private static class AccountUpdateReceiver extends BroadcastReceiver implements IAccount {
		/**
		 * Pool whose cached accounts this receiver updates; it is the pool that registered it.
		 */
		private AccountPool pool;
		/**
		 * Account targeted by the current broadcast, set at the start of each handleUpdate. Every
		 * IAccount method below writes to it, so it must be non-null before they are called.
		 */
		private Account account = null;

		public AccountUpdateReceiver(AccountPool pool) {
			super();
			this.pool = pool;
		}

		/**
		 * Acts only on a non-empty action carrying a calling_pid from a different process. A
		 * missing pid reads as -1 and is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && !"".equals(action)) {
					int pid = intent.getIntExtra("calling_pid", -1);
					// Changes made in this process already touched the shared Account objects, so
					// repeating them here would apply them twice.
					if (pid != Process.myPid() && pid != -1) {	// if from this process then account value already set
						if ("com.htc.android.mail.action.accountpool.update_account".equals(action)) {
							handleUpdate(intent);
						}
					}
				}
			}
		}

		/**
		 * Applies one field change per broadcast to the pooled account. The account_id extra
		 * selects the account and transaction_id selects which IAccount method receives the value
		 * extra.
		 */
		public void handleUpdate(Intent intent) {
			long accountId = intent.getLongExtra("account_id", 0L);
			// Goes through the pool, so an account that is not cached yet is loaded and cached
			// first. A missing account_id reads as 0.
			account = pool.getAccount(pool.getContext(), accountId);
			if (account != null) {
				int txid = intent.getIntExtra("transaction_id", 0);
				// A transaction_id of 0, or one missing from the switch, changes nothing.
				if (txid != 0) {
					switch (txid) {
					case 1:
						setEmailAddress(intent.getStringExtra("value"));
						break;
					case 2:
						setSignature(intent.getStringExtra("value"));
						break;
					case 3:
						setDescription(intent.getStringExtra("value"));
						break;
					case 4:
						setDomain(intent.getStringExtra("value"));
						break;
					case 5:
						setSentFolder(intent.getStringExtra("value"));
						break;
					case 6:
						setLocalFolder(intent.getStringExtra("value"));
						break;
					case 7:
						setRemoteFolder(intent.getStringExtra("value"));
						break;
					case 8:
						setTrashFolder(intent.getStringExtra("value"));
						break;
					case 9:
						setReplyTo(intent.getStringExtra("value"));
						break;
					case 10:
					{
						// A missing int extra reads as -10000 and is skipped, so an int setter
						// guarded this way can never be set to -10000 through a broadcast.
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setFetchLimit(value);
						}
					}
						break;
					case 11:
						setIdentity(intent.getStringExtra("value"));
						break;
					case 12:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setCharset(value);
						}
					}
						break;
					case 13:
						setProtocol(intent.getStringExtra("value"));
						break;
					case 14:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setBackoffSeconds(value);
						}
					}
						break;
					case 15:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setLoginRetries(value);
						}
					}
						break;
					case 16:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setMaxMessages(value);
						}
					}
						break;
					case 17:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setMaxRecipients(value);
						}
					}
						break;
					case 18:
						setPassword(intent.getStringExtra("value"));
						break;
					case 19:
						setUserName(intent.getStringExtra("value"));
						break;
					case 20:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setTimeout(value);
						}
					}
						break;
					case 21:
						setServerPath(intent.getStringExtra("value"));
						break;
					case 22:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setViewMode(value);
						}
					}
						break;
					case 23:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setUnseenCount(value);
						}
					}
						break;
					case 24:
					{
						// Boolean extras have no sentinel: a missing value applies the default,
						// false here, and true in cases 42, 48, 49 and 50.
						boolean value = intent.getBooleanExtra("value", false);

						setSecure(value);
					}
						break;
					case 25:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setSendMode(value);
						}
					}
						break;
					case 26:
					{
						boolean value = intent.getBooleanExtra("value", false);

						setSslEnabled(value);
					}
						break;
					case 27:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setDefaultFlags(value);
						}
					}
						break;
					case 28:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setSizeLimitIndex(value);
						}
					}
						break;
					case 29:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setMaxRetries(value);
						}
					}
						break;
					case 30:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setRetryCount(value);
						}
					}
						break;
					case 31:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setAuthType(value);
						}
					}
						break;
					case 32:
					{
						// Same sentinel idea as the int cases, using a long default of -10000L.
						long value = intent.getLongExtra("value", -10000L);
						
						if (value != -10000L    )
							loadAccount(value);
					}
						break;
					case 33:
						setAccountKey(intent.getStringExtra("value"));
						break;
					case 34:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setPort(value);
					}
						break;
					case 35:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setPollInterval(value);
					}
						break;
					case 36:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setFolderMode(value);
					}
						break;
					case 37:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setOutgoingPort(value);
					}
						break;
					case 38:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setColor(value);
					}
						break;
					case 39:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setNotifyMode(value);
					}
						break;
					case 40:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setAutoSync(value);
					}
						break;
					case 41:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setPriority(value);
					}
						break;
					case 42:
					{
						boolean value = intent.getBooleanExtra("value", true);

						setPushEnabled(value);
					}
						break;
					case 43:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setMaxAttachmentSize(value);
					}
						break;
					case 44:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setDeleteMode(value);
					}
						break;
					case 45:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setAccountType(value);
					}
						break;
					case 46:
						setIncomingHost(intent.getStringExtra("value"));
						break;
					case 47:
						setOutgoingHost(intent.getStringExtra("value"));
						break;
					case 48:
					{
						boolean value = intent.getBooleanExtra("value", true);

						setSyncEnabled(value);
					}
						break;
					case 49:
					{
						boolean value = intent.getBooleanExtra("value", true);

						setAutoSave(value);
					}
						break;
					case 50:
					{
						boolean value = intent.getBooleanExtra("value", true);

						setNotifications(value);
					}
						break;
					case 51:
						setDisplayName(intent.getStringExtra("value"));
						break;
					case 52:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setRefreshMode(value);
					}
						break;
					case 53:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setSyncLookback(value);
					}
						break;
					case 54:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setSyncWindowDays(value);
					}
						break;
					case 55:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setSyncDirection(value);
					}
						break;
					case 56:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setSyncMode(value);
					}
						break;
					case 57:
						setCalendarId(intent.getStringExtra("value"));
						break;
					case 58:
					{
						int value = intent.getIntExtra("value", -10000);

						if (value != -10000    )
							setWindowSize(value);
					}
						break;
					case 59:
						sync();
						break;
					case 60:
						getMailboxes();
						break;
					case 61:
						isConnected();
						break;
					case 64:
					{
						int value = intent.getIntExtra("value", -10000);
						if (value != -10000) {
							setSendMode2(value);
						}
					}
						break;
					case 67:
						resetState();
						break;
					case 69:
					{
						// Fetches a mailbox and discards it; a missing value reads as 0, and
						// getMailbox then returns null without touching the account.
						long value = intent.getLongExtra("value", 0L);
						getMailbox(value);
					}
						break;
					case 70:
					{
						// Mailbox cases read mailbox_id with a default of 0, which is passed on
						// unchecked.
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						removeMailbox(mailboxId);
					}
						break;
					case 71:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxName(mailboxId, value);
					}
						break;
					case 72:
					{
						boolean value = intent.getBooleanExtra("value", false);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxEnabled(mailboxId, value);
					}
						break;
					case 73:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxPath(mailboxId, value);
					}
						break;
					case 74:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxAlias(mailboxId, value);
					}
						break;
					case 76:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxDisplayName(mailboxId, value);
					}
						break;
					case 77:
					{
						long value = intent.getLongExtra("value", 0L);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						moveMailbox(mailboxId, value);
					}
						break;
					case 78:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxIcon(mailboxId, value);
					}
						break;
					case 79:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxLabel(mailboxId, value);
					}
						break;
					case 80:
					{
						String value = intent.getStringExtra("value");
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxServerName(mailboxId, value);
					}
						break;
					case 81:
					{
						long value = intent.getLongExtra("value", 0L);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						copyMailbox(mailboxId, value);
					}
						break;
					case 82:
					{
						boolean value = intent.getBooleanExtra("value", false);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxVisible(mailboxId, value);
					}
						break;
					case 83:
					{
						// This case and cases 84 to 87 apply their defaults without a sentinel
						// check: Integer.MAX_VALUE here, 0 in cases 84 to 86, and -1 in case 87.
						int value = intent.getIntExtra("value", Integer.MAX_VALUE);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxType(mailboxId, value);
					}
						break;
					case 84:
					{
						int value = intent.getIntExtra("value", 0);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxCount(mailboxId, value);
					}
						break;
					case 85:
					{
						int value = intent.getIntExtra("value", 0);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxSortOrder(mailboxId, value);
					}
						break;
					case 86:
					{
						int value = intent.getIntExtra("value", 0);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxSyncState(mailboxId, value);
					}
						break;
					case 87:
					{
						int value = intent.getIntExtra("value", -1);
						long mailboxId = intent.getLongExtra("mailbox_id", 0L);
						setMailboxFlags(mailboxId, value);
					}
						break;
					case 88:
					{
						boolean value = intent.getBooleanExtra("value", false);

						setAutoReply(value);
					}
						break;
					case 89:
						setServerId(intent.getStringExtra("value"));
						break;
					case 90:
					{
						long value = intent.getLongExtra("value", 0L);
						// Dispatches to this receiver's removeAccount, which writes the value to
						// the account via setExpiresDate; it does not remove the account from the
						// pool.
						removeAccount(value);
					}
						break;
					case 91:
						setDraftFolder(intent.getStringExtra("value"));
						break;
					case 92:
						setAuthToken(intent.getStringExtra("value"));
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Returns null, so this IAccount is only called directly by handleUpdate and is never sent
		 * over binder.
		 */
		@Override
		public IBinder asBinder() {
			return null;
		}

		/**
		 * Each IAccount method from here on forwards its argument to one method of the cached
		 * Account; the Account method called is the one that takes effect.
		 */
		@Override
		public void setEmailAddress(String emailAddress) {
			account.applyName(emailAddress);
		}

		@Override
		public void setSignature(String signature) {
			account.applyOwnerName(signature);
		}

		@Override
		public void setDescription(String description) {
			account.applyProviderGroup(description);
		}

		@Override
		public void setDomain(String domain) {
			account.applyProvider(domain);
		}

		@Override
		public void setSentFolder(String sentFolder) {
			account.setEmailAddress2(sentFolder);
		}

		@Override
		public void setLocalFolder(String localFolder) {
			account.applyOutUsername(localFolder);
		}

		@Override
		public void setRemoteFolder(String remoteFolder) {
			account.setDescription2(remoteFolder);
		}

		@Override
		public void setTrashFolder(String trashFolder) {
			account.setEasServerProtocol(trashFolder);
		}

		@Override
		public void setDraftFolder(String draftFolder) {
			account.setContactGroup(draftFolder);
		}

		@Override
		public void setReplyTo(String replyTo) {
			account.applySignature(replyTo);
		}

		@Override
		public void setIdentity(String identity) {
			account.applyPassword(identity);
		}

		@Override
		public void setProtocol(String protocol) {
			account.applyOutPassword(protocol);
		}

		@Override
		public void setPassword(String password) {
			account.applyPasswordField(password);
		}

		@Override
		public void setUserName(String userName) {
			account.setUserName2(userName);
		}

		@Override
		public void setServerPath(String serverPath) {
			account.applyOutServer(serverPath);
		}

		@Override
		public void setAccountKey(String accountkey) {
			account.applyBackupName(accountkey);
		}

		@Override
		public void setIncomingHost(String incomingHost) {
			account.setSenderName(incomingHost);
		}

		@Override
		public void setOutgoingHost(String outgoingHost) {
			account.setSignatureText(outgoingHost);
		}

		@Override
		public void setDisplayName(String displayName) {
			account.applyEasDomain(displayName);
		}
		
		@Override
		public void setFetchLimit(int fetchLimit) {
			account.setReplyWithText(fetchLimit);
		}

		@Override
		public void setCharset(int charset) {
			account.setFetchMailDays(charset);
		}

		@Override
		public void setBackoffSeconds(int backoffSeconds) {
			account.setFetchMailNum(backoffSeconds);
		}

		@Override
		public void setLoginRetries(int loginRetries) {
			account.setFetchMailType(loginRetries);
		}

		@Override
		public void setMaxMessages(int maxMessages) {
			account.setUseSslIn(maxMessages);
		}

		@Override
		public void setMaxRecipients(int maxRecipients) {
			account.setEnableSdSave(maxRecipients);
		}

		@Override
		public void setTimeout(int timeout) {
			account.setUseSignature(timeout);
		}

		@Override
		public void setViewMode(int viewMode) {
			account.setPreviewLinesNumber(viewMode);
		}

		@Override
		public void setSendMode(int sendMode) {
			account.setSyncWithServer(sendMode);
		}

		@Override
		public void setDefaultFlags(int defaultFlags) {
			account.applySmtpAuth(defaultFlags);
		}

		@Override
		public void setSizeLimitIndex(int sizeLimitIndex) {
			account.applySizeLimitIndex(sizeLimitIndex);
		}

		/**
		 * After setDeleteFlag, the account's refreshPool() is called.
		 */
		@Override
		public void setAccountType(int accountType) {
			account.setDeleteFlag(accountType);
			account.refreshPool();
		}

		@Override
		public void setMaxRetries(int maxRetries) {
			account.setDeleteFromServer(maxRetries);
		}

		@Override
		public void setRetryCount(int retryCount) {
			account.setUseSslOut(retryCount);
		}

		@Override
		public void setAuthType(int authType) {
			account.applyAuthType(authType);
		}

		@Override
		public void setSecure(boolean connection) {
			account.setRefreshWhenOpen(connection);
		}

		@Override
		public void setSslEnabled(boolean sslenabled) {
			account.setDownloadWhenScroll(sslenabled);
		}

		@Override
		public void setPushEnabled(boolean pushEnabled) {
			account.setThreadedMail(pushEnabled);
		}

		@Override
		public void setCalendarId(String calendarId) {
			account.setTokenType(calendarId);
		}

		@Override
		public void setPort(int port) {
			account.setAskBeforeDelete(port);
		}

		@Override
		public void setPollInterval(int pollInterval) {
			account.applyProtocol(pollInterval);
		}

		@Override
		public void setFolderMode(int folderMode) {
			account.setSound(folderMode);
		}

		@Override
		public void setOutgoingPort(int port) {
			account.applyPeakDays(port);
		}

		@Override
		public void setColor(int color) {
			account.setSortBy(color);
		}

		@Override
		public void setNotifyMode(int notifMode) {
			account.setFilterBy(notifMode);
		}

		@Override
		public void setAutoSync(int autoSync) {
			account.setPeakOnFrequency(autoSync);
		}

		@Override
		public void setPriority(int priority) {
			account.setPeakOffFrequency(priority);
		}

		@Override
		public void setMaxAttachmentSize(int maxAttachmentSize) {
			account.applyPeakTimeStart(maxAttachmentSize);
		}

		@Override
		public void setDeleteMode(int size) {
			account.setEmailNotifications(size);
		}

		@Override
		public void setSyncEnabled(boolean syncEnabled) {
			account.setSyncEnabled2(syncEnabled);
		}

		@Override
		public void setAutoSave(boolean autoSave) {
			account.setForwardWithAttach(autoSave);
		}

		@Override
		public void setRefreshMode(int refreshMode) {
			account.setVibrate(refreshMode);
		}

		@Override
		public void setSyncLookback(int syncLookback) {
			account.setAccountKind(syncLookback);
		}

		@Override
		public void setSyncWindowDays(int syncLookback) {
			account.applySyncWindow(syncLookback);
		}

		@Override
		public void setSyncDirection(int syncDirection) {
			account.setReplyMode(syncDirection);
		}

		@Override
		public void setSyncMode(int syncMode) {
			account.setPollFrequency(syncMode);
		}

		@Override
		public void setWindowSize(int windowSize) {
			account.setFontSize(windowSize);
		}

		@Override
		public void setSendMode2(int sendMode) {
			account.setSyncMode2(sendMode);
		}

		@Override
		public void setNotifications(boolean sendMode) {
			account.setNotificationsEnabled(sendMode);
		}

		@Override
		public void setAutoReply(boolean sendMode) {
			account.setAutoReplyFlag(sendMode);
		}

		@Override
		public void setUnseenCount(int unseenCount) {
			account.setUnseenCount(unseenCount);
		}

		@Override
		public void setAuthToken(String authToken) {
			account.setActiveToken(authToken);
		}

		/**
		 * Writes accountId through setExpiresDate on the cached account; the pool itself is not
		 * changed here.
		 */
		@Override
		public void removeAccount(long accountId) {
			account.setExpiresDate(accountId);
		}

		/**
		 * Passes the value to applyLastUpdateTime; no account is loaded here.
		 */
		@Override
		public void loadAccount(long accountId) {
			account.applyLastUpdateTime(accountId);
		}

		@Override
		public void setDefaultAccount(long accountId) {
			account.applyDefaultAccount(accountId);
		}

		@Override
		public void setServerId(String serverId) {
			account.applyServerId(serverId);
		}

		@Override
		public void setMailboxName(long mailboxId, String name) {
			account.setMailboxName(mailboxId, name);
		}

		@Override
		public void setMailboxEnabled(long mailboxId, boolean enabled) {
			account.setMailboxFlag(mailboxId, enabled);
		}

		@Override
		public void setMailboxPath(long mailboxId, String displayName) {
			account.setSyncKey(mailboxId, displayName);
		}

		@Override
		public void setMailboxAlias(long mailboxId, String alias) {
			account.setUidValidity(mailboxId, alias);
		}

		@Override
		public void setMailboxDisplayName(long mailboxId, String displayName) {
			account.setServerId(mailboxId, displayName);
		}

		@Override
		public void copyMailbox(long mailboxId, long parentId) {
			account.setParentId(mailboxId, parentId);
		}

		@Override
		public void setMailboxIcon(long mailboxId, String icon) {
			account.updateShortNameQuietly(mailboxId, icon);
		}

		@Override
		public void moveMailbox(long mailboxId, long next) {
			account.setUidNext(mailboxId, next);
		}

		@Override
		public void setMailboxVisible(long mailboxId, boolean visible) {
			account.setMailboxFlagSilently(mailboxId, visible);
		}

		@Override
		public void setMailboxServerName(long mailboxId, String serverName) {
			account.setUndecodeName(mailboxId, serverName);
		}

		@Override
		public void setMailboxLabel(long mailboxId, String label) {
			account.setMailboxDisplayName2(mailboxId, label);
		}

		@Override
		public void setMailboxType(long mailboxId, int type) {
			account.setMailboxNumber(mailboxId, type);
		}

		@Override
		public void setMailboxSyncState(long mailboxId, int syncState) {
			account.setNoSelect(mailboxId, syncState);
		}

		@Override
		public void setMailboxCount(long mailboxId, int count) {
			account.setHasChild(mailboxId, count);
		}

		@Override
		public void setMailboxSortOrder(long mailboxId, int sortOrder) {
			account.setGroupId(mailboxId, sortOrder);
		}

		@Override
		public void setMailboxFlags(long mailboxId, int flags) {
			account.setSyncOption(mailboxId, flags);
		}

		/**
		 * Ids of 0 or below return null without asking the account.
		 */
		@Override
		public Mailbox getMailbox(long mailboxId) {
			return mailboxId <= 0 ? null : this.account.getMailbox2(mailboxId);
		}

		/**
		 * Reloads the mailbox list through setterLookup using the pool's context and this
		 * account's id, stores it on the account, and then refreshes its folders.
		 */
		@Override
		public Mailboxs getMailboxes() {
			Mailboxs mailboxes = Account.setterLookup.getMailboxs(pool.getContext(), account.getAccountId());
			account.setMailboxes(mailboxes);
			account.refreshFolders();
			return mailboxes;
		}

		@Override
		public void sync() {
		}

		@Override
		public void cancelSync() {
		}

		/**
		 * Refreshes through the account's refreshPool() and always reports true.
		 */
		@Override
		public boolean isConnected() {
			account.refreshPool();
			return true;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void deleteAccount(long accountId) {
		}

		@Override
		public void clearCache() {
		}

		/**
		 * Calls refreshDefaultAccount on the cached account.
		 */
		@Override
		public void resetState() {
			account.refreshDefaultAccount();
		}

		@Override
		public void flushQueue() {
		}

		@Override
		public void removeMailbox(long mailboxId) {
			account.deleteMailbox(mailboxId);
		}

		@Override
		public void setCancelSyncNoop(boolean cancelSyncNoop) {
		}
	}
}
