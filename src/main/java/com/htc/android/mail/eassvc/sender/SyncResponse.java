package com.htc.android.mail.eassvc.sender;

/**
 * The server's answers to the changes a Sync sent.
 */
public class SyncResponse {
    /** One answer: the item and its status. */
    public static class ResponseItem {
        public String clientId;
        public String serverId;
        public String status;
    }
}
