/*
 * Models a mail thread for the read screen and gathers the helpers its views call. loadThread
 * reads the opened mail, or every mail of its conversation in the same folder, into MessageData
 * headers through fromCursor, and records the conversation's ids in the shared groupsState.
 * loadDetail later fills in one mail's body, short version, attachments, inline images and tags,
 * and startGetRemaining or setGetRemainingRequest hand requests for the rest of a mail to
 * RequestController. Three static objects are shared by every caller in the process: messageIds,
 * the list the screen pages through; groupsState; and imageDownloads, which links
 * SaveImageTask.download to the download-manager callbacks. Each of these is guarded by its own
 * lock. The contact query helpers return null instead of throwing, and SaveImageTask and
 * PrintMailHelper turn a shown picture or mail into a stored file, a clip, a wallpaper or a print
 * job.
 */
package com.htc.android.mail.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.activity.ReadScreenDetailActivity;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.read.MailThreadAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The read screen's data and helpers: one mail of a thread as the screen shows it (MessageData),
 * the ids of the list the screen pages through, the actions of the screen, and the image, print,
 * contact and detail-screen helpers its views call.
 */
public class ReadScreenUtil {

    /**
     * Every Logger call in this file's classes passes this tag, the nested ones included.
     */
    public static final String TAG = "ReadScreenUtil";

    /** The mails of the list the read screen pages through. */
    public static final MessageIdList messageIds = new MessageIdList();

    /** The mails of each conversation the read screen has shown, by group. */
    public static final GroupsState groupsState = new GroupsState();

    /** Downloads started by "save picture", so their completion is reported. */
    private static final HashSet<Long> imageDownloads = new HashSet<Long>();

    /** The actions of the read screen; performCurrentAction switches over them. */
    public enum ReadScreenAction {
        previousMail, reply, replyAll, forward, moveTo, delete, markReadUnread, saveAsTask, print,
        accept, decline, tentative, proposeTime, forwardMeeting, removeFromCalendar, setFlag,
        markReadAll, markUnreadAll, moveAllTo, deleteAll
    }

    /** Told of the actions, dismissals and results of the items of the read screen. */
    public interface ReadScreenListener {
        void onAction(ReadScreenAction action, long messageId);

        void onDismiss();

        void onResult(boolean is24Hour, String timeFormat);
    }

    /**
     * A dialog listener that keeps what the dialog acts on: the dialog's customize step puts the
     * account (selectedId), the mailbox (selectedPosition) and the mails (selectedIds) here.
     */
    public static class ChoiceClickListener implements DialogInterface.OnClickListener,
            AdapterView.OnItemClickListener {
        /**
         * -1 means nothing has been chosen yet, and reset puts it back to -1.
         */
        public long selectedId = -1;
        public long selectedPosition = -1;
        /**
         * Null until a caller sets it and again after reset, so readers must check for null before
         * using it.
         */
        public long[] selectedIds;
        /** The button that closed the dialog, 0 while none did. */
        public int result;
        /** Mails whose delete waits for the dialog to be dismissed; none unless a caller sets them. */
        public long[] messageIds = new long[0];
        public long accountId = -1;
        public long mailboxId = -1;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is one of DialogInterface's BUTTON_ constants for a button, or the item
            // position when a list item is clicked.
            result = which;
        }

