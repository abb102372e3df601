package com.htc.android.mail.eassvc.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.htc.android.mail.eassvc.account.wbxml.CodePages;
import com.htc.android.mail.eassvc.core.EasCommand;
import com.htc.android.mail.eassvc.core.StatusConverter;
import com.htc.android.mail.eassvc.core.SyncException;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;

import org.apache.http.StatusLine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * ActiveSync vocabulary shared by the Exchange service: the WBXML tag tables of the 25 code pages
 * (TAG_TABLES[page][token - 5]), their namespaces, the provision policy keys, the size and
 * truncation tables of the sync options, the mapping of server status codes to SyncException,
 * and the small records that travel between the mail source and the tracking table.
 * <p>
 * The named tables are the pages the request builders register them as: airSyncPage 0,
 * contactsPage 2, getItemEstimatePage 6, folderHierarchyPage 7, emailPage 9, movePage 17,
 * settingsTags 18.
 */
public class ContactSyncTags {

    public static final String AIRSYNC_NS = "AirSync";
    public static final String CONTACTS_NS = "Contacts";
    public static final String CONTACTS2_NS = "Contacts2";
    public static final String AIRSYNCBASE_NS = "AirSyncBase";

    /** Namespace of each code page, by page number (see CodePages). */
    public static final String[] NAMESPACES = CodePages.NAMESPACES;

    /** Every code page, by page number: TAG_TABLES[page][token - 5]. */
    public static final String[][] TAG_TABLES = CodePages.TAG_TABLES;

    /**
     * The index is the code page number; token t of a page is entry t - 5, so token 5 is entry 0.
     */
    public static final String[] airSyncPage = TAG_TABLES[0];
    public static final String[] contactsPage = TAG_TABLES[2];
    public static final String[] getItemEstimatePage = TAG_TABLES[6];
    public static final String[] folderHierarchyPage = TAG_TABLES[7];
    public static final String[] emailPage = TAG_TABLES[9];
    public static final String[] movePage = TAG_TABLES[17];
    public static final String[] settingsTags = TAG_TABLES[18];

    /** The policy settings of an EASProvisionDoc, named as its fields and as the Provision tags. */
    public static final String[] PROVISION_KEYS = {
        "DevicePasswordEnabled", "AlphanumericDevicePasswordRequired", "DeviceEncryptionEnabled",
        "RequireStorageCardEncryption", "PasswordRecoveryEnabled", "AttachmentsEnabled",
        "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock",
        "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize", "AllowSimpleDevicePassword",
        "DevicePasswordExpiration", "DevicePasswordHistory", "AllowStorageCard", "AllowCamera",
        "RequireDeviceEncryption", "AllowUnsignedApplications",
        "AllowUnsignedInstallationPackages", "MinDevicePasswordComplexCharacters", "AllowWiFi",
        "AllowTextMessaging", "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA",
        "RequireManualSyncWhenRoaming", "AllowDesktopSync", "MaxCalendarAgeFilter",
        "AllowHTMLEmail", "MaxEmailAgeFilter", "MaxEmailBodyTruncationSize",
        "MaxEmailHTMLBodyTruncationSize", "RequireSignedSMIMEMessages",
        "RequireEncryptedSMIMEMessages", "RequireSignedSMIMEAlgorithm",
        "RequireEncryptionSMIMEAlgorithm", "AllowSMIMEEncryptionAlgorithmNegotiation",
        "AllowSMIMESoftCerts", "AllowBrowser", "AllowConsumerEmail", "AllowRemoteDesktop",
        "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApprovedApplicationList"
    };

    /** Change tracking rows of the mail provider (read, flag, move, meeting response). */
    public static final Uri trackingUri = MailProviderContract.easTracking;
    public static final Uri mailboxUri = MailProviderContract.mailboxes;

