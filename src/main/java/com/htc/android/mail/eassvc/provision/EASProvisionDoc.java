/*
 * Holds an Exchange provisioning policy as text and moves it between components, either by Parcel
 * or by copying into another instance. Every value is a String, or null, exactly as received;
 * nothing is parsed or range-checked here, so callers must convert. The Parcel form is 42 strings
 * in declaration order followed by the two string arrays. The Parcel constructor, writeToParcel
 * and deepCopy each list every field, so a new policy field has to be added to all three.
 */
package com.htc.android.mail.eassvc.provision;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The policy an Exchange server sends with Provision (MS-EAS-Provisioning-WBXML). Each field is
 * named as its policy element and holds the text the server sent, or null when it sent none; the
 * two application lists hold the names of their entries. The service reads and writes the fields
 * by name (ContactSyncTags.PROVISION_KEYS).
 */
public class EASProvisionDoc implements Parcelable {
    /**
     * The Creator is defined inline and rebuilds the document through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<EASProvisionDoc> CREATOR = new Parcelable.Creator<EASProvisionDoc>() {
        @Override
        public EASProvisionDoc createFromParcel(Parcel in) {
            return new EASProvisionDoc(in);
        }

        @Override
        public EASProvisionDoc[] newArray(int size) {
            // Returns an array of nulls of the requested length for the platform to fill.
            return new EASProvisionDoc[size];
        }
    };

    /** Protocol version of the server that sent the policy. */
    public String protocolVersion;
    public String DevicePasswordEnabled;
    public String AlphanumericDevicePasswordRequired;
    public String DeviceEncryptionEnabled;
    public String RequireStorageCardEncryption;
    public String PasswordRecoveryEnabled;
    public String AttachmentsEnabled;
    /**
     * Numeric limits such as this one and the lock, attempt, size, history and age fields below
     * are kept as text too. A reader must parse them and handle null or non-numeric values itself.
     */
    public String MinDevicePasswordLength;
    public String MaxInactivityTimeDeviceLock;
    public String MaxDevicePasswordFailedAttempts;
    public String MaxAttachmentSize;
    public String AllowSimpleDevicePassword;
    public String DevicePasswordExpiration;
    public String DevicePasswordHistory;
    public String AllowStorageCard;
    public String AllowCamera;
    public String RequireDeviceEncryption;
    public String AllowUnsignedApplications;
    public String AllowUnsignedInstallationPackages;
    public String MinDevicePasswordComplexCharacters;
    public String AllowWiFi;
    public String AllowTextMessaging;
    public String AllowPOPIMAPEmail;
    public String AllowBluetooth;
    public String AllowIrDA;
    public String RequireManualSyncWhenRoaming;
    public String AllowDesktopSync;
    public String MaxCalendarAgeFilter;
    public String AllowHTMLEmail;
    public String MaxEmailAgeFilter;
    public String MaxEmailBodyTruncationSize;
    public String MaxEmailHTMLBodyTruncationSize;
    public String RequireSignedSMIMEMessages;
    public String RequireEncryptedSMIMEMessages;
    public String RequireSignedSMIMEAlgorithm;
    public String RequireEncryptionSMIMEAlgorithm;
    public String AllowSMIMEEncryptionAlgorithmNegotiation;
    public String AllowSMIMESoftCerts;
    public String AllowBrowser;
    public String AllowConsumerEmail;
    public String AllowRemoteDesktop;
    public String AllowInternetSharing;
    /**
     * Unlike the other fields, the two application lists are arrays. Null and an empty array stay
     * distinct through the Parcel.
     */
    public String[] UnapprovedInROMApplicationList;
    public String[] ApprovedApplicationList;

    public EASProvisionDoc() {
    }

