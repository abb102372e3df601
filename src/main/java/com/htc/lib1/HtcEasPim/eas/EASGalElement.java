/*
 * Holds one global address list result as eleven string fields, filled tag by tag through set and
 * carried between processes in a Parcel. writeToParcel and the Parcel constructor move the fields
 * in one fixed order, so the two must change together.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a global address list search, with the GAL fields the server returns.
 */
public class EASGalElement implements Parcelable {
    /**
     * The Parcelable contract looks for this public static field named CREATOR to rebuild the type
     * from a parcel.
     */
    public static final Parcelable.Creator<EASGalElement> CREATOR = new EASGalElementCreator();

    protected String displayName;
    protected String emailAddress;
    protected String firstName;
    protected String lastName;
    protected String phone;
    protected String mobilePhone;
    protected String homePhone;
    protected String office;
    protected String title;
    protected String company;
    protected String alias;

    public EASGalElement() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, from display name to alias; a field read
     * out of order would land in its neighbour's slot.
     */
    EASGalElement(Parcel in) {
        displayName = in.readString();
        emailAddress = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        mobilePhone = in.readString();
        homePhone = in.readString();
        office = in.readString();
        title = in.readString();
        company = in.readString();
        alias = in.readString();
    }

    /** Sets the field of a GAL element by its tag name; unknown tags are ignored. */
    public void set(String tag, String value) {
        // Matching is exact and case-sensitive, a repeated tag overwrites the earlier value, and a
        // null tag throws NullPointerException because Java's string switch calls hashCode on it.
        switch (tag) {
            case "DisplayName": displayName = value; break;
            case "EmailAddress": emailAddress = value; break;
            case "FirstName": firstName = value; break;
            case "LastName": lastName = value; break;
            case "Phone": phone = value; break;
            case "MobilePhone": mobilePhone = value; break;
            case "HomePhone": homePhone = value; break;
            case "Office": office = value; break;
            case "Title": title = value; break;
            case "Company": company = value; break;
            case "Alias": alias = value; break;
            default: break;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayName);
        out.writeString(emailAddress);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(phone);
        out.writeString(mobilePhone);
        out.writeString(homePhone);
        out.writeString(office);
        out.writeString(title);
        out.writeString(company);
        out.writeString(alias);
    }
}
