/*
 * Represents a mail message row from the mail content provider as a lightweight in-memory object,
 * and holds static queries over the messages and parts tables. Instances carry ids, a retry count
 * and mailbox links. They are parceled field by field in a fixed order that readFromParcel
 * mirrors, and compare equal only by a positive row id. Attachments go in a lazily created list,
 * with the primary part recorded as an index into it. The static helpers find messages to send,
 * load one message by id, list or delete attachment parts not yet downloaded, and reset retry
 * counts in the trash mailbox.
 */
package com.htc.android.mail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.provider.MailProviderContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MailMessage
    implements Parcelable, Serializable
{
    /**
     * Builds the shared WHERE clause for attachment parts that have a file name, a _flags value of
     * exactly 4, no stored file path and a content type other than
     * AttachmentType.CONTENT_TYPE_DEFAULT. Callers append their own " AND ..." filters, so the
     * clause has to end on a complete condition.
     */
    private static StringBuilder buildUndownloadSelection()
    {
        StringBuilder where = new StringBuilder();
        where.append(" _filename <> ''")
             .append(" AND (_flags = ").append(4).append(")")
             .append(" AND (_filepath IS NULL OR _filepath = '')")
             .append(" AND _contenttype <> '").append(AttachmentType.CONTENT_TYPE_DEFAULT).append("'");
        return where;
    }
    
    /**
     * Counts the message's remaining named attachment parts whose content type is not the default
     * one. When none are left, it sets the message's _incAttachment column to 0. It is called only
     * after deleteUndownloadAttachments has removed at least one row.
     */
    private static void clearIncAttachmentFlag(Context context, long id)
    {
        Cursor cursor = null;
        try
        {
            StringBuilder where = new StringBuilder();
            where.append(" _filename <> '' AND _message = ?")
                 .append(" AND _contenttype <> '").append(AttachmentType.CONTENT_TYPE_DEFAULT).append("'");
            cursor = context.getContentResolver().query(MailProviderContract.parts, new String[]{ "count(*)"}, where.toString(),
                    new String[] { String.valueOf(id) }, null);
            // A count(*) query yields one row, so a null cursor or an empty result simply leaves
            // the flag untouched.
            if (cursor != null && cursor.moveToNext())
            {
                int count = cursor.getInt(0);
                if (count == 0)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("_incAttachment", 0);
                    context.getContentResolver().update(MailProviderContract.messages, cv, "_id = ?", 
                            new String[]{ String.valueOf(id)});
                }
            }

        } finally
        {
            // Runs even if the update throws, so the count cursor is always released.
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Setter for account Id
     *
     * @param id content provider account id
     */
    public void setAccountId(long id)
    {
        this.accountId = id;
    }
    
    /**
     * Setter for Mail From
     *
     * @param sendFrom
     */
    public void setSender(String sendFrom)
    {
        this.sender = sendFrom;
    }
    
    /**
     * Setter for Mail Subject
     *
     * @param subject
     */
    public void setGroup(String group)
    {
        this.groupId = group;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    /**
     * Setter for content provider mailbox ID
     *
     * @param id
     */
    public void setMailboxId(long id)
    {
        this.mailboxId = id;
    }
    
    /**
     * Set Unique Identifier
     *
     * @param uuid
     */
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }
    
    /**
     * Looks the account up through AccountPool on every call. An unknown or unset accountId
     * (default -1) ends in an Error rather than a null return, so callers never receive null from
     * here.
     */
    public Account getAccount(Context context)
    {
        Account account = AccountPool.AccountLookup.getAccountById(context, this.accountId);
        if (account == null)
        {
            throw new Error("account is null");
        }
        return account;
    }
    
    /**
     * Setter for Flags
     *
     * @param flags
     */
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    /**
     * Getter for Flags
     *
     * @return int Flags
     */
    public int getFlags()
    {
        return this.flags;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return this.count;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return this.status;
    }
    
    /**
     * Only the first call has any effect. The part is appended to the attachment list and its
     * index is stored; with two attachments already present, primaryIndex becomes 2. Later calls
     * are ignored, and until one call succeeds getPrimaryPart returns null.
     */
    public void addPrimaryPart(MailDataBean part)
    {
        if (primaryIndex == -1)
        {
            addAttachment(part);
            primaryIndex = getAttachmentCount() - 1;
        }
    }

    public MailDataBean getPrimaryPart()
    {
        return getAttachment(primaryIndex);
    }
    
    public void addAttachment(MailDataBean bean)
    {
        if (attachments == null)
        {
            attachments = new ArrayList<MailDataBean>();
        }
        
        attachments.add(bean);
    }
    
    /**
     * Returns null instead of throwing when the list is missing or the index is outside 0..size-1.
     * getPrimaryPart relies on this while primaryIndex is still -1.
     */
    public MailDataBean getAttachment(int index)
    {
        MailDataBean part = null;
        if (attachments != null && index >= 0 && index < attachments.size())
        {
            part = attachments.get(index);
        }
        return part;
    }

    public int getAttachmentCount()
    {
        int count = 0;
        if (attachments != null) count = attachments.size();
        return count;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Writes only nine values: id, subject, messageId, mailboxId, type, accountId, sender,
     * retryCount and searchFromMailboxId. readFromParcel must read them back in the same order and
     * with the same types. Attachments, flags, status, count, groupId and uuid are not carried, so
     * after unparceling they hold their field initializer values.
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1)
    {
        dest.writeLong(id);
        dest.writeString(subject);
        dest.writeString(messageId);
        dest.writeLong(mailboxId);
        dest.writeInt(type);
        dest.writeLong(accountId);
        dest.writeString(sender);
        dest.writeInt(retryCount);
        dest.writeLong(searchFromMailboxId);
    }

    public void readFromParcel(Parcel source)
    {
        id = source.readLong();
        subject = source.readString();
        messageId = source.readString();
        mailboxId = source.readLong();
        type = source.readInt();
        accountId = source.readLong();
        sender = source.readString();
        retryCount = source.readInt();
        searchFromMailboxId = source.readLong();
    }

    /**
     * Parcelable requires a public static field named exactly CREATOR so that Parcel can rebuild
     * MailMessage instances.
     */
    public static final Parcelable.Creator<MailMessage> CREATOR = new MailMessageCreator();

    @Override
    public boolean equals(Object obj)
    {
        if( obj == this )
        {
            return true;
        }
        if( !(obj instanceof MailMessage) )
        {
                return false;
        }
        MailMessage other = (MailMessage)obj;
        // Messages without a positive id never equal another object, so two unsaved messages with
        // id 0 are unequal, although a reference still equals itself through the check above.
        if (this.id <= 0 || other.id <= 0)
        {
            return false;
        }
        if (this.id == other.id)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does; for example, id 5 hashes to
        // 5. Because only id is used, equal messages share a hash.
        return (int)(id ^ (id>>>32));
    }

    /**
     * Restores _retryCount to the device maximum for the account's trash-mailbox messages whose
     * retries are used up (<= 0) and that are marked _del = '-1' and _done = 1. It updates through
     * the noNotifyMessages URI and returns the number of rows changed, or 0 when the account has
     * no trash mailbox. act must not be null.
     */
    public static int resetRetryCount(Context context, Account act)
    {
        int updateCount = 0;
        if(DebugFlags.debugLog) Logger.verbose("MailMessage", "resetRetryCount, List>" + context + ", " + act);
        ContentValues values = new ContentValues();
        values.put("_retryCount", DeviceUtils.getMaxRetryCount(context));
        Mailbox mailbox = act.getTrashMailbox();
        if (mailbox != null)
        {
            updateCount = context.getContentResolver().update(
                MailProviderContract.noNotifyMessages, 
                values,
                "_account = ? AND _mailboxId = ? AND _del = '-1' AND _done = 1 AND _retryCount <= 0",
                new String[] { String.valueOf(act.getAccountId()),
                               String.valueOf(mailbox.getMailboxId()) });
        }
        else
        {
            if (DebugFlags.debugLog) {
                Logger.debug("MailMessage", "resetOutboxMessagesRetryCount>>getMailbox is null");
            }
        }
        return updateCount;
    }

    /**
     * Deletes the not-yet-downloaded attachment parts of one message. When any were removed, it
     * clears the message's attachment flag if no named attachments remain. An id of 0 or below
     * does nothing and returns 0. The id is appended straight into the WHERE clause because it is
     * a long.
     */
    public static int deleteUndownloadAttachments(Context context, long id)
    {
        if(DebugFlags.debugLog) Logger.verbose("MailMessage", "deleteUndownloadAttachments>" + context + ", " + id);
        int row = 0;
        if (id > 0)
        {
            StringBuilder where = buildUndownloadSelection();
            where.append(" AND _message = ")
                 .append(id);
            row = context.getContentResolver().delete(MailProviderContract.parts, where.toString(), null);
            if (row > 0)
            {
                clearIncAttachmentFlag(context, id);
            }
        }
        
        return row;
    }

    /**
     * Maps each not-yet-downloaded attachment part id to its owning message id, optionally
     * narrowed by account and by message. An accountId of 0, a negative accountId or
     * Long.MAX_VALUE disables the account filter, and a messageId of 0 or below disables the
     * message filter. Returns null rather than an empty map when nothing matches or the query
     * fails.
     */
    public static HashMap<Long, Long> getUndownloadForwards(Context context, long accountId, long messageId)
    {
        HashMap<Long, Long> output = null;
        Cursor cursor = null;
        if(DebugFlags.debugLog) Logger.verbose("MailMessage", "getUndownloadForwards>" + context + ", " + accountId + ", " + messageId);
        try
        {
            StringBuilder where = buildUndownloadSelection();
            ArrayList<String> argsList = new ArrayList<String>();
            if (accountId > 0 && accountId != Long.MAX_VALUE)
            {
                where.append(" AND _account = ?");
                argsList.add(String.valueOf(accountId));
            }
            if (messageId > 0)
            {
                where.append(" AND _message = ?");
                argsList.add(String.valueOf(messageId));
            }
            // Arguments are added in step with their placeholders, so with both filters active
            // args is {accountId, messageId} in that order.
            String[] args = argsList.toArray(new String[0]);
            cursor = context.getContentResolver().query(MailProviderContract.parts,  
                new String[] { "_id"
                             , "_message" },
                where.toString(),
                args,
                null);
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    long attachmentId = cursor.getLong(0);
                    long messageKey = cursor.getLong(1);
                    // Rows with a non-positive part or message id are skipped, so they never reach
                    // the map.
                    if (attachmentId > 0 && messageKey > 0)
                    {
                        if (output == null) output = new HashMap<Long, Long>();
                        output.put(attachmentId, messageKey);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Query errors are only printed; the method then returns whatever was collected so
            // far, possibly null.
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }
        return output;
    }

    /**
     * Lists the account's messages matched by Account.getSqlWhereForSendingMail, newest _id first,
     * as bare instances holding only id, accountId and retryCount. Returns null when either
     * argument is null, when nothing matches or when the query fails.
     */
    public static ArrayList<MailMessage> getOutboxMessages(
        Context context,
        Account act)
    {
        if (DebugFlags.debugLog) Logger.verbose("MailMessage", "getOutboxMessages>" + context + ", " + act);
        ArrayList<MailMessage> messages = null;

        if (context != null && act != null)
        {
            Cursor c = null;
            try
            {
                StringBuilder where = new StringBuilder();
                where.append(act.getSqlWhereForSendingMail(context));
                c = context.getContentResolver().query(MailProviderContract.messages,
                        new String[] { "_id",
                            "_account",
                            "_retryCount" },
                        where.toString(), null, "_id desc");

                if (c != null)
                {
                    while (c.moveToNext())
                    {
                        long id = c.getLong(0);
                        long accountId = c.getLong(1);
                        int retryCount = c.getInt(2);

                        // Subject and messageId are left null, since only three columns are
                        // queried.
                        MailMessage message = new MailMessage(id, null, null, retryCount);
                        message.setAccountId(accountId);

                        if (messages == null)
                        {
                            messages = new ArrayList<MailMessage>();
                        }
                        messages.add(message);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                    c = null;
                }
            }
        }
        return messages;
    }

    /**
     * Loads a single message by row id, together with its account, retry count, uid, mailbox and
     * searchFromMailboxId. Returns null for a null context, a missing row or a failed query. If
     * several rows were returned, the last one read would be kept.
     */
    public static MailMessage getMessageById(Context context, long id)
    {
        if(DebugFlags.debugLog) Logger.verbose("MailMessage", "getMessageById>" + context + ", " + id);
        MailMessage message = null;
        if (context == null)
        {
            return message;
        }

        Cursor cursor = null;
        try
        {
            // Retrieve message details
            cursor = context.getContentResolver().query(MailProviderContract.messages,
                    new String[] { "_account", 
                                   "_retryCount",
                                   "_uid",
                                   "_mailboxId",
                                   "_searchFromMailboxId"},
                    "_id = ?", new String[] { String.valueOf(id) }, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    long accountId = cursor.getLong(0);
                    int retryCount = cursor.getInt(1);
                    String uid = cursor.getString(2);
                    long mailboxId = cursor.getLong(3);
                    long searchFromMailboxId = cursor.getLong(4);
                    // The six-argument constructor stores the uid column in the subject field.
                    message = new MailMessage(accountId, id, uid, mailboxId, searchFromMailboxId, retryCount);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            }
        }

        return message;
    }
    
    /**
     * Construct empty object
     */
    public MailMessage() {}

    public MailMessage(long id)
    {
        this.id = id;
    }
    
    public MailMessage(long id, String subject, String messageId)
    {
        this.id = id;
        this.subject = subject;
        this.messageId = messageId;
    }
    
    public MailMessage(long id, String subject, String messageId, int retryCount)
    {
        this.id = id;
        this.subject = subject;
        this.messageId = messageId;
        this.retryCount = retryCount;
    }

    /**
     * Takes the account id first and the message id second, the reverse of the three-argument
     * constructor below. The uid is kept in subject.
     */
    public MailMessage(long aId, long id, String uid, long mId, long searchFmId, int retries)
    {
        this.accountId = aId;
        this.id = id;
        this.subject = uid;
        this.mailboxId = mId;
        this.searchFromMailboxId = searchFmId;
        this.retryCount = retries;
    }
    
    /**
     * Takes the message id first and the account id second, and keeps the uid in sender.
     */
    public MailMessage(long id, long aId, String uid)
    {
        this.id = id;
        this.accountId = aId;
        this.sender = uid;
    }
    
    /**
     * Rebuilds an instance from a parcel written by writeToParcel. The field initializers run
     * first, so values that are not parceled keep their defaults.
     */
    private MailMessage(Parcel source)
    {
        readFromParcel(source);
    }

    public String subject = null;
    public String messageId = null;
    public long id;
    /**
     * -1 means no mailbox has been set.
     */
    public long mailboxId = -1;
    public int type = 0;
    public long accountId = -1;
    public String sender = null;
    /** The conversation (group) the mail belongs to. */
    public String groupId = null;
    public String uuid = DebugFlags.getDefaultCharset();
    private ArrayList<MailDataBean> attachments = null;
    /**
     * Index into attachments of the primary part; it stays -1 until addPrimaryPart runs.
     */
    private int primaryIndex = -1;
    
    public int retryCount = 0;

    private int flags = 0;
    private int status = 0;
    private int count = 0;
    /**
     * When positive, getMailbox uses it in preference to mailboxId.
     */
    private long searchFromMailboxId = -1;
    
    public long getSearchFromMailboxId()
    {
    	return searchFromMailboxId;
    }
    
    /**
     * Uses searchFromMailboxId when it is positive, otherwise mailboxId; for example,
     * searchFromMailboxId 7 with mailboxId 3 looks up 7. acc must not be null.
     */
    public Mailbox getMailbox(Account acc)
    {
    	return searchFromMailboxId > 0 ?
    			acc.getMailboxById(searchFromMailboxId) : acc.getMailboxById(mailboxId);
    }
}
