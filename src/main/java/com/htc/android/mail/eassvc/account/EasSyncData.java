/*
 * Holds the parameters of one sync exchange as plain public string fields, plus a list of
 * ItemEntry records. applyServerIds copies local ids from server response items onto the matching
 * entries. copyItems gives callers an independent list of entry copies to work on.
 */
package com.htc.android.mail.eassvc.account;

import android.text.TextUtils;

import com.htc.android.mail.eassvc.sender.SyncResponse.ResponseItem;

import java.util.ArrayList;

public class EasSyncData {

    public String accountId;
    public String collectionId;
    public String xmlValue;
    public String emailPolicy;
    public String jobId;
    public String groupId;
    public String collectionClass;
    public String extraValue;
    public String conflictPolicy;
    public String deletesAsMoves;
    public String itemClass;
    public String dataClass;
    public String querySyncKey;
    public String yearFlag;
    public String recurseFlag;
    public String readFlag;
    public String keyValue;
    public String xPath;
    public String contentType;
    public String mimeTruncation;
    public String mimeSupport;
    public String bodyType;
    public String navigationId;
    public String maxItems;
    public String getChanges;
    public String options;
    public String paginationKey;
    public String nodeId;
    public String dataSource;
    public String mode;
    public String zone;
    public String itemType;
    public String sendMode;
    public String timestamp;
    public String windowValue;
    public String filterTypeValue;
    public String moreAvailable;
    public String weight;
    public String limit;
    public String truncationSize;
    public String index;
    public String versionValue;
    public String sequence;
    public String headerSize;

    /**
     * Starts empty rather than null; because the field is public, both methods still guard against
     * null.
     */
    public ArrayList<ItemEntry> items = new ArrayList<ItemEntry>();

    public boolean updated = false;
    public boolean valid;

    public String label = "";
    public String count = "0";
    public String mimeTruncationDefault = "0";
    public String bodyTypeDefault = "0";
    public String sortOrder = Integer.toString(-1);
    public String offset = "0";

    public static class ItemEntry {
        /**
         * Stays -1 unless it is set, for example by applyServerIds.
         */
        public long id = -1;
        public String title = null;
        public String serverId = null;
        public String parentId = null;
        public String displayName = null;
        public String type = null;
        public String syncKey = null;
        public String filterType = null;

        public ItemEntry() {

        }

        /**
         * Copies every field. Strings are immutable, so sharing them leaves the copy independent
         * of its source.
         */
        public ItemEntry(ItemEntry src) {
            this.id = src.id;
            this.title = src.title;
            this.serverId = src.serverId;
            this.parentId = src.parentId;
            this.displayName = src.displayName;
            this.type = src.type;
            this.syncKey = src.syncKey;
            this.filterType = src.filterType;
        }

    }

    public EasSyncData() {

    }

    /**
     * For each response item with a non-empty server id, it scans items for the first entry whose
     * serverId matches ignoring case, and gives that entry the response's id. For example,
     * response "ABC" with id 42 sets id 42 on an entry whose serverId is "abc". Unmatched ids are
     * ignored, and the cost is items times ids.
     */
    public void applyServerIds(ArrayList<ResponseItem> ids) {
        if (ids == null || ids.isEmpty() || items == null || items.isEmpty())
            return;

        for (ResponseItem oneId : ids) {
            String serverId = oneId.getServerId();
            if (TextUtils.isEmpty(serverId))
                continue;

            for (ItemEntry entry : items) {
                if (serverId.equalsIgnoreCase(entry.serverId)) {
                    entry.id = oneId.getId();
                    break;
                }
            }
        }
    }

    /**
     * Deep copy of items list
     * 
     * @return a copy of every entry, or null if the items list is null
     */
    public ArrayList<ItemEntry> copyItems() {
        ArrayList<ItemEntry> ret = null;
        if (items == null)
            return ret;

        ret = new ArrayList<ItemEntry>();
        for (ItemEntry item : items) {
            ret.add(new ItemEntry(item));
        }

        return ret;
    }

}