    /**
     * The constructor is protected rather than package-private, so a subclass can chain to it and
     * then read its own fields after these. Every read here is a string until the last two, so if
     * one field were skipped or added on only one side, every later value would shift silently.
     */
    protected EASProvisionDoc(Parcel in) {
        // protocolVersion is read first because writeToParcel writes it first, ahead of every
        // policy value.
        protocolVersion = in.readString();
        DevicePasswordEnabled = in.readString();
        AlphanumericDevicePasswordRequired = in.readString();
        DeviceEncryptionEnabled = in.readString();
        RequireStorageCardEncryption = in.readString();
        PasswordRecoveryEnabled = in.readString();
        AttachmentsEnabled = in.readString();
        MinDevicePasswordLength = in.readString();
        MaxInactivityTimeDeviceLock = in.readString();
        MaxDevicePasswordFailedAttempts = in.readString();
        MaxAttachmentSize = in.readString();
        AllowSimpleDevicePassword = in.readString();
        DevicePasswordExpiration = in.readString();
        DevicePasswordHistory = in.readString();
        AllowStorageCard = in.readString();
        AllowCamera = in.readString();
        RequireDeviceEncryption = in.readString();
        AllowUnsignedApplications = in.readString();
        AllowUnsignedInstallationPackages = in.readString();
        MinDevicePasswordComplexCharacters = in.readString();
        AllowWiFi = in.readString();
        AllowTextMessaging = in.readString();
        AllowPOPIMAPEmail = in.readString();
        AllowBluetooth = in.readString();
        AllowIrDA = in.readString();
        RequireManualSyncWhenRoaming = in.readString();
        AllowDesktopSync = in.readString();
        MaxCalendarAgeFilter = in.readString();
        AllowHTMLEmail = in.readString();
        MaxEmailAgeFilter = in.readString();
        MaxEmailBodyTruncationSize = in.readString();
        MaxEmailHTMLBodyTruncationSize = in.readString();
        RequireSignedSMIMEMessages = in.readString();
        RequireEncryptedSMIMEMessages = in.readString();
        RequireSignedSMIMEAlgorithm = in.readString();
        RequireEncryptionSMIMEAlgorithm = in.readString();
        AllowSMIMEEncryptionAlgorithmNegotiation = in.readString();
        AllowSMIMESoftCerts = in.readString();
        AllowBrowser = in.readString();
        AllowConsumerEmail = in.readString();
        AllowRemoteDesktop = in.readString();
        AllowInternetSharing = in.readString();
        // createStringArray reads a length and then that many strings. A stored -1 gives back
        // null, matching a null array on the writing side.
        UnapprovedInROMApplicationList = in.createStringArray();
        ApprovedApplicationList = in.createStringArray();
    }

