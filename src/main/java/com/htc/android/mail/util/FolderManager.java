/*
 * Keeps an ordered list of folder ids for one account, whose first entry is the default folder,
 * and persists it as a comma-joined string through SharedPreferencesUtil. The constructor loads
 * the saved order or builds one from the account's mailboxes. addFolder, removeFolder,
 * setDefaultFolder and reloadFolders edit the list and write it back through saveFolders, which
 * compares against the cached savedIds string so an unchanged order is not rewritten. The static
 * rebuildFolderCache path merges recent-folder preferences and folder cursor rows into the same
 * format, adds fixed entries under the Long.MAX_VALUE key, then removes the recent-folder keys it
 * consumed.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;

import java.util.ArrayList;

public class FolderManager implements Parcelable {
    private static String TAG = "FolderManager";

    private static int MAX_RECENT = 3;
    private static String SEPARATOR = ",";

    private Context context;
    private long accountId;
    /**
     * Set when loadSystemFolders is false; instance writes then update only the in-memory list and
     * savedIds, never the preferences.
     */
    private boolean noPersist = false;
    
    /**
     * The last joined string known to match the list; saveFolders skips the preference write when
     * a new join equals it.
     */
    private String savedIds = null;
    private ArrayList<Long> folderIds = new ArrayList<Long>();

    public FolderManager(Context context, Account act, boolean loadSystemFolders) {
        this.context = context;
        
        noPersist = !loadSystemFolders;
        
        this.accountId = act.getAccountId();
        
        loadFolders(act);
    }

    public void setContext(Context cxt) {
        if (cxt != null) {
            this.context = cxt;
        }
    }
    
    /**
     * Prefers the stored order and falls back to buildFolderIds when nothing is stored; the list
     * stays empty if both fail.
     */
    private void loadFolders(Account act) {
        ArrayList<Long> ids = null;
        savedIds = SharedPreferencesUtil.getOrderedFolders(context, accountId);
        if (savedIds != null) {
            ids = parseFolderIds(savedIds);
        }
        
        if (ids == null) {
            ids = buildFolderIds(act);
        }
        
        if (ids == null) {
            if (DebugFlags.debugLog) {
                Logger.d(TAG, "Can't load any folders for account(" +accountId +")");
            }
            return;
        } else {
            folderIds.addAll(ids);
        }
        
        // A list read from preferences rejoins to the same string, so only a freshly built list is
        // actually written here.
        saveFolders(true);
    }

    /**
     * Returns null when the account has no mailbox data, or when a regular account lacks an inbox,
     * draft or out mailbox; a partial list is never returned.
     */
    private ArrayList<Long> buildFolderIds(Account act) {
        ArrayList<Long> result = null;
        
        Mailboxs mailboxs = act.getMailboxs();
        if (mailboxs == null) {
            if (DebugFlags.debugLog) {
                Logger.d(TAG, "Mailboxs of Account(" +accountId +")is null");
            }
            return result;
        }
        
        ArrayList<Long> idList = mailboxs.getMailboxIdList();
        if (idList == null) {
            if (DebugFlags.debugLog) {
                Logger.d(TAG, "MailboxIdList of Account(" +accountId +")is null");
            }
            return result;
        }
        
        result = new ArrayList<Long>();
        if (act.isSystemAccount()) {
            // Combined folders shown for the all-accounts view
            result.add(Long.MAX_VALUE);
            result.add(9223372036854775802L);
            result.add(9223372036854775804L);
            result.add(9223372036854775803L);
        } else {
            // The fixed 9223372036854775801L entry goes before the inbox unless
            // isDefaultFolderInbox is set, in which case it follows the inbox.
            if(!MailAccountCustomization.isDefaultFolderInbox())
                result.add(9223372036854775801L);
            Mailbox inbox = mailboxs.getDefaultMailbox();
            if (inbox == null) {
                if (DebugFlags.debugLog) {
                    Logger.d(TAG, "Can't find default mailbox Id.");
                }
                return null;
                
            } else {
                result.add(inbox.getMailboxId());
                if(MailAccountCustomization.isDefaultFolderInbox())
                    result.add(9223372036854775801L);
            }
            
            Mailbox draft = mailboxs.getDraftMailbox();
            if (draft == null) {
                if (DebugFlags.debugLog) {
                    Logger.d(TAG, "Can't find draft mailbox Id.");
                }
                return null;
            } else {
                result.add(draft.getMailboxId());
            }
            
            Mailbox outbox = mailboxs.getOutMailbox();
            if (outbox == null) {
                if (DebugFlags.debugLog) {
                    Logger.d(TAG, "Can't find out mailbox Id.");
                }
                return null;
            } else {
                result.add(outbox.getMailboxId());
            }
        }
        
        // The remaining mailboxes follow the fixed head in the account's own order; ids already
        // placed are skipped, so the list holds no duplicates.
        for (Long id : idList) {
            if (!result.contains(id)) {
                result.add(id);
            }
        }
        
        return result;
    }

    /**
     * Splits on commas, so "5,7" gives [5, 7]. Null or empty input gives null, and a non-numeric
     * piece throws NumberFormatException.
     */
    private static ArrayList<Long> parseFolderIds(String ids) {
        ArrayList<Long> result = null;
        
        if (!TextUtils.isEmpty(ids)) {
            String[] idStrAry = ids.split(SEPARATOR);
            if (idStrAry != null && idStrAry.length > 0) {
                result = new ArrayList<Long>();
                for (String s : idStrAry) {
                    result.add(Long.parseLong(s));
                }
            }
        }
        
        return result;
    }

    /**
     * The inverse of parseFolderIds: [5, 7, 9] gives "5,7,9". A null or empty list gives null,
     * which saveFolders treats as nothing to save.
     */
    private static String joinFolderIds(ArrayList<Long> ids) {
        String result = null;

        int size = 0;
        if (ids != null && (size = ids.size()) > 0) {
            result = ids.get(0).toString();
            for (int i = 1; i < size; i++) {
                result += SEPARATOR;
                result += ids.get(i).toString();
            }
        }

        return result;
    }
    
    /**
     * Returns exactly MAX_RECENT slots filled from position 1 onward, skipping the default folder,
     * and missing entries stay 0. For example, the list [10, 20, 30] gives [20, 30, 0].
     */
    public long[] getFolderIds() {
        int size = folderIds.size();
        long[] result = new long[MAX_RECENT];
        
        int i = 1, j = 0;
        for (; i < size && j < MAX_RECENT; j++, i++) {
            result[j] = folderIds.get(i);
        }
        
        return result;
    }
    
    public void addFolder(long id) {
        addFolderAt(-1, id, true);
    }
    
    /**
     * A negative index appends; an id already present is ignored and nothing is saved.
     */
    private void addFolderAt(int index, long id, boolean save) {
        if (DebugFlags.debugLog) {
            Logger.trace(TAG, "addFolder> " +index +", " +id +", " +save);
        }
        
        if (!folderIds.contains(id)) {
            if (index >= 0) {
                folderIds.add(index, id);
            } else {
                folderIds.add(id);
            }

            saveFolders(save);
        }
    }

    public void removeFolder(long id) {
        removeFolderAndSave(id, true);
    }
    
    private void removeFolderAndSave(long id, boolean save) {
        if (DebugFlags.debugLog) {
            Logger.trace(TAG, "removeFolder> " +id + ", " +save);
        }
        
        // Long.valueOf selects remove(Object); passing the primitive would call remove(int) and
        // treat the id as an index.
        if (folderIds.remove(Long.valueOf(id))) {
            saveFolders(save);
        }
    }
    
    /**
     * Moves the id to the front. The remove and insert steps only refresh savedIds, and then a
     * single write stores the final order, so the preferences never see the intermediate list. An
     * id not yet in the list is simply inserted at index 0.
     */
    public void setDefaultFolder(long defaultFolderId) {
        if (defaultFolderId == getDefaultFolder()) {
            return;
        }
        
        removeFolderAndSave(defaultFolderId, false);
        addFolderAt(0, defaultFolderId, false);
        
        saveFolderIds(context, accountId, savedIds, !noPersist);
    }

    /**
     * With toPref false the string is cached in savedIds only, which setDefaultFolder relies on
     * before its single write; an empty list changes nothing.
     */
    private void saveFolders(boolean toPref) {
        String newIds = joinFolderIds(folderIds);
        if (!TextUtils.isEmpty(newIds)) {
            if (savedIds == null || !savedIds.equals(newIds)) {
                savedIds = newIds;
                if (toPref) {
                    saveFolderIds(context, accountId, newIds, !noPersist);
                }
            }
        }
    }

    private static void saveFolderIds(Context context, long accountId, String folderIds, boolean saveToPref) {
        if (saveToPref) {
        	SharedPreferencesUtil.setOrderedFolders(context,accountId, folderIds);
        }
    }

    public long getDefaultFolder() {
        return (folderIds.size() > 0) ? folderIds.get(0).longValue() : 0;
    }

    /**
     * Syncs the list with the account's current mailboxes from AccountPool, keeping the relative
     * order of surviving ids. New ids are appended at the end, and every id absent from the
     * mailbox list is dropped. For example, the list [1, 2, 3] with mailboxes [2, 3, 4] becomes
     * [2, 3, 4]. Returns silently if the pool, account, mailboxes or id list is missing.
     */
    public void reloadFolders() {
        if (DebugFlags.debugLog) {
            Logger.d(TAG, "reloadFolders>" +noPersist);
        }

        AccountPool pool = AccountPool.AccountLookup.getPool(context);
        if (pool == null) {
            return;
        }
        
        Account act = pool.getAccount(context, accountId);
        if (act == null) {
            return;
        }
        
        Mailboxs mailboxs = act.getMailboxs();
        if (mailboxs == null) {
            return;
        }
        
        ArrayList<Long> idList = mailboxs.getMailboxIdList();
        if (idList == null) {
            return;
        }
        
        // tmp starts as a copy and loses every id found in idList, so what remains are the stale
        // ids to remove.
        ArrayList<Long> tmp = new ArrayList<Long>(folderIds);

        boolean changed = false;
        for (Long id : idList) {
            if (!folderIds.contains(id)) {
                folderIds.add(id);
                changed = true;
                
            } else {
                tmp.remove(id);
            }
        }
        
        int size = tmp.size();
        if (size > 0) {
            folderIds.removeAll(tmp);
            changed = true;
        }
        
        if (changed) {
            saveFolders(true);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    

    /**
     * Only accountId and the list travel; context stays null until setContext supplies one,
     * noPersist is false and savedIds is null.
     */
    private void readFromParcel(Parcel in) {
        accountId = in.readLong();
        folderIds = in.readArrayList(Long.class.getClassLoader());
    }

    FolderManager(Parcel in) {
        readFromParcel(in);
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(accountId);
        out.writeList(folderIds);
    }

    public static final Parcelable.Creator<FolderManager> CREATOR = new FolderManagerCreator();

    /**
     * Always clears this account's stored order; the Long.MAX_VALUE entry goes only once the
     * account count reaches zero.
     */
    public static void resetAccountFolders(Context context, long accountId) {
        SharedPreferencesUtil.removeOrderedFolders(context,accountId);
        if (SharedPreferencesUtil.getAccountCount(context) == 0) {
            // Remove system folders
            SharedPreferencesUtil.removeOrderedFolders(context, Long.MAX_VALUE);
        }
    }

    /**
     * Folder cursor rows must be grouped by account in the same order as the account cursor, with
     * columns id, type and account id, and account cursor column 0 must hold the account id.
     * Per-account lists are written before the combined Long.MAX_VALUE entry.
     */
    public static void rebuildFolderCache(Context context, Cursor accountCsr, Cursor folderCsr) {
        rebuildRecentMailboxes(context, accountCsr, folderCsr);
        addSystemFolders(context);
    }

    private static void addSystemFolders(Context context) {
        if (context == null) {
            return;
        }

        // Existing recent ids under the Long.MAX_VALUE key keep their place at the front, and the
        // six fixed ids are appended after them only if absent.
        ArrayList<Long> oldIds = loadRecentMailboxes(context, Long.MAX_VALUE);

        ArrayList<Long> ids = new ArrayList<Long>();
        if (oldIds != null) {
            ids.addAll(oldIds);
        }

        if (!ids.contains(Long.MAX_VALUE)) {
            ids.add(Long.MAX_VALUE);
        }

        if (!ids.contains(9223372036854775802L)) {
            ids.add(9223372036854775802L);
        }

        if (!ids.contains(9223372036854775804L)) {
            ids.add(9223372036854775804L);
        }

        if (!ids.contains(9223372036854775803L)) {
            ids.add(9223372036854775803L);
        }

        if (!ids.contains(9223372036854775805L)) {
            ids.add(9223372036854775805L);
        }

        if (!ids.contains(9223372036854775806L)) {
            ids.add(9223372036854775806L);
        }

        String newIds = joinFolderIds(ids);
        if (!TextUtils.isEmpty(newIds)) {
            saveFolderIds(context, Long.MAX_VALUE, newIds, true);
        }
        // Runs after the write, so the consumed recent-folder keys are removed only once their ids
        // are stored.
        saveRecentMailboxes(context, Long.MAX_VALUE);
    }

    private static void rebuildRecentMailboxes(Context context, Cursor accountCsr, Cursor folderCsr) {
        if (context == null || accountCsr == null || accountCsr.getCount() <= 0 || folderCsr == null
                || folderCsr.getCount() <= 0) {
            return;
        }

        // Both cursors advance together: each mergeRecentMailboxes call consumes one account's
        // folder rows and leaves folderCsr just before the next account's first row.
        while (accountCsr.moveToNext()) {
            long accountId = accountCsr.getLong(0);

            ArrayList<Long> ids = mergeRecentMailboxes(context, accountId, folderCsr);
            if (ids != null) {
                String newIds = joinFolderIds(ids);
                if (!TextUtils.isEmpty(newIds)) {
                    saveFolderIds(context, accountId, newIds, true);
                    // Recent keys are cleared only when a non-empty list was saved; an account
                    // whose merge returns null keeps them.
                    saveRecentMailboxes(context, accountId);
                }
            }
        }
    }

    /**
     * Removes the last-mailbox value and the MAX_RECENT keys that loadRecentMailboxes reads; for
     * account 7 those are "7_RecentMailboxId_0" through "7_RecentMailboxId_2".
     */
    private static void saveRecentMailboxes(Context context, long accountId) {

        SharedPreferencesUtil.removeValue(context, "account", accountId
                + "lastMailboxId");

        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < MAX_RECENT; i++) {
            keys.add(accountId + "_RecentMailboxId_" + i);
        }
        SharedPreferencesUtil.removeRecentFoldersPref(context, accountId, keys);
    }

    /**
     * Builds the list with recent ids from preferences first, then this account's folder rows.
     * size marks the end of a front section of at most four entries; rows of the three listed
     * types go there while room remains, and other rows go to the end. For example, recent [12]
     * with rows (20, type Integer.MAX_VALUE) and (21, type 5) gives [12, 20, 21], and then
     * 9223372036854775801L is inserted at index 2.
     */
    private static ArrayList<Long> mergeRecentMailboxes(Context context, long accountId, Cursor csr) {
        if (context == null || accountId <= 0 || csr == null || csr.getCount() <= 0) {
            return null;
        }

        ArrayList<Long> result = new ArrayList<Long>();
        ArrayList<Long> prefIds = loadRecentMailboxes(context, accountId);

        int size = 0;
        if (prefIds != null) {
            result.addAll(prefIds);
            size = prefIds.size();
        }

        // Folder rows are grouped by account; stop at the first row of the next account
        while (csr.moveToNext()) {
            if (csr.getLong(2) != accountId) {
                // Stepping back lets the next account's moveToNext land on this row again.
                csr.moveToPrevious();
                break;
            }

            long id = csr.getLong(0);

            if (result.contains(id)) {
                continue;
            }

            int type = csr.getInt(1);
            if (size < 4
                    && ((type == Integer.MAX_VALUE) || (type == 2147483644) || (type == 2147483643))) {
                result.add(size, id);
                size++;
            } else {
                result.add(id);
            }
        }

        if (!result.contains(9223372036854775801L)) {
            if (size < 4) {
                result.add(size, 9223372036854775801L);
            } else {
                result.add(9223372036854775801L);
            }
        }

        return result;
    }

    /**
     * Reads the last mailbox id, then the MAX_RECENT recent ids; the -1 defaults and the > 0
     * checks skip missing keys, and each id is kept once. Returns null for accountId <= 0 and an
     * empty list when nothing is stored.
     */
    private static ArrayList<Long> loadRecentMailboxes(Context context, long accountId) {
        if (context == null || accountId <= 0) {
            return null;
        }

        ArrayList<Long> result = new ArrayList<Long>();

        long folderId;
        if (SharedPreferencesUtil.getLastMailboxId(context, accountId) > 0) {
            result.add(SharedPreferencesUtil.getLastMailboxId(context, accountId));
        }

        Bundle def = new Bundle();
        for (int i = 0; i < MAX_RECENT; i++) {
            def.putLong(accountId + "_RecentMailboxId_" + i, -1);
        }

        Bundle bundle = SharedPreferencesUtil.getRecentFolderPref(context, accountId, def);
        if (bundle != null) {
            for (int i = 0; i < MAX_RECENT; i++) {
                folderId = bundle.getLong(accountId + "_RecentMailboxId_" + i);
                if (folderId > 0 && !result.contains(folderId)) {
                    result.add(folderId);
                }
            }
        }

        return result;
    }
}
