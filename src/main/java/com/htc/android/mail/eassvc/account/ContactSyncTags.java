package com.htc.android.mail.eassvc.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    /** Namespace of each code page, by page number. */
    public static final String[] NAMESPACES = {
        "AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate",
        "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert",
        "Contacts2", "Ping", "Provision", "Search", "GAL", "AirSyncBase", "Settings",
        "DocumentLibrary", "ItemOperations", "ComposeMail", "Email2", "Notes", "RightsManagement"
    };

    static final String[] PAGE0_AIRSYNC = {
        "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId",
        "ServerId", "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges",
        "MoreAvailable", "WindowSize", "Commands", "Options", "FilterType", "Truncation",
        "RtfTruncation", "Conflict", "Collections", "ApplicationData", "DeletesAsMoves",
        "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait",
        "Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval"
    };
    static final String[] PAGE1_CONTACTS = {
        "Anniversary", "AssistantName", "AssistantTelephoneNumber", "Birthday", "Body",
        "BodySize", "BodyTruncated", "Business2TelephoneNumber", "BusinessAddressCity",
        "BusinessAddressCountry", "BusinessAddressPostalCode", "BusinessAddressState",
        "BusinessAddressStreet", "BusinessFaxNumber", "BusinessTelephoneNumber",
        "CarTelephoneNumber", "Categories", "Category", "Children", "Child", "CompanyName",
        "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName",
        "Home2TelephoneNumber", "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode",
        "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber", "HomeTelephoneNumber",
        "JobTitle", "LastName", "MiddleName", "MobileTelephoneNumber", "OfficeLocation",
        "OtherAddressCity", "OtherAddressCountry", "OtherAddressPostalCode", "OtherAddressState",
        "OtherAddressStreet", "PagerNumber", "RadioTelephoneNumber", "Spouse", "Suffix", "Title",
        "Webpage", "YomiCompanyName", "YomiFirstName", "YomiLastName", "CompressedRTF",
        "Picture", "Alias", "WeightedRank"
    };
    static final String[] PAGE2_EMAIL = {
        "Attachment", "Attachments", "AttName", "AttSize", "Att0Id", "AttMethod", "AttRemoved",
        "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo",
        "Importance", "MessageClass", "Subject", "Read", "To", "Cc", "From", "ReplyTo",
        "AllDayEvent", "Categories", "Category", "DtStamp", "EndTime", "InstanceType",
        "BusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",
        "ResponseRequested", "Recurrences", "Recurrence", "Type", "Until", "Occurrences",
        "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear", "StartTime",
        "Sensitivity", "TimeZone", "GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated",
        "MIMESize", "InternetCPID", "Flag", "FlagStatus", "ContentClass", "FlagType",
        "CompleteTime", "DisallowNewTimeProposal"
    };
    static final String[] PAGE3_AIRNOTIFY = {
        "Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder",
        "ServerId", "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status",
        "Responses", "Devices", "Device", "Id", "Expiry", "NotifyGUID", "DeviceFriendlyName"
    };
    static final String[] PAGE4_CALENDAR = {
        "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body",
        "BodyTruncated", "BusyStatus", "Categories", "Category", "CompressedRTF", "DtStamp",
        "EndTime", "Exception", "Exceptions", "Deleted", "ExceptionStartTime", "Location",
        "MeetingStatus", "OrganizerEmail", "OrganizerName", "Recurrence", "Type", "Until",
        "Occurrences", "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear",
        "Reminder", "Sensitivity", "Subject", "StartTime", "UID", "AttendeeStatus",
        "AttendeeType", "Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod",
        "AttRemoved", "DisplayName", "DisallowNewTimeProposal", "ResponseRequested",
        "AppointmentReplyTime", "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
        "OnlineMeetingConfLink", "OnlineMeetingExternalLink"
    };
    static final String[] PAGE5_MOVE = {
        "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId"
    };
    static final String[] PAGE6_GETITEMESTIMATE = {
        "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId",
        "DateTime", "Estimate", "Response", "Status"
    };
    static final String[] PAGE7_FOLDERHIERARCHY = {
        "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status",
        "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate",
        "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version"
    };
    static final String[] PAGE8_MEETINGRESPONSE = {
        "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result",
        "Status", "UserResponse", "Version", "InstanceId"
    };
    static final String[] PAGE9_TASKS = {
        "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete",
        "DateCompleted", "DueDate", "UtcDueDate", "Importance", "Recurrence", "Type", "Start",
        "Until", "Occurrences", "Interval", "DayOfMonth", "DayOfWeek", "WeekOfMonth",
        "MonthOfYear", "Regenerate", "DeadOccur", "ReminderSet", "ReminderTime", "Sensitivity",
        "StartDate", "UtcStartDate", "Subject", "CompressedRTF", "OrdinalDate", "SubOrdinalDate",
        "CalendarType", "IsLeapMonth", "FirstDayOfWeek"
    };
    static final String[] PAGE10_RESOLVERECIPIENTS = {
        "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",
        "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",
        "CertificateRetrieval", "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients",
        "CertificateCount", "Availability", "StartTime", "EndTime", "MergedFreeBusy", "Picture",
        "MaxSize", "Data", "MaxPictures"
    };
    static final String[] PAGE11_VALIDATECERT = {
        "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status"
    };
    static final String[] PAGE12_CONTACTS2 = {
        "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
        "CompanyMainPhone", "AccountName", "NickName", "MMS"
    };
    static final String[] PAGE13_PING = {
        "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",
        "MaxFolders"
    };
    static final String[] PAGE14_PROVISION = {
        "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status",
        "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",
        "AlphanumericDevicePasswordRequired", "RequireStorageCardEncryption",
        "PasswordRecoveryEnabled", "DocumentBrowseEnabled", "AttachmentsEnabled",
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
        "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApplicationName",
        "ApprovedApplicationList", "Hash"
    };
    static final String[] PAGE15_SEARCH = {
        "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response",
        "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText",
        "SubstringOp", "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan",
        "Schema", "Supported", "UserName", "Password", "ConversationId", "Picture", "MaxSize",
        "MaxPictures"
    };
    static final String[] PAGE16_GAL = {
        "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName",
        "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status", "Data"
    };
    static final String[] PAGE17_AIRSYNCBASE = {
        "BodyPreference", "Type", "TruncationSize", "AllOrNone", "Reserved", "Body", "Data",
        "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
        "FileReference", "Method", "ContentId", "ContentLocation", "IsInline", "NativeBodyType",
        "ContentType", "Preview", "BodyPartPreference", "BodyPart", "Status"
    };
    static final String[] PAGE18_SETTINGS = {
        "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime",
        "OofMessage", "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown",
        "Enabled", "ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation",
        "Model", "IMEI", "FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation",
        "EmailAddresses", "SmtpAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator",
        "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName",
        "UserDisplayName", "SendDisabled", "Unused", "RightsManagementInformation"
    };
    static final String[] PAGE19_DOCUMENTLIBRARY = {
        "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",
        "ContentLength", "ContentType"
    };
    static final String[] PAGE20_ITEMOPERATIONS = {
        "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data",
        "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",
        "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",
        "MoveAlways"
    };
    static final String[] PAGE21_COMPOSEMAIL = {
        "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", "Unused",
        "Source", "FolderId", "ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status",
        "AccountId"
    };
    static final String[] PAGE22_EMAIL2 = {
        "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",
        "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc",
        "Sender", "CalendarType", "IsLeapMonth", "AccountId", "FirstDayOfWeek",
        "MeetingMessageType"
    };
    static final String[] PAGE23_NOTES = {
        "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category"
    };
    static final String[] PAGE24_RIGHTSMANAGEMENT = {
        "RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
        "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed",
        "ForwardAllowed", "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed",
        "ExportAllowed", "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate", "TemplateID",
        "TemplateName", "TemplateDescription", "ContentOwner",
        "RemoveRightsManagementDistribution"
    };

    /** Every code page, by page number. */
    public static final String[][] TAG_TABLES = {
        PAGE0_AIRSYNC, PAGE1_CONTACTS, PAGE2_EMAIL, PAGE3_AIRNOTIFY, PAGE4_CALENDAR, PAGE5_MOVE,
        PAGE6_GETITEMESTIMATE, PAGE7_FOLDERHIERARCHY, PAGE8_MEETINGRESPONSE, PAGE9_TASKS,
        PAGE10_RESOLVERECIPIENTS, PAGE11_VALIDATECERT, PAGE12_CONTACTS2, PAGE13_PING,
        PAGE14_PROVISION, PAGE15_SEARCH, PAGE16_GAL, PAGE17_AIRSYNCBASE, PAGE18_SETTINGS,
        PAGE19_DOCUMENTLIBRARY, PAGE20_ITEMOPERATIONS, PAGE21_COMPOSEMAIL, PAGE22_EMAIL2,
        PAGE23_NOTES, PAGE24_RIGHTSMANAGEMENT
    };

    public static final String[] airSyncPage = PAGE0_AIRSYNC;
    public static final String[] contactsPage = PAGE2_EMAIL;
    public static final String[] getItemEstimatePage = PAGE6_GETITEMESTIMATE;
    public static final String[] folderHierarchyPage = PAGE7_FOLDERHIERARCHY;
    public static final String[] emailPage = PAGE9_TASKS;
    public static final String[] movePage = PAGE17_AIRSYNCBASE;
    public static final String[] settingsTags = PAGE18_SETTINGS;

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

        @Override
        public void close() throws IOException {
            if (dumpFile != null) {
                FileOutputStream out = new FileOutputStream(dumpFile);
                try {
                    writeTo(out);
                } finally {
                    out.close();
                }
            }
            super.close();
        }
    }

    /** Peak days: bit (d - 1) for java.util.Calendar day d (SUNDAY = 1). */
    public static class WeekDays {
        private final int days;

        public WeekDays(int days) {
            this.days = days;
        }

        public boolean isDayEnabled(int dayOfWeek) {
            return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY
                    && (days & (1 << (dayOfWeek - 1))) != 0;
        }

        public boolean isEveryDay() {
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
        return new SyncException(code, "HTTP Status: " + code + " " + status.getReasonPhrase());
    }

    /**
     * Asks the service to sync the account again; the request meets the server's 449 and runs
     * Provision first.
     */
    public static void requestProvision(Context context, long accountId) {
        EasLog.info("ContactSyncTags", accountId, "requestProvision");
        Intent intent = EasCommon.intentForClassName("com.htc.android.mail.intent.startSync", "com.htc.android.mail.eassvc.EASAppSvc");
        intent.putExtra("accountId", accountId);
        intent.putExtra("provision", true);
        context.startService(intent);
    }

    /** After a 451 the next request opens new connections (the server address may have moved). */
    public static void resetForRedirect(Context context, long accountId) {
        EasLog.info("ContactSyncTags", accountId, "resetForRedirect");
        HttpClientFactory.reset(context, false);
    }

    public static int toPlainBodySize(int option) {
        return BODY_SIZES[clamp(option, BODY_SIZES.length)];
    }

    public static int toHtmlBodySize(int option) {
        return toPlainBodySize(option);
    }

    /** The TruncationSize in bytes for an option; no truncation gives 0 ("send it all" is omitted). */
    public static int truncationCode(int option) {
        int size = toPlainBodySize(option);
        return size < 0 ? 0 : size;
    }

    /** The largest option whose size is not above the given bytes. */
    public static int toPlainTruncation(int bytes) {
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
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