    /** Copies every policy value of src into this document (arrays are copied too). */
    public void deepCopy(EASProvisionDoc src) {
        // A null src leaves every field of this document as it was; nothing is cleared.
        if (src == null) {
            return;
        }
        // Strings are immutable, so sharing references with src is enough for every scalar field.
        protocolVersion = src.protocolVersion;
        DevicePasswordEnabled = src.DevicePasswordEnabled;
        AlphanumericDevicePasswordRequired = src.AlphanumericDevicePasswordRequired;
        DeviceEncryptionEnabled = src.DeviceEncryptionEnabled;
        RequireStorageCardEncryption = src.RequireStorageCardEncryption;
        PasswordRecoveryEnabled = src.PasswordRecoveryEnabled;
        AttachmentsEnabled = src.AttachmentsEnabled;
        MinDevicePasswordLength = src.MinDevicePasswordLength;
        MaxInactivityTimeDeviceLock = src.MaxInactivityTimeDeviceLock;
        MaxDevicePasswordFailedAttempts = src.MaxDevicePasswordFailedAttempts;
        MaxAttachmentSize = src.MaxAttachmentSize;
        AllowSimpleDevicePassword = src.AllowSimpleDevicePassword;
        DevicePasswordExpiration = src.DevicePasswordExpiration;
        DevicePasswordHistory = src.DevicePasswordHistory;
        AllowStorageCard = src.AllowStorageCard;
        AllowCamera = src.AllowCamera;
        RequireDeviceEncryption = src.RequireDeviceEncryption;
        AllowUnsignedApplications = src.AllowUnsignedApplications;
        AllowUnsignedInstallationPackages = src.AllowUnsignedInstallationPackages;
        MinDevicePasswordComplexCharacters = src.MinDevicePasswordComplexCharacters;
        AllowWiFi = src.AllowWiFi;
        AllowTextMessaging = src.AllowTextMessaging;
        AllowPOPIMAPEmail = src.AllowPOPIMAPEmail;
        AllowBluetooth = src.AllowBluetooth;
        AllowIrDA = src.AllowIrDA;
        RequireManualSyncWhenRoaming = src.RequireManualSyncWhenRoaming;
        AllowDesktopSync = src.AllowDesktopSync;
        MaxCalendarAgeFilter = src.MaxCalendarAgeFilter;
        AllowHTMLEmail = src.AllowHTMLEmail;
        MaxEmailAgeFilter = src.MaxEmailAgeFilter;
        MaxEmailBodyTruncationSize = src.MaxEmailBodyTruncationSize;
        MaxEmailHTMLBodyTruncationSize = src.MaxEmailHTMLBodyTruncationSize;
        RequireSignedSMIMEMessages = src.RequireSignedSMIMEMessages;
        RequireEncryptedSMIMEMessages = src.RequireEncryptedSMIMEMessages;
        RequireSignedSMIMEAlgorithm = src.RequireSignedSMIMEAlgorithm;
        RequireEncryptionSMIMEAlgorithm = src.RequireEncryptionSMIMEAlgorithm;
        AllowSMIMEEncryptionAlgorithmNegotiation = src.AllowSMIMEEncryptionAlgorithmNegotiation;
        AllowSMIMESoftCerts = src.AllowSMIMESoftCerts;
        AllowBrowser = src.AllowBrowser;
        AllowConsumerEmail = src.AllowConsumerEmail;
        AllowRemoteDesktop = src.AllowRemoteDesktop;
        AllowInternetSharing = src.AllowInternetSharing;
        // clone makes a new array holding the same String elements. Because Strings are immutable,
        // later replacing an entry in src's array leaves this document's array unchanged. A null
        // array is copied as null.
        UnapprovedInROMApplicationList = src.UnapprovedInROMApplicationList == null ? null : src.UnapprovedInROMApplicationList.clone();
        ApprovedApplicationList = src.ApprovedApplicationList == null ? null : src.ApprovedApplicationList.clone();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the document carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(protocolVersion);
        out.writeString(DevicePasswordEnabled);
        out.writeString(AlphanumericDevicePasswordRequired);
        out.writeString(DeviceEncryptionEnabled);
        out.writeString(RequireStorageCardEncryption);
        out.writeString(PasswordRecoveryEnabled);
        out.writeString(AttachmentsEnabled);
        out.writeString(MinDevicePasswordLength);
        out.writeString(MaxInactivityTimeDeviceLock);
        out.writeString(MaxDevicePasswordFailedAttempts);
        out.writeString(MaxAttachmentSize);
        out.writeString(AllowSimpleDevicePassword);
        out.writeString(DevicePasswordExpiration);
        out.writeString(DevicePasswordHistory);
        out.writeString(AllowStorageCard);
        out.writeString(AllowCamera);
        out.writeString(RequireDeviceEncryption);
        out.writeString(AllowUnsignedApplications);
        out.writeString(AllowUnsignedInstallationPackages);
        out.writeString(MinDevicePasswordComplexCharacters);
        out.writeString(AllowWiFi);
        out.writeString(AllowTextMessaging);
        out.writeString(AllowPOPIMAPEmail);
        out.writeString(AllowBluetooth);
        out.writeString(AllowIrDA);
        out.writeString(RequireManualSyncWhenRoaming);
        out.writeString(AllowDesktopSync);
        out.writeString(MaxCalendarAgeFilter);
        out.writeString(AllowHTMLEmail);
        out.writeString(MaxEmailAgeFilter);
        out.writeString(MaxEmailBodyTruncationSize);
        out.writeString(MaxEmailHTMLBodyTruncationSize);
        out.writeString(RequireSignedSMIMEMessages);
        out.writeString(RequireEncryptedSMIMEMessages);
        out.writeString(RequireSignedSMIMEAlgorithm);
        out.writeString(RequireEncryptionSMIMEAlgorithm);
        out.writeString(AllowSMIMEEncryptionAlgorithmNegotiation);
        out.writeString(AllowSMIMESoftCerts);
        out.writeString(AllowBrowser);
        out.writeString(AllowConsumerEmail);
        out.writeString(AllowRemoteDesktop);
        out.writeString(AllowInternetSharing);
        // writeStringArray writes the length first, or -1 for a null array, and then each entry,
        // which createStringArray reads back in turn.
        out.writeStringArray(UnapprovedInROMApplicationList);
        out.writeStringArray(ApprovedApplicationList);
    }
}
