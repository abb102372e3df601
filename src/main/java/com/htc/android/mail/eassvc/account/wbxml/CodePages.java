/*
 * Holds the fixed name tables that WbxmlParser uses to turn ActiveSync tag tokens into element
 * names. TAG_TABLES is indexed by the page number that a SWITCH_PAGE token selects, and its rows
 * line up with NAMESPACES (25 entries each). WbxmlParser's constructor copies these row references
 * into its own page array and looks names up there while reading. Only the low six bits of a tag
 * byte form the token, so a page can hold at most 59 names (tokens 0x05 to 0x3F). Each string's
 * position is its token, so the order of every array is part of the wire format.
 */
package com.htc.android.mail.eassvc.account.wbxml;

/**
 * The ActiveSync WBXML code pages: the namespace of each page and its tag table, where the tag
 * with token t (0x05..0x3F) of page p is TAG_TABLES[p][t - 5]. The WBXML reader and writer need
 * nothing else, so this class depends on no other class of the service; ContactSyncTags, which
 * the request builders name, exposes the same tables.
 */
public final class CodePages {

    /**
     * Holds only static tables, so it is never instantiated.
     */
    private CodePages() {
    }

    /** Namespace of each code page, by page number. */
    public static final String[] NAMESPACES = {
        "AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate",
        "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert",
        "Contacts2", "Ping", "Provision", "Search", "GAL", "AirSyncBase", "Settings",
        "DocumentLibrary", "ItemOperations", "ComposeMail", "Email2", "Notes", "RightsManagement"
    };

