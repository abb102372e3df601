package com.htc.android.mail;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the older per-account request controllers. What the servers and the list code still use
 * of it are the pending-change sets, kept under the names of that generation: MessageStatusMap is
 * MailServiceBase.PendingChanges and MessageStatus is MailServiceBase.PendingIdSet.
 */
public abstract class AbsRequestController
{
    /**
     * Pending changes by kind: "READ", "FLAG" and "DELETE".
     */
    public static class MessageStatusMap extends MailServiceBase.PendingChanges
    {
        public MessageStatusMap()
        {
            // Each map gets its own three sets, so a change recorded in one map never shows in
            // another.
            super(newStates());
        }

        private static Map<String, MailServiceBase.PendingIdSet> newStates()
        {
            Map<String, MailServiceBase.PendingIdSet> states = new HashMap<String, MailServiceBase.PendingIdSet>();
            // The sets are made as MessageStatus so that get(String) below can cast what getState
            // returns.
            states.put("READ", new MessageStatus());
            states.put("FLAG", new MessageStatus());
            states.put("DELETE", new MessageStatus());
            return states;
        }

        /**
         * Returns null for any other kind.
         */
        public MessageStatus get(String key)
        {
            // The cast holds because newStates stores only MessageStatus values. A kind that was
            // never stored gives null, and null casts to null.
            return (MessageStatus) getState(key);
        }
    }

    /**
     * The ids of one kind of change: each with the value it was set to, and the set of ids whose
     * change has not reached the server yet.
     */
    public static class MessageStatus extends MailServiceBase.PendingIdSet
    {
        /**
         * Returns -1 when no value is recorded for the message.
         */
        public int get(long messageId)
        {
            return getFlags(messageId);
        }

        public String getInvalidateIdList(String delim, boolean sqlEscaped)
        {
            return buildIdList(delim, sqlEscaped);
        }

        /**
         * The change of this message has reached the server.
         */
        public void updateRemoteCompleted(long messageId)
        {
            removeId(messageId);
        }
    }
}
