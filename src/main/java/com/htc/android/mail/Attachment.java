/*
 * Models one mail attachment row and gathers the work done on it: reading part rows from the mail
 * provider into Attachment objects, deriving download status from the file on disk, starting or
 * cancelling downloads, opening or copying the file, building thumbnails and updating flag and
 * retry columns. The nested AsyncTask classes query the provider in doInBackground and report to a
 * MailRequestHandler held through a WeakReference, so a handler that has been collected simply
 * gets no callback. Within this class, fromCursor is the only place that builds an Attachment, and
 * listFromCursor, queryAttachments and the single-row task all go through it. getAttachments must
 * run setMessageInfos before setFetchCommandInfos, because the second reads the uid and mailboxId
 * the first fills in.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.AttachmentIconMap;
import com.htc.android.mail.util.BackgroundHandler;
import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.StorageControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

public class Attachment
        implements Serializable {
    /**
     * fromCursor assigns unDownloaded, downloaded or missing from the stored path and the file on
     * disk, and startDownload assigns downloading.
     */
    public enum AttachmentStatus {
        unDownloaded,
        downloading,
        downloaded,
        missing,
        available;
    }

    /**
     * Checks off the main thread that one attachment can be downloaded (message row found, enough
     * storage, network up), then starts the download from onPostExecute on the main thread.
     * doInBackground reads the message's mailbox id, uid and read size into fields that
     * handleDownloadResult later passes to startDownload, so those fields hold real values only
     * after checkDownloadable has returned true.
     */
    public static class DownloadAttachTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private Account account;
        private ArrayList<Attachment> attachments;
        private Attachment attachment;
        private int index;
        private WeakReference<Handler> handler;
        private long messageId;
        /**
         * messageId comes from the constructor; mailboxId, uid and readTotalSize are written by
         * checkDownloadable on the worker thread and read back in handleDownloadResult.
         */
        private long mailboxId;
        private String uid;
        private int readTotalSize;
        private MailServiceBase service;
        private ICaller caller;

        /**
         * index is the attachment's position in the list, not its part id; it picks the attachment
         * here and is later passed to startDownload, which indexes the same list with it. Only the
         * application context is kept, so the task does not hold on to the caller's Activity.
         */
        public DownloadAttachTask(Context context, long messageId, int index, Account account, ArrayList<Attachment> attachments, WeakReference<Handler> handler, MailServiceBase service, ICaller caller)
        {
            this.context = context.getApplicationContext();
            this.messageId = messageId;
            this.account = account;
            this.attachments = attachments;
            this.index = index;
            // The list must already contain index, or get throws IndexOutOfBoundsException while
            // the task is being built.
            this.attachment = this.attachments.get(index);
            this.handler = handler;
            this.service = service;
            this.caller = caller;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "DownloadAttachTask,doInBackground");
            }
            boolean result = false;

            result = checkDownloadable();

            return result;
        }

        @Override
        protected void onCancelled(Boolean result) {
            handleCancel(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleDownloadResult(result);
        }

        /**
         * Runs on the main thread through onPostExecute; only a true result from checkDownloadable
         * leads to startDownload, which receives the list position index as its specifyAttachId
         * argument.
         */
        protected void handleDownloadResult(Boolean result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "DownloadAttachTask,onPostExecute result " + result);
            }
            if(result)
            {
                startDownload(account, messageId, mailboxId, uid, readTotalSize,attachments, index, handler, service, caller);
            }
        }

        protected void handleCancel(Boolean result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "DownloadAttachTask,onCancelled result " + result);
            }
        }

        /**
         * Returns true only when the attachment and handler reference are non-null, the message
         * row is found, the handler is still alive, storage is sufficient and the network is up. A
         * missing message row only logs. Example: a large attachment on a full device makes the
         * storage check return -2, so status returns to unDownloaded, the indicator icon is reset
         * and dialog 1001 is shown; with storage available but no network, dialog 2001 is shown
         * instead.
         */
        private boolean checkDownloadable()
        {
            boolean result = false;
             if (attachment != null && handler != null)
            {
                String[] messageCols = {"_mailboxId", "_uid", "_readtotalsize"};
                // The message id is concatenated into the selection as a plain number; the cursor
                // returns the three columns named in messageCols.
                String where= "_id=" + messageId;
                Cursor messageCursor = context.getContentResolver().query(
                        MailProviderContract.messages,
                        messageCols,
                        where,
                        null,
                        null);
                if(messageCursor == null)
                {
                     if(MailSettings.debugLog)
                     {
                         Logger.debug("Attachment", "messageCursor null>");
                     }
                }
                else
                {
                    if(messageCursor.moveToFirst())
                    {
                        mailboxId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_mailboxId"));
                        uid = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_uid"));
                        readTotalSize = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_readtotalsize"));
                        // The cursor is closed as soon as the three values are copied, before the
                        // storage and network checks run.
                        if( messageCursor != null && !messageCursor.isClosed() )
                        {
                            messageCursor.close();
                        }

                        long fileSize = 0;
                        try
                        {
                            // Converts the stored long through its string form; the catch only
                            // logs and leaves fileSize at 0 for the storage check.
                            fileSize = Long.parseLong(String.valueOf(attachment.fileSize));
                        }
                        catch (NumberFormatException e)
                        {
                            Logger.debug("Attachment","NumberFormatException occurs in parseInt(fileSize) : "+e);
                        }
                        // handler is a WeakReference; if the handler has been collected the method
                        // returns false without changing the attachment or the UI.
                        MailRequestHandler threadhandler = (MailRequestHandler)handler.get();

                        if( threadhandler != null )
                        {
                            // -2: not enough storage for the download
                            if(StorageControl.checkAvailableToDownloadFile(context, account.getId(), account.getStoragePreference(), fileSize) == -2)
                            {
                                attachment.status = AttachmentStatus.unDownloaded;
                                threadhandler.setAttachmentIndicatorIcon(attachment.partId, null);
                                threadhandler.showDialog(1001, null);
                            }
                            else
                            {
                                // When offline, an attachment already marked missing keeps that
                                // status and its icon, while any other status is reset to
                                // unDownloaded; dialog 2001 is shown in both cases.
                                if(!MailUtils.isNetworkAvailable(context))
                                {
                                    if (attachment.status != AttachmentStatus.missing)
                                    {
                                        attachment.status = AttachmentStatus.unDownloaded;
                                        threadhandler.setAttachmentIndicatorIcon(attachment.partId, null);
                                    }
                                    threadhandler.showDialog(2001, null);
                                }
                                else
                                {
                                    result = true;
                                }
                            }

                        }
                    }
                    else
                    {
                         if(MailSettings.debugLog)
                         {
                             Logger.debug("Attachment", "messageCursor move first fail>");
                         }
                         messageCursor.close();
                    }
               }
            }
            return result;
        }
    }

    /**
     * Loads every part of one message in the background and, on the main thread, opens the first
     * part if it is already downloaded, or otherwise opens the message detail screen on its
     * attachment fragment. The Activity is held weakly, so nothing is shown once it has been
     * collected.
     */
    public static class OpenDownloadedAttachmentTask extends AsyncTask<Void, Void, ArrayList<Attachment>>
    {
        private Context context;
        private long messageId;
        private ReadScreenUtil.MessageData messageData;
        private Account account;
        private WeakReference<Handler> handler;
        private WeakReference<Activity> activityRef;

        public OpenDownloadedAttachmentTask(Context context, long messageId, WeakReference<Activity> activityRef, ReadScreenUtil.MessageData messageData, Account account, WeakReference<Handler> handler)
        {
            this.context = context.getApplicationContext();
            this.messageId = messageId;
            this.activityRef = activityRef;
            this.messageData = messageData;
            this.account = account;
            this.handler = handler;
        }

        @Override
        protected ArrayList<Attachment> doInBackground(Void... params) {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "OpenDownloadedAttachmentTask,doInBackGround");
            }

            Cursor attachCursor = DateFormatter.queryParts(context, MailProviderContract.attachmentFileColumns,messageId);
            // listFromCursor returns an empty list rather than null, so openFirstAttachment can
            // read result.size() without a null check even when the query produced no cursor.
            ArrayList<Attachment> attachments = listFromCursor(context,attachCursor, account.getProtocol(),Long.toString(messageId));
            if( attachCursor != null && !attachCursor.isClosed() )
            {
                attachCursor.close();
            }

            return attachments;
        }

        @Override
        protected void onCancelled(ArrayList<Attachment> result) {
            handleCancel(result);
        }

        @Override
        protected void onPostExecute(ArrayList<Attachment> result) {
            openFirstAttachment(result);
        }

        /**
         * Only the first part in query order is considered. An empty list means the message has no
         * parts any more and is reported with a toast. A downloaded first part is opened through
         * openAttachment, with the account protocol passed in the storagePriority position, and
         * its success notification is cleared.
         */
        protected void openFirstAttachment(ArrayList<Attachment> result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "OpenDownloadedAttachmentTask,onPostExecute");
            }
            if( activityRef != null )
            {
                Activity activity = activityRef.get();
                if( activity != null )
                {
                    if( result.size() == 0 )
                    {
                        Toast.makeText( context, R.string.email_no_longer_available, Toast.LENGTH_LONG).show();
                    }
                    else if( 0 < result.size() )
                    {
                        Attachment attachment = result.get( 0 );
                        if( attachment.status == AttachmentStatus.downloaded )
                        {
                            openAttachment(activity, 0, result, account.getProtocol(), handler);
                            AttachmentNotification.clearSuccessNotificationInLine(context, attachment.partId);
                        }
                        else
                        {
                            ReadScreenUtil.openDetailScreen(context, activityRef, messageData, account, "fragment_attachment");
                        }
                    }
                }
            }
        }

        protected void handleCancel(ArrayList<Attachment> result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "OpenDownloadedAttachmentTask,onCancelled");
            }
        }
    }

    /**
     * Queries all parts of one message and delivers the list through onAttachQueryComplete. That
     * callback is invoked inside doInBackground, so it runs on the worker thread and not on the
     * main thread; onPostExecute only logs.
     */
    public static class AttachmentQueryTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private long messageId;
        private WeakReference<Handler> handler;
        private int protocol;
        public AttachmentQueryTask(Context context, long messageId, int protocol, WeakReference<Handler> handler)
        {
            this.context = context.getApplicationContext();
            this.messageId = messageId;
            this.protocol = protocol;
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "AttachmentQueryTask,doInBackground");
            }

            ArrayList<Attachment> attachments = null;

            Cursor attachCursor = DateFormatter.queryParts(context, MailProviderContract.attachmentFileColumns,messageId);
            // The message id is passed as a string because Attachment.messageId is stored as text.
            attachments = Attachment.listFromCursor(context,attachCursor, protocol, Long.toString(messageId));
            if( attachCursor != null && !attachCursor.isClosed() )
            {
                attachCursor.close();
            }

            if( handler != null )
            {
                MailRequestHandler threadhandler = (MailRequestHandler)handler.get();
                if( threadhandler != null )
                {
                    threadhandler.onAttachQueryComplete(attachments);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
             handleCancel(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        protected void handleResult(Void result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "AttachmentQueryTask,onPostExecute");
            }
        }

        protected void handleCancel(Void result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "AttachmentQueryTask,onCancelled");
            }
        }

    }

    /**
     * Re-reads one part row by id, swaps the fresh object into the shared list entry with the same
     * partId and asks the handler to redraw the list; both the swap and updateAttachListItemUI
     * happen on the worker thread. Once done, a downloaded part with a path shows a toast naming
     * where it was saved.
     */
    public static class SingleAttachmentQueryTask extends AsyncTask<Void, Void, Attachment>
    {
        private Context context;
        private long messageId;
        private long attachId;
        private WeakReference<Handler> handler;
        private int protocol;
        private ArrayList<Attachment> attachments;


        public SingleAttachmentQueryTask(Context context, long messageId, long attachId, int protocol, ArrayList<Attachment> attachments, WeakReference<Handler> handler)
        {
            this.context = context.getApplicationContext();
            this.messageId = messageId;
            this.attachId = attachId;
            this.protocol = protocol;
            this.attachments = attachments;
            this.handler = handler;
        }

        @Override
        protected Attachment doInBackground(Void... params) {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SingleAttachmentQueryTask,doInBackground");
            }
            Attachment attach = null;
             String where = "_id=?";
             String[] selectionArgs = {String.valueOf(attachId)};
            Cursor attachCursor = context.getContentResolver().query(
                    MailProviderContract.parts,
                    MailProviderContract.attachmentFileColumns,
                    where,
                    selectionArgs,
                    null);
            if(attachCursor == null)
            {
                 if(MailSettings.debugLog)
                 {
                     Logger.debug("Attachment", "attachCursor null>");
                 }
            }
            else
            {
               if(attachCursor.moveToFirst())
               {

                   // The fresh object is built with isFromServer false, whatever the entry it
                   // replaces had.
                   attach = fromCursor(context,attachCursor, protocol, false, Long.toString(messageId));
               }
                if( attachCursor != null && !attachCursor.isClosed() )
                {
                    attachCursor.close();
                }

               if( attach!= null )
               {
                   // replace the matching entry with the fresh one
                   for(short m = 0; m < attachments.size();m++)
                   {
                       // Only the first entry with a matching partId is replaced; if none matches,
                       // the list is unchanged but the UI is still asked to refresh.
                       if(attachments.get(m).partId ==attach.partId)
                       {
                           attachments.set(m, attach);
                           break;
                       }
                   }
                   MailRequestHandler threadhandler = (MailRequestHandler)handler.get();
                   if( threadhandler != null )
                   {
                       threadhandler.updateAttachListItemUI(attachments);
                   }
               }
            }
            return attach;
        }

         @Override
        protected void onCancelled(Attachment attach) {
             handleCancel(attach);
        }

        @Override
        protected void onPostExecute(Attachment attach) {
            showAttachment(attach);
        }

         protected void showAttachment(Attachment attach)
         {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SingleAttachmentQueryTask,onPostExecute");
            }
             if(attach != null)
             {
                 // The toast needs both a downloaded status and a non-empty path, since
                 // getSaveLocationLabel classifies the location by that path.
                 if(attach.status == AttachmentStatus.downloaded && !TextUtils.isEmpty(attach.filePath))
                         showSaveLocationToast(context, attach);
             }

         }

         protected void handleCancel(Attachment attach)
         {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SingleAttachmentQueryTask,onCancelled");
            }
         }

    }

    /**
     * Copies an attachment to phone storage through saveToExternal in the background and, when the
     * copy succeeded, asks the handler to play it at the same list position on the main thread.
     */
    public static class SaveToExternalTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private Attachment attachment;
        private int position;
        private WeakReference<Handler> handler;

        public SaveToExternalTask(Context context, Attachment attachment, int position, WeakReference<Handler> handler)
        {
            this.context = context.getApplicationContext();
            this.attachment = attachment;
            this.position = position;
            this.handler = handler;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SaveToExternalTask,doInBackground");
            }

            // The copy, the sync and the provider update all run on the worker thread.
            return saveToExternal(context, attachment, handler,false);
        }

        @Override
        protected void onCancelled(Boolean result) {
             handleCancel(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            playAfterSave(result);
        }

        protected void playAfterSave(Boolean result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SaveToExternalTask,onPostExecute result "+ result);
            }
            if(result)
            {
                MailRequestHandler threadhandler = (MailRequestHandler)handler.get();
                if( threadhandler != null )
                {
                    threadhandler.playMedia(attachment, position);
                }
            }
        }

        protected void handleCancel(Boolean result)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment", "SaveToExternalTask,onCancelled result "+ result);
            }
        }

    }

    public String uriString;
    public String mimeType;
    public String fileName;
    /**
     * Size from the part row; fromCursor replaces it with the on-disk length when the file exists
     * and the two differ, except when the disk length is 0.
     */
    public long fileSize;
    /**
     * Starts equal to fileSize in fromCursor and becomes the on-disk length whenever the file
     * exists, so it can be 0 for an empty file while fileSize keeps the stored value.
     */
    public long actualSize;
    public int defaultFlags = StorageType.PHONE_STORAGE;
    /**
     * Bits read from the _flags column; hasTooLargeFlag tests 0x2, hasXDaysFlag 0x4 and
     * hasExtendedXDaysFlag 0x20.
     */
    public int flags = 0;
    /**
     * Null until fromCursor or another method assigns it.
     */
    public AttachmentStatus status;
    /**
     * Raw text of cursor column 8; setMessageInfos also parses it as a slash-separated reference
     * when it has three parts and a numeric first part.
     */
    public String storageType;
    public String filePath;
    public long accountId = -1;
    /**
     * The message row id kept as a decimal string; startDownload, removeDownloadRequest and
     * setMessageInfos call Long.parseLong on it, so it must hold a number before they run.
     */
    public String messageId;
    public String sizeText;
    public String contentLocation;
    public String contentEncoding;
    public long partId;
    public String description;
    public String subject;
    /**
     * View that shows this part's icon; the thumbnail and media-type setters tag it with this
     * object before asking the handler to refresh.
     */
    public View indicatorView;
    public Drawable thumbnail;
    /**
     * Pending request from Account.createDownloadRequest when the account downloads by itself; for
     * batch protocols one request is shared by every attachment of the message, and
     * removeDownloadRequest clears it after removing it.
     */
    public Request request;
    public String partName;
    public boolean isReadOnly;
    /**
     * Read once when the class loads, so later changes to MailSettings.debugLog do not change
     * deleteAttachThumb logging.
     */
    static boolean logEnabled = MailSettings.debugLog;
    /**
     * Chooses between account-driven and service-driven downloads in startDownload and
     * removeDownloadRequest, and selects the part URI in saveToExternal.
     */
    public boolean isFromServer;
    public String pathLabel;
    public int retryCount = 0;
    /**
     * -1 until setMediaType stores the icon id from AttachmentIconMap.
     */
    public int mediaType = -1;
    public int displayIndex;
    public int thumbnailSize = -1;
    /**
     * uid and mailboxId are filled by setMessageInfos, from the message row or from storageType,
     * and are then passed to createDownloadRequest.
     */
    public String uid = null;
    public long mailboxId = -1;

    /**
     * Produces "fileName, filePath"; a null path prints as "null".
     */
    public String toString()
    {
        StringBuilder resultStringBuilder = new StringBuilder(fileName);
        resultStringBuilder.append(", "+filePath);
        return resultStringBuilder.toString();
    }

    /**
     * Callbacks an attachment screen supplies; openAttachmentInternal and saveToExternal cast the
     * handler reference to this type and report failures through showError with a numeric code and
     * an optional Bundle.
     */
    public static interface AttachmentListener
    {
        public abstract void openAttachment(final Attachment attachment,final int storagePriority);
        public abstract void playMedia(Attachment attachment,final int storagePriority);
        public abstract void setAttachmentIndicatorIcon(long attachId, View indicatorView);
        public abstract void showError(int errID,Bundle data);

    }



    /**
     * True when the part is not marked downloaded or has no usable path, so an attachment marked
     * downloaded with an empty path still needs a download.
     */
    public boolean needsDownload()
    {
        return (status != AttachmentStatus.downloaded || filePath == null || filePath.isEmpty());
    }

    /**
     * An exact, case-sensitive comparison, so "vcalendar" or a null mimeType counts as not
     * VCALENDAR.
     */
    public boolean isNotVCalendar()
    {
        return !"VCALENDAR".equals(mimeType);
    }

    /**
     * Deletes cached thumbnail images for an image or video part described by the cursor's current
     * row. Two names are tried, the hash of the file path and attachthumb_<message>_<id>.png; each
     * is located across storage priorities and accounts by findExistingThumbFile and deleted only
     * when it is a regular file. The cursor must contain all six named columns, because
     * getColumnIndexOrThrow throws IllegalArgumentException and only SecurityException is caught
     * here.
     */
    public static void deleteAttachThumb(Context context, Cursor c) {
        try {
            int id_column = c.getColumnIndexOrThrow("_id");
            int message_column = c.getColumnIndexOrThrow("_message");
            int mimetype_column = c.getColumnIndexOrThrow("_mimetype");
            int filename_column = c.getColumnIndexOrThrow("_filename");
            int filepath_column = c.getColumnIndexOrThrow("_filepath");
            int accountId_column = c.getColumnIndexOrThrow("_account");
            String filePath = c.getString(filepath_column);
            // Rows with a null file path are skipped entirely, including the lookup by message and
            // part id.
            if (filePath != null) {
                if (isImageOrVideo(c.getString(mimetype_column), c.getString(filename_column))) {
                    if (logEnabled) {
                        Logger.debug("Attachment", "deleteAttachThumb(Context context, Cursor c)");
                    }
                    String partUid = c.getString(id_column);
                    String messageId = c.getString(message_column);
                    long accountId = c.getLong(accountId_column);
                    String thumAttachPath = findExistingThumbFile(getThumbFileName(filePath), context, accountId);
                    if (thumAttachPath != null) {
                        if (MailSettings.verboseLog) {
                            Logger.info("Attachment", "found delete attachthumb path:" + thumAttachPath);
                        }
                        File thumbAttachFile = new File(thumAttachPath);
                        if (thumbAttachFile.isFile()) {
                            thumbAttachFile.delete();
                        }
                    }
                    // Example: message 42 and part 7 give attachthumb_42_7.png.
                    thumAttachPath = findExistingThumbFile("attachthumb_" + messageId + "_" + partUid + ".png", context, accountId);
                    if (thumAttachPath != null) {
                        if (MailSettings.verboseLog) {
                            Logger.info("Attachment", "FOTA: found delete attachthumb path:" + thumAttachPath);
                        }
                        File thumbAttachFile = new File(thumAttachPath);
                        if (thumbAttachFile.isFile()) {
                            thumbAttachFile.delete();
                        }
                    }

                }
            }
        } catch (SecurityException sce) {
            if (logEnabled) {
                Logger.info("Attachment", "Attachment.deleteAttachThumb(Context context, Cursor c) SecurityException: " + sce.getMessage());
            }
        }
    }

    /**
     * Treats a part as image or video when the MIME major type is image or video, or when the file
     * name's extension maps to the picture or video category icon. Example: "image/png" gives the
     * major type "image". A null file name returns false before the MIME type is read.
     */
    private static boolean isImageOrVideo(String mimetype , String filename) {
        if (filename != null) {
            int slashPosition = mimetype.lastIndexOf("/");
            // A slash at index 0, or no slash at all, gives a null major type, which
            // equalsIgnoreCase treats as no match.
            String subMimeType = slashPosition > 0 ? mimetype.substring(0, slashPosition) : null;
            int iconId = AttachmentIconMap.getIconForExtension(filename);

            return ("image".equalsIgnoreCase(subMimeType)	|| "video".equalsIgnoreCase(subMimeType)
                    || iconId == R.drawable.icon_category_pic || iconId == R.drawable.icon_category_video);
        }
        return false;
    }

    /**
     * Returns null when BitmapFactory cannot decode the file; opt carries the caller's decoding
     * options.
     */
    public static BitmapDrawable loadDrawable(Context context, BitmapFactory.Options opt, String attachPartPath)
    {
        BitmapDrawable drawable = null;

        Bitmap bitmp = BitmapFactory.decodeFile(attachPartPath, opt);
        if(bitmp != null)
        {
            drawable = new BitmapDrawable(context.getResources(), bitmp);
        }
        return drawable;
    }

    /**
     * Decodes a thumbnail file into this object, tags the indicator view with this object and asks
     * the handler to refresh the icon for partId; the handler is called even when decoding
     * returned null or there is no view.
     */
    void loadThumbnail(Context context, BitmapFactory.Options opt, String attachPartPath, MailRequestHandler handler)
    {
        this.thumbnail = loadDrawable(context, opt, attachPartPath);

        if(indicatorView != null)
        {
            indicatorView.setTag(this);
        }
        handler.setAttachmentIndicatorIcon(partId, indicatorView);

    }

    /**
     * Same notification sequence as loadThumbnail, but with a drawable the caller already built.
     */
    void setThumbnail(Context context,BitmapDrawable d, MailRequestHandler handler)
    {
        this.thumbnail = d;

        if(indicatorView != null)
        {
            indicatorView.setTag(this);
        }
        handler.setAttachmentIndicatorIcon(partId, indicatorView);

    }

    /**
     * Stores the icon category first so the handler sees the new mediaType when it redraws the
     * indicator.
     */
    private void setMediaType(int mediaType, MailRequestHandler handler)
    {
        this.mediaType = mediaType;

        if(indicatorView != null)
        {
            indicatorView.setTag(this);
        }
        handler.setAttachmentIndicatorIcon(partId, indicatorView);

    }

    /**
     * Builds a thumbnail of the local file sized to the standard button background: THUMB_SIZE is
     * that drawable's intrinsic height plus its top and bottom padding, e.g. 48 + 6 + 6 = 60.
     * Pictures are decoded with sampling, videos through decodeSampledBitmap with its video flag,
     * and 3D MP4 through MediaMetadataRetriever. Returns null when there is no path, the type is
     * neither picture nor video, or decoding fails.
     */
    BitmapDrawable createThumbnail(Context context, BitmapFactory.Options opt,int type)
    {
        BitmapDrawable drawable = null;

        Drawable originalBG = context.getResources().getDrawable(R.drawable.common_b_button_rest);
        Rect padding = new Rect();
        originalBG.getPadding(padding);

        int THUMB_SIZE = originalBG.getIntrinsicHeight() + padding.top + padding.bottom;



        Bitmap bitmp = null;
        if(filePath != null)
        {
            BitmapFactory.Options option = opt;

            if(type == R.drawable.icon_category_pic)
            {
                bitmp = ImageUtils.decodeSampledBitmap(filePath, THUMB_SIZE, false, option);
            }
            else if(type == R.drawable.icon_category_video)
            {

                try
                {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePath);
                    String mMimeType = retriever.extractMetadata(12);
                    // 3D-MP4 videos take a frame from the retriever instead
                    if (mMimeType != null && mMimeType.equals("video/mp4-3d"))
                    {
                        // A negative time lets the retriever return any frame it considers
                        // representative instead of one at a given timestamp.
                        Bitmap temp = retriever.getFrameAtTime(-1L);
                        bitmp  = scaleBitmap(temp,THUMB_SIZE);
                    }
                    else
                    {
                        bitmp = ImageUtils.decodeSampledBitmap(filePath, THUMB_SIZE, true , option);
                    }
                }
                catch(Exception e)
                {
                    // Any retriever failure, such as an unreadable file, only logs and leaves
                    // bitmp null, so the caller gets no thumbnail.
                    Logger.debug("Attachment","Error retrieving thumbnail.>"+e.getMessage());
                }
            }

            if(bitmp != null)
            {
                drawable = new BitmapDrawable(context.getResources(), bitmp);
            }
        }
        return drawable;
    }

    /**
     * Scales the frame by a factor from integer division, then hands the result and thumbSize to
     * ImageUtils.cropCenter. Example: a 500x300 frame with thumbSize 100 gives min(5, 3) = 3, so
     * it is scaled to 167x100 before cropping. Returns null for a null frame or when scaling or
     * cropping throws; the scaled intermediate is recycled afterwards.
     */
    public Bitmap scaleBitmap( Bitmap temp,int thumbSize )
    {
        Bitmap mScaledBitmap = null;
        Bitmap cropImg = null;
        if(temp != null)
        {
            mScaledBitmap = temp;
            try
            {
                float scaleFactor = Math.min((float)(temp.getWidth()/thumbSize), (float)(temp.getHeight()/thumbSize));
                int targetWidth = Math.round(temp.getWidth()/scaleFactor);
                int targetHeight = Math.round(temp.getHeight()/scaleFactor);
                mScaledBitmap = ImageUtils.scaleBitmap(temp, targetWidth,targetHeight);
                cropImg = ImageUtils.cropCenter(mScaledBitmap,thumbSize);
            }
            catch(Exception e)
            {
                Logger.debug("Attachment","Error retrieving thumbnail.>"+e.getMessage());
            }
            // If scaling threw, mScaledBitmap still refers to temp, so the frame passed in is the
            // bitmap recycled in that case.
            mScaledBitmap.recycle();
        }
        return cropImg;
    }

    /**
     * Looks in the given account's thumbnail directory first and falls back to the one built for
     * account id -1; returns the first existing path, or null.
     */
    public static String findExistingThumbFile(String fileName, Context context, long accountId)
    {
        String returnFileExist = searchThumbFileByAccount(fileName, context, accountId);
        if(returnFileExist == null)
        {
            returnFileExist = searchThumbFileByAccount(fileName, context, -1);
        }
        if(returnFileExist == null)
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment","searchForExistingThumbFile> such file do not exist:"+fileName);
            }
        }
        return returnFileExist;
    }

    /**
     * Tries storage priorities 0, 1 and 2 in that order and stops at the first location where the
     * file exists, so a copy at priority 0 hides copies at the others.
     */
    private static String searchThumbFileByAccount(String fileName, Context context, long accountId)
    {
        String returnFileExist  = null;
        String filePathAndName = null;
        File file = null;
        for(int i =0; i< 3;i++ )
        {
            filePathAndName = getThumbFilePath(context,accountId, null, fileName, i);
            file = new File(filePathAndName);
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment","searchForExistingThumbFileByAccount> storagePriority:"+i);
            }
            if(file.exists())
            {
                if(MailSettings.verboseLog)
                {
                    Logger.debug("Attachment","searchForExistingThumbFileByAccount> returnFileExist: " + filePathAndName+" exists already!");
                }
                returnFileExist = filePathAndName;
                break;
            }
        }
        return returnFileExist;
    }

    /**
     * Thumbnails live under the account's mail/attachthumb directory, with genDir appended as a
     * subfolder when given; StorageControl turns that directory, the name and the priority into a
     * concrete path.
     */
    static String getThumbFilePath(Context context,long accountId, String genDir, String filename, int storagePriority)
    {
        String filePath =  null;
        if(genDir == null)
        {
            genDir = MailUtils.getAccountPath(context, accountId, "mail/attachthumb");
        }
        else
        {
            genDir = MailUtils.getAccountPath(context, accountId, "mail/attachthumb")
                + File.separator + genDir;
        }

        filePath =StorageControl.getFileStoragePath(context,storagePriority,genDir, filename,true);

        return filePath;
    }


    /**
     * Looks up the icon category from the file name and stores it as mediaType, which already
     * refreshes the indicator; for pictures and videos it then posts a ThumbnailTask to the shared
     * BackgroundHandler with this object, the layout direction and the decode options. Returns at
     * once if the handler has been collected.
     */
    public void prepareThumbnail(Context context, WeakReference<Handler> handler,Boolean isRTL)
    {
        MailRequestHandler threadHandler = (MailRequestHandler)handler.get();
        if( threadHandler == null )
        {
            return;
        }

        // Decide whether to use category 'image'/'video' thumbnail
        int type = AttachmentIconMap.getIconForExtension(fileName);

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inDither = true;


        setMediaType(type,threadHandler);
        if(type == R.drawable.icon_category_pic
         || type == R.drawable.icon_category_video)
        {
            BackgroundHandler.getInstance().post(new ThumbnailTask(this, isRTL, context, option, type, threadHandler));
        }
    }


    /**
     * Maps an error code to UI: 102, 104 and 110 to 115 show the dialog whose id is in
     * attachOpenFailDialogId, while 103, 105, 106 and 109 show a toast from
     * attachOpenFailToastText and attachOpenFailToastLength. Any other code, such as 101, is
     * ignored. userData must be non-null for the listed codes and should carry the matching keys,
     * since Bundle.getInt returns 0 for a missing key.
     */
    public static void showOpenFailure(int errorCode, Bundle userData,MailRequestHandler handler)
    {
        if(handler != null)
        {

            switch(errorCode)
            {

                case 102:
                case 104:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 115:
                    handler.showDialog(userData.getInt("attachOpenFailDialogId"), userData);

                    break;
                case 103:
                case 105:
                case 106:
                case 109:
                    handler.showToast( userData.getInt( "attachOpenFailToastText" ), userData.getInt( "attachOpenFailToastLength" ) );
                    break;

            }
        }
    }

    public static String getThumbFileName(String filePath)
    {
        // The name depends only on the file path, so the same file at another path maps to a
        // different thumbnail.
        return MailUtils.getHashedName(filePath)+".png";
    }

    /**
     * Reads every row after the cursor's current position; a null cursor gives an empty list
     * rather than null.
     */
    private static ArrayList<Attachment> listFromCursor(Context context, Cursor c, int protocol , String messageId)
    {
        ArrayList<Attachment> attachList = new ArrayList<Attachment>();
        if (c != null) {
            while (c.moveToNext()) {
                Attachment attach = fromCursor(context,c, protocol,false, messageId);
                attachList.add(attach);
            }
        }
        return attachList;
    }

    /**
     * Builds one Attachment from the cursor's current row by column position, so the projection
     * must be MailProviderContract.attachmentFileColumns in this order: id, MIME type, name, path,
     * size, content location, encoding, flags, storage type, account. The stored size is
     * reconciled with the file on disk, and status is derived from the path and whether the file
     * exists. Returns null only for a null cursor.
     */
    public static Attachment fromCursor(Context context, Cursor c, int protocol, boolean isFromServer , String messageId)
    {
        Attachment attach = null;
        if (c != null) {
            attach = new Attachment();
            attach.partId = c.getLong(0);
            attach.mimeType = c.getString(1);
            attach.fileName = c.getString(2);
            attach.filePath = c.getString(3);
            attach.fileSize = c.getLong(4);
            attach.contentLocation = c.getString(5);
            attach.contentEncoding = c.getString(6);
            attach.flags= c.getInt(7);
            attach.storageType = c.getString(8);
            attach.accountId = c.getLong(9);

            attach.messageId = messageId;
            attach.isFromServer = isFromServer;

            if(attach.mediaType == R.drawable.icon_category_pic
                || attach.mediaType == R.drawable.icon_category_video)
            {

                String thumbAttachmentPathName = findExistingThumbFile(getThumbFileName(attach.filePath), context,attach.accountId);
                if(thumbAttachmentPathName != null )
                {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inDither = true;
                    attach.thumbnail = loadDrawable(context,option, thumbAttachmentPathName);
                }
            }
            boolean fileExist = false;
            boolean fileExistAndReadable = false;
            long fileLengthLocal = 0;
            long fullFileLengthSaved = 0;
            //check file real length when first update the file status
            attach.actualSize = attach.fileSize;
            if(attach.filePath != null)
            {
                File file = new File(attach.filePath);
                fileExist = file.exists();
                fileExistAndReadable =  file.canRead();
                fullFileLengthSaved = attach.fileSize;//get the attachment full length saved in DB
                fileLengthLocal = file.length();//get the attachment length in local storage
                // Example: a stored size of 2048 and an existing 1024-byte file set fileSize to
                // 1024; a stored 2048 with a 0-byte or absent file keeps fileSize at 2048, because
                // File.length() returns 0 in both cases.
                if(fileLengthLocal == 0 &&  fullFileLengthSaved > 0)
                {
                    if(MailSettings.debugLog)
                    {
                       Logger.info("Attachment", "attach file length is 0");
                    }
                }
                else if(fullFileLengthSaved != fileLengthLocal)
                {
                    if(MailSettings.debugLog)
                    {
                       Logger.error("Attachment", "encrypted fileze doesn't match"+fullFileLengthSaved + ":" + fileLengthLocal);
                    }
                    if(fileExist)
                    {
                        attach.fileSize = fileLengthLocal;
                    }
                }
                // actualSize follows the disk only when the file exists; a missing file leaves it
                // at the stored size.
                if(fileExist)
                {
                    attach.actualSize = fileLengthLocal;
                }
            }

            // Uses the possibly corrected fileSize, formatted for the device locale by Formatter.
            attach.sizeText = Formatter.formatFileSize(context, attach.fileSize);

            if(attach.filePath != null)
            {
                // With a path, existence alone decides downloaded versus missing, so an existing
                // but unreadable file still counts as downloaded; the request field is cleared in
                // both cases.
                if( fileExist )
                {
                    attach.status = AttachmentStatus.downloaded;
                }
                else if(!fileExist || !fileExistAndReadable)
                {
                    attach.status = AttachmentStatus.missing;
                }

                attach.request = null;
            }
            else
            {
                    // On an object just created here request is still null, so a row without a
                    // path becomes unDownloaded.
                    if(attach.request != null)
                    {
                        attach.status = AttachmentStatus.downloading;
                    }
                    else
                    {
                        attach.status = AttachmentStatus.unDownloaded;
                        attach.request = null;
                    }
            }


        }

        return attach;
    }


    /**
     * Wraps one attachment in a single-item list and opens index 0; if the attachment is null or
     * the activity is finishing, only a debug line is logged.
     */
    public static void openAttachment(Activity activity, Attachment attachment, int storagePriority,WeakReference<Handler> handler)
    {
        if(attachment != null &&  activity != null && !activity.isFinishing())
        {
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            attachments.add(attachment);
            Attachment.openAttachment(activity, 0,attachments,storagePriority, handler);
        }
        else
        {
            if(MailSettings.debugLog)
            {
                Logger.debug("Attachment","openAttachment() attachment is null");
            }
        }
    }

    public static void openAttachment(final Context context, int index, final ArrayList<Attachment> attachments, final int storagePriority,WeakReference<Handler> handler)
    {
        // The non-screenshot entry point; isFromScreeshot is passed as false.
        openAttachmentInternal(context, index, attachments, storagePriority, handler, false);
    }

    /**
     * Validates and classifies an attachment, then hands it to the listener. A missing name or
     * path reports 101; a plain path whose file is gone marks it missing and reports 102;
     * unsupported types report 103; a zero stored size reports dialog 2006 with code 104.
     * Otherwise calendars, SMS backups and other supported files go to playMedia, vCards to
     * MailUtils.openVCard, and zip or apk files to openAttachment when they sit in the app data
     * directory, else to playMedia.
     */
    public static void openAttachmentInternal(final Context context, int index, final ArrayList<Attachment> attachments, final int storagePriority, WeakReference<Handler> handler,
            boolean isFromScreeshot) {
        Context applicationContext = context.getApplicationContext();
        Attachment attachment = attachments.get( index );

        // The listener comes from the weak reference without a null check, so the caller must keep
        // the handler reachable for this call.
        AttachmentListener msgHandler = (AttachmentListener)handler.get();
        if ( attachment.filePath == null || attachment.fileName == null ) {
            // File is not downloaded
            attachment.status = AttachmentStatus.unDownloaded;
            msgHandler.setAttachmentIndicatorIcon(attachment.partId, null);
            msgHandler.showError(101, null);
            return;
        }

        // Paths starting with "content" or "file" are URI strings and skip the File existence
        // check; only plain paths are checked.
        if (!attachment.filePath.startsWith("content") && !attachment.filePath.startsWith("file")){
                File file = new File(attachment.filePath);
                if (!file.exists())
                {
                    // File does not exist
                    attachment.status = AttachmentStatus.missing;
                    msgHandler.setAttachmentIndicatorIcon(attachment.partId, null);
                    Bundle bundle = new Bundle();
                    bundle.putInt("attachOpenFailDialogId", 2008);
                    bundle.putString("attachName", attachment.fileName);
                    bundle.putInt("attachInfoIndex", index);
                    bundle.putBoolean("isBatchDownloadAttach", Account.isBatchDownload(storagePriority));
                    msgHandler.showError(102, bundle);
                    return;
                }
        } else if (MailSettings.verboseLog) {
            // for some case filePath is URI Scheme
            Logger.debug("Attachment", "openAttachment> file path is not absolute path, " + attachment.filePath);
        }

        // File exists, open it
        String fileType = MailUtils.getFileExtension(attachment.fileName);
        MailUtils.AttachmentChecker checker = new MailUtils.AttachmentChecker(attachment.filePath, applicationContext);

        String mimeType = "";
        // Trimmed and lowercased, or empty when null, so the comparisons below never see null.
        mimeType = (attachment.mimeType != null) ? attachment.mimeType.trim().toLowerCase() : "";

        final int UNSPPORTED_FILE =1;
        final int VCARD_FILE =2;
        final int VCALENDAR_FILE =5;
        final int SUPPORTED_FILE =0;
        final int SMS_FILE = 7;
        final int ZIP_FILE =6;
        final int APK_FILE =8;

        int file_catorgy = SUPPORTED_FILE;
        // Precedence when several flags hold: calendar first, then SMS backup (only if some app
        // handles com.htc.mms.RESTORE_SMS), then vCard, zip, apk, and last the unsupported check.
        // Example: "invite.ics" sent as text/x-vcard is treated as a calendar, not a vCard.
        boolean VcsAndIcsFlag = ((fileType != null) && ( fileType.equalsIgnoreCase("vcs") || fileType.equalsIgnoreCase("ics") ));
        boolean VcsAndIcsMimeTypeFlag = ( mimeType.equalsIgnoreCase("text/calendar") || mimeType.equalsIgnoreCase("text/x-vcalendar") );
        boolean SmsHbkFlag = (fileType != null && fileType.equalsIgnoreCase("hbk"));
        boolean VcardFlag = (mimeType.equalsIgnoreCase("text/x-vcard") || (fileType != null && fileType.equalsIgnoreCase("vcf"))
            || (fileType != null && fileType.equalsIgnoreCase("vcard")));
        boolean ZipFlag = ( mimeType.equalsIgnoreCase("application/zip") || mimeType.equalsIgnoreCase("application/x-zip-compressed") ||
        					mimeType.equalsIgnoreCase("application/x-compressed") || mimeType.equalsIgnoreCase("multipart/x-zip")
        					||(fileType != null && fileType.equalsIgnoreCase("zip")));
		boolean APKFlag = ( mimeType.equalsIgnoreCase("application/vnd.android.package-archive")
				|| (fileType != null && fileType.equalsIgnoreCase("apk")));

        if(VcsAndIcsFlag || VcsAndIcsMimeTypeFlag)
        {
            file_catorgy = VCALENDAR_FILE;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "vCalendar>");
            }
        }
        else if(SmsHbkFlag && MailUtils.isActionSupported(context, "com.htc.mms.RESTORE_SMS"))
        {
            file_catorgy = SMS_FILE;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "SMS>");
            }
        }
        else if(VcardFlag)
        {
            file_catorgy = VCARD_FILE;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "vCard>");
            }
        }
		else if(ZipFlag)
        {
            file_catorgy = ZIP_FILE;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "zip>");
            }
        }
		else if(APKFlag)
		{
			file_catorgy = APK_FILE;
			if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "apk>");
            }
		}
        else if(!checker.isSupported() && !MailUtils.canOpenWith(applicationContext, "android.intent.action.VIEW", attachment.filePath, mimeType)
            && ComposeUtil.resolveUri(context, attachment.filePath) == null)
        {
            // A file counts as unsupported only when all three checks fail: the AttachmentChecker
            // rejects it, no activity accepts ACTION_VIEW for it, and ComposeUtil cannot resolve
            // it as a URI.
            file_catorgy = UNSPPORTED_FILE;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "unsupportable file>");
            }

        }
        else
        {
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "support file>");
            }
        }

        if(file_catorgy == UNSPPORTED_FILE)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("attachOpenFailToastText", R.string.not_found_activity);
            bundle.putInt("attachOpenFailToastLength", Toast.LENGTH_SHORT);
            msgHandler.showError(103, bundle);
        }
        else {
            try
            {
                boolean canTry2Open  = true;
                // Tests the stored size, which fromCursor may already have replaced with the disk
                // length; a zero size blocks opening for every category.
                if( attachment.fileSize == 0 )
                {
                    if(MailSettings.debugLog)
                    {
                        Logger.debug("Attachment","file size is zero, bad file>");
                    }

                    canTry2Open  = false;
                    Bundle  bundle = new Bundle();
                    bundle.putInt("attachOpenFailDialogId", 2006);
                    bundle.putString("attachName", attachment.fileName);
                    msgHandler.showError(104,bundle);

                }

                if( canTry2Open == true )
                {
                    switch(file_catorgy)
                    {
                        // Calendar and SMS files share the generic playMedia path with other
                        // supported files.
                        case SUPPORTED_FILE:
                        case VCALENDAR_FILE:
                        case SMS_FILE:
                            msgHandler.playMedia(attachment, storagePriority);
                            break;
                        case VCARD_FILE:
                            try
                            {
                                MailUtils.openVCard(context, attachment, isFromScreeshot);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                                Bundle bundle = new Bundle();
                                bundle.putInt("attachOpenFailToastText", R.string.not_found_activity);
                                bundle.putInt("attachOpenFailToastLength", Toast.LENGTH_SHORT);
                                msgHandler.showError(106, bundle);
                            }
                            break;
                        case ZIP_FILE:
                        case APK_FILE:
                            if(MailSettings.verboseLog)
                            {
                                Logger.debug("Attachment", "openAttachment:filepath>"+attachment.filePath);
                            }
                            // zip and apk files inside the app's private data directory go to the
                            // listener's openAttachment; the break inside the if keeps them from
                            // also reaching playMedia.
                            if (StorageControl.isInAppDataDirectory(context, attachment.filePath))
                            {
                                msgHandler.openAttachment(attachment, storagePriority);
                                break;
                            }
                            msgHandler.playMedia(attachment, storagePriority);
                            break;
                        default:
                            break;
                    }
                }

            }
            catch( OutOfMemoryError memoryError )
            {
                // An OutOfMemoryError from any of the listener calls becomes code 105 with an
                // OutMemory toast, and a garbage collection is requested afterwards.
                memoryError.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putInt("attachOpenFailToastText", R.string.OutMemory);
                bundle.putInt("attachOpenFailToastLength", Toast.LENGTH_SHORT);
                msgHandler.showError(105, bundle);
                Runtime.getRuntime().gc();
            }
        }

    }

    /**
     * Cancels the pending download of the attachment at position, but only for an account whose
     * state is -1. Service-driven downloads are cancelled by part id; account-driven ones remove
     * the stored Request and clear it. Attachments still without a path go back to unDownloaded,
     * and the service is told through notifyAttachmentStatus with statusCode 2 plus the account,
     * message and part ids.
     */
    public static void removeDownloadRequest( ArrayList<Attachment> attachments, int position, Account account, WeakReference<Handler> handler, MailServiceBase mailService )
    {
        Attachment attachment = attachments.get(position);
        if( attachment != null )
        {
            if(account != null && account.getState() == -1)
            {
                {
                    long attachID[] = new long[1];
                    attachID[0] = attachment.partId;
                    if(account.useServiceDownload(attachment.isFromServer))
                    {
                        mailService.cancelDownload(attachID);
                    }
                    else
                    {
                        if(attachment.request != null)
                        {
                            if(MailSettings.debugLog)
                            {
                                Logger.debug("Attachment","remove request> " + attachment.request);
                            }
                            mailService.removeRequest(attachment.request);
                            attachment.request = null;
                        }
                    }
                    // Batch protocols share one Request among the message's attachments (see
                    // startDownload), so cancelling resets every attachment in the list that still
                    // has no file.
                    if(Account.isBatchDownload(account.getProtocol()))
                    {
                        for( Attachment messageAttachment : attachments )
                        {
                            if( messageAttachment.filePath == null )
                            {
                                messageAttachment.status = AttachmentStatus.unDownloaded;
                            }
                        }
                    }
                    else
                    {
                        if(attachment.filePath == null)
                        {
                            attachment.status = AttachmentStatus.unDownloaded;
                        }
                    }


                    Message msg = new Message();
                    Bundle data = new Bundle();
                    // Prepare for notification callback usage
                    data.putLong("accountID", account.getId());
                    // attachment.messageId must be a decimal string here, or Long.parseLong throws
                    // NumberFormatException.
                    data.putLong("messageId", Long.parseLong(attachment.messageId));
                    data.putLong("partId", attachment.partId);
                    data.putInt("statusCode",2);
                    msg.setData(data);
                    // The local status has already been reset when this notification is skipped
                    // for a null service or handler.
                    if( mailService != null && handler != null )
                    {
                        mailService.notifyAttachmentStatus( account, msg, handler );
                    }
                }

            }
        }

    }

    /**
     * Copies the attachment file into a phone-storage directory of its account, deletes the
     * original, points the part row and this object at the copy, and returns true. The SD card
     * state is checked first and any state other than mounted returns false. Read-only and shared
     * states show their own dialogs for every type; other states, like copy failures, show a
     * dialog only for zip (2005) or apk (2028) files.
     */
    public static boolean saveToExternal(Context context,Attachment attachment,WeakReference<Handler> handler, boolean isScreenShot)
    {
        if (attachment == null)
        {
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "saveToExternal> attachment is null");
            }
            return false;
        }

        // The listener is read once up front; every failure code from 110 to 115 below is reported
        // through it.
        AttachmentListener msgHandler = (AttachmentListener)handler.get();

        // 6: zip, 8: apk
        int type = -1;
        String fileType = MailUtils.getFileExtension(attachment.fileName);
        String mimeType = "";
        mimeType = (attachment.mimeType != null) ? attachment.mimeType.trim().toLowerCase() : "";
        if ( mimeType.equalsIgnoreCase("application/zip") || mimeType.equalsIgnoreCase("application/x-zip-compressed") ||
                        mimeType.equalsIgnoreCase("application/x-compressed") || mimeType.equalsIgnoreCase("multipart/x-zip")
                        ||(fileType != null && fileType.equalsIgnoreCase("zip")))
        {
            type = 6;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "saveToExternal> zip");
            }

        }
        else if ( mimeType.equalsIgnoreCase("application/vnd.android.package-archive") || (fileType != null && fileType.equalsIgnoreCase("apk")))
        {
            type = 8;
            if(MailSettings.debugLog)
            {
                Logger.info("Attachment", "saveToExternal>  apk");
            }

        }

        boolean result = false;
        String sdStateString = StorageControl.getSdCardLabel(context);
        // Copying happens only when StorageControl reports the card label as MEDIA_MOUNTED.
        if (!Environment.MEDIA_MOUNTED.equals(sdStateString))
        {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStateString))
            {
                Bundle bundle = new Bundle();
                bundle.putInt("attachOpenFailDialogId", 2002);
                msgHandler.showError(110, bundle);
            }
            else if (Environment.MEDIA_SHARED.equals(sdStateString))
            {
                Bundle bundle = new Bundle();
                bundle.putInt("attachOpenFailDialogId", 2003);
                msgHandler.showError(111, bundle);
            }
            else if (!Environment.MEDIA_UNMOUNTED.equals(sdStateString) && !Environment.MEDIA_REMOVED.equals(sdStateString))
            {
                // States other than mounted, read-only, shared, unmounted and removed report code
                // 113; unmounted and removed report 112 below. A file that is neither zip nor apk
                // gets no dialog in either case.
                Bundle bundle = new Bundle();
                if(type == 8)
                {
                    bundle.putInt("attachOpenFailDialogId", 2028);
                    msgHandler.showError(113, bundle);
                }
                else if(type == 6)
                {
                    bundle.putInt("attachOpenFailDialogId", 2005);
                    msgHandler.showError(113, bundle);
                }
            }
            else
            {
                Bundle bundle = new Bundle();
                if(type == 8)
                {
                    bundle.putInt("attachOpenFailDialogId", 2028);
                    msgHandler.showError(112, bundle);
                }
                else if(type == 6)
                {
                    bundle.putInt("attachOpenFailDialogId", 2005);
                    msgHandler.showError(112, bundle);
                }

            }

        }
        else
        {
            String srcFileName = attachment.filePath;
            // The destination directory comes from StorageControl with priority 1 and phone
            // storage for the attachment's account; makeDirs creates it if needed.
            String outFilePath = StorageControl.getStoragePath(
                        context,
                        1,
                        null,
                        null,
                        StorageType.PHONE_STORAGE,
                        attachment.accountId);

            MailUtils.makeDirs(outFilePath);
            // getUniqueFileName picks a name not yet used in outFilePath; the directory and name
            // are then joined with no separator added here.
            String dstFileName = MailUtils.getUniqueFileName(attachment.fileName,outFilePath);
            dstFileName = outFilePath+dstFileName;

            File srcFile = new File(srcFileName);
            File dstFile = new File(dstFileName);


            FileChannel file_src = null;
            FileChannel file_dst = null;
             try
             {
                // An empty source path skips the copy but still continues to the sync and update
                // steps below.
                if(srcFileName.length()!= 0)
                {
                    file_src = new FileInputStream(srcFile).getChannel();
                    file_dst = new FileOutputStream(dstFile).getChannel();
                    // transferFrom copies up to file_src.size() bytes into the destination
                    // starting at offset 0.
                    file_dst.transferFrom(file_src, 0, file_src.size());
                }
            }
            catch (IOException e)
            {
                 // An I/O failure reports code 114 for zip or apk and returns false; the finally
                 // block still closes whichever channels were opened.
                 if(MailSettings.debugLog)
                 {
                Logger.debug("Attachment","write SD fail>"+e);
                 }
                e.printStackTrace();
                Bundle bundle = new Bundle();
                if(type == 8)
                {
                    bundle.putInt("attachOpenFailDialogId", 2028);
                    msgHandler.showError(114, bundle);
                }
                else if(type == 6)
                {
                    bundle.putInt("attachOpenFailDialogId", 2005);
                    msgHandler.showError(114, bundle);
                }

                return result;
            }
            finally
            {
                if(file_src!= null)
                {
                    try {
                        file_src.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(file_dst!= null)
                {
                    try {
                        file_dst.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try
            {
                // The copy is opened and synced to the storage device before the source file is
                // deleted.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dstFile,ParcelFileDescriptor.MODE_READ_ONLY);
                pfd.getFileDescriptor().sync();
                pfd.close();
                // Only a positive partId has a provider row to update; otherwise the copy is made
                // but the source file, the row and filePath stay as they were.
                if (attachment.partId > 0)
                {
                    srcFile.delete();
                    String whereString = "_id = " + attachment.partId;
                    Uri uri = MailUtils.getPartUri(
                        attachment.partId,
                        attachment.isFromServer);
                    ContentValues cv = new ContentValues();
                    cv.put("_filepath", dstFileName);
                    // The row is addressed both by the part URI from MailUtils.getPartUri and by
                    // an _id selection.
                    context.getContentResolver().update(
                                    uri,
                                    cv,
                                    whereString,
                                    null);

                    attachment.filePath = dstFileName;
                    if(MailSettings.debugLog)
                    {
                        Logger.debug("Attachment","update DB complete");
                    }
                }
            }
            catch (Exception e)
            {
                 // Any failure while syncing or updating reports code 115 for zip or apk and
                 // returns false, even though the copy already exists.
                 if(MailSettings.debugLog)
                 {
                     Logger.debug("Attachment","write file to SD exception>"+e);
                 }
                Bundle bundle= new Bundle();
                if(type == 8)
                {
                    bundle.putInt("attachOpenFailDialogId", 2028);
                    msgHandler.showError(115, bundle);
                }
                else if(type == 6)
                {
                    bundle.putInt("attachOpenFailDialogId", 2005);
                    msgHandler.showError(115, bundle);
                }

                return result;
            }
             result = true;
        }
        return result;
    }


    /**
     * Starts downloading attachments.get(specifyAttachId), where specifyAttachId is a list
     * position. If the account downloads by itself, one Request is created and queued with caller;
     * for batch protocols every attachment in the list is marked downloading and shares it, with
     * the whole list as its tag, otherwise only this attachment is marked and is the tag. Service
     * downloads pass just the part id to downloadAttachments. Finally the handler receives a 0
     * percent progress message.
     */
    public static void startDownload(Account account, long messageId, long mailboxId, String uid, int readTotalSize,final ArrayList<Attachment> attachments,long specifyAttachId,WeakReference<Handler> handler, MailServiceBase mailService,ICaller caller)
    {
        Attachment attach= null;
        boolean isByAccount = true;
        attach = attachments.get((int)specifyAttachId);
        if (attach == null) {
            return;
        }

        isByAccount = !account.useServiceDownload(attach.isFromServer);
        if((isByAccount) )
        {
            Request request = account.createDownloadRequest(attach, messageId, mailboxId, uid, readTotalSize, handler);
            if(Account.isBatchDownload(account.getProtocol()))
            {
                int size = attachments.size();
                for (int i = 0; i < size; i++)
                {
                    attachments.get(i).status = AttachmentStatus.downloading;
                    attachments.get(i).request = request;
                    attachments.get(i).messageId = Long.toString(messageId);
                    request.tag = attachments;
                }
            }
            else
            {
                attach.status = AttachmentStatus.downloading;
                attach.request = request;
                attach.messageId = Long.toString(messageId);
                request.tag = attach;

            }
            {
                mailService.addRequest(request,caller);
            }
        }
        else
        {
            mailService.downloadAttachments(account.getId(),messageId,new long[]{attach.partId});
        }

        // The progress message carries the attachment's account, message and part ids;
        // attach.messageId must parse as a long, and the account branch ensures that by setting it
        // just above.
        MailRequestHandler threadHandler = (MailRequestHandler)handler.get();
        if( threadHandler != null )
        {
            Message msg = new Message();
            Bundle data = new Bundle();
            // Prepare for notification callback usage
            data.putLong("accountID", attach.accountId );
            data.putLong("messageId", Long.parseLong(attach.messageId));
            data.putLong("partId", attach.partId);
            data.putInt("percentage",0);
            msg.setData(data);
            threadHandler.onAttachProgressChange( account, msg );
        }

    }

    /**
     * Shows a short toast whose text comes from getSaveLocationLabel for the attachment's path.
     */
    public static void showSaveLocationToast(Context context, Attachment attach)
    {
        String labelString = getSaveLocationLabel( context, attach.filePath );
        Toast.makeText( context, labelString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks the wording from the device storage type reported by StorageControl: type 3 checks
     * both the phone and SD card paths, type 2 only the phone path, type 1 only the SD card path.
     * When no check matches, the generic saveToInternal text is kept. String.format uses Locale.US
     * for its own formatting rules.
     */
    public static String getSaveLocationLabel(Context context, String filePath)
    {
        String labelString = context.getString( R.string.saveToInternal );
        byte storageType = StorageControl.getStorageType( context );
        if( storageType == 3 )
        {
            if( StorageControl.isOnPhoneStoragePath( context, filePath ) )
            {
                String internalStorageString = context.getString( R.string.common_nn_internal_storage );
                labelString = String.format( Locale.US, context.getString( R.string.saveTo ), internalStorageString );
            }
            else if( StorageControl.isOnSdCardPath( context, filePath ) )
            {
                String removableStorageString = context.getString( R.string.removable_storage );
                labelString = String.format( Locale.US, context.getString( R.string.saveTo ), removableStorageString );
            }
        }
        else if( storageType == 2 )
        {
            if( StorageControl.isOnPhoneStoragePath( context, filePath ) )
            {
                String internalStorageString = context.getString( R.string.common_nn_internal_storage );
                labelString = String.format( Locale.US, context.getString( R.string.saveTo ), internalStorageString );
            }
        }
        else if( storageType == 1 )
        {
            if( StorageControl.isOnSdCardPath( context, filePath ) )
            {
                String removableStorageString = context.getString( R.string.removable_storage );
                labelString = String.format( Locale.US, context.getString( R.string.saveTo ), removableStorageString );
            }
        }

        return labelString;
    }

    public static ArrayList<Attachment> getAttachments(
            Context context,
            int[] flagList,
            long[] specificAttachIdList,
            boolean isFromSearchServerView,
            int retryCountLimit,
            boolean onlyUndownload
            )
    {
        // Same query with draft messages excluded.
        return getAttachments(
            context,
            flagList,
            specificAttachIdList,
            isFromSearchServerView,
            retryCountLimit,
            true,   // excludeDraftMessages
            onlyUndownload
            );
    }

    public static ArrayList<Attachment> getAttachments(
            Context context,
            int[] flagList,
            long[] specificAttachIdList,
            boolean isFromSearchServerView,
            int retryCountLimit,
            boolean excludeDraftMessages,
            boolean onlyUndownload
            )
    {
        // Runs the masked query, then fills uid and mailboxId from the message rows, then builds
        // fetch requests that need those values, so the order of the last two calls matters. A
        // null result from queryAttachments is passed through; both helpers accept null.
        ArrayList<Attachment> attachments = getAttachmentsWithMask(context, flagList, specificAttachIdList,
            isFromSearchServerView, retryCountLimit, excludeDraftMessages, onlyUndownload);

        setMessageInfos( context, attachments );
        setFetchCommandInfos(context, attachments);

        return attachments;
    }

    // Draft : defaultFolder = 2147483644(Integer.MAX_VALUE - 3)
    private static String buildExcludeDraftsWhere() {
        // Exclude attachment in the draft folder
        StringBuilder SubQueryBuilder = new StringBuilder();
        // Subquery returning the ids of messages in the draft folder; getAttachmentsWithMask wraps
        // it in NOT IN.
        SubQueryBuilder.append( "SELECT _id FROM messages WHERE _mailboxId IN ("
            + " SELECT _id FROM mailboxs WHERE _defaultfolder = "+2147483644+" )" );

        return SubQueryBuilder.toString();
    }

    /**
     * Builds a WHERE clause from the optional filters and returns matching attachments through
     * queryAttachments. The clause starts with " 1 = 1" so every filter can be appended with AND
     * whichever comes first. Example: flags present, retry limit 3 and onlyUndownload give " 1 = 1
     * AND _flags IN (...) AND _retry_count < 3 AND (_filepath IS NULL OR _filepath = '')", plus
     * the draft clause when requested. Null or empty arrays add no filter.
     */
    public static ArrayList<Attachment> getAttachmentsWithMask(
            Context context,
            int[] flagList,
            long[] specificAttachIdList,
            boolean isFromSearchServerView,
            int retryCountLimit,            // 0:unlimited, others:limit
            boolean excludeDraftMessages,
            boolean onlyUndownload
            )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "getAttachmentsWithMask>" );
            Logger.info( "Attachment", "    flagList : " + (flagList == null ? "null" : "size " + flagList.length) );
            Logger.info( "Attachment", "    specificAttachIdList : " + (specificAttachIdList == null ? "null" : "size " + specificAttachIdList.length) );
            Logger.info( "Attachment", "    isFromSearchServerView : " + isFromSearchServerView );
            Logger.info( "Attachment", "    retryCountLimit : " + retryCountLimit );
            Logger.info( "Attachment", "    excludeDraftMessages : " + excludeDraftMessages );
            Logger.info( "Attachment", "    onlyUndownload : " + onlyUndownload );
        }

        StringBuilder whereExpression = new StringBuilder();
        whereExpression.append(" 1 = 1");
        if( flagList != null && flagList.length > 0 )
        {
            whereExpression.append(" AND _flags IN (" + MailUtils.joinFlags(flagList) + ")" );
        }

        if( specificAttachIdList != null && specificAttachIdList.length > 0 )
        {
            whereExpression.append(" AND _id IN (" + MailUtils.joinIds(specificAttachIdList) + ")" );
        }

        // A negative limit adds no filter either, just as 0 does.
        if(retryCountLimit > 0)
        {
            whereExpression.append(" AND _retry_count < " + retryCountLimit);
        }

        if(excludeDraftMessages)
        {
            whereExpression.append(" AND _message NOT IN ("+ buildExcludeDraftsWhere() +")");
        }

        if(onlyUndownload)
        {
            // Undownloaded here means a null or empty _filepath; flags and retries are handled by
            // the other clauses.
            whereExpression.append(" AND (_filepath IS NULL OR _filepath = '')");
        }

        return queryAttachments(context, whereExpression.toString(), null, null, isFromSearchServerView);
    }


    public static boolean hasXDaysFlag(int flags)
    {
        // The flags > 0 test makes any negative value report false even when bit 0x4 is set.
        // Example: flags 6 has bits 0x2 and 0x4, so hasTooLargeFlag and hasXDaysFlag are true
        // while hasExtendedXDaysFlag is false.
        return (flags > 0) && ((flags & 0x4) != 0);
    }

    public static boolean hasTooLargeFlag(int flags)
    {
        // Same sign rule as hasXDaysFlag, testing bit 0x2.
        return (flags > 0) && ((flags & 0x2) != 0);
    }

    public static boolean hasExtendedXDaysFlag(int flags)
    {
        // Same sign rule, testing bit 0x20; flags 0x24 make both this and hasXDaysFlag true.
        return (flags > 0) && ((flags & 0x20) != 0);
    }

    /**
     * Returns the attachment with the given id, or null unless exactly one matches.
     */
    public static Attachment getAttachmentById( Context context, long attachmentId, boolean isFromSearchServerView)
    {
        // A parameterized selection keeps the id out of the SQL text; rows of accounts not in
        // state -1 are dropped by queryAttachments, so such an id also yields null.
        String where = "_id = ?";
        String[] whereArgs = new String[]{ String.valueOf(attachmentId) };

        ArrayList<Attachment> attachments = queryAttachments( context, where, whereArgs, null, isFromSearchServerView);
        Attachment attachment = null;
        if( attachments != null && attachments.size() == 1 )
        {
            attachment = attachments.get( 0 );
        }

        return attachment;
    }

    /**
     * Queries part rows with the attachment file columns and converts each row whose account
     * exists and has state -1; other rows are logged and skipped. Returns null when the cursor is
     * null or empty, or when an exception occurs before the list is created; an exception in the
     * middle of the loop returns the rows converted so far. A non-null cursor is closed in
     * finally.
     */
    private static ArrayList<Attachment> queryAttachments( Context context, String where, String[] whereArgs, String sortOrder, boolean isFromSearchServerView )
    {
        ArrayList<Attachment> attachments = null;
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "getAttachments>" );
            Logger.info( "Attachment", "    where        : " + (where == null ? "null" : where) );
            Logger.info( "Attachment", "    whereArgs    : " + (whereArgs == null ? "null" : "size " + whereArgs.length) );
            Logger.info( "Attachment", "    sortOrder    : " + (sortOrder == null ? "null" : sortOrder) );
            Logger.info( "Attachment", "    isFromServer : " + isFromSearchServerView );
        }

        Cursor attachmentCursor = null;
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MailProviderContract.parts;
            attachmentCursor = contentResolver.query(
                    uri,
                    MailProviderContract.attachmentFileColumns,
                    where,
                    whereArgs,
                    sortOrder);

            if( attachmentCursor != null && attachmentCursor.getCount() > 0 )
            {
                attachments = new ArrayList<Attachment>();
                while( attachmentCursor.moveToNext() )
                {
                    long accountId = attachmentCursor.getLong( attachmentCursor.getColumnIndexOrThrow("_account") );
                    // Each row's account is looked up in AccountPool; state -1 is the same
                    // condition removeDownloadRequest and setFetchCommandInfos require.
                    Account account = AccountPool.AccountLookup.getAccount( context, accountId );
                    if( account != null && account.getState() == -1 )
                    {
                        long messageId = attachmentCursor.getLong( attachmentCursor.getColumnIndexOrThrow("_message") );
                        Attachment attachment = fromCursor(
                                context,
                                attachmentCursor,
                                account.getProtocol(),
                                isFromSearchServerView,
                                String.valueOf( messageId ) );
                        attachments.add( attachment );
                    }
                    else
                    {
                        if(MailSettings.debugLog )
                        {
                            Logger.warn("Attachment", "error account>"+accountId);
                        }
                    }
                }
            }
            else
            {
                attachments = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( attachmentCursor != null  )
            {
                attachmentCursor.close();
            }
        }

        return attachments;

    }

    /**
     * Same query shape but projects only _id and returns the ids in an array sized from getCount;
     * null when no row matches or on an exception. Logging here depends on MailSettings.queryLog
     * rather than debugLog.
     */
    public static long[] queryAttachmentIds( Context context, String where, String[] whereArgs, String sortOrder )
    {
        long[] attachmentIds = null;
        if(MailSettings.queryLog)
        {
            Logger.info( "Attachment", "getAttachmentIdList>" );
            Logger.info( "Attachment", "    where        : " + (where == null ? "null" : where) );
            Logger.info( "Attachment", "    whereArgs    : " + (whereArgs == null ? "null" : "size " + whereArgs.length) );
            Logger.info( "Attachment", "    sortOrder    : " + (sortOrder == null ? "null" : sortOrder) );
        }

        Cursor attachmentCursor = null;
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MailProviderContract.parts;
            String[] projection = { "_id" };
            attachmentCursor = contentResolver.query(
                    uri,
                    projection,
                    where,
                    whereArgs,
                    sortOrder);

            if( attachmentCursor != null && attachmentCursor.getCount() > 0 )
            {
                attachmentIds = new long[attachmentCursor.getCount()];
                int index = 0;
                while( attachmentCursor.moveToNext() )
                {
                    long attachmentId = attachmentCursor.getLong( 0 );
                    attachmentIds[index++] = attachmentId;
                }
            }
            else
            {
                attachmentIds = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( attachmentCursor != null  )
            {
                attachmentCursor.close();
            }
        }

        return attachmentIds;
    }


    /**
     * Queries, in one call, the message rows whose ids appear in the list and copies each
     * message's mailbox id and uid into every attachment of that message. Ids are quoted in the IN
     * list, e.g. '12', '15', and duplicates are kept. Exceptions, including NumberFormatException
     * from a non-numeric messageId, are printed and leave the remaining attachments unfilled.
     */
    private static void setMessageInfos( Context context, ArrayList<Attachment> attachments )
    {
        Cursor messageCursor = null;
        try
        {
            if(MailSettings.debugLog)
            {
                Logger.info( "Attachment", "setMessageInfos>" );
            }

            if( attachments != null && attachments.size() > 0 )
            {
                StringBuilder messageIds = new StringBuilder();
                for( Attachment attachment : attachments )
                {
                    // A separator goes before every id except the first, decided by whether
                    // anything has been appended yet.
                    if( !messageIds.toString().isEmpty() )
                    {
                        messageIds.append( ", " );
                    }
                    messageIds.append( "'"+attachment.messageId+"'" );
                }
                StringBuilder where = new StringBuilder();
                where.append("_id IN ("+messageIds.toString()+")");
                Uri uri = MailProviderContract.messages;
                String[] projection = new String[]{
                    "_id",
                    "_mailboxId",
                    "_uid",
                    };
                messageCursor = context.getContentResolver().query(uri, projection, where.toString(), null, null);
                if( messageCursor != null )
                {
                    if( messageCursor.getCount() > 0 )
                    {
                        while( messageCursor.moveToNext() )
                        {
                            long messageId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_id"));
                            long mailboxId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_mailboxId"));
                            String uid = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_uid"));

                            for( Attachment attachment : attachments )
                            {
                                if( messageId == Long.parseLong(attachment.messageId) )
                                {
                                    // A held forward's part names the original mail's folder/uid/part
                                    // (ComposeActivity.insertPart); its file is fetched from there.
                                    String[] ref = String.valueOf(attachment.storageType).split("/");
                                    // Example: storageType "7/abc/3" sets mailboxId 7 and uid
                                    // "abc"; a null storageType becomes the string "null", splits
                                    // into one part and keeps the message's own values.
                                    boolean original = ref.length == 3 && ref[0].matches("\\d+");
                                    attachment.uid = original ? ref[1] : uid;
                                    attachment.mailboxId = original ? Long.parseLong(ref[0]) : mailboxId;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(MailSettings.debugLog)
                {
                    if( attachments == null )
                    {
                        Logger.info( "Attachment", "attachments is null, return." );
                    }
                    else
                    {
                        Logger.info( "Attachment", "attachments size is 0, return." );
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( messageCursor != null )
            {
                messageCursor.close();
            }
        }
    }

    /**
     * For each attachment whose account is found with state -1, asks the account to build a
     * download request from the message id plus the mailbox id and uid set by setMessageInfos,
     * with a read size of 0 and no handler; other accounts are logged and skipped.
     */
    private static void setFetchCommandInfos( Context context, ArrayList<Attachment> attachments )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "setFetchCommandInfos>" );
        }

        if( attachments != null && attachments.size() > 0 )
        {
            for( int i = 0; i < attachments.size(); i++ )
            {
                Attachment attachment = attachments.get( i );
                Account account = AccountPool.AccountLookup.getAccount( context, attachment.accountId );
                if( account != null && account.getState() == -1 )
                {
                    account.createDownloadRequest(attachment, Long.parseLong(attachment.messageId), attachment.mailboxId, attachment.uid, 0, null);
                }
                else
                {
                    if(MailSettings.debugLog)
                    {
                        Logger.warn("Attachment", "error account>"+attachment.accountId);
                    }
                }
            }
        }
        else
        {
            if(MailSettings.debugLog)
            {
                if( attachments == null )
                {
                    Logger.info( "Attachment", "attachments is null, return." );
                }
                else
                {
                    Logger.info( "Attachment", "attachments size is 0, return." );
                }
            }
        }
    }


    /**
     * Single-id form: wraps the id in an array and returns the row count from the list form.
     */
    public static int setRetryCount(Context context,Account account,long attachId, int retryCount)
    {
        if(MailSettings.debugLog)
        {
            Logger.info("Attachment", "setRetryCount>"+context+", "+account+", "+attachId+", "+retryCount);
        }

        int updatedCount = 0;
        long[] partIDList = new long[1];
        partIDList[0] = attachId;
        updatedCount = setRetryCount(context, account, partIDList,retryCount);
        return updatedCount;
    }

    /**
     * Writes _retry_count for the listed parts; when an account is given and its id is not
     * Long.MAX_VALUE, the update is also limited to that account's rows. Returns 0 without calling
     * the provider for a null or empty list.
     */
    public static int setRetryCount(Context context,Account account,long[] partIDList, int retryCount)
    {
        if(MailSettings.debugLog)
        {
            Logger.info("Attachment", "setRetryCount, List>"+context+", "+account+", "+partIDList+", "+retryCount);
        }

        int updatedCount = 0;

        if(partIDList != null && partIDList.length > 0)
        {
            Uri uri = MailProviderContract.parts;
            StringBuilder where = new StringBuilder();
            where.append( "_id IN (" + MailUtils.joinIds(partIDList) + ")" );

            if(account != null && account.getId() != Long.MAX_VALUE){
                where.append( " AND _account = " + account.getId() );
            }

            ContentValues values = new ContentValues();
            values.put("_retry_count", retryCount);
            updatedCount  = context.getContentResolver().update(
                uri,
                values,
                where.toString(),
                null);
        }

        return updatedCount;
    }


    /**
     * Writes flags as the new _flags value, replacing existing bits rather than combining with
     * them, and resets _retry_count to 0 through updateFlags. Returns the number of rows updated,
     * or 0 for a null or empty list.
     */
    public static int addDownloadFlags( Context context, long[] partIDList, int flags )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "addDownloadFlags>" );
        }

        int updatedCount = 0;
        if( partIDList != null &&  partIDList.length > 0 )
        {
            String idList = MailUtils.joinIds(partIDList);
            if(MailSettings.debugLog)
            {
                Logger.info( "Attachment", "    idList : " + idList );
            }

            StringBuilder where = new StringBuilder();
            where.append( "_id IN (" + idList + ")" );
            updatedCount = updateFlags( context, flags, 0, where.toString(), null );
        }

        return updatedCount;
    }

    /**
     * Wraps one part id and delegates to the array form.
     */
    public static int resetDownloadFlags( Context context, long partID )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "resetDownloadFlags>" + partID );
        }

        long[] partIDList = new long[1];
        partIDList[0] = partID;

        return resetDownloadFlags( context, partIDList );
    }

    /**
     * Copies the list into a long array; each element is unboxed, so none may be null.
     */
    public static int resetDownloadFlags( Context context, ArrayList<Long> partIDs )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "resetDownloadFlags, ArrayList>" );
        }

        int updatedCount = 0;
        if( partIDs != null && partIDs.size() > 0 )
        {
            long[] partIDList = new long[partIDs.size()];
            for( int i = 0; i < partIDs.size(); i++ )
            {
                partIDList[i] = partIDs.get( i );
            }

            updatedCount = resetDownloadFlags( context, partIDList );
        }

        return updatedCount;
    }

    /**
     * Sets both _flags and _retry_count to 0 for the listed parts and returns the provider's row
     * count.
     */
    public static int resetDownloadFlags( Context context, long[] partIDList )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "resetDownloadFlags>" );
        }

        int updatedCount = 0;
        if( partIDList != null &&  partIDList.length > 0 )
        {
            String idList = MailUtils.joinIds(partIDList);
            if(MailSettings.debugLog)
            {
                Logger.info( "Attachment", "    idList : " + idList );
            }
            StringBuilder where = new StringBuilder();
            where.append( "_id IN (" + idList + ")" );
            updatedCount = updateFlags( context, 0, 0, where.toString(), null );
        }

        return updatedCount;
    }

    /**
     * Writes both columns in one update, so every caller in this class sets _retry_count to 0
     * along with the flags; whereArgs go to the provider unchanged.
     */
    private static int updateFlags( Context context, int flags, int retryCount, String where, String[] whereArgs )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "addDownloadFlags>" );
            Logger.info( "Attachment", "    flags  : " + flags );
            Logger.info( "Attachment", "    where  : " + where );
        }

        int updatedCount = 0;
        Uri uri = MailProviderContract.parts;
        ContentValues values = new ContentValues();
        values.put( "_flags", flags );
        values.put("_retry_count", retryCount);
        updatedCount  = context.getContentResolver().update(
            uri,
            values,
            where,
            whereArgs);

        return updatedCount;
    }

    /**
     * Same reset as resetDownloadFlags, but selects parts by their _message column, so it clears
     * every part of the listed messages.
     */
    public static int resetDownloadFlagsByMessageIds( Context context, long[] messageIdList )
    {
        if(MailSettings.debugLog)
        {
            Logger.info( "Attachment", "resetDownloadFlagsByMessageIds>" );
        }

        int updatedCount = 0;
        if( messageIdList != null &&  messageIdList.length > 0 )
        {
            String idList = MailUtils.joinIds(messageIdList);
            if(MailSettings.debugLog)
            {
                Logger.info( "Attachment", "    idList : " + idList );
            }
            StringBuilder where = new StringBuilder();
            where.append( "_message IN (" + idList + ")" );
            updatedCount = updateFlags( context, 0, 0, where.toString(), null );
        }

        return updatedCount;
    }
}
