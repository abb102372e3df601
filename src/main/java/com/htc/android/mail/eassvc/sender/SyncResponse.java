package com.htc.android.mail.eassvc.sender;

/**
 * The server's answers to the changes a Sync sent.
 */
public class SyncResponse {
    /** One answer: the item and its status. */
    public static class ResponseItem {
        public long id;
        public String serverId;
        /**
         * The status is kept as text, so compare it as a string.
         */
        public String status;

        public long getId() {
            return id;
        }

        public String getServerId() {
            return serverId;
        }
    }
}
