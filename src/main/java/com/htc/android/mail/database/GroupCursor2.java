/*
 * Wraps a mail-list cursor and presents one row per conversation group, where a group is every row
 * sharing the same account id and group name. The constructor scans the wrapped cursor once to
 * build the per-group child lists and unread sets, a message-id index and a key-to-group index.
 * Deletions never touch the wrapped cursor. They are recorded in removedGroups, and getCount,
 * moveToPosition and onMove translate list positions so that fully removed groups are skipped and
 * each group row reads from its first child that is still present. Read state starts from the
 * _read column, is overridden by a pending READ id set, and is kept per group for unread counts.
 */
package com.htc.android.mail.database;

import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailServiceBase.PendingIdSet;
import com.htc.android.mail.pending.PendingIdSetFactory;
import com.htc.android.mail.util.ListResult;
import com.htc.android.mail.util.SortedLongBooleanMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/*
 * Groups the mail list by conversation.
 */
public class GroupCursor2 extends GroupCursor {

    /**
     * Pending read flags per message id. A flag equal to `flag` means read, any other flag means
     * unread, and -1 means no cached entry.
     */
    private        PendingIdSet     readStatus;
    /**
     * Flag value that marks a message as read in the pending id sets.
     */
    private final int               flag = 1;

    /**
     * When non-null, notified by deleteMessage for each message id it finds.
     */
    private DeleteListener deleteListener = null;

    /**
     * Indexed by raw group index, in order of each group's first row in the wrapped cursor.
     * Entries are never removed on delete.
     */
    protected ArrayList<MailGroupData>     groupDataList;
    /**
     * Maps a message id to its raw group index and its index within that group's childPositions.
     */
    protected ListResult<GroupChildPosition>    messageIdToPosition;
    /**
     * Message ids already deleted. Used to skip repeat read updates and to filter id lists and
     * read refreshes.
     */
    protected ListResult<GroupChildPosition>    deletedMessages;
    /**
     * The key is the account id followed by the group name as text, e.g. account 12 and group
     * "abc" give "12abc".
     */
    protected HashMap<String, Integer>      groupAccountIdToPosition;
    /**
     * Wrapped-cursor row of the current group's first child that is still present, set by onMove.
     */
    protected int                           groupHeadRealPosition = -1;
    /**
     * Raw group index that the last onMove resolved to.
     */
    protected int                           listViewPosition      = -1;
    /**
     * Last list position requested through onMove.
     */
    protected int                           movePosition          = -1;

    /**
     * Groups whose every child is removed. Incremented only by RemovedGroupRecord and subtracted
     * in getCount.
     */
    protected int                           deletedGroupCount;

    protected RemovedGroupList              removedGroups;

    public GroupCursor2(Cursor c) {
        super(c);
        final long startTime = SystemClock.uptimeMillis();
        // The maps must exist before initColumnsAndData fills them during the scan.
        messageIdToPosition    = new ListResult<GroupChildPosition>(4000);
        deletedMessages        = new ListResult<GroupChildPosition>(100) ;
        groupAccountIdToPosition   = new HashMap<String, Integer>(2000);
        removedGroups = new RemovedGroupList();

        // Must run before the scan, because handleReadCachedByMessageId reads readStatus for every
        // row.
        initReadStatus();

        initColumnsAndData();

        Logger.info("GroupCursor", "organize Take: "  + (SystemClock.uptimeMillis()-startTime) + " ms");
    }

    private void initReadStatus() {
        readStatus = PendingIdSetFactory.create("READ");
    }

    @Override
    public void onDataChanged() {
        // No-op.
    }

    /**
     * Returns null when no group has this account and name. Otherwise the child cursor gets the
     * raw group index, that group's wrapped-cursor rows and the removal records.
     */
    public Cursor getChildCursor(long accountId, String groupName) {
        final String key = accountId + groupName;
        Cursor cursor = null;
        final Integer groupPosition = groupAccountIdToPosition.get(key);

        if (null != groupPosition) {
            final int rawGroupPosition = groupPosition;
            cursor = new ConversationChildCursor(this.cursor, rawGroupPosition,
                    groupDataList.get(rawGroupPosition).childPositions, removedGroups, true);
        } else {
            if (DebugFlags.verboseCharsetLog) {
                Logger.warn("GroupCursor", "getChildCursor null cursor : no such group: " + key);
            }
        }

        return cursor;
    }