    /**
     * Page 0, 37 names, tokens 0x05 to 0x29. For example, "Sync" at index 0 is token 0x05 and
     * "SyncKey" at index 6 is 0x0B. Inserting or removing a name shifts every later token.
     */
    public static final String[] PAGE0_AIRSYNC = {
        "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId",
        "ServerId", "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges",
        "MoreAvailable", "WindowSize", "Commands", "Options", "FilterType", "Truncation",
        "RtfTruncation", "Conflict", "Collections", "ApplicationData", "DeletesAsMoves",
        "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait",
        "Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval"
    };
    /**
     * Page 1 holds 58 names, so its last token is 0x3E and only one slot is left. "FirstName" at
     * index 26 is token 0x1F.
     */
    public static final String[] PAGE1_CONTACTS = {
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
    /**
     * Page 2 holds 59 names, filling every token up to 0x3F. "Subject" at index 15 is token 0x14.
     * A name added here could not be encoded in six bits.
     */
    public static final String[] PAGE2_EMAIL = {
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
    /**
     * Page 3, 19 names, tokens 0x05 to 0x17. A token past the end of a table reads as "3:18" (page
     * and token in hex) instead of failing.
     */
    public static final String[] PAGE3_AIRNOTIFY = {
        "Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder",
        "ServerId", "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status",
        "Responses", "Devices", "Device", "Id", "Expiry", "NotifyGUID", "DeviceFriendlyName"
    };
    /**
     * Page 4: "Subject" at index 33 is token 0x26, and "UID" at index 35 is 0x28. Several names
     * here also appear on page 2, and only the current page decides which table is used.
     */
    public static final String[] PAGE4_CALENDAR = {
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
    /**
     * Page 5: "MoveItems" is 0x05 and "DstMsgId" is 0x0C.
     */
    public static final String[] PAGE5_MOVE = {
        "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId"
    };
    /**
     * Page 6: "Estimate" at index 7 is token 0x0C.
     */
    public static final String[] PAGE6_GETITEMESTIMATE = {
        "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId",
        "DateTime", "Estimate", "Response", "Status"
    };
    /**
     * Page 7, the folder list: "FolderSync" at index 17 is token 0x16. "Add" and "Delete" here are
     * 0x0F and 0x10, not the page 0 tokens.
     */
    public static final String[] PAGE7_FOLDERHIERARCHY = {
        "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status",
        "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate",
        "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version"
    };
    /**
     * Page 8: "UserResponse" at index 7 is token 0x0C.
     */
    public static final String[] PAGE8_MEETINGRESPONSE = {
        "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result",
        "Status", "UserResponse", "Version", "InstanceId"
    };
    /**
     * Page 9, 34 names: "Subject" at index 27 is token 0x20.
     */
    public static final String[] PAGE9_TASKS = {
        "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete",
        "DateCompleted", "DueDate", "UtcDueDate", "Importance", "Recurrence", "Type", "Start",
        "Until", "Occurrences", "Interval", "DayOfMonth", "DayOfWeek", "WeekOfMonth",
        "MonthOfYear", "Regenerate", "DeadOccur", "ReminderSet", "ReminderTime", "Sensitivity",
        "StartDate", "UtcStartDate", "Subject", "CompressedRTF", "OrdinalDate", "SubOrdinalDate",
        "CalendarType", "IsLeapMonth", "FirstDayOfWeek"
    };
    /**
     * Page 10: "Recipient" at index 4 is token 0x09.
     */
    public static final String[] PAGE10_RESOLVERECIPIENTS = {
        "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",
        "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",
        "CertificateRetrieval", "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients",
        "CertificateCount", "Availability", "StartTime", "EndTime", "MergedFreeBusy", "Picture",
        "MaxSize", "Data", "MaxPictures"
    };
    /**
     * Page 11: six names, tokens 0x05 to 0x0A.
     */
    public static final String[] PAGE11_VALIDATECERT = {
        "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status"
    };
    /**
     * Page 12 extends page 1's contact fields. "MMS" at index 9 is token 0x0E.
     */
    public static final String[] PAGE12_CONTACTS2 = {
        "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
        "CompanyMainPhone", "AccountName", "NickName", "MMS"
    };
    /**
     * Page 13: "Status" is 0x07 and "HeartbeatInterval" is 0x08. getName returns only the bare
     * name, so a caller that meets "Status" tells the pages apart by the element it is inside.
     */
    public static final String[] PAGE13_PING = {
        "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",
        "MaxFolders"
    };
    /**
     * Page 14, 54 names ending at token 0x3A. "PolicyKey" at index 4 is 0x09.
     */
    public static final String[] PAGE14_PROVISION = {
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
    /**
     * Page 15: "Query" at index 4 is token 0x09.
     */
    public static final String[] PAGE15_SEARCH = {
        "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response",
        "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText",
        "SubstringOp", "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan",
        "Schema", "Supported", "UserName", "Password", "ConversationId", "Picture", "MaxSize",
        "MaxPictures"
    };
    /**
     * Page 16: "Data" at index 13 is token 0x12.
     */
    public static final String[] PAGE16_GAL = {
        "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName",
        "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status", "Data"
    };
    /**
     * Page 17: "Body" at index 5 is token 0x0A and "Data" is 0x0B. "Reserved" holds a slot so that
     * later names keep their tokens.
     */
    public static final String[] PAGE17_AIRSYNCBASE = {
        "BodyPreference", "Type", "TruncationSize", "AllOrNone", "Reserved", "Body", "Data",
        "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
        "FileReference", "Method", "ContentId", "ContentLocation", "IsInline", "NativeBodyType",
        "ContentType", "Preview", "BodyPartPreference", "BodyPart", "Status"
    };
    /**
     * Page 18: "Oof" at index 4 is token 0x09. The "Unused" entry likewise only keeps later
     * positions in place.
     */
    public static final String[] PAGE18_SETTINGS = {
        "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime",
        "OofMessage", "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown",
        "Enabled", "ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation",
        "Model", "IMEI", "FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation",
        "EmailAddresses", "SmtpAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator",
        "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName",
        "UserDisplayName", "SendDisabled", "Unused", "RightsManagementInformation"
    };
    /**
     * Page 19: eight names, tokens 0x05 to 0x0C.
     */
    public static final String[] PAGE19_DOCUMENTLIBRARY = {
        "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",
        "ContentLength", "ContentType"
    };
    /**
     * Page 20: "Fetch" is 0x06, not page 0's 0x0A.
     */
    public static final String[] PAGE20_ITEMOPERATIONS = {
        "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data",
        "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",
        "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",
        "MoveAlways"
    };
    /**
     * Page 21: "SendMail" is 0x05 and "SaveInSentItems" is 0x08. "Unused" at index 5 keeps
     * "Source" at 0x0B.
     */
    public static final String[] PAGE21_COMPOSEMAIL = {
        "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", "Unused",
        "Source", "FolderId", "ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status",
        "AccountId"
    };
    /**
     * Page 22: "ConversationId" at index 4 is token 0x09.
     */
    public static final String[] PAGE22_EMAIL2 = {
        "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",
        "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc",
        "Sender", "CalendarType", "IsLeapMonth", "AccountId", "FirstDayOfWeek",
        "MeetingMessageType"
    };
    /**
     * Page 23: five names, tokens 0x05 to 0x09.
     */
    public static final String[] PAGE23_NOTES = {
        "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category"
    };
    /**
     * Page 24 is the last page, index 24 of TAG_TABLES. Its 20 names end at token 0x18. A
     * SWITCH_PAGE beyond this page has no table, so its tags read as hex names.
     */
    public static final String[] PAGE24_RIGHTSMANAGEMENT = {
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
}
