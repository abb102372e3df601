/*
 * Keeps an in-memory registry of account sync entries, guarded by the monitor of the accounts
 * vector, and looks entries up by id, email address, user name or domain and server pair. Adding
 * or removing an entry notifies the AccountListener objects in listeners. New entries receive the
 * shared provisionDoc, and setProvisionDoc pushes a replacement to every entry. Queries described
 * as active skip entries whose deleteStatus is 1; these drive the counts, the account limit and
 * the lists of per-account provision documents.
 */
package com.htc.android.mail.eassvc.account;

import android.os.Bundle;

import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.ProvisionManager;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class ExchangeAccountList {

	private static boolean debugEnabled = EasLog.debugEnabled;

	Vector<ExchangeSyncSources> accounts = new Vector();
	Vector<AccountListener> listeners = new Vector();
	EASProvisionDoc provisionDoc = null;

    private final ProvisionManager provisionState = new ProvisionManager();

	/**
	 * Adds the entry only if the vector does not already contain it (by equals), then calls every
	 * listener's onAccountAdded after the lock is released.
	 */
	public void addAccount(ExchangeSyncSources accountSync) {
		synchronized (accounts) {
			if (accounts.contains(accountSync) == false) {
				accounts.add(accountSync);
				// The entry shares the list's current document, which stays null until
				// setProvisionDoc has been called.
				accountSync.provisionDoc = provisionDoc;
			}
		}
		Iterator<AccountListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			AccountListener l = iterator.next();
			l.onAccountAdded(accountSync);
		}
	}

	public boolean removeAccount(long accountId) {
        boolean removed = false;
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (account.account.accountId != accountId) {
                    continue;
                }
                // Sync sources are closed before the entry leaves the list and before listeners
                // hear about it; unlike addAccount, onAccountRemoved runs while the accounts lock
                // is held.
                account.closeSyncSources();
                accounts.remove(account);
                for (AccountListener l: listeners) {
                    l.onAccountRemoved(account);
                }
                removed = true;
                // Leaving the loop right after remove is required, because advancing the for-each
                // iterator over a modified vector would throw ConcurrentModificationException;
                // only the first entry with the id is removed.
                break;
            }
        }
        return removed;
	}

	public ExchangeSyncSources getAccountById(long accountId) {
		// walk through the list
		String idList = "";
		String delList = "";
		synchronized (accounts) {
			for (ExchangeSyncSources account: accounts) {
				if (account.account.accountId == accountId) {
					return account;
				}
				idList = idList + account.account.accountId + " ";
				delList = delList + account.account.deleteStatus + " ";
			}
		}
		EasLog.warn("ExchangeAccountList", "getExchangeSyncSources(): not found, accountId=" + accountId + " idList=[" + idList + "] delList=[" + delList + "]");
		return null;
	}

	/**
	 * Matches on emailAddress, not userName, and includes entries whose deleteStatus is 1.
	 */
	public ExchangeSyncSources getAccountByName(String accountName) {
		// return the account with the given account name
		synchronized (accounts) {
			for (ExchangeSyncSources account: accounts) {
                if (EasCommonUtil.isSameString(account.account.emailAddress, accountName)) {
					return account;
				}
			}
		}
		return null;
	}

    /**
     * An email match returns at once; otherwise the first entry matching both domain and
     * serverHost is kept. With entries A (server match) then B (email match), B is returned.
     */
    public ExchangeSyncSources findMatchingAccount(ExchangeAccount other) {
        ExchangeSyncSources serverMatch = null;
        synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (EasCommonUtil.isSameString(account.account.emailAddress, other.emailAddress)) {
                    return account;
                }
                if (serverMatch == null && EasCommonUtil.isSameString(account.account.domain, other.domain)
                        && EasCommonUtil.isSameString(account.account.serverHost, other.serverHost)) {
                    serverMatch = account;
                }
            }
        }
        return serverMatch;
    }

	public ExchangeSyncSources getActiveAccountByName(String accountName) {
		synchronized (accounts) {
			for (ExchangeSyncSources account: accounts) {
				if (account.account.deleteStatus != 1
                        && EasCommonUtil.isSameString(account.account.emailAddress, accountName)) {
					return account;
				}
			}
		}
		return null;
	}

    /**
     * Determine if there is an active account with the specified user name.
     */
	public boolean hasActiveAccount(String user) {
        if (user != null) {
            user = user.trim();
        }
        synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                String laccount = account.account.userName;
                if (laccount != null) {
                    laccount = laccount.trim();
                }
                if (account.account.deleteStatus != 1
                        && EasCommonUtil.isSameString(laccount, user)) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * Returns a new vector, so callers may iterate it without holding the accounts lock.
	 */
	public Vector<ExchangeSyncSources> getActiveAccounts() {
		Vector<ExchangeSyncSources> activeList = new Vector();
		synchronized (accounts) {
			for (ExchangeSyncSources account: accounts) {
				if (account.account.deleteStatus != 1) {
					activeList.add(account);
				}
			}
		}
		return activeList;
	}

    /*
     * Return a bundle with name and type for each current account.
     */
    public ArrayList<Bundle> getAccountBundles() {

        ArrayList<Bundle> accountBundleList = new ArrayList<Bundle>();
        // synchronize on the reference to the account collection
        synchronized (accounts) {
            // getAccounts returns this same vector, so the enclosing lock keeps the iteration
            // consistent; deleted entries are included.
            final Iterator<ExchangeSyncSources> iterator = getAccounts().iterator();
            while (iterator.hasNext()) {
                final ExchangeSyncSources tempAccount = iterator.next();
                // Retrieve account name and type from current account
                final String strName = tempAccount.account.emailAddress;
                final String strType = tempAccount.account.packageName;

                final Bundle currentBundle = new Bundle();
                // Each bundle maps "name" to the email address and "type" to the package name.
                currentBundle.putString("name", strName);
                currentBundle.putString("type", strType);
                accountBundleList.add(currentBundle);
            }
        }
        if (debugEnabled) {
            EasLog.debug("ExchangeAccountList", "getAccounts: size=" + accountBundleList.size());
        }
        return accountBundleList;
    }

	/**
	 * Returns the live shared vector, not a copy; the lock is released on return, so callers that
	 * iterate must synchronize on it themselves.
	 */
	public Vector<ExchangeSyncSources> getAccounts() {
		synchronized (accounts) {
			return accounts;
		}
	}

	/**
	 * Snapshot of every id, including entries whose deleteStatus is 1.
	 */
	public Vector<Long> getAccountIds() {
		Vector<Long> idList = new Vector();
		synchronized (accounts) {
			for (ExchangeSyncSources account: accounts) {
				idList.add(account.account.accountId);
			}
		}
		return idList;
	}

	public int getActiveAccountCount() {
        int count = 0;
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (account.account.deleteStatus != 1) {
                    count++;
                }
            }
		}
        return count;
	}

    /**
     * Counts every entry, deleted ones too, unlike getActiveAccountCount.
     */
    public boolean isAccountListEmpty() {
        boolean isEmpty = true;
        synchronized (accounts) {
            isEmpty = accounts.isEmpty();
        }

        return isEmpty;
    }

    public boolean isAccountLimitReached() {
        int accountCount = getActiveAccountCount();
        // The limit is 15 active entries: 14 gives false, 15 gives true.
        return accountCount >= 15;
    }

	public void setProvisionDoc(EASProvisionDoc doc) {
        // The field is stored first so entries added later through addAccount also receive the new
        // document.
        provisionDoc = doc;
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                account.provisionDoc = provisionDoc;
            }
		}
	}

	/**
	 * Collects each active entry's own provisionSettings document, not the shared provisionDoc
	 * field, skipping entries with null settings or a null document.
	 */
	public ArrayList<EASProvisionDoc> getProvisionDocs() {
		ArrayList<EASProvisionDoc> provDocList = new ArrayList<EASProvisionDoc>();
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (account.account.deleteStatus != 1 && account.provisionSettings != null
                        && account.provisionSettings.provisionDoc != null) {
                    provDocList.add(account.provisionSettings.provisionDoc);
                }
            }
		}
		return provDocList;
	}

    /**
     * Same as getProvisionDocs, except that the entry with the given id is excluded.
     */
    public ArrayList<EASProvisionDoc> getOtherProvisionDocs(long accountId) {
		ArrayList<EASProvisionDoc> provDocList = new ArrayList<EASProvisionDoc>();
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (account.account.accountId != accountId && account.account.deleteStatus != 1
                    && account.provisionSettings != null && account.provisionSettings.provisionDoc != null) {
                    provDocList.add(account.provisionSettings.provisionDoc);
                }
            }
        }
		return provDocList;
	}

	public void stopAllSyncs()
	{
		synchronized (accounts) {
            // Every entry is covered, including those whose deleteStatus is 1.
            for (ExchangeSyncSources account : accounts) {
                account.releaseSchedulePowerLocks();
            }
        }
	}

	public void printAccountInformation() {
		synchronized (accounts) {
            for (ExchangeSyncSources account : accounts) {
                if (account.account != null) {
                    // The email address is logged only when securityDebugEnabled is set; the else
                    // branch below runs only for entries whose account is null.
                    if (EasLog.securityDebugEnabled) {
                        EasLog.debug(
                                "ExchangeAccountList",
                                account,
                                "printInformation>: "
                                        + account.account.emailAddress);
                    }
                } else {
                    EasLog
                            .debug("ExchangeAccountList",
                                    "printInformation: security debug flag disable");
                }
            }
		}
	}

	/**
	 * Callbacks for list changes; onAccountRemoved is invoked under the accounts lock, so an
	 * implementation that calls back into this list re-enters the same monitor.
	 */
	static public interface AccountListener {
		public void onAccountAdded(ExchangeSyncSources account);
		public void onAccountRemoved(ExchangeSyncSources account);
	}

}
