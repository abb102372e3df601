/*
 * Carries one Exchange account's identity, server, login and sync choices between components as a
 * Parcel, and turns the sync choices into the "1"/"0" and decimal strings the hux profile stores.
 * The Parcel constructor and writeToParcel handle the fields one by one in a single fixed order,
 * so the two must always change together. EASAccount builds through the same constructor, so it
 * reads this exact layout too.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of an Exchange account as the setup screens and the hux profile see them. The getters
 * give the values as the hux profile writes them (flags as "1"/"0").
 */
public class EASAccountInfo implements Parcelable {
    /**
     * The platform looks up this field by the name CREATOR when it rebuilds this type from a
     * Parcel.
     */
    public static final Parcelable.Creator<EASAccountInfo> CREATOR = new EASAccountInfoCreator();

    /**
     * An object built with the no-arg constructor keeps -1 here; the Parcel constructor overwrites
     * it with whatever value was sent.
     */
    public long accountId = -1L;
    public String accountName;
    public String emailAddress;
    public String serverHost;
    public String serverName;
    public String domain;
    public String userName;
    public String password;
    public String displayName;
    public boolean useSsl;
    public int syncWindow;
    public String accountType;
    public int syncMode;
    public boolean available;
    public boolean calendarState;
    public boolean contactState;
    public boolean mailState;
    public int fetchFreq;
    public boolean syncContacts;
    public boolean syncCalendar;
    public boolean syncTasks;

    public EASAccountInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans arrive as ints,
     * and any non-zero value counts as true. The constructor is package-private, so only code in
     * this package can build an object from a Parcel.
     */
    EASAccountInfo(Parcel in) {
        accountId = in.readLong();
        accountName = in.readString();
        emailAddress = in.readString();
        serverHost = in.readString();
        serverName = in.readString();
        domain = in.readString();
        userName = in.readString();
        password = in.readString();
        displayName = in.readString();
        useSsl = in.readInt() != 0;
        syncWindow = in.readInt();
        accountType = in.readString();
        syncMode = in.readInt();
        available = in.readInt() != 0;
        calendarState = in.readInt() != 0;
        contactState = in.readInt() != 0;
        mailState = in.readInt() != 0;
        fetchFreq = in.readInt();
        syncContacts = in.readInt() != 0;
        syncCalendar = in.readInt() != 0;
        syncTasks = in.readInt() != 0;
    }

    /**
     * Every flag getter uses this one mapping, so true always gives "1" and false always gives
     * "0".
     */
    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    public String getABSyncFlag() {
        return flag(syncContacts);
    }

    public String getCalSyncFlag() {
        return flag(syncCalendar);
    }

    /**
     * The contact and calendar flags read syncContacts and syncCalendar, but the mail flag reads
     * mailState.
     */
    public String getMailSyncFlag() {
        return flag(mailState);
    }

    /**
     * Gives syncWindow as decimal text; for example, 3 gives "3". There is no range check, so a
     * negative value comes out as "-3".
     */
    public String getDaysToSync() {
        return String.valueOf(syncWindow);
    }

    public String getFetchFreq() {
        return String.valueOf(fetchFreq);
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return emailAddress;
    }

    /**
     * Prefers accountName and uses displayName only when accountName is null. An empty accountName
     * is still returned, and the result is null when both are null.
     */
    public String getNickName() {
        return accountName != null ? accountName : displayName;
    }

    public String getSecureFlag() {
        return flag(useSsl);
    }

    /**
     * Same fallback rule as getNickName: serverHost is returned only when serverName is null.
     */
    public String getServer() {
        return serverName != null ? serverName : serverHost;
    }

    public String getUser() {
        return userName;
    }

    /** Certificates are always verified. */
    public String getVerifyCertFlag() {
        return "1";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must keep the Parcel constructor's order. Booleans are written as 1 or 0 ints so that
        // the reader's non-zero test restores them.
        out.writeLong(accountId);
        out.writeString(accountName);
        out.writeString(emailAddress);
        out.writeString(serverHost);
        out.writeString(serverName);
        out.writeString(domain);
        out.writeString(userName);
        out.writeString(password);
        out.writeString(displayName);
        out.writeInt(useSsl ? 1 : 0);
        out.writeInt(syncWindow);
        out.writeString(accountType);
        out.writeInt(syncMode);
        out.writeInt(available ? 1 : 0);
        out.writeInt(calendarState ? 1 : 0);
        out.writeInt(contactState ? 1 : 0);
        out.writeInt(mailState ? 1 : 0);
        out.writeInt(fetchFreq);
        out.writeInt(syncContacts ? 1 : 0);
        out.writeInt(syncCalendar ? 1 : 0);
        out.writeInt(syncTasks ? 1 : 0);
    }
}