    /** Body truncation sizes in bytes by option index; -1 is no truncation. */
    static final int[] BODY_SIZES = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400, -1, -1};
    /** Attachment download limits in bytes by option index; -1 is no limit. */
    static final int[] ATTACHMENT_SIZES = {0, 51200, 102400, 512000, 1048576, -1};

    /** A pending read or flag change of one mail, sent as a Sync Change. */
    public static class TrackingChange {
        public String uid;
        public String collectionId;
        public String read;
        public String flag;
    }

    /** One mail of a MoveItems command and its outcome. */
    public static class MoveMailItem {
        public long messageId;
        public String srcUid;
        public String dstUid;
        public boolean success;
        public boolean ignored;
    }

    /** A meeting response waiting in the tracking table. */
    public static class MeetingResp {
        public String uid;
        public String collectionId;
        public int meetingResp;
    }

    /** Outcome of adding an account: the result code and what the server advertised. */
    public static class AddAccountResult {
        public int resultCode;
        public String serverVersion;
        public String serverCommand;

        @Override
        public String toString() {
            return "resultCode=" + resultCode + ", version=" + serverVersion;
        }
    }

    /** A mail folder of the account as the folder sync left it. */
    public static class Mailbox {
        /**
         * id stays -1 until the folder is stored. Sync key "0" marks a folder that has not synced
         * yet.
         */
        public long id = -1L;
        public String serverId;
        public String parentId;
        public String displayName;
        public int type;
        public String syncKey = "0";
        /** Sync lookback (FilterType) of this folder; -1 follows the account default. */
        public int syncOption = -1;
        public boolean syncEnabled;
    }

    /**
     * Request body buffer; with a dump file set, close() also writes the bytes there.
     */
    public static class SyncOutputBuffer extends ByteArrayOutputStream {
        private File dumpFile;

        public SyncOutputBuffer(int size) {
            super(size);
        }

        public void setDumpFile(File file) {
            dumpFile = file;
        }

        /** A failed dump is rethrown as IllegalStateException (the request builders write to memory). */
        @Override
        public void close() {
            // Without a dump file, close does nothing and the bytes stay readable. With one, each
            // close overwrites the file.
            if (dumpFile != null) {
                try {
                    FileOutputStream out = new FileOutputStream(dumpFile);
                    try {
                        writeTo(out);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Peak days: bit (d - 1) for java.util.Calendar day d (SUNDAY = 1). */
    public static class WeekDays {
        private final int days;

        public WeekDays(int days) {
            this.days = days;
        }

        public boolean isDayEnabled(int dayOfWeek) {
            // Days outside SUNDAY..SATURDAY give false rather than a negative shift. MONDAY (2)
            // tests bit 1 (0x02).
            return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY
                    && (days & (1 << (dayOfWeek - 1))) != 0;
        }

        public boolean isEveryDay() {
            // Only the low seven bits count; higher bits are ignored.
            return (days & 0x7F) == 0x7F;
        }

        /** Seven flags, Sunday first. */
        public boolean[] getDays() {
            boolean[] flags = new boolean[7];
            for (int i = 0; i < 7; i++) {
                flags[i] = (days & (1 << i)) != 0;
            }
            return flags;
        }
    }

    /** Meeting message class to the type the mail list shows (0 for plain mail). */
    public static int getMessageClassInt(String messageClass) {
        // Null and unknown classes give 0. The comparisons are case-sensitive, so "proposeNewTime"
        // must match exactly.
        if (messageClass == null) {
            return 0;
        }
        if (messageClass.equals("IPM.Schedule.Meeting.Resp.Pos")) {
            return 1;
        } else if (messageClass.equals("IPM.Schedule.Meeting.Resp.Tent")) {
            return 2;
        } else if (messageClass.equals("IPM.Schedule.Meeting.Resp.Neg")) {
            return 3;
        } else if (messageClass.equals("IPM.Schedule.Meeting.MeetingRespForward")) {
            return 4;
        } else if (messageClass.equals("IPM.Schedule.Meeting.proposeNewTime")) {
            return 5;
        } else if (messageClass.equals("IPM.Schedule.Meeting.Request")) {
            return 6;
        } else if (messageClass.equals("IPM.Schedule.Meeting.Canceled")) {
            return 7;
        }
        return 0;
    }

    /**
     * The exception for a Status value of a response, or null when it is 1 (success).
     * 141 to 144 give 1011 (provisioning needed).
     */
    public static SyncException statusToException(String status) {
        // "1" returns null without a lookup. Any status throwForStatus does not throw for also
        // gives null.
        if ("1".equals(status)) {
            return null;
        }
        try {
            StatusConverter.throwForStatus(EasCommand.CMD_Download_Policy, status);
        } catch (SyncException e) {
            return e;
        }
        return null;
    }

    /** The exception for an HTTP status other than 200: its code is the HTTP status. */
    public static SyncException httpStatusToException(StatusLine status) {
        int code = status.getStatusCode();
        // The code is the HTTP status itself: 503 gives code 503 and "HTTP Status: 503 Service
        // Unavailable".
        return new SyncException(code, "HTTP Status: " + code + " " + status.getReasonPhrase());
    }

    /**
     * Asks the service to sync the account again; the request meets the server's 449 and runs
     * Provision first.
     */
    public static void requestProvision(Context context, long accountId) {
        EasLog.info("ContactSyncTags", accountId, "requestProvision");
        // An explicit-component intent, so only that service receives it.
        Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.startSync", "com.htc.android.mail.eassvc.EASAppSvc");
        intent.putExtra("accountId", accountId);
        intent.putExtra("provision", true);
        context.startService(intent);
    }

    /** After a 451 the next request opens new connections (the server address may have moved). */
    public static void resetForRedirect(Context context, long accountId) {
        EasLog.info("ContactSyncTags", accountId, "resetForRedirect");
        // reset(false) clears the proxy choices of every account, not only this one.
        HttpClientFactory.reset(context, false);
    }

    public static int toPlainBodySize(int option) {
        // Out-of-range options are clamped: -3 gives option 0 (0 bytes), and 12 gives option 9 (no
        // truncation).
        return BODY_SIZES[clamp(option, BODY_SIZES.length)];
    }

    public static int toHtmlBodySize(int option) {
        return toPlainBodySize(option);
    }

    /** The TruncationSize in bytes for an option; no truncation gives 0 ("send it all" is omitted). */
    public static int truncationCode(int option) {
        int size = toPlainBodySize(option);
        // Option 3 gives 7168; option 8 gives 0.
        return size < 0 ? 0 : size;
    }

    /** The largest option whose size is not above the given bytes. */
    public static int toPlainTruncation(int bytes) {
        // The -1 entries are skipped, so the result is never a no-truncation option. 6000 bytes
        // gives 2 (5120), and anything below 4096 gives 0.
        int best = 0;
        for (int i = 0; i < BODY_SIZES.length; i++) {
            if (BODY_SIZES[i] >= 0 && BODY_SIZES[i] <= bytes) {
                best = i;
            }
        }
        return best;
    }

    public static int toHtmlTruncation(int bytes) {
        return toPlainTruncation(bytes);
    }

    public static int plainSizeIndexFor(int kb) {
        // 50 KB gives 51200 bytes, option 6. kb * 1024 overflows int from 2097152 KB, and the
        // negative product gives 0.
        return toPlainTruncation(kb * 1024);
    }

    public static int mimeSizeIndexFor(int kb) {
        return Math.min(toPlainTruncation(kb * 1024), 8);
    }

    public static int toAttachmentSize(int option) {
        return ATTACHMENT_SIZES[clamp(option, ATTACHMENT_SIZES.length)];
    }

    /** The largest attachment option whose limit is not above the given bytes. */
    public static int toAttachmentOption(int bytes) {
        // 600000 bytes gives 3 (512000). The no-limit option 5 is never returned, and below 51200
        // the result is 0.
        int best = 0;
        for (int i = 0; i < ATTACHMENT_SIZES.length; i++) {
            if (ATTACHMENT_SIZES[i] >= 0 && ATTACHMENT_SIZES[i] <= bytes) {
                best = i;
            }
        }
        return best;
    }

    public static int attachSizeIndexFor(int bytes) {
        return toAttachmentOption(bytes);
    }

    private static int clamp(int index, int length) {
        // Negative indexes go to 0; indexes past the end go to the last entry.
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