    /**
     * Remove a message from cursor by messageId
     */
    @Override
    public boolean deleteMessage(long messageId) {

        if (DebugFlags.verboseCharsetLog)
            Logger.warn("GroupCursor", "delete message : " + messageId);

        boolean isSuccess = true;
        // Unknown ids return false. Known ids are recorded in removedGroups instead of being
        // removed from the wrapped cursor.
        GroupChildPosition position = messageIdToPosition.get(messageId);

        if (null != position) {
            final int groupPosition = position.groupPosition;
            final int childPositionOfThread = position.childPosition;
            final ArrayList<Integer> childPositions = groupDataList.get(groupPosition).childPositions;
            final int removedGroupSize = childPositions.size();

            // Recording the same child twice is harmless, because the group record ignores child
            // indexes it already holds.
            removedGroups.addRemovedChild(groupPosition, removedGroupSize, childPositionOfThread);

            if (null != deleteListener) {
                deleteListener.onMessageDeleted(messageId);
            }

            // The first delete of an id forces it to read, so it leaves the group's unread set,
            // and then marks it deleted. Repeat deletes skip both steps.
            final boolean deleted = deletedMessages.indexOfKey(messageId) >= 0;

            if (!deleted) {
                updateReadStatusByMessageId(messageId, null, true);
                deletedMessages.put(messageId, position);
            }

            isSuccess = true;
        } else {
            if (DebugFlags.verboseCharsetLog)
                Logger.warn("Remove", "delete message fail : " + messageId);
            isSuccess = false;
        }

        // Visible positions may shift after a delete, so the caller must move again before
        // reading.
        this.position = -1;
        return isSuccess;
    }

    public int getMovePosition() {
        return movePosition;
    }

    public int getListViewPosition() {
        return listViewPosition;
    }

    public int getCurrentGroupChildCount() {
        // Uses the raw index left by the last onMove, so call this only after a successful move.
        return groupDataList.get(listViewPosition).childPositions.size()
                - removedGroups.getRemovedCount(listViewPosition);
    }

    @Override
    public int getCount() {

        if (DebugFlags.verboseCharsetLog)
            Logger.debug("GroupCursor", "getCount mMailGroupDataList.size(): "
                + groupDataList.size() + " mDeletedGroupCount: " + deletedGroupCount + " ===> "
                + (groupDataList.size() - deletedGroupCount));

        // Groups with every child removed no longer appear as rows.
        return groupDataList.size() - deletedGroupCount;
    }

    public boolean isCurrentGroupAllRead() {
        boolean allRead = false;
        final int groupSize = groupDataList.size();

        // A stale index past the end is reported as not all read instead of throwing.
        if (listViewPosition >= groupSize) {
            allRead = false;
            if (DebugFlags.verboseCharsetLog)
                Logger.warn("GroupCursor", "allReadStatus index(" + listViewPosition
                        + ") was out of group data list(" + groupSize + ")");
        } else {
            // True when the group's unread set is empty.
            allRead = groupDataList.get(listViewPosition).isAllRead();
        }

        return allRead;
    }

    public int getCurrentGroupUnreadCount() {
        int count = 0;
        final int groupSize = groupDataList.size();

        // A stale index past the end reports zero unread.
        if (listViewPosition >= groupSize) {
            count = 0;
            if (DebugFlags.verboseCharsetLog)
                Logger.warn("GroupCursor", "allReadStatus index(" + listViewPosition
                        + ") was out of group data list(" + groupSize + ")");
        } else {
            count = groupDataList.get(listViewPosition).getUnreadCount();
        }
        return count;
    }

    /**
     * @param accountId
     * @param groupName
     * @return index of groupDataList, else -1.
     */
    public int getGroupIndexByAccount(long accountId, String groupName) {
        final String key = accountId + groupName;
        final Integer groupIndex = groupAccountIdToPosition.get(key);
        // Raw group index, or -1 when the key is unknown.
        return (null == groupIndex) ? -1 : groupIndex;
    }

    /**
     * @param accountId
     * @param groupName
     * @return groupPosition by ListView
     */
    public int getAdjustedGroupPositionByAccount(long accountId, String groupName) {
        final int groupIndex = getGroupIndexByAccount(accountId, groupName);
        // toRawGroupPosition turns a raw index into a list position. For example, with groups 1
        // and 3 fully removed, index 5 becomes list position 3.
        return (-1 != groupIndex) ? removedGroups.toRawGroupPosition(groupIndex) : -1;
    }

    // {{ override methods, for position-translation and get-fetcher
    @Override
    public boolean moveToPosition(int position) {
        // Make sure position isn't past the end of the cursor

        final int count = getCount();
        // Past the end, the position parks at count, as with an ordinary cursor.
        if (position >= count) {
            this.position = count;
            return false;
        }

        // Make sure position isn't before the beginning of the cursor
        if (position < 0) {
            // Before the start, the position parks at -1.
            this.position = -1;
            return false;
        }

        final boolean result;
        result = onMove(this.position, position);
        if (!result) {
            // A failed move leaves the cursor before the first row.
            this.position = -1;
        } else {
            this.position = position;
            if (mRowIdColumnIndex != -1) {
                // Caches the row id from the group head row that onMove just selected.
                mCurrentRowID = getLong(mRowIdColumnIndex);
            }
        }

        return result;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("GroupCursor", "============================================");
            Logger.debug("GroupCursor", "onMove (" + oldPosition + "," + newPosition
                    + "), onMove mListViewPosition: " + listViewPosition
                    + " mMailGroupDataList.size(): " + groupDataList.size());
        }

