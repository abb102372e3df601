/*
 * Base for a mail service. Most operations (requests, folders, sending, syncing and handler
 * registration) are abstract, and many callbacks have empty bodies or fixed defaults that a
 * subclass may override. The class also holds two process-wide static tables. counters is a
 * registry of per-key operation counts, created with one "READ_UNCOMMIT" counter. pendingChanges
 * holds per-kind sets of message ids (READ, FLAG, DELETE), each tracking an id set and an
 * id-to-flag map. Their methods lock per object, and PendingChanges.copy returns a snapshot whose
 * sets hold independent copies of each map and id set.
 */
package com.htc.android.mail;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.ListResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MailServiceBase
{
    public abstract void registerHandler(WeakReference<Handler> handler);
    public abstract void unregisterHandler(WeakReference<Handler> handler);

    /**
     * Request handlers use the same registration as other handlers: this forwards to
     * registerHandler, so a subclass controls both.
     */
    public void registerRequestHandler(WeakReference<Handler> handler)
    {
        registerHandler(handler);
    }

    public void unregisterRequestHandler(WeakReference<Handler> handler)
    {
        unregisterHandler(handler);
    }

    public abstract int submitRequest(Request request, boolean cancelPrevRequests);

    public abstract void executeRequest(Request request);
    public abstract void addRequest(Request request, ICaller callback);
    public abstract void cancelRequestWithCallback(Request request, ICaller callback);
    public abstract void pauseRequest(Request request);
    public abstract void abortRequest(Request request);
    public abstract void completeRequest(Request request);
    public abstract void removeRequest(Request request);
    public abstract void cancelOperation(long accountId);
    public abstract void unregister(ICaller callback);

    public abstract void stopAccount(long accountId);

    public abstract void retryRequest(Request request, ICaller callback);

    public abstract void addToMailbox(long mailboxMessageId, long newMailboxid);

    public abstract void updateMailboxFlags(long mailboxId, int flag);

    public abstract void sendMessage(long accountId, long messageId, int retryCount);

    /**
     * Sends the stored meeting response mail; the send option is passed as the mail's tries.
     */
    public void sendMeetingResponse(long accountId, long messageId, int sendOption)
    {
        sendMessage(accountId, messageId, sendOption);
    }

    public abstract void moveFolder(long accountId, long mailboxId, long parentMailboxId, ICaller callback);
    public abstract void createFolder(long accountId, String name, long parentMailboxId, ICaller callback);
    public abstract void renameFolder(long accountId, long mailboxId, String name, ICaller callback);
    public abstract void deleteFolder(long accountId, long mailboxId, ICaller callback);
    public abstract void downloadAttachments(long accountId, long messageId, long[] partIds);

    public abstract void loadAccountInfo(Account account, WeakReference<Handler> handler);
    public abstract void syncAccount(Account account, WeakReference<Handler> handler);
    /**
     * Methods here with empty bodies are optional hooks: on a subclass that does not override
     * them, a call does nothing.
     */
    public void syncFolders(Account account, WeakReference<Handler> handler)
    {    }
    public abstract void registerHandler(Account account, WeakReference<Handler> handler, int[] commands);
    public void loadMessages(long accountId, long tagId, WeakReference<Handler> handler)
    {    }
    public void loadMailboxes(Account account, WeakReference<Handler> handler)
    {    }

    public abstract void syncMailbox(Account account, Mailbox mailbox, ArrayList<MailMessage> selectedMessages);

    public abstract void cancelDownload(long[] partIds);

    public void deliverResults(Account account, Request request, ArrayList<MailMessage> list)
    {    }

    public void sendMessage(Account account, Message message, WeakReference<Handler> handler)
    {    }

    public void saveDraft(Account account, Message message, WeakReference<Handler> handler)
    {    }

    public void updateMessage(Account account, Message msg, WeakReference<Handler> handler)
    {}

    public void notifyAttachmentStatus(Account account, Message message, WeakReference<Handler> handler)
    {    }


    public void onAccountRemoved(long accountId)
    {};

    public void selectMailbox(long accountId, long mailboxId)
    {};

    public void switchToAccount(long accountId)
    {};

    public void setSearchMode(boolean searchMode)
    {}

    public void clearPending()
    { }

    public void refreshAll()
    { }

    public void onMessageReceived(Message message, WeakReference<Handler> handler)
    { }

    public void onFlagChanged(long msgId, int newFlag, int oldFlag, int newFlags)
    {}

    public void onNotify(long l, final int mask, long timeTimeMillis, String serverId)
    {}

    public void onMailboxUpdate(String serverId, long delta)
    { }

    public void onServerMessage(String serverId)
    { }

    /**
     * Defaults until overridden: server status -1, a null filtered id array, and no mailbox
     * reported as syncing.
     */
    public int getServerStatus(String serverId)
    { return -1; }

    public long[] filterIds(long[] msgIds)
    { return null; }

    public boolean isMailboxSyncing(long mailboxId)
    { return false; }

    /**
     * Maps counter names to OperationCounter objects. No method adds names after construction, so
     * getCounter returns null for any name other than "READ_UNCOMMIT".
     */
    public static class CounterRegistry {
        private Map<String, OperationCounter> counters;

        public CounterRegistry() {
            this.counters = new HashMap<String, OperationCounter>();
            this.counters.put("READ_UNCOMMIT", new OperationCounter());
        }

        public synchronized OperationCounter getCounter(String name) {
            return this.counters.get(name);
        }
    }

    /**
     * Counts operations by name under a long key, as key -> (operation name -> count).
     */
    public static class OperationCounter {
        private ListResult<Map<String, Integer>> counts;

        public OperationCounter() {
            this.counts = new ListResult<Map<String, Integer>>();
        }

        /**
         * Creates the inner map on the first use of a key and starts a missing count at 0. Two
         * calls with key 5 and "READ" leave 5 -> {READ=2}.
         */
        public synchronized void increment(long key, String opName) {
            Map<String, Integer> opCountMap = this.counts.get(key);

            if (opCountMap == null) {
                opCountMap = new HashMap<String, Integer>();
                this.counts.put(key, opCountMap);
            }

            Integer count = opCountMap.get(opName);

            if (count == null) {
                count = 0;
            }

            count += 1;

            opCountMap.put(opName, count);
        }

    }

    /**
     * Static, so every user in the process shares this one registry.
     */
    public static CounterRegistry counters = new CounterRegistry();

    /**
     * Groups PendingIdSet objects by kind name. The default constructor creates READ, FLAG and
     * DELETE, and getState returns null for any other name.
     */
    public static class PendingChanges {
        private Map<String, PendingIdSet> states;

        public PendingChanges() {
            this.states = new HashMap<String, PendingIdSet>();

            this.states.put("READ", new PendingIdSet());
            this.states.put("FLAG", new PendingIdSet());
            this.states.put("DELETE", new PendingIdSet());
        }

        /**
         * Adopts the given map as is, without copying; copy() uses this to wrap the map it has
         * just built.
         */
        public PendingChanges(Map<String, PendingIdSet> states) {
            this.states = states;
        }

        public synchronized PendingIdSet getState(String key) {
            return this.states.get(key);
        }

        /**
         * Copies each set through PendingIdSet.copy while holding this object's lock. The result
         * shares no map or set with the original, so later marks on one do not show in the other.
         */
        public synchronized PendingChanges copy() {
            Map<String, PendingIdSet> nextStates = new HashMap<String, PendingIdSet>();

            for (Map.Entry<String, PendingIdSet> e : this.states.entrySet()) {
                nextStates.put(e.getKey(), e.getValue().copy());
            }

            return new PendingChanges(nextStates);
        }

        /**
         * Returns a snapshot from copy() rather than a field copy made by Object.clone.
         */
        @Override
        public Object clone()
        {
            return this.copy();
        }
    }

    /**
     * Process-wide pending state, starting with empty READ, FLAG and DELETE sets.
     */
    public static PendingChanges pendingChanges = new PendingChanges();

    /**
     * Holds two views of pending ids: copy maps an id to its flag, and ids is a plain set. The two
     * can differ, because addId and removeId touch only the set, while removeFlags and
     * removeIfFlag touch only the map.
     */
    public static class PendingIdSet {

        private Map<Long, Integer> copy;
        private Set<Long> ids;

        public PendingIdSet() {
            this.copy = new HashMap<Long, Integer>();
            this.ids = new HashSet<Long>();
        }

        /**
         * Adopts the given map and set directly; copy() passes fresh clones here.
         */
        public PendingIdSet(Map<Long, Integer> copy, Set<Long> ids) {
            this.copy = copy;
            this.ids = ids;
        }

        /**
         * This casts to the concrete types. It works only while the fields
         * are the HashMap and HashSet given by the default constructor or by an earlier copy.
         */
        public synchronized PendingIdSet copy() {
            // The clones are shallow, which is enough here because the keys and values are
            // immutable Long and Integer objects.
            Map<Long, Integer> copy = (Map<Long, Integer>) ((HashMap<Long, Integer>) this.copy)
                    .clone();
            Set<Long> ids = (Set<Long>) ((HashSet<Long>) this.ids).clone();

            return new PendingIdSet(copy, ids);
        }

        /**
         * Looks up the key in the flag map. A return of -1 means no flag is recorded, so a stored
         * flag of -1 cannot be told apart from a missing one.
         */
        public synchronized int getFlags(long accountId) {
            Integer flags = this.copy.get(accountId);

            if (flags != null) {
                return flags;
            } else {
                return -1;
            }
        }

        /**
         * Records the flag and adds the id. A repeat call for the same id replaces the flag and
         * leaves the set unchanged.
         */
        public synchronized void markPending(long id, int flag) {
            this.copy.put(id, flag);
            this.ids.add(id);
        }

        /**
         * Adds only to the id set. The flag argument is not stored, so neither getFlags nor getIds
         * sees this id.
         */
        public synchronized void addId(long id, int flag) {
            this.ids.add(new Long(id));
        }

        public synchronized void removeId(long id) {
            this.ids.remove(id);
        }

        /**
         * Reflects only the id set; entries left in the flag map do not count.
         */
        public synchronized boolean isEmpty() {
            return this.ids.size() == 0;
        }

        /**
         * Removes only the map entry; the id stays in the id set.
         */
        public synchronized void removeFlags(long id) {
            Integer result = this.copy.remove(id);
        }

        /**
         * Removes the entry only when the stored flag equals the given one. For example, a stored
         * 4 is removed by flag 4 and kept for flag 2.
         */
        public synchronized void removeIfFlag(long id, int flag) {
            Integer flags = this.copy.get(id);

            if (flags != null && flags == flag) {
                this.copy.remove(id);
            }
        }

        /**
         * Returns the keys of the flag map, not the id set, in HashMap iteration order. An empty
         * map gives an empty array.
         */
        public synchronized long[] getIds() {
            long[] result = new long[this.copy.size()];

            Iterator<Long> it = this.copy.keySet().iterator();

            for (int i = 0; it.hasNext(); i += 1) {
                result[i] = it.next();
            }

            return result;
        }

        /**
         * Joins the id set with delim in HashSet order. With sqlEscaped, each id passes through
         * DatabaseUtils.sqlEscapeString, which wraps it in single quotes. Ids 3 and 7 with ","
         * give "3,7" or "'3','7'", in no fixed order. A null or empty set gives an empty string.
         */
        public synchronized String buildIdList(String delim, boolean sqlEscaped) {
            String result = "";

            if (this.ids == null || this.ids.size() == 0) {
                return "";
            }

            if (this.isEmpty()) {
                return "";
            }

            StringBuilder builder = new StringBuilder();

            Iterator it = this.ids.iterator();

            boolean first = true;

            while (it.hasNext()) {
                Object objId = it.next();

                // Null elements are skipped and do not use up the first slot, so no leading
                // delimiter appears.
                if (objId != null) {
                    String id = objId.toString();

                    if (first) {
                        first = false;

                        if (sqlEscaped) {
                            builder.append(DatabaseUtils.sqlEscapeString(id));
                        } else {
                            builder.append(id);
                        }
                    } else {
                        builder.append(delim);

                        if (sqlEscaped) {
                            builder.append(DatabaseUtils.sqlEscapeString(id));
                        } else {
                            builder.append(id);
                        }
                    }
                }
            }

            result = builder.toString();

            return result;
        }
    }
}