        /**
         * List clicks through the AdapterView are ignored, so a choice reaches result only through
         * onClick.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        /**
         * Returns the listener to its unused state so one instance can serve the next dialog;
         * accountId and mailboxId are not touched and keep their values.
         */
        public void reset() {
            result = 0;
            // A fresh empty array rather than null, so a loop over messageIds after a reset runs
            // zero times.
            messageIds = new long[0];
            selectedIds = null;
            selectedId = -1;
            selectedPosition = -1;
        }
    }

    /**
     * The people of a mail: the raw To/Cc/Bcc/Reply-To fields and, for the read screen, the
     * sender's name and address and the recipients as shown.
     */
    public static class ReadScreenRecipientData implements Parcelable {
        public static final Parcelable.Creator<ReadScreenRecipientData> CREATOR = new ReadScreenRecipientDataCreator();

        /**
         * The first constructor turns a null to, cc, bcc or replyTo into empty text; the Parcel
         * constructor keeps whatever was written, null included.
         */
        public String to;
        public String cc;
        public String bcc;
        public String replyTo;
        /**
         * Passed through unchanged, so it may be null; fromCursor passes null.
         */
        public String toDisplayName;
        /** The sender. */
        public String displayName;
        /**
         * The sender's address; fromCursor fills it from the _fromEmail column, and loadContact
         * looks the contact up by it.
         */
        public String emailAddress;
        /** The recipients as the recipient bar shows them. */
        public String toText;
        /**
         * Cc recipients as shown, built by namesOf in the same way as toText.
         */
        public String ccText;
        /** The second line of the item header (the subject). */
        public String secondaryText;

        /**
         * toText and ccText are derived only once, here; assigning to or cc later does not update
         * them.
         */
        public ReadScreenRecipientData(String to, String cc, String bcc, String replyTo, String toDisplayName) {
            this.to = to == null ? "" : to;
            this.cc = cc == null ? "" : cc;
            this.bcc = bcc == null ? "" : bcc;
            this.replyTo = replyTo == null ? "" : replyTo;
            this.toDisplayName = toDisplayName;
            // namesOf gets the normalized field, so a null To gives empty text.
            toText = namesOf(this.to);
            ccText = namesOf(this.cc);
        }

        /**
         * Reads the ten strings in exactly the order writeToParcel writes them; a new field has to
         * be added at the same place in both methods.
         */
        public ReadScreenRecipientData(Parcel in) {
            to = in.readString();
            cc = in.readString();
            bcc = in.readString();
            replyTo = in.readString();
            toDisplayName = in.readString();
            displayName = in.readString();
            emailAddress = in.readString();
            toText = in.readString();
            ccText = in.readString();
            secondaryText = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no content flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // This order is the contract with the Parcel constructor.
            out.writeString(to);
            out.writeString(cc);
            out.writeString(bcc);
            out.writeString(replyTo);
            out.writeString(toDisplayName);
            out.writeString(displayName);
            out.writeString(emailAddress);
            out.writeString(toText);
            out.writeString(ccText);
            out.writeString(secondaryText);
        }

        /** "Ann, bob@example.com": each address by its name, or by itself when it has none. */
        static String namesOf(String field) {
            // Null or empty input gives empty text without calling the parser.
            if (TextUtils.isEmpty(field)) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (Rfc822Token token : AddressParser.parseAddresses(field, false)) {
                String shown = TextUtils.isEmpty(token.name) ? token.address : token.name;
                // Tokens with neither a name nor an address are skipped, so no empty entry and no
                // stray separator appears.
                if (TextUtils.isEmpty(shown)) {
                    continue;
                }
                // The separator goes before every entry except the first, which gives "a, b, c"
                // with no trailing comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(shown);
            }
            return sb.toString();
        }
    }

    /**
     * One mail of a thread as the read screen shows it. The header part is read with the thread;
     * the body, attachments and inline images (the detail) when the mail is expanded.
     */
    public static class MessageData {
        /**
         * Row id in the messages table; it is the key for the parts and tag queries, the image
         * request and the detail screen's uri.
         */
        public long messageId;
        /**
         * Account row of the mail, from the _account column; createHtmlImageRequest looks the
         * account up by it.
         */
        public long accountRef;
        /**
         * Folder of the mail; loadThread limits the conversation to this folder.
         */
        public long mailboxId;
        /**
         * fromCursor stores the sender's address here, the same value as
         * recipientData.emailAddress.
         */
        public String sender;
        /**
         * Receive time in milliseconds, from _internaldate; loadThread orders the conversation by
         * this column, newest first.
         */
        public long internalDate;
        /**
         * internalDate formatted by DateUtils with both date and time; print puts it into the page
         * header.
         */
        public String dateString;
        /**
         * Set by fromCursor for every row, so it is non-null for any mail read from the table.
         */
        public ReadScreenRecipientData recipientData;
        /** The mail's uid, which the mail service works with. */
        public String bodyMime;
        /** The server id the mail service stores with a queued body download (the uid as well). */
        public String contentType;
        /** The mail was opened from the server-search result list, so it is no local copy. */
        public boolean isRead;
        /** The mail was opened from a mail viewer. */
        public boolean isFlagged;
        /** Follow-up flag of the header: 2 flagged, 0 not. */
        public int accountId;
        /** 1 once the mail is read. */
        public int sourceFlag;
        /** Importance: 0 low, 1 normal, 2 high. */
        public int folderType;
        /** The mail's meeting message type (6 request, 7 cancel, ...). */
        public int mailboxType;
        /** 1 when the rest of a partly downloaded mail is fetched as soon as it is shown. */
        public int meetingResponse;
        /** The contact of the sender: id (-1 none), its lookup uri and photo. */
        public long downloadedBytes = -1;
        /**
         * Lookup uri of the sender's contact, set by loadContact when a matching email row exists,
         * and null otherwise.
         */
        public Uri attachmentUri;
        /**
         * The sender's contact photo; null when there is no contact or the contact has no photo.
         */
        public Drawable drawable;
        /**
         * Set only for meeting requests and cancellations; for other mail it stays null, which
         * hasMeetingInfo reports.
         */
        public MeetingUtil.MeetingData meetingInfo;

        /** Where the body comes from (for a whole-mail download): part id, index, encoding, charset. */
        public long bodyPartId = -1;
        public String previewText;
        public String summaryText;
        public String signature;
        /** MIME type of the body; empty when the mail has no body. */
        public String bodyText;
        /** Server collection of a server-search result. */
        public String subjectPrefix;
        /**
         * _readtotalsize, or _messagesize when _readtotalsize is zero or negative.
         */
        public int totalBodySize;
        /**
         * Bytes still on the server: _readtotalsize minus _readsize, never below zero. It drives
         * isGetRemainingVisible and getDownloadPercent.
         */
        public int unDownloadedSize;

        /** Attachments: count and names; hux tags: their names. */
        public int tagCount;
        public String tagsText = "";
        /**
         * Starts empty, so hasTags(Context) is false until loadDetail finds named tags.
         */
        public String tagsDisplayText = "";
        /** Inline images of the body that are not downloaded yet. */
        public boolean hasRelatedAttachments;
        /** Local inline image file url to (file name, content uri). */
        public HashMap<String, Pair<String, String>> pairMap;

        /**
         * True only when loadDetail cut shortBody at a quote; a cut at the length limit leaves it
         * false.
         */
        public boolean hasShortText;
        /**
         * Whether the page shows body (true) or shortBody (false); it is true whenever there is no
         * short version.
         */
        public boolean showAllContent;
        /**
         * Once this is true, loadDetail no longer recomputes showAllContent, so the choice to show
         * everything survives a reload of the detail; resetShowAllContent clears it.
         */
        public boolean showFullContent;
        /** What the page shows of the body, and the body's own style, handed to the page script. */
        public String bodyHtmlCache = "";
        /**
         * Set by loadDetail to the style extracted from the body; clearDetail empties it again.
         */
        public String bodyTextCache = "";

        /**
         * 0 when the mail has no attachments, otherwise the values set by loadDetail or
         * setDetailStatus.
         */
        private int detailStatus;
        /**
         * False until loadDetail has finished and again after clearDetail; most body queries below
         * return false, or skip their work, while it is false.
         */
        private boolean detailLoaded;
        /**
         * The HTML body: the HTML part, or the text part converted by plainToHtml, or empty. Once
         * the detail is loaded, its cid: references point at file urls.
         */
        private String body;
        /**
         * The body up to the first quote, or its first SHORT_TEXT_LIMIT characters; null when the
         * body has no quote and is short enough.
         */
        private String shortBody;
        /**
         * Content id, without angle brackets, mapped to the inline image's url; cleared at the
         * start of each loadDetail.
         */
        private final HashMap<String, String> inlineFiles = new HashMap<String, String>();
        /**
         * The request for the rest of the mail or for its images; null when none was made, or
         * after cancelPendingRunnable.
         */
        private Request remainingRequest;
        /**
         * The deferred load posted by startGetRemaining, kept so cancelPendingRunnable can take it
         * off the handler.
         */
        private Runnable pendingLoad;

        public boolean isDetailLoaded() {
            return detailLoaded;
        }

        /** 1 the mail has attachments, 2 they are all downloaded. */
        public void setDetailStatus(int status) {
            detailStatus = status;
        }

        public boolean hasDetailStatus() {
            // Any nonzero status counts, so after loadDetail this is true exactly when the mail
            // has attachments.
            return detailStatus != 0;
        }

        public boolean isRecipientNoticeNeeded() {
            // True only for status 2, which means every attachment is downloaded.
            return detailStatus == 2;
        }

        public boolean hasTags() {
            // The number of attachments loadDetail found; zero before it runs.
            return tagCount > 0;
        }

        public boolean hasTags(Context context) {
            // True when the tag names joined by loadDetail are not empty.
            return !TextUtils.isEmpty(tagsDisplayText);
        }

        public boolean isMeetingResponseAllowed(Context context) {
            return hasTags(context);
        }

        public boolean hasMeetingInfo() {
            return meetingInfo != null;
        }

        public String getBodyPlainText() {
            // Returns body, the HTML that loadDetail built; null before the first load and after
            // clearDetail.
            return body;
        }

        public String getShortBodyText() {
            // Null when there is no short version or the detail is not loaded.
            return shortBody;
        }

        public boolean hasShortBodyTextSet() {
            return shortBody != null;
        }

        public void resetShowAllContent() {
            // Shows everything when there is no short version, otherwise starts with the short
            // one; it also ends any full-content choice.
            showAllContent = shortBody == null;
            showFullContent = false;
        }

        /** Remaining size in KB, rounded up. */
        public int getDownloadPercent() {
            // For 2000 bytes, (2000 + 1023) / 1024 = 2; 1024 bytes give 1, and 0 gives 0.
            return (unDownloadedSize + 1023) / 1024;
        }

        /** Drops the detail to free memory; it is read again when the mail is expanded. */
        public void clearDetail() {
            // Only the body texts and the flag go; the header fields, pairMap, inlineFiles and the
            // tag fields stay.
            detailLoaded = false;
            body = null;
            shortBody = null;
            bodyHtmlCache = "";
            bodyTextCache = "";
        }

        /**
         * Whether the message bar shows (the newer-mail or the show-all button); showAllOut[0]
         * tells whether the show-all button is among them.
         */
        public boolean canShowBody(boolean canShowUp, boolean fullExpand, boolean[] showAllOut) {
            // All four must hold: the detail is read, the mail has a body type, the short version
            // is showing, and the body is not empty.
            boolean showAll = detailLoaded && !TextUtils.isEmpty(bodyText) && !showAllContent
                    && !TextUtils.isEmpty(body);
            // showAllOut is optional; a null or empty array is left alone.
            if (showAllOut != null && showAllOut.length > 0) {
                showAllOut[0] = showAll;
            }
            // canShowUp on its own is enough to show the bar.
            return canShowUp || showAll;
        }

        public boolean isGetRemainingVisible(boolean showAllShown) {
            // Hidden while the show-all button shows, so the two buttons never appear together;
            // also hidden when nothing remains on the server.
            return detailLoaded && !showAllShown && unDownloadedSize > 0;
        }

        /**
         * The text the page shows for the mail, and its content block appended to sb (a blank or
         * loading block while there is no text to show).
         */
        public String buildMessageContent(Context context, boolean webViewEnabled, StringBuilder sb, float scale,
                boolean showRemaining, String loadingText) {
            String content = "";
            String blank = "";
            // Screen height in page units: for example, 1920 pixels at scale 3 give 640.
            float screen = context.getResources().getDisplayMetrics().heightPixels / scale;
            if (detailLoaded) {
                if (!TextUtils.isEmpty(bodyText)) {
                    // Chooses the whole body or the short version, as showAllContent says.
                    String text = showAllContent ? body : shortBody;
                    if (webViewEnabled && text != null) {
                        // An empty text is replaced by a small placeholder, so the block still
                        // takes up room.
                        content = TextUtils.isEmpty(text) ? ContentBuilder.buildPlaceholder(ListItemUtil.getMarginL(context)) : text;
                    } else if (webViewEnabled) {
                        // The chosen text is null, so a blank of nearly a screen height is
                        // reserved: 640 - 16 = 624 in the example above.
                        blank = ContentBuilder.buildPlaceholder(screen - 16);
                    }
                } else {
                    // The mail has no body type, so a small blank is used instead of text.
                    blank = ContentBuilder.buildPlaceholder(ListItemUtil.getMarginL(context));
                }
            } else if (!showRemaining) {
                // The detail is not read and the remainder is not being fetched, so a loading text
                // a screen high is shown.
                blank = ContentBuilder.buildLoadingText(screen, loadingText);
            }
            // A block is appended in every case; when content is returned, blank is still empty
            // and the block is empty too.
            sb.append(ContentBuilder.buildContentBlock(context, "block", blank, scale));
            // Empty unless the detail is loaded, the web view is on and the chosen text is not
            // null.
            return content;
        }

        /** Whether the "show pictures" item shows: pictures wait for the network or a download. */
        public boolean shouldBlockNetwork(WebSettings settings) {
            // Nothing can be decided before the body is read.
            if (!detailLoaded) {
                return false;
            }
            // Remote pictures count only while the settings block network loads; REMOTE_IMAGE
            // looks for an img tag whose src begins with http or https.
            boolean remote = settings != null && settings.getBlockNetworkLoads() && body != null
                    && REMOTE_IMAGE.matcher(body).find();
            // Any one of three is enough: blocked remote pictures, inline parts not yet
            // downloaded, or stored inline images not yet linked into the body.
            return remote || hasRelatedAttachments || hasInlineImages();
        }

        /** Inline images are stored here but the body does not show them yet. */
        public boolean hasInlineImages() {
            if (body == null) {
                return false;
            }
            // True at the first content id whose cid: reference is still in the body;
            // loadInlineImages rewrites such references.
            for (String cid : inlineFiles.keySet()) {
                if (body.contains("cid:" + cid)) {
                    return true;
                }
            }
            return false;
        }

        /** Points the body's inline image references (cid:) at the stored image files. */
        public void loadInlineImages(Context context, Handler handler) {
            if (body == null) {
                return;
            }
            for (java.util.Map.Entry<String, String> e : inlineFiles.entrySet()) {
                body = body.replace("cid:" + e.getKey(), e.getValue());
                if (shortBody != null) {
                    shortBody = shortBody.replace("cid:" + e.getKey(), e.getValue());
                }
            }
        }

        public boolean hasGetRemainingRequestSet() {
            // Stays true after the request has completed; isGetRemainingPending tells the two
            // cases apart.
            return remainingRequest != null;
        }

        public boolean isGetRemainingPending() {
            // A request counts as pending until its completed flag is set.
            return remainingRequest != null && !remainingRequest.completed;
        }

        /** Keeps the download of the mail's inline images, and hands it to the mail service. */
        public void setGetRemainingRequest(Context context, Request request) {
            // Stored even when null, which clears the earlier request.
            remainingRequest = request;
            if (request != null) {
                // Only a non-null request is sent, and it is sent at once.
                RequestController.getInstance(context).sendRequest(request);
            }
        }

        /**
         * Asks the mail service for the rest of the mail; with postRun the request leaves after
         * delay ms on the handler, and cancelPendingRunnable can still stop it.
         */
        public void startGetRemaining(Context context, WeakReference<Handler> handlerRef, ICaller caller,
                boolean postRun, int delay) {
            // The new request replaces any earlier one before the load runs, so
            // isGetRemainingPending is true from here on until the request completes.
            Request request = new Request();
            remainingRequest = request;
            // The load gets the application context rather than the caller's.
            Runnable load = new DeferredLoadTask(this, context.getApplicationContext(), request, handlerRef, caller);
            // A handler that has been collected counts as no handler.
            Handler handler = handlerRef == null ? null : handlerRef.get();
            // The load is deferred only with postRun and a live handler; otherwise it runs now, on
            // the calling thread.
            if (postRun && handler != null) {
                pendingLoad = load;
                handler.postDelayed(load, delay);
            } else {
                load.run();
            }
        }

        public void cancelPendingRunnable(Context context, Handler handler) {
            // Does nothing unless a deferred load was posted; a load that already ran at once
            // cannot be cancelled here.
            if (pendingLoad != null) {
                if (handler != null) {
                    // Without a handler the callback cannot be removed, but the references are
                    // still dropped.
                    handler.removeCallbacks(pendingLoad);
                }
                pendingLoad = null;
                // Clearing the request makes hasGetRemainingRequestSet false again.
                remainingRequest = null;
            }
        }

        /** Looks the sender up in the contacts: its id, lookup uri and picture. */
        public void loadContact(Context context) {
            // With no sender address there is nothing to look up, and the contact fields keep
            // their defaults: id -1, null uri and photo.
            if (recipientData == null || TextUtils.isEmpty(recipientData.emailAddress)) {
                return;
            }
            Cursor c = queryEmailContacts(context, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.Contacts.LOOKUP_KEY }, ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                    new String[] { recipientData.emailAddress }, null);
            if (c == null) {
                return;
            }
            try {
                // When several contacts share the address, only the first row is used.
                if (c.moveToFirst()) {
                    // downloadedBytes holds the contact id here, as its field comment says.
                    downloadedBytes = c.getLong(0);
                    attachmentUri = ContactsContract.Contacts.getLookupUri(downloadedBytes, c.getString(1));
                    // The photo is read through the contact's content uri, which is built from
                    // that id.
                    InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, downloadedBytes));
                    if (photo != null) {
                        try {
                            drawable = Drawable.createFromStream(photo, "photo");
                        } finally {
                            // The stream is closed even when decoding fails.
                            try {
                                photo.close();
                            } catch (java.io.IOException e) {
                                // nothing more to read
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A failure while reading the row is logged, and the fields set before it keep
                // their values.
                Logger.warn(TAG, "contact of " + messageId + ": " + e);
            } finally {
                // The cursor is closed in every case, including after a logged failure.
                c.close();
            }
        }

        /** Reads the body, the attachments and the inline images of the mail. */
        public void loadDetail(Context context) {
            // html and plain stay null until a body part of their kind is found, which lets the
            // first part of each kind win.
            String html = null;
            String plain = null;
            int count = 0;
            int downloaded = 0;
            StringBuilder names = new StringBuilder();
            boolean relatedMissing = false;
            // Inline images of an earlier load are dropped before the parts are read again.
            inlineFiles.clear();
            HashMap<String, Pair<String, String>> pairs = new HashMap<String, Pair<String, String>>();
            // Parts of the mail in _id order; the column indexes 0 to 9 used below follow this
            // projection.
            Cursor c = context.getContentResolver().query(MailProviderContract.parts,
                    new String[] { "_id", "_mimetype", "_filename", "_filepath", "_text", "_contenttype", "_cid",
                            "_index", "_encode", "_charset" },
                    "_message = ?", new String[] { Long.toString(messageId) }, "_id");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // The MIME type is lower-cased for the html test; a missing type becomes
                        // empty text.
                        String mime = c.getString(1) == null ? "" : c.getString(1).toLowerCase(Locale.US);
                        String name = c.getString(2);
                        String path = c.getString(3);
                        int type = c.getInt(5);
                        // A part with no file name and the default content type is treated as a
                        // body part.
                        if (TextUtils.isEmpty(name) && type == AttachmentType.CONTENT_TYPE_DEFAULT) {
                            String text = c.getString(4);
                            boolean isHtml = mime.contains("html");
                            // Only the first HTML part and the first text part are kept; later
                            // parts of the same kind are skipped.
                            if ((isHtml && html == null) || (!isHtml && plain == null)) {
                                if (isHtml) {
                                    html = text == null ? "" : text;
                                } else {
                                    plain = text == null ? "" : text;
                                }
                                // Body metadata comes from the HTML part whenever there is one,
                                // otherwise from a text part; bodyPartId below zero means no part
                                // has been taken yet.
                                if (isHtml || bodyPartId < 0) {
                                    bodyPartId = c.getLong(0);
                                    // A body part without a type is treated as text/plain.
                                    bodyText = TextUtils.isEmpty(mime) ? "text/plain" : mime;
                                    previewText = c.getString(7);
                                    summaryText = c.getString(8);
                                    signature = c.getString(9);
                                }
                            }
                        } else if (type == AttachmentType.TYPE_RELATED) {
                            // An inline part with no local file is not downloaded yet;
                            // shouldBlockNetwork reports it through hasRelatedAttachments.
                            if (TextUtils.isEmpty(path)) {
                                relatedMissing = true;
                            } else {
                                String url = path.startsWith("/") ? "file://" + path : path;
                                if (!TextUtils.isEmpty(c.getString(6))) {
                                    // Angle brackets around the content id are removed, so
                                    // <img1@x> is stored as img1@x, which matches cid:img1@x in
                                    // the body.
                                    inlineFiles.put(c.getString(6).replaceAll("^<|>$", ""), url);
                                }
                                // The url is mapped to the part's name and its content uri in the
                                // parts table.
                                pairs.put(url, new Pair<String, String>(name,
                                        ContentUris.withAppendedId(MailProviderContract.parts, c.getLong(0)).toString()));
                            }
                        } else if (!TextUtils.isEmpty(name)) {
                            // Any other named part is an attachment; it counts as downloaded when
                            // it has a local path.
                            count++;
                            if (!TextUtils.isEmpty(path)) {
                                downloaded++;
                            }
                            if (names.length() > 0) {
                                names.append(", ");
                            }
                            names.append(name);
                        }
                    }
                } finally {
                    c.close();
                }
            }
            // HTML wins over text. A mail with neither gets an empty body and no body type, which
            // makes buildMessageContent use a small blank.
            if (html != null) {
                body = html;
            } else if (plain != null) {
                // The text is escaped and its line breaks are kept.
                body = plainToHtml(plain);
            } else {
                body = "";
                bodyText = "";
            }
            bodyTextCache = ContentBuilder.extractStyle(body);
            // A quote at index 0 does not count, because the short text would be empty; the length
            // limit decides then.
            int quote = findQuote(body);
            if (quote > 0) {
                shortBody = body.substring(0, quote);
                hasShortText = true;
            } else if (body.length() > SHORT_TEXT_LIMIT) {
                // Without a quote, a body longer than SHORT_TEXT_LIMIT (100000 characters) is cut
                // at that length, and such a cut leaves hasShortText false.
                shortBody = body.substring(0, SHORT_TEXT_LIMIT);
                hasShortText = false;
            } else {
                shortBody = null;
                hasShortText = false;
            }
            // A full-content choice made earlier survives the reload; otherwise the page starts on
            // the short text when there is one.
            if (!showFullContent) {
                showAllContent = shortBody == null;
            }
            tagCount = count;
            tagsText = names.toString();
            // For example, 3 attachments with 3 local files give 2, with 1 local file give 1, and
            // no attachments give 0.
            detailStatus = count == 0 ? 0 : (downloaded == count ? 2 : 1);
            hasRelatedAttachments = relatedMissing;
            pairMap = pairs;
            // Runs after body and shortBody are final, so both get the file urls.
            loadInlineImages(context, null);
            ArrayList<HUXUTIL.SncTag> tags = new ArrayList<HUXUTIL.SncTag>();
            // The mail's tags are read from the relation table and then joined by name.
            queryTags(context, messageId, tags);
            StringBuilder tagNames = new StringBuilder();
            for (HUXUTIL.SncTag tag : tags) {
                if (tagNames.length() > 0) {
                    tagNames.append(", ");
                }
                tagNames.append(tag.tagName);
            }
            tagsDisplayText = tagNames.toString();
            // Set last, so the flag is true only once every field above has been filled.
            detailLoaded = true;
        }

        /**
         * A mail of the thread from a row of the messages table; fromSearch and fromViewer say how
         * the screen was opened.
         */
        public static MessageData fromCursor(Context context, Cursor c, boolean fromSearch, boolean fromViewer) {
            MessageData d = new MessageData();
            // Every column is looked up by name with getColumnIndexOrThrow, so a cursor that lacks
            // any of them throws IllegalArgumentException.
            d.messageId = c.getLong(c.getColumnIndexOrThrow("_id"));
            d.accountRef = c.getLong(c.getColumnIndexOrThrow("_account"));
            d.mailboxId = c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
            d.bodyMime = c.getString(c.getColumnIndexOrThrow("_uid"));
            // The uid is stored twice, in bodyMime and in contentType.
            d.contentType = d.bodyMime;
            d.internalDate = c.getLong(c.getColumnIndexOrThrow("_internaldate"));
            d.dateString = DateUtils.formatDateTime(context, d.internalDate,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            // The two opening flags go here; the read and flag states of the row go to sourceFlag
            // and accountId below.
            d.isRead = fromSearch;
            d.isFlagged = fromViewer;
            // Any nonzero _flags value becomes 2 (flagged).
            d.accountId = c.getInt(c.getColumnIndexOrThrow("_flags")) != 0 ? 2 : 0;
            d.sourceFlag = c.getInt(c.getColumnIndexOrThrow("_read")) != 0 ? 1 : 0;
            int importance = c.getInt(c.getColumnIndexOrThrow("_importance"));
            // Importance outside 0 to 2 falls back to 1, so 5 or -1 become normal.
            d.folderType = importance < 0 || importance > 2 ? 1 : importance;
            d.mailboxType = c.getInt(c.getColumnIndexOrThrow("_messageClassInt"));
            String fromName = c.getString(c.getColumnIndexOrThrow("_from"));
            String fromEmail = c.getString(c.getColumnIndexOrThrow("_fromEmail"));
            d.sender = fromEmail;
            d.recipientData = new ReadScreenRecipientData(c.getString(c.getColumnIndexOrThrow("_to")),
                    c.getString(c.getColumnIndexOrThrow("_cc")), c.getString(c.getColumnIndexOrThrow("_bcc")),
                    c.getString(c.getColumnIndexOrThrow("_replyTo")), null);
            d.recipientData.displayName = fromName;
            d.recipientData.emailAddress = fromEmail;
            d.recipientData.secondaryText = c.getString(c.getColumnIndexOrThrow("_subject"));
            // _readtotalsize when it is positive, otherwise _messagesize.
            int total = c.getInt(c.getColumnIndexOrThrow("_readtotalsize"));
            if (total <= 0) {
                total = c.getInt(c.getColumnIndexOrThrow("_messagesize"));
            }
            d.totalBodySize = total;
            // For example, a total of 5000 and a read size of 3000 leave 2000; a read size above
            // the total gives 0.
            d.unDownloadedSize = Math.max(0, c.getInt(c.getColumnIndexOrThrow("_readtotalsize"))
                    - c.getInt(c.getColumnIndexOrThrow("_readsize")));
            d.subjectPrefix = c.getString(c.getColumnIndexOrThrow("_group"));
            // Meeting data is read only for requests and cancellations; any other class leaves
            // meetingInfo null.
            if (MeetingUtil.isRequest(d.mailboxType) || MeetingUtil.isCancel(d.mailboxType)) {
                MeetingUtil.MeetingData m = new MeetingUtil.MeetingData();
                m.eventId = c.getLong(c.getColumnIndexOrThrow("_calendarEventId"));
                m.globalObjId = c.getString(c.getColumnIndexOrThrow("_globalObjId"));
                m.location = c.getString(c.getColumnIndexOrThrow("_location"));
                m.recurrenceType = c.getString(c.getColumnIndexOrThrow("_recurrence_type"));
                // Start and end may be stored either as milliseconds or as UTC text, and timeOf
                // handles both.
                m.startTime = timeOf(c, "_startTime");
                m.endTime = timeOf(c, "_endTime");
                m.allDay = c.getInt(c.getColumnIndexOrThrow("_allDayEvent")) != 0;
                m.sent = c.getInt(c.getColumnIndexOrThrow("_meetingResp")) != 0;
                d.meetingInfo = m;
            }
            return d;
        }

        /**
         * The mails of the thread of messageId, newest first: its conversation in its folder, or
         * itself alone.
         */
        public static ArrayList<MessageData> loadThread(Context context, long messageId, boolean threaded,
                boolean fromSearch, boolean fromViewer) {
            ArrayList<MessageData> items = new ArrayList<MessageData>();
            // server search results are rows of the search folder too (MailSearch opens messages/<id>)
            Uri table = MailProviderContract.messages;
            // The mail itself is read first, to learn its group, account and folder.
            Cursor c = context.getContentResolver().query(table, null, "_id = ?",
                    new String[] { Long.toString(messageId) }, null);
            // A failed query or a missing row gives an empty list.
            if (c == null) {
                return items;
            }
            String group;
            long account;
            long mailbox;
            try {
                if (!c.moveToFirst()) {
                    return items;
                }
                group = c.getString(c.getColumnIndexOrThrow("_group"));
                account = c.getLong(c.getColumnIndexOrThrow("_account"));
                mailbox = c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
                // Unthreaded screens, and mails without a group, show the mail alone and leave
                // groupsState untouched.
                if (!threaded || TextUtils.isEmpty(group)) {
                    items.add(fromCursor(context, c, fromSearch, fromViewer));
                    return items;
                }
            } finally {
                // Closed on every path, the early returns included.
                c.close();
            }
            // Same account, folder and group, only rows whose _del is -1, newest first.
            c = context.getContentResolver().query(table, null, "_account = ? AND _mailboxId = ? AND _group = ? AND _del = -1",
                    new String[] { Long.toString(account), Long.toString(mailbox), group }, "_internaldate DESC");
            if (c != null) {
                try {
                    ArrayList<Long> ids = new ArrayList<Long>();
                    while (c.moveToNext()) {
                        MessageData d = fromCursor(context, c, fromSearch, fromViewer);
                        items.add(d);
                        ids.add(d.messageId);
                    }
                    // The group's ids replace any earlier list for the group, in the same
                    // newest-first order as items.
                    groupsState.put(group, ids);
                } finally {
                    c.close();
                }
            }
            // Empty when the second query failed.
            return items;
        }

        /**
         * Length in characters above which a body without a quote gets a short version.
         */
        private static final int SHORT_TEXT_LIMIT = 100000;
        /**
         * Finds an img tag whose src, quoted or not, begins with http: or https:, in any letter
         * case.
         */
        private static final Pattern REMOTE_IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']?\\s*https?:",
                Pattern.CASE_INSENSITIVE);
        /**
         * A quote starts at a blockquote tag, a div with one of two quote classes, an "Original
         * Message" separator line, or an "On ... wrote:" line of at most 200 characters that may
         * follow a newline and a > sign.
         */
        private static final Pattern QUOTE = Pattern.compile(
                "<blockquote|<div[^>]*class=\"?(gmail_quote|moz-cite-prefix)|-----\\s*Original Message\\s*-----|\n?(&gt;|>)?\\s*On [^\n<]{1,200} wrote:",
                Pattern.CASE_INSENSITIVE);

        /** A time column: millis, or a UTC date-time text such as 2012-12-30T09:45:00.000Z. */
        private static long timeOf(Cursor c, String column) {
            int index = c.getColumnIndexOrThrow(column);
            String text = c.getString(index);
            // Text containing Z is parsed as date-time text; anything else is read as a long from
            // the same column.
            return text != null && text.contains("Z") ? TimeUtil.parseDateTimeToMillis(text) : c.getLong(index);
        }

        /** Where the quoted earlier mail starts in the body, or -1. */
        static int findQuote(String html) {
            // Null gives -1, the same as no match.
            if (html == null) {
                return -1;
            }
            Matcher m = QUOTE.matcher(html);
            // The start of the match, so everything before it is kept as the short text.
            return m.find() ? m.start() : -1;
        }

        /** A text body as HTML: special characters escaped, line breaks kept. */
        static String plainToHtml(String plain) {
            // For example, "a < b\r\nc" becomes "a &lt; b<br>c"; \r\n is turned into \n first, so
            // each line break gives exactly one <br>.
            return TextUtils.htmlEncode(plain).replace("\r\n", "\n").replace("\n", "<br>");
        }
    }

    /** The ids of the list the read screen pages through, in the list's order. */
    public static class MessageIdList {
        /**
         * The list the ids were read from; null before load, after destroy, or when load was given
         * null.
         */
        private Uri uri;
        /**
         * Guarded by this object's lock, like uri.
         */
        private final ArrayList<Long> ids = new ArrayList<Long>();

        public synchronized Uri getUri() {
            return uri;
        }

        /** Reads the ids of the list uri (selection where, order sort). */
        public void load(Context context, Uri listUri, String where, String sort) {
            // The query runs outside the lock, so readers keep the old ids until the new ones are
            // ready.
            ArrayList<Long> found = new ArrayList<Long>();
            if (listUri != null) {
                Cursor c = null;
                // A failing query is logged and leaves the list empty, though uri is still set.
                try {
                    c = context.getContentResolver().query(listUri, new String[] { "_id" }, where, null, sort);
                } catch (RuntimeException e) {
                    Logger.warn(TAG, "message ids of " + listUri + ": " + e);
                }
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            found.add(c.getLong(0));
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            // uri and ids change together under the lock, so a reader never sees the new uri with
            // the old ids.
            synchronized (this) {
                uri = listUri;
                ids.clear();
                ids.addAll(found);
            }
        }

        public synchronized void removeMessage(MailMessage message) {
            if (message != null) {
                // Boxing selects the remove(Object) overload, so the id is matched by value rather
                // than used as an index.
                ids.remove(Long.valueOf(message.id));
            }
        }

        public synchronized int size() {
            return ids.size();
        }

        public synchronized long get(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
            return ids.get(index);
        }

        public synchronized int indexOf(long id) {
            // -1 when the id is not in the list.
            return ids.indexOf(id);
        }

        public synchronized void destroy() {
            ids.clear();
            uri = null;
        }
    }

    /** The mails of the conversations shown, by group. */
    public static class GroupsState {
        /**
         * Group mapped to its ids in newest-first order, as loadThread stores them.
         */
        private final HashMap<String, ArrayList<Long>> groups = new HashMap<String, ArrayList<Long>>();

        public synchronized void put(String group, ArrayList<Long> ids) {
            // Replaces any list already stored for the group.
            groups.put(group, ids);
        }

        public synchronized ArrayList<Long> get(String group) {
            // Returns the stored list itself, which the caller then shares with this map, or null
            // for a group that was never loaded.
            return groups.get(group);
        }

        public synchronized void destroy() {
            groups.clear();
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Contacts
     * --------------------------------------------------------------------------------------- */

    /** Email rows of the contacts; null when the contacts can't be read. */
    public static Cursor queryEmailContacts(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Returns null on any runtime failure of the query; see query below.
        return query(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
    }

    /** Email rows of the owner's profile; null when the profile can't be read. */
    public static Cursor queryProfileEmails(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The profile's data rows, narrowed to email rows by the MIME type clause below.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String emails = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        // The caller's selection is put in parentheses, so "a OR b" becomes "(a OR b) AND" the
        // MIME clause and cannot bypass it.
        return query(context, uri, projection, TextUtils.isEmpty(selection) ? emails : "(" + selection + ") AND " + emails,
                selectionArgs, sortOrder);
    }

    /**
     * Gives the same rows as queryEmailContacts.
     */
    public static Cursor queryContactData(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return queryEmailContacts(context, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Gives the same rows as queryProfileEmails.
     */
    public static Cursor queryProfileData(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return queryProfileEmails(context, projection, selection, selectionArgs, sortOrder);
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args,
            String sort) {
        try {
            // Runtime failures, such as a SecurityException without the contacts permission,
            // become null; when debug logging is on, they are logged.
            return context.getContentResolver().query(uri, projection, selection, args, sort);
        } catch (RuntimeException e) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "query " + uri + " failed: " + e);
            }
            return null;
        }
    }

    /** The tags of a mail, added to tags. */
    public static void queryTags(Context context, long messageId, ArrayList<HUXUTIL.SncTag> tags) {
        Cursor relation = context.getContentResolver().query(MailProviderContract.messagesTagsRelation,
                new String[] { "_tagId" }, "_messageId = ?", new String[] { Long.toString(messageId) }, "_id");
        // When the relation query fails, no tags are added; tags is only appended to, never
        // cleared.
        if (relation == null) {
            return;
        }
        try {
            // One query per relation row, in relation _id order, reads that tag's name.
            while (relation.moveToNext()) {
                long tagId = relation.getLong(0);
                Cursor tag = context.getContentResolver().query(MailProviderContract.tags, new String[] { "_tagName" },
                        "_id = ?", new String[] { Long.toString(tagId) }, null);
                // A relation row that points to a missing tag adds nothing.
                if (tag != null) {
                    try {
                        if (tag.moveToFirst()) {
                            tags.add(new HUXUTIL.SncTag(tagId, tag.getString(0)));
                        }
                    } finally {
                        tag.close();
                    }
                }
            }
        } finally {
            relation.close();
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Screens and requests
     * --------------------------------------------------------------------------------------- */

    /** Opens the attachments, tags or recipients of a mail (tab "fragment_attachment|tag|recipient"). */
    public static void openDetailScreen(Context context, WeakReference<Activity> activityRef, MessageData data,
            Account account, String tab) {
        Activity activity = activityRef == null ? null : activityRef.get();
        // Nothing opens for a collected or finishing activity, or for a missing mail.
        if (activity == null || activity.isFinishing() || data == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(MailProviderContract.messages, data.messageId));
        intent.setClass(context, ReadScreenDetailActivity.class);
        intent.putExtra("move_to_tab", tab);
        // The given account's id wins; without an account, the mail's own account row is used.
        intent.putExtra("accountID", account != null ? account.getAccountId() : data.accountRef);
        intent.putExtra("messageId", data.messageId);
        intent.putExtra("mailboxId", data.mailboxId);
        // isRead carries the from-search flag that fromCursor set.
        intent.putExtra("FromSearchSvrMailView", data.isRead);
        // The result comes back to the activity's onActivityResult under request code 2006.
        activity.startActivityForResult(intent, 2006);
    }

    /** A request for the inline images of the mail; the mail service reports to handlerRef. */
    public static Request createHtmlImageRequest(Context context, MessageData data, WeakReference<Handler> handlerRef) {
        // The account and the mailbox may both be missing; the request is still built, only
        // without the Mailbox extra.
        Account account = AccountPool.AccountLookup.getAccountById(context, data.accountRef);
        Mailbox mailbox = account == null ? null : account.getMailboxById(data.mailboxId);
        Request request = new Request();
        request.setAccountId(data.accountRef);
        request.extras = new Bundle();
        // The message is described by its id, its account and its uid (bodyMime).
        MailMessage message = new MailMessage(data.messageId, data.accountRef, data.bodyMime);
        message.setMailboxId(data.mailboxId);
        request.extras.putParcelable("MailMessage", message);
        if (mailbox != null) {
            request.extras.putParcelable("Mailbox", mailbox);
        }
        request.extras.putLong("mailboxId", data.mailboxId);
        request.extras.putBoolean("downloadImages", true);
        // The request holds the caller's weak reference, so it does not keep the handler alive.
        request.callbackHandler = handlerRef;
        request.tag = data.messageId;
        // The request is only built here; setGetRemainingRequest sends it.
        return request;
    }

    public static void logReadCurrentInfo(String where, String extra, MailThreadAdapter adapter) {
        // Logs only when debug logging is on and an adapter is given.
        if (DebugFlags.debugLog && adapter != null) {
            MessageData data = adapter.getExpandedItem();
            Logger.debug(TAG, where + ": expanded " + (data == null ? "none" : Long.toString(data.messageId))
                    + " of " + adapter.getCount() + (extra == null ? "" : ", " + extra));
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Pictures of a mail
     * --------------------------------------------------------------------------------------- */

    /** Rules for the pictures of a mail, and the report of pictures saved through the download manager. */
    public static class ReadScreenImage {
        /** Told the text of a result to show. */
        public interface SaveResultCallback {
            void onResult(String text, int duration);
        }

        /**
         * A case-insensitive prefix test over the 11 characters of "data:image/", so
         * DATA:IMAGE/png matches too.
         */
        public static boolean isDataUriImage(String url) {
            return url != null && url.regionMatches(true, 0, "data:image/", 0, 11);
        }

        public static boolean isHttpUrl(String url) {
            return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
        }

        /** A download of "save picture" ended: tells whether the picture was saved. */
        public static void onDownloadManagerComplete(Context context, long id, SaveResultCallback callback) {
            // The id is removed under the lock, so each download reports only once; ids not
            // started by SaveImageTask.download are ignored.
            synchronized (imageDownloads) {
                if (!imageDownloads.remove(id)) {
                    return;
                }
            }
            boolean ok = false;
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm == null ? null : dm.query(new DownloadManager.Query().setFilterById(id));
            if (c != null) {
                try {
                    // The picture counts as saved only when the row exists and its status is
                    // successful; a failed query counts as a failure.
                    ok = c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_SUCCESSFUL;
                } finally {
                    c.close();
                }
            }
            // Without a callback, the result is dropped.
            if (callback != null) {
                callback.onResult(context.getString(ok ? R.string.read_image_saved : R.string.read_image_save_failed),
                        Toast.LENGTH_SHORT);
            }
        }

        /** The notification of a picture download was tapped: shows the downloads. */
        public static void onDownloadManagerNotificationClick(Context context, long[] ids) {
            if (ids == null) {
                return;
            }
            // Acts only when at least one tapped id is a picture download started through
            // imageDownloads.
            synchronized (imageDownloads) {
                boolean ours = false;
                for (long id : ids) {
                    ours |= imageDownloads.contains(id);
                }
                if (!ours) {
                    return;
                }
            }
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A missing downloads screen is logged.
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "no downloads screen: " + e);
            }
        }
    }

    /**
     * Saves (100), copies (101) or sets as wallpaper (102) a picture of a mail: a web picture, a
     * data: picture or a stored inline picture.
     */
    public static class SaveImageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes of doInBackground, read by onPostExecute.
         */
        private static final int OK = 0;
        private static final int FAILED = 1;
        private static final int NO_SPACE = 2;
        /**
         * The picture was handed to the download manager, and onDownloadManagerComplete reports
         * the outcome later.
         */
        private static final int DOWNLOADING = 3;

        private final Context context;
        private final int type;
        private final String url;
        /**
         * onPostExecute uses it only for the storage dialog, and only while the activity is alive.
         */
        public WeakReference<Activity> activityRef;
        private final long accountId;
        private final long messageId;

        public SaveImageTask(Context context, int type, String url, WeakReference<Activity> activityRef,
                long accountId, long messageId) {
            // The task keeps the application context; the activity is held only weakly, through
            // activityRef.
            this.context = context.getApplicationContext();
            this.type = type;
            this.url = url;
            this.activityRef = activityRef;
            this.accountId = accountId;
            this.messageId = messageId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Web pictures are saved through the download manager; for copy (101) and
                // wallpaper (102), they are read directly instead.
                if (ReadScreenImage.isHttpUrl(url) && type != 101 && type != 102) {
                    return download();
                }
                byte[] data = read();
                // A data url without a comma, or a uri the resolver cannot open, yields null and
                // therefore FAILED.
                if (data == null) {
                    return FAILED;
                }
                // The wallpaper is set from the bytes, and nothing is stored among the pictures.
                if (type == 102) {
                    WallpaperManager.getInstance(context).setStream(new java.io.ByteArrayInputStream(data));
                    return OK;
                }
                // Copy stores the picture first as well, because the clip carries the stored
                // content uri.
                Uri saved = store(data);
                if (saved == null) {
                    return FAILED;
                }
                if (type == 101) {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newUri(context.getContentResolver(), "image", saved));
                }
                return OK;
            } catch (java.io.IOException e) {
                Logger.warn(TAG, "save picture of " + messageId + ": " + e);
                // An I/O error while less than 1 MB (1048576 bytes) is free in the app's files
                // directory is reported as full storage.
                return new File(context.getFilesDir().getPath()).getUsableSpace() < 1024 * 1024 ? NO_SPACE : FAILED;
            } catch (RuntimeException e) {
                Logger.warn(TAG, "save picture of " + messageId + ": " + e);
                // Any other runtime failure, such as a missing system service, is reported as
                // plain failure.
                return FAILED;
            }
        }

        private Integer download() {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                    Uri.parse(url).getLastPathSegment() == null ? "picture" : Uri.parse(url).getLastPathSegment());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The id is recorded so that ReadScreenImage reports only these downloads.
            long id = dm.enqueue(request);
            synchronized (imageDownloads) {
                imageDownloads.add(id);
            }
            return DOWNLOADING;
        }

        private byte[] read() throws java.io.IOException {
            if (ReadScreenImage.isHttpUrl(url)) {
                // Web pictures for copy or wallpaper are read on this background thread.
                InputStream in = new java.net.URL(url).openStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            }
            if (ReadScreenImage.isDataUriImage(url)) {
                int comma = url.indexOf(',');
                // Only the text after the first comma is Base64-decoded; a url with no comma gives
                // null.
                return comma < 0 ? null : Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
            }
            // Any other url, such as a content: or file: url from loadDetail, is opened through
            // the content resolver.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) {
                return null;
            }
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        }

        private static byte[] readAll(InputStream in) throws java.io.IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        /** Puts the picture into the pictures of the phone. */
        private Uri store(byte[] data) throws java.io.IOException {
            ContentValues values = new ContentValues();
            // The name is unique per mail and per time: mail_, the message id, an underscore, then
            // the current milliseconds.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "mail_" + messageId + "_" + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            // The insert can return null, which is reported as FAILED.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            if (out == null) {
                return null;
            }
            try {
                out.write(data);
            } finally {
                // The stream is closed even when the write fails; the IOException then reaches
                // doInBackground.
                out.close();
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = activityRef == null ? null : activityRef.get();
            // Full storage with a live activity opens a dialog whose settings button is handled by
            // ManageStorageClickListener, and no toast is shown then.
            if (result == NO_SPACE && activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity).setTitle(R.string.storage_full)
                        .setMessage(R.string.storage_not_enough)
                        .setPositiveButton(R.string.settings_label, new ManageStorageClickListener(this))
                        .setNegativeButton(R.string.cancel_string, null).show();
                return;
            }
            int text;
            // Without a live activity, full storage falls back to the failure toast.
            if (result == FAILED || result == NO_SPACE) {
                text = R.string.read_image_save_failed;
            } else if (result == DOWNLOADING) {
                text = R.string.read_image_downloading;
            } else {
                // On success the text follows the type: 101 copy, 102 wallpaper, and any other
                // type saved.
                text = type == 101 ? R.string.copy2clipboard : (type == 102 ? R.string.read_wallpaper_set : R.string.read_image_saved);
            }
            // The toast uses the application context, so it shows even after the activity has
            // ended.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Prints a mail: its body is laid out in a web view, which is printed once it has loaded. */
    public static class PrintMailHelper {
        private final Activity activity;
        /**
         * Set by print and reused by doPrint as the job and document name.
         */
        private String jobName;
        /**
         * The page laid out for printing, held here while it loads.
         */
        public WebView webView;

        public PrintMailHelper(Activity activity) {
            this.activity = activity;
        }

        public void print(MessageData data) {
            // The app name, a dash and the subject; without a subject, only the app name and the
            // dash remain.
            jobName = activity.getString(R.string.htc_mail_app) + " - "
                    + (data.recipientData == null || data.recipientData.secondaryText == null ? "" : data.recipientData.secondaryText);
            webView = new WebView(activity);
            webView.setWebViewClient(new PrintWebViewClient(this));
            // getBodyPlainText returns the HTML body built by loadDetail; before loading it is
            // null, and the page gets an empty body.
            String body = data.getBodyPlainText() == null ? "" : data.getBodyPlainText();
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            if (data.recipientData != null) {
                // The header fields are HTML-escaped, while the body below is appended as it is,
                // because it is already HTML.
                html.append("<p><b>").append(TextUtils.htmlEncode(String.valueOf(data.recipientData.secondaryText)))
                        .append("</b><br>").append(TextUtils.htmlEncode(String.valueOf(data.recipientData.displayName)))
                        .append(" &lt;").append(TextUtils.htmlEncode(String.valueOf(data.recipientData.emailAddress)))
                        .append("&gt;<br>").append(TextUtils.htmlEncode(data.dateString == null ? "" : data.dateString))
                        .append("</p><hr>");
            }
            html.append(body).append("</body></html>");
            // Loaded with no base url and as UTF-8, which matches the meta charset in the head.
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        }

        public void doPrint(WebView view) {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // No job is started without a print service or while the activity is finishing.
            if (printManager != null && !activity.isFinishing()) {
                // The job prints the given view's content under jobName.
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
            }
        }
    }
}