        // The requested position is a list position, which excludes fully removed groups.
        movePosition = newPosition;

        // For example, with groups 1 and 3 fully removed, list position 2 is bumped past group 1
        // to 3 and then past group 3 to raw index 4.
        listViewPosition = removedGroups.toVisibleGroupPosition(movePosition);

        if (null == cursor || listViewPosition >= groupDataList.size()) {
            return false;
        }
        // The group row shows its first child that is still present, not necessarily its first
        // child.
        groupHeadRealPosition = removedGroups
                .getFirstVisibleChildPosition(listViewPosition);
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("GroupCursor", "onMove mGroupHeadRealPosition: " + groupHeadRealPosition);
        }

        // Every column getter then reads from this wrapped-cursor row.
        return cursor.moveToPosition(groupHeadRealPosition);
    }

    // }} override methods, for position-translation and get-fetcher
    /**
     * init Cursor
     */
    private void initColumnsAndData() {

        // Throws if the wrapped cursor lacks any of these columns.
        final int groupColumn = cursor.getColumnIndexOrThrow("_group");
        final int accountColumn = cursor.getColumnIndexOrThrow("_account");
        final int readColumn = cursor.getColumnIndexOrThrow("_read");
        final int idColumn = cursor.getColumnIndexOrThrow("_id");
        final int messageIdColumn = cursor.getColumnIndexOrThrow("_messageId");

        /* build groupDataList, messageIdToPosition and groupAccountIdToPosition */
        groupDataList = new ArrayList<MailGroupData>(2000);
        int count = 0;
        long messageId;
        int groupPosition;
        boolean isRead;
        long accountId;
        String groupName;

        long id;
        long messageId2;

        MailGroupData mailGroupData;

        // Rewinds so the loop visits every row from the first.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {

            accountId = cursor.getLong(accountColumn);
            groupName = cursor.getString(groupColumn);
            id = cursor.getLong(idColumn);
            messageId2 = cursor.getLong(messageIdColumn);

            messageId = messageId2;
            isRead = (1 == cursor.getInt(readColumn));
            // A pending READ flag overrides the stored _read value.
            isRead = handleReadCachedByMessageId(messageId, isRead);

            final String key = accountId + groupName;
            final Integer currentGroupPositionObj = groupAccountIdToPosition.get(key);
            if (null == currentGroupPositionObj) {
                // new group found
                groupPosition = groupDataList.size();
                groupAccountIdToPosition.put(key, groupPosition);
            } else {
                groupPosition = currentGroupPositionObj;
            }

            if (groupPosition >= groupDataList.size() || groupDataList.get(groupPosition) == null) {
                // The group keeps the id, account and message id of its first row. That row is
                // registered as a child by addChild below.
                mailGroupData = new MailGroupData(id, accountId, messageId2,
                        groupName, count, isRead);
                groupDataList.add(mailGroupData);
            }

            mailGroupData = groupDataList.get(groupPosition);
            // The child index is the group's size before this row is added, e.g. 0 for the group's
            // first row.
            final GroupChildPosition position = new GroupChildPosition(groupPosition,
                    mailGroupData.childPositions.size());
            messageIdToPosition.put(messageId, position);

            // count is the wrapped-cursor row index, so each group's childPositions end up in
            // ascending order.
            mailGroupData.addChild(messageId2, count, isRead);

            count++;
        }

        Logger.info("GroupCursor", "Total: " + count);
        logState();

        // No group is fully removed right after building.
        deletedGroupCount = 0;
    }

    /**
     * Removal state for one group: the sorted child indexes removed so far, and whether all of
     * them are gone.
     */
    protected class RemovedGroupRecord {
        boolean allElementsRemoved;

        int groupPosition;

        int originalGroupSize;

        ArrayList<Integer> removedChildPositions;

        public void addRemovedChildPosition(int removedChildPosition) {

            // Indexes outside the group, and any index once the group is fully removed, are
            // ignored.
            if (removedChildPosition >= originalGroupSize || allElementsRemoved) {
                return;
            }

            final int totalRemovedCount = removedChildPositions.size();

            boolean isInserted = false;
            int index = 0;

            // Sorted insertion that skips duplicates. For example, adding 3 to {1, 4} gives {1, 3,
            // 4}, and adding 4 again changes nothing.
            while (!isInserted && index < totalRemovedCount) {
                if (removedChildPositions.get(index) < removedChildPosition) {
                    index++;
                } else if (removedChildPositions.get(index) > removedChildPosition) {
                    removedChildPositions.add(index, removedChildPosition);
                    isInserted = true;
                } else {
                    isInserted = true;
                }
            }

            if (!isInserted) {
                removedChildPositions.add(removedChildPosition);
            }

            // deletedGroupCount rises once per group, because later calls return early once
            // allElementsRemoved is set.
            if (removedChildPositions.size() == originalGroupSize) {
                allElementsRemoved = true;
                deletedGroupCount++;
            }
        }

        public RemovedGroupRecord(int removedGroupPosition, int originalGroupSize,
                int removedChildPosition) {

            this.groupPosition = removedGroupPosition;
            this.originalGroupSize = originalGroupSize;
            removedChildPositions = new ArrayList<Integer>();
            removedChildPositions.add(removedChildPosition);

            // A group with a single child is fully removed by its first removal.
            if (originalGroupSize == 1) {
                allElementsRemoved = true;
                deletedGroupCount++;
            } else {
                allElementsRemoved = false;
            }
        }

        @Override
        public String toString() {
            StringBuffer sBuff = new StringBuffer();

            sBuff.append("\nremovedGroupPosition(" + groupPosition + ")");
            sBuff.append(" originalGroupSize(" + originalGroupSize + ")");
            sBuff.append(" allElementsRemoved(" + allElementsRemoved + ")");

            sBuff.append("\nremovedChildPositionList ==>");
            for (final int removedChildPosition : removedChildPositions) {
                sBuff.append(removedChildPosition + ",");
            }

            return sBuff.toString();
        }
    }

    /**
     * Linear search of the records. Returns null when the group has no removals.
     */
    private ArrayList<Integer> getRemovedChildPositions(int groupPosition) {
        ArrayList<Integer> removedChildPostionList = null;
        final int removedGroupCount = removedGroups.records.size();

        for (int i = 0; i < removedGroupCount; i++) {
            final RemovedGroupRecord removedGroupRecord = removedGroups.records.get(i);
            if (removedGroupRecord.groupPosition == groupPosition) {
                removedChildPostionList = removedGroupRecord.removedChildPositions;
                break;
            }
        }

        return removedChildPostionList;
    }

    /**
     * Remove a messages from cursor by messageId set
     * @param gonePendingDelete the id set of messages want removing
     */
    @Override
    public void deleteMessages(PendingIdSet gonePendingDelete) {

        // A null set is ignored.
        if (null == gonePendingDelete) {
            return;
        }

        final long [] messageIdSet = gonePendingDelete.getIds();
        for (int i=0; i < messageIdSet.length; i++) {
            // Each id goes through deleteMessage, so unknown ids are skipped and duplicates are
            // recorded once.
            deleteMessage(messageIdSet[i]);
        }

    }

    @Override
    public void setReadStatus(PendingIdSet readStatus) {
        this.readStatus = readStatus;

    }

    @Override
    public void deletePendingMessages(PendingIdSet pendingDeletes) {
        deleteMessages(pendingDeletes);
    }

    /**
     * Takes a list position and returns the message id of the group's first row, or -1 when the
     * position is out of range.
     */
    public long getGroupIdByPosition(int groupPosition) {

        final int totalGroupCount = groupDataList.size();
        long groupId = -1;

        Logger.debug("GroupCursor", "totalGroupCount: " + totalGroupCount + " position: " + groupPosition);

        if (groupPosition < 0 || groupPosition >= totalGroupCount) {
            return groupId;
        }

        // Converts the list position to a raw index past fully removed groups.
        final int groupDataPostion = removedGroups
                .toVisibleGroupPosition(groupPosition);

        final MailGroupData mailGroupData = groupDataList.get(groupDataPostion);

        groupId = mailGroupData.messageId;

        return groupId;
    }

    /**
     * Returns null for positions the bound check or the converted index rule out.
     */
    private MailGroupData getMailGroupDataByPosition(int groupPosition) {
        MailGroupData mailGroupData = null;
        final int totalGroupCount = groupDataList.size();

        if (DebugFlags.verboseCharsetLog)
            Logger.debug("GroupCursor", "totalGroupCount: " + totalGroupCount + " position: " + groupPosition);

        if (groupPosition < 0 || groupPosition > totalGroupCount) {
            return mailGroupData;
        }

        // The result may exceed the list when trailing groups are removed, so it is checked again
        // below.
        final int groupDataPostion = removedGroups.toVisibleGroupPosition(groupPosition);

        if (DebugFlags.verboseCharsetLog)
            Logger.debug("GroupCursor", "groupDataPostion: " + groupDataPostion);

        if (groupDataPostion >= 0 && groupDataPostion < totalGroupCount) {
            mailGroupData = groupDataList.get(groupDataPostion);
        } else {
            if (DebugFlags.debugLog) {
                Logger.warn("GroupCursor", "group index position out of bounds."
                    + "(" + totalGroupCount + ", " + groupPosition + ", " + groupDataPostion + ")");
            }
        }

        return mailGroupData;
    }

    /**
     * @param messageId
     * @return adjusted group position of the message, else -1.
     */
    public int getAdjustedGroupPositionByMessageId(long messageId) {
        // Returns the list position of the message's group, with fully removed groups before it
        // discounted.
        final GroupChildPosition position = messageIdToPosition.get(messageId);
        int rawGroupPosition;

        if (null != position) {
            final int groupPosition = position.groupPosition;
            rawGroupPosition = removedGroups.toRawGroupPosition(groupPosition);
        } else {
            rawGroupPosition = -1;
        }
        return rawGroupPosition;
    }

    /**
     * Returns the raw group index without any adjustment.
     */
    public int getGroupPositionByMessageId(long messageId) {
        final GroupChildPosition position = messageIdToPosition.get(messageId);
        return null != position ? position.groupPosition : -1;
    }

    public ListResult<ArrayList<Long>> getUnDeletedMessageIdsByAccount(long accountId,
            String groupName) {
        // An unknown group gives -1, which getMailGroupDataByPosition rejects, so the result is
        // null.
        final int groupPosition = getAdjustedGroupPositionByAccount(accountId, groupName);
        return groupPosition < groupDataList.size() ? getMessageIdsByGroupPosition(groupPosition)
                : null;
    }

    /**
     * @param groupPosition of getCount()
     * @return messageIdSet
     */
    public ListResult<ArrayList<Long>> getMessageIdsByGroupPosition(int groupPosition) {

        // Builds a map from mailbox id to the group's message ids, skipping deleted ones. Returns
        // null when none are left.
        ListResult<ArrayList<Long>> messageIdMap = null;
        final int raw_position = cursor.getPosition();
        final MailGroupData mailGroupData = getMailGroupDataByPosition(groupPosition);
        if (null != mailGroupData) {
            final int childCount = mailGroupData.childPositions.size();

            for (int ii = 0; ii < childCount; ii++) {
                final int childPosition = mailGroupData.childPositions.get(ii);
                // Moves the wrapped cursor to each child row to read its ids, then restores the
                // saved row afterwards.
                cursor.moveToPosition(childPosition);
                final long mailBoxId = cursor.getLong(cursor.getColumnIndexOrThrow("_mailboxId"));
                final long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_messageId"));

                if (deletedMessages.indexOfKey(messageId) < 0) {
                    if (null == messageIdMap) {
                        messageIdMap = new ListResult<ArrayList<Long>>();
                    }
                    // Each list is fetched or created, appended to and stored back under its
                    // mailbox id.
                    ArrayList<Long> messageIdList = messageIdMap.get(mailBoxId);
                    if (null == messageIdList) {
                        messageIdList = new ArrayList<Long>();
                    }
                    messageIdList.add(messageId);
                    messageIdMap.put(mailBoxId, messageIdList);
                }
            }
            cursor.moveToPosition(raw_position);
        }

        return messageIdMap;
    }

    public MailGroupData getMailGroupDataByMessageId(long messageId) {

        int groupPosition = -1;
        int sizeOfGroup;
        MailGroupData mailGroupData = null;

        // Looks up the raw group index, with no adjustment for removed groups.
        groupPosition = getGroupPositionByMessageId(messageId);

        if (groupPosition >= 0) {
            sizeOfGroup = groupDataList.size();
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("debug", "getMailGroupDateByMessageId msgId:" + messageId
                    + " groupPosition: " + groupPosition + " sizeOfGroup: " + sizeOfGroup);
            }

            if (groupPosition <= sizeOfGroup) {
                mailGroupData = groupDataList.get(groupPosition);
            }
        } else {
            if (DebugFlags.verboseCharsetLog) {
                Logger.warn("GroupCursor", "groupPosition < 0");
            }
        }

        return mailGroupData;
    }

    /**
     * Returns the group's child count minus its removed children, or 0 for an unknown id.
     */
    public int getVisibleChildCountByMessageId(long messageId) {

        final MailGroupData mailGroupData = getMailGroupDataByMessageId(messageId);
        final int groupPosition = getGroupPositionByMessageId(messageId);
        final int removedGroupCount = removedGroups.records.size();
        int deletedCount = 0;

        for (int i = 0; i < removedGroupCount; i++) {
            // Records are matched by raw group index, the same index getGroupPositionByMessageId
            // returns.
            if (removedGroups.records.get(i).groupPosition == groupPosition) {
                deletedCount += removedGroups.records.get(i).removedChildPositions.size();
            }
        }
        return mailGroupData != null ? (mailGroupData.childPositions.size() - deletedCount) : 0;
    }


    /**
     * Sets one tracked message's read state in its group. forceRead wins, then the cached flag.
     * With neither, the message is marked unread.
     */
    private void updateReadStatusByMessageId(long messageId,
            PendingIdSet readStatusMapInCacheData, boolean forceRead) {

        final boolean isTracked = messageIdToPosition.indexOfKey(messageId) >= 0;
        boolean isRead = false;

        if (isTracked) {
            final GroupChildPosition childPair = messageIdToPosition.get(messageId);

            if (forceRead) {
                isRead = true;
            } else if (null != readStatusMapInCacheData) {
                final int readStatusInCache = readStatusMapInCacheData.getFlags(messageId);
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug("GroupCursor", "updateReadStatusByMessageId isReadInCache: " + readStatusInCache);
                }
                // Only a flag equal to 1 counts as read. For example, a flag of 0 or -1 marks the
                // message unread.
                isRead = readStatusInCache == flag ? true : false;
            } else {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.warn("GroupCursor", "Not delete mode, and readStatus is null");
                }
            }

            if (null != childPair) {
                final MailGroupData mailGroupData = groupDataList.get(childPair.groupPosition);
                if (null != mailGroupData) {
                    mailGroupData.markChildReadStatus(messageId, childPair.childPosition, isRead);
                } else {
                    if (DebugFlags.verboseCharsetLog) {
                        Logger.warn("GroupCursor", "MailGroupData is null");
                    }
                }
            } else {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.warn("GroupCursor", "GroupChildPositionPair is null");
                }
            }
        }

    }

    /**
     * Applies a pending read set to every listed id that is not already deleted.
     */
    public void updateReadStatus(PendingIdSet readStatusMap) {

        if (null == readStatusMap) {
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("GroupCursor", "updateReadStatus readStatusMap == null");
            }
            return;
        }

        long messageId;

        // Each id is looked up in readStatusMap again inside updateReadStatusByMessageId.
        final long [] messageIdSet  = readStatusMap.getIds();

        final int sizeOfReadStatusInCacheData = messageIdSet.length;

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("GroupCursor", "updateReadStatus sizeOfReadStatusInCacheData: "
                + sizeOfReadStatusInCacheData);
            Logger.info("GroupCursor", "-------------------------------------------------------------");
        }

        for (int i = 0; i < sizeOfReadStatusInCacheData; i++) {
            messageId = messageIdSet[i];
            if (DebugFlags.verboseCharsetLog)
                Logger.info("GroupCursor", "messageId: " + messageId);

            final boolean isInDeletedPool = deletedMessages.indexOfKey(messageId) >= 0;

            if (!isInDeletedPool) {
                updateReadStatusByMessageId(messageId, readStatusMap, false);
            } else {
                if (DebugFlags.verboseCharsetLog)
                    Logger.warn("GroupCursor", "messageId: " + messageId
                        + " already in deleted poll, skipping it");
            }
        }
    }

    private boolean handleReadCachedByMessageId(long messageId, boolean isRead) {
        // false: unread
        // true : readed

        int readStatus = -1;
        if (null != this.readStatus) {
            readStatus = this.readStatus.getFlags(messageId);
        } else {
            if (DebugFlags.debugLog)
                Logger.debug("GroupCursor", "handleReadCachedByMessageId>> mReadStatus is null ");
        }
        // A cached flag of -1 keeps the column value. For example, column unread with cached flag
        // 1 gives read, and with cached flag 0 gives unread.
        isRead = readStatus != -1 ? readStatus == flag ? true : false : isRead;

        return isRead;
    }

    /**
     * Rows of one conversation group and its unread children.
     */
    protected static class MailGroupData {
        /**
         * Id of the group's first row in the wrapped cursor.
         */
        long groupId;
        long accountId;
        long messageId;
        String groupName;
        /**
         * Wrapped-cursor rows of the group's children, in ascending order.
         */
        ArrayList<Integer> childPositions;
        /**
         * Ids of unread children, each mapped to true. Its size is the unread count.
         */
        SortedLongBooleanMap unreadChildren;

        /**
         * typeZero selects the add case and typeOne the change case in updateChildReadState.
         */
        final int typeZero = 0;
        final int typeOne = 1;
        final int typeTwo = 2;
        final boolean flagTrue = true;
        final boolean flagFalse = false;

        public MailGroupData(long groupId, long accountId, long messageId, String groupName,
                int childPosition, boolean isRead) {
            this.groupId = groupId;
            this.accountId = accountId;
            this.messageId = messageId;
            this.groupName = groupName;
            childPositions = new ArrayList<Integer>();
            unreadChildren = new SortedLongBooleanMap();
        }

        public void addChild(long childId, int childPosition, boolean isRead) {
            childPositions.add(childPosition);
            updateChildReadState(typeZero, childId, isRead);
        }

        /**
         * State 0 only records unread children. State 1 adds or removes an id to match the new
         * read state.
         */
        private void updateChildReadState(int state, long childId, boolean isRead) {
            switch (state) {
                // add
                case 0:
                    if (!isRead) {
                        unreadChildren.put(childId, true);
                    }
                    break;
                // change read status
                case 1:
                    final boolean exist = unreadChildren.indexOfKey(childId) >= 0;
                    if (exist) {
                        if (isRead) {
                            unreadChildren.remove(childId);
                        }
                    } else {
                        if (!isRead) {
                            unreadChildren.put(childId, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        public void markChildReadStatus(long childId, int childPosition, boolean isRead) {
            // The childPosition argument is not needed, because unread tracking is keyed by
            // message id.
            updateChildReadState(typeOne, childId, isRead);
        }

        public boolean isAllRead() {
            return unreadChildren.size() == 0;
        }

        public int getUnreadCount() {
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("GroupCursor", "childUnReadList.size() = " + unreadChildren.size());
            }
            return unreadChildren.size();
        }

        @Override
        public String toString() {
            String output = String.format(Locale.US, "group: %s acntId:%d msgId:%4d allReadInThread:%5s",
                    groupName, accountId, messageId, isAllRead());

            StringBuffer sBuff = new StringBuffer();
            sBuff.append(" childPositionList( "
                    + String.format(Locale.US, "%2d", childPositions.size()) + "): ");
            for (int childPosition : childPositions) {
                sBuff.append(childPosition + ", ");
            }

            return output + sBuff.toString();
        }
    }

    /**
     * Callback run from deleteMessage with the id being deleted.
     */
    interface DeleteListener {
        public void onMessageDeleted(long messageId);
    }

    /**
     * Location of a message as a raw group index and an index into that group's childPositions.
     */
    protected static class GroupChildPosition {
        int groupPosition;
        int childPosition;

        public GroupChildPosition(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(groupPosition, childPosition)=(%2d, %2d)",
                    groupPosition, childPosition);
        }

        @Override
        public boolean equals(Object object) {
            return this.groupPosition == ((GroupChildPosition) object).groupPosition
                    && this.childPosition == ((GroupChildPosition) object).childPosition;
        }
    }

    /**
     * Removal records kept sorted by ascending group index. The position conversions depend on
     * that order.
     */
    protected class RemovedGroupList {
        public ArrayList<RemovedGroupRecord> records = new ArrayList<RemovedGroupRecord>();

        /**
         * Removed child count for one group, or 0 when the group has no record.
         */
        public int getRemovedCount(int groupPosition) {
            int removedCount = 0;
            for (final RemovedGroupRecord record : records) {
                if (record.groupPosition == groupPosition) {
                    removedCount = record.removedChildPositions.size();
                    break;
                }
            }

            return removedCount;
        }

        /**
         * Removed children across all groups, used by getVisibleCount.
         */
        public int getTotalRemovedCount() {
            int removedCount = 0;
            for (final RemovedGroupRecord record : records) {
                removedCount += record.removedChildPositions.size();
            }

            return removedCount;
        }

        /**
         * Inserts a record at its sorted place, or adds the child to the group's existing record.
         */
        void addRemovedChild(int removedGroupPosition, int originalGroupSize,
                int removedChildPosition) {

            RemovedGroupRecord removedGroupRecord = null;

            final int totalRemovedGroup = records.size();

            boolean isInserted = false;
            int index = 0;
            while (!isInserted && index < totalRemovedGroup) {
                final RemovedGroupRecord recordInList = records.get(index);

                if (recordInList.groupPosition < removedGroupPosition) {
                    index++;
                } else if (recordInList.groupPosition > removedGroupPosition) {
                    // A new record may fully remove the group at once, when the group has one
                    // child.
                    removedGroupRecord = new RemovedGroupRecord(removedGroupPosition,
                            originalGroupSize, removedChildPosition);
                    records.add(index, removedGroupRecord);
                    isInserted = true;
                } else {
                    recordInList.addRemovedChildPosition(removedChildPosition);
                    isInserted = true;
                }
            }

            if (!isInserted) {
                removedGroupRecord = new RemovedGroupRecord(removedGroupPosition,
                        originalGroupSize, removedChildPosition);
                records.add(removedGroupRecord);
            }

            logRecords();
        }

        private void logRecords() {
            final int totalRemovedGroup = records.size();

            for (int i = 0; i < totalRemovedGroup; i++) {
                final RemovedGroupRecord removedGroupRecord = records.get(i);
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug("Remove", "============>>> " + removedGroupRecord.toString());
                }
            }
        }

        public RemovedGroupList() {

        }

        /**
         * skipDeletedItems(0, removed) finds the first child index still present. For example,
         * with {0, 1} removed it gives 2, so the group head is childPositions.get(2).
         */
        public int getFirstVisibleChildPosition(int groupPosition) {
            final ArrayList<Integer> childPositionList = groupDataList
                    .get(groupPosition).childPositions;
            final ArrayList<Integer> removeChildPostionList = getRemovedChildPositions(groupPosition);

            if (DebugFlags.verboseCharsetLog) {
                Logger.debug("GroupCursor",
                        "reportActuralGroupHeadRealPosition>childPositionList = " + childPositionList);
                Logger.debug("GroupCursor",
                        "reportActuralGroupHeadRealPosition>removeChildPostionList = " + removeChildPostionList);
            }

            return childPositionList.get(skipDeletedItems(0, removeChildPostionList));
        }

        public int toVisibleGroupPosition(int groupPosition) {
            for (final RemovedGroupRecord removedGroupRecord : records) {
                if (!removedGroupRecord.allElementsRemoved) {
                    continue;
                }

                // Completely remove
                if (removedGroupRecord.groupPosition > groupPosition) {
                    break;
                }

                groupPosition++;
            }

            return groupPosition;
        }

        /**
         * Counts fully removed groups strictly before the index. A removed group at the index
         * itself does not lower the result.
         */
        public int toRawGroupPosition(int groupPosition) {

            int rawGroupPosition = groupPosition;
            for (final RemovedGroupRecord removedGroupRecord : records) {
                if (!removedGroupRecord.allElementsRemoved) {
                    continue;
                }

                // Completely remove
                if (removedGroupRecord.groupPosition >= groupPosition) {
                    break;
                }

                rawGroupPosition--;
            }

            return rawGroupPosition;
        }

    }

    /**
     * @param position pre-fetched group position
     * @param removeChildPostionList sorted child pos being removed
     * @return position after skip deleted mid items, e.g: sorted removedList={1, 3, 4}, input
     *         position 3 returns 6
     */
    public static int skipDeletedItems(int position, ArrayList<Integer> removeChildPostionList) {
        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("GroupCursor", "getPositionSkipDeletedItem(startPos, removeChildPostionList)>" + position
                + ", " + removeChildPostionList);
        }

        // Walks the ascending removed list and steps past each removed index at or below the
        // current result. For example, with {0, 2}, start 0 becomes 1 and stops, because 1 is
        // below 2.
        int resultPos = position;
        if (removeChildPostionList != null && removeChildPostionList.size() > 0) {

            for (final Integer remove_item : removeChildPostionList) {
                if (DebugFlags.verboseCharsetLog) {
                    Logger.debug("GroupCursor", " ==> " + remove_item);
                }
                if (resultPos < remove_item) {
                    break;
                }

                resultPos++;
            }
        }

        if (DebugFlags.verboseCharsetLog) {
            Logger.debug("GroupCursor", "return startPos>" + resultPos);
        }

        return resultPos;
    }

    @Override
    public void close() {
        // Closes the wrapped cursor first, then empties every lookup table.
        super.close();

        if (DebugFlags.verboseCharsetLog) {
        }

        Logger.debug("GroupCursor", "Close all member data");

        clearCache(messageIdToPosition);
        clearCache(deletedMessages);
        clearCache(groupAccountIdToPosition);
        clearCache(groupDataList);

        if (removedGroups != null && removedGroups.records != null) {
            removedGroups.records.clear();
        }
    }

    private String substringSafe(String string, int start, int end) {
        // A null or empty string gives "" instead of throwing.
        return TextUtils.isEmpty(string) ? "" : string.substring(start, end);
    }

    private String getAccountIdFromKey(String key) {
        return substringSafe(key, 0, 1);
    }

    private String getGroupIdFromKey(String key) {
        return substringSafe(key, 1, 32);
    }

    private void logState() {

        // Runs only with verbose logging enabled.
        if (!DebugFlags.verboseCharsetLog) {
            return;
        }

        final Set<String> keys = groupAccountIdToPosition.keySet();

        Logger.warn("GroupCursor", "\n== mGroupAccountIdToPositionMap ==");
        for (String key : keys) {
            final String accountId = getAccountIdFromKey(key);
            final String groupId = getGroupIdFromKey(key);
            final Integer positionObj = groupAccountIdToPosition.get(key);

            if (null != positionObj) {
                final int position = positionObj;
                Logger.info("GroupCursor", "Group: " + groupId + " accountId: "
                    + accountId + " groupPosition: " + position);
            } else {
                Logger.warn("GroupCursor", "Group: " + groupId + " accountId: " + accountId
                    + " groupPosition not found");
            }
        }

        Logger.warn("GroupCursor", "\n\n== mMessageIdToPositionMap ==");

        final int readDefaulrCacheDataSize = messageIdToPosition.size();

        if (readDefaulrCacheDataSize > 0) {

            long messageId;
            GroupChildPosition positionPair;

            for (int i = 0; i < readDefaulrCacheDataSize; i++) {
                messageId = messageIdToPosition.keyAt(i);
                positionPair = messageIdToPosition.valueAt(i);
                String output = String.format(Locale.US, " PositionPair msgId: %4d ==> %s",
                        messageId, positionPair.toString());
                Logger.debug("GroupCursor", output);
            }
        }

        Logger.warn("GroupCursor", "\n\n== mMailGroupDataList ==");

        for (MailGroupData group : groupDataList) {
            Logger.debug("GroupCursor", group.toString());
        }
    }

    private void clearCache(ListResult<?> data) {
        if (data != null) {
            data.clear();
        }
    }

    private void clearCache(HashMap<?, ?> data) {
        if (data != null) {
            data.clear();
        }
    }

    private void clearCache(ArrayList<?> data) {
        if (data != null) {
            data.clear();
        }
    }

    public int getVisibleCount() {
        // Counts the wrapped cursor's rows left after removals. This is a row count, not a group
        // count.
        return cursor.getCount() - removedGroups.getTotalRemovedCount();
    }

    @Override
    public int getType(int column) {
        // Delegates to the wrapped cursor, which onMove left on the current group's head row.
        return cursor.getType(column);
    }
}
