package com.htc.android.mail.eassvc.account;

import java.util.ArrayList;

/**
 * A contact as the Exchange contacts sync carries it between the server and the phone's contact
 * store: contactId is the local raw contact, sourceId the server id, collectionId its folder.
 * Dates are RFC 3339 text, photoData Base64.
 */
public class EasContact {
    public String contactId;
    public String sourceId;
    public String collectionId;
    public String displayName;
    public String givenName;
    public String familyName;
    public String middleName;
    public String suffix;
    public String phoneticGivenName;
    public String phoneticFamilyName;
    public String mobilePhone;
    public String workPhone1;
    public String workPhone2;
    public String homePhone1;
    public String homePhone2;
    public String workFax;
    public String homeFax;
    public String pager;
    public String carPhone;
    public String radioPhone;
    public String companyPhone;
    public String assistantPhone;
    public String email1;
    public String email2;
    public String email3;
    public String im1;
    public String im2;
    public String im3;
    public String company;
    public String department;
    public String note;
    public String website;
    public String anniversary;
    public String birthday;
    /**
     * Every field starts null, categories included.
     */
    public String[] categories;
    public String photoData;
    public String homeStreet;
    public String homeCity;
    public String homeState;
    public String homeZip;
    public String homeCountry;
    public String workStreet;
    public String workCity;
    public String workState;
    public String workZip;
    public String workCountry;
    public String otherStreet;
    public String otherCity;
    public String otherState;
    public String otherZip;
    public String otherCountry;
    /** Fields the contact store has no column for, kept as key=value. */
    public ArrayList<UnsupportedField> unsupportedFields = new ArrayList<UnsupportedField>();

    public static class UnsupportedField {
        public String key;
        public String value;

        public UnsupportedField() {
        }

        /**
         * The no-argument constructor leaves key and value null.
         */
        public UnsupportedField(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
