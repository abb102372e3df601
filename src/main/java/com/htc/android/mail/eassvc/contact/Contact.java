/*
 * Holds one contact's synced fields and turns them into rows for the Android contacts Data table.
 * Two parallel paths read the same public fields. The get...CV methods build standalone
 * ContentValues whose RAW_CONTACT_ID comes from _id, and some add it only when set_id is true. The
 * add...Operation methods append insert operations to a caller's batch list and link
 * RAW_CONTACT_ID by back reference to the batch entry at colNum, so the raw-contact insert must
 * already sit at that index in the same list. Dates go through changeTimeFormat and getMillions,
 * and e-mail entries go through retrieveEMailAddr.
 */
package com.htc.android.mail.eassvc.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.text.format.Time;

import com.htc.android.mail.Mail;
import com.htc.android.mail.eassvc.common.EASContact;
import com.htc.android.mail.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;

/**
 * The caller fills the fields, setId and setPhoto first, and then calls the builders. No builder
 * method writes to any field, so the builders can be called in any order and more than once.
 */
public class Contact
{
    private static final boolean TEST_FLAG = Mail.EAS_DEBUG;
    
        /**
         * Each list holds the numbers of one phone type. addPhonesOperation picks the list from an
         * android Phone.TYPE value, while getPhoneCV and getFirstPhoneCV take the list as an
         * argument.
         */
        public ArrayList<String> phoneHome = new ArrayList<String>();      // 1: home
        public ArrayList<String> phoneMobile = new ArrayList<String>();    // 2: mobile
        public ArrayList<String> phoneWork = new ArrayList<String>();      // 3: work
        public ArrayList<String> phoneWorkFax = new ArrayList<String>();   // 4: workFax
        public ArrayList<String> phoneHomeFax = new ArrayList<String>();   // 5: homeFax
        public ArrayList<String> phonePager = new ArrayList<String>();     // 6: pager
        public ArrayList<String> phoneOther = new ArrayList<String>();     // 7: other
        public ArrayList<String> phoneCustom = new ArrayList<String>();    // custom
        /**
         * These single-value phones are emitted only through addPhoneOperation, or by passing them
         * to getPhoneCV(String, int).
         */
        public String carTelephone;
        public String assistantTelephone;
        public String radioTelephone;
        public String companyMainPhone;

        /**
         * Entries may be a bare address or a display form with the address in angle brackets;
         * retrieveEMailAddr reduces them to the bracketed part before they are stored.
         */
        public ArrayList<String> emailAddress = new ArrayList<String>();   // email
        public ArrayList<String> imAddr = new ArrayList<String>(); // other

        /**
         * Kept as text because it is put directly into RAW_CONTACT_ID; getId converts it when a
         * number is needed.
         */
        protected String _id;
        public String firstName;
        public String lastName;
        public String company;
        public String title;
        public String notes;
        public String birthday;
        public String anniversary;
        /**
         * Category names are turned into group-membership rows by getCategoryCV, which matches
         * each one against the known groups.
         */
        public String[] category;
        public String name;
        public String label;
        public String yomiFirstname;
        public String yomiLastname;
        
        /**
         * Slot numbers into postalAddrs. getAddressCV maps StructuredPostal TYPE_HOME, TYPE_WORK
         * and TYPE_OTHER onto these three slots.
         */
        public final int INDEX_HOME = 0;
        public final int INDEX_WORK = 1;
        public final int INDEX_OTHER = 2;
        
        /**
         * Three maps keyed by the KEY_ constants. The constructor creates all three, so callers
         * can put address parts into any slot straight away.
         */
        public HashMap<String,String>[] postalAddrs = new HashMap[3];
        private String photoType;
        /**
         * Decoded image bytes; null until setPhoto is called. Both photo builders emit nothing
         * while it is null.
         */
        private byte[] photo = null;
        
        /**
         * Name/value pairs that have no standard Data column. They are packed as "name=value"
         * strings into rows of a custom mime type, several items per row.
         */
        public ArrayList<EASContact.UnsupportedItem> UnsupportedList = new ArrayList<EASContact.UnsupportedItem>();
        private static final String DUMMY_EMPTY = "";
        
        // Postal column list in aosp:
        //="data4 AS street, " +       0
        //="data7 AS city, " +         1
        //="data8 AS region, " +       2
        //="data9 AS postcode, " +     3
        //="data10 AS country, " +     4
        //="data1 AS formatted_address, " + 5
        //="data2 AS type, " +         6
        
        public static final String KEY_STREET = "street";
        /**
         * KEY_STATE is written to the REGION column and KEY_ZIP to the POSTCODE column; the other
         * keys map onto columns of the same name.
         */
        public static final String KEY_CITY = "city";
        public static final String KEY_STATE = "state";
        public static final String KEY_ZIP = "zip";
        public static final String KEY_COUNTRY = "country";
        
        public Contact()
        {
            initPostalHashMap();
        }
        
        private void initPostalHashMap()
        {
            postalAddrs[INDEX_HOME] = new HashMap<String,String>();
            postalAddrs[INDEX_WORK] = new HashMap<String,String>();
            postalAddrs[INDEX_OTHER] = new HashMap<String,String>();
        }
        
        public void setId(String s)
        {
                _id = s;
        }
        
        public int getId()
        {
                // Throws NumberFormatException when _id is null or not a decimal integer, so setId
                // must have been given a numeric string.
                return Integer.parseInt(_id);
        }
        
        public static String checkStringToken(String str)
        {
                // Null and empty input both come back as the same constant, so the result is never
                // null; any other string is returned unchanged.
                return (str == null || str.equals("")) ? DUMMY_EMPTY : str;
        }

        public ContentValues getPeopleCV(boolean set_id)
        {
                // A name row is skipped only when all three name fields are empty, so a contact
                // with only phonetic names gets no name row.
                if (TextUtils.isEmpty(this.name) && TextUtils.isEmpty(this.firstName)
                                && TextUtils.isEmpty(this.lastName))
                {
                        return null;
                }

                ContentValues cv = new ContentValues();
                
                    cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                    // addPostalOperation passes false here, because its batch supplies the id by
                    // back reference; pass true only when _id already holds an existing raw
                    // contact id.
                    if(set_id)
                        cv.put(Data.RAW_CONTACT_ID, _id);
                    
                    cv.put(StructuredName.DISPLAY_NAME, this.name);
                    cv.put(StructuredName.GIVEN_NAME, this.firstName);
                    cv.put(StructuredName.FAMILY_NAME, this.lastName);
                    cv.put(StructuredName.PHONETIC_GIVEN_NAME, this.yomiFirstname);
                    cv.put(StructuredName.PHONETIC_FAMILY_NAME, this.yomiLastname );
                    return cv;
        }

    /**
     * Contacts >> Notes^
     */
    public ContentValues getNotesCV(boolean set_id)
    {
            // With no note text there is nothing to store, and the null result tells the caller to
            // skip the row.
            if (TextUtils.isEmpty(this.notes))
                return null;
            ContentValues cv = new ContentValues();
            
            if(set_id)
                cv.put(Data.RAW_CONTACT_ID, _id);
            cv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            cv.put(Note.NOTE, this.notes);
            
            return cv;
    }

    /**
     * Contacts >> Birthday^
     */
    public ContentValues getBirthdayCV(boolean set_id)
    {
        if(!TextUtils.isEmpty(this.birthday))
        {
            ContentValues cv = new ContentValues();
            
            if(set_id)
                cv.put(Data.RAW_CONTACT_ID, _id);
            cv.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            cv.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            // START_DATE gets the day-rounded date string, while DATA12 gets the milliseconds of
            // the unrounded instant; the two can name different days for times after noon.
            cv.put(Event.START_DATE, changeTimeFormat(this.birthday));
            cv.put(Data.DATA12, getMillions(this.birthday));
            
            return cv;
        }

        return null;
    }

    /**
     * Contacts >> Anniversary^
     */
    public ContentValues getAnniversaryCV(boolean set_id)
    {
            if(!TextUtils.isEmpty(this.anniversary))
            {
                ContentValues cv = new ContentValues();
                
                if(set_id)
                    cv.put(Data.RAW_CONTACT_ID, _id);
                cv.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                cv.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
                cv.put(Event.START_DATE, changeTimeFormat(this.anniversary));
                cv.put(Data.DATA12, getMillions(this.anniversary));
                
                return cv;
            }
            
            return null;
    }

    public ContentValues getPhotoCV(boolean set_id)
    {
        if (photo == null)
            return null;
        ContentValues cv = new ContentValues();
        
            if(set_id)
                cv.put(Data.RAW_CONTACT_ID, _id);
            cv.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            cv.put(Photo.PHOTO, photo);
            
            return cv;
    }
       
    /**
     * Contacts >> Company
     */    
    public ContentValues getOrganizationCV(boolean set_id)
    {
            // Returns null only when both parts are empty. addOrganizationOperation tests for null
            // instead, so an empty company string still produces a row there.
            if (TextUtils.isEmpty(company) && TextUtils.isEmpty(title))
                    return null;
            ContentValues cv = new ContentValues();
            
            if(set_id)
                cv.put(Organization.RAW_CONTACT_ID, _id);
            cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            cv.put(Organization.COMPANY, company);
            cv.put(Organization.TITLE, title);
            cv.put(Organization.TYPE, Organization.TYPE_WORK);
            return cv;
    }

    public ArrayList<ContentValues> getUnsupportedCV(boolean set_id)
    {
        ArrayList<ContentValues> al = new ArrayList<ContentValues>();
        
        if( UnsupportedList.size() > 0 )
        {
            ContentValues cv = null;
            
            for(int k = 0; k < UnsupportedList.size(); ++k)
            {
                EASContact.UnsupportedItem item = UnsupportedList.get(k);
                String s = item.name + "=" + item.value;
                // A new row starts every DATA_COLUMNS.length items, and item k goes to column k
                // modulo that length. For example, if the array held 10 names, 23 items would give
                // rows holding 10, 10 and 3 values.
                if( k % ContactManager.DATA_COLUMNS.length == 0 )
                {
                    // The first pass has no row yet; later passes finish the previous row before
                    // starting the next.
                    if( cv != null )
                        al.add( cv );
                    cv = new ContentValues();
                    if(set_id)
                        cv.put(Data.RAW_CONTACT_ID, _id);
                    cv.put(Data.MIMETYPE, "vnd.android.cursor.item/htceas_unsupport");
                }
                cv.put(ContactManager.DATA_COLUMNS[k%ContactManager.DATA_COLUMNS.length] , s );
            }//for
            // The size check above guarantees at least one pass, so cv is non-null when the final,
            // possibly partial row is added.
            al.add( cv ); //add in last one
        }
        return al;
    }
        
    public ContentValues getAddressCV(int ContactMethodType, boolean set_id)
    {
            int index;
            // Only the three postal types are accepted; any other type value returns null before
            // the maps are read.
            if( ContactMethodType == CommonDataKinds.StructuredPostal.TYPE_HOME)//1
            {
                index = INDEX_HOME;
            }    
            else if ( ContactMethodType == CommonDataKinds.StructuredPostal.TYPE_WORK )
            {
                index = INDEX_WORK;
            }
            else if( ContactMethodType == CommonDataKinds.StructuredPostal.TYPE_OTHER)
            {
                index = INDEX_OTHER;
            }else{
                return null;//Invalid
            }
                
            // An address with all five parts empty produces no row, so the caller gets null in the
            // same way as for an invalid type.
            if (  isAddressEmpty(postalAddrs[index]) )
            {
                    return null;
            }
            ContentValues cv = new ContentValues();
            
            if(set_id)
                cv.put(StructuredPostal.RAW_CONTACT_ID, _id);
            cv.put(StructuredPostal.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);

            // The caller's type value is stored as is, which keeps the home, work or other label
            // of the slot that was read.
            cv.put(StructuredPostal.TYPE, ContactMethodType);
            cv.put(StructuredPostal.CITY, postalAddrs[index].get(KEY_CITY));
            cv.put(StructuredPostal.STREET, postalAddrs[index].get(KEY_STREET));
            cv.put(StructuredPostal.COUNTRY, postalAddrs[index].get(KEY_COUNTRY));
            cv.put(StructuredPostal.POSTCODE, postalAddrs[index].get(KEY_ZIP));
            cv.put(StructuredPostal.REGION, postalAddrs[index].get(KEY_STATE));
            
            return cv;
    }
        
        public boolean isAddressEmpty(HashMap<String,String> addrsMap)
        {
                if(addrsMap == null)
                {
                    return true;
                }
                String city_str = addrsMap.get(KEY_CITY);
                String street_str = addrsMap.get(KEY_STREET);
                
                // True only when all five parts are null or empty; a map holding just a country
                // counts as an address.
                return (TextUtils.isEmpty(street_str)
                            && TextUtils.isEmpty(city_str)
                            && TextUtils.isEmpty(addrsMap.get(KEY_STATE))
                            && TextUtils.isEmpty(addrsMap.get(KEY_ZIP))
                            && TextUtils.isEmpty(addrsMap.get(KEY_COUNTRY)));
        }
        
    public ArrayList<ContentValues> getCategoryCV(ArrayList<CategoryItem> lstCategory)
    {
        // Returns null when the contact has no categories, but an empty list when it has some and
        // none of them match a known group.
        if (category == null || category.length == 0)
            return null;

        ArrayList<ContentValues> arr = new ArrayList<ContentValues>();
        for (String cate : category)
        {
            // Matching is by exact name, and the first group with that name wins.
            CategoryItem item = CategoryItem.findCategory(lstCategory, cate);
            if (item == null)
            {
                // This one category name is dropped without a warning; every other unknown name is
                // logged and then dropped.
                if (!"HTC Favorite".equals(cate))
                    Logger.w("eassvc.Contact", "getCategoryCV() error: " + cate + " not found in group");
                continue;
            }
            ContentValues cv = new ContentValues();
            // Unlike most builders, this one has no set_id flag and always sets RAW_CONTACT_ID, so
            // _id must already hold the raw contact id.
            cv.put(Data.RAW_CONTACT_ID, this._id);
            cv.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            cv.put(GroupMembership.GROUP_ROW_ID, item.id);
            arr.add(cv);
        }
        return arr;
    }       

    public byte[] getPhotoRaw()
    {
            return photo;
    }

    public ArrayList<ContentValues> getPhoneCV(ArrayList<String> lstPhone,
                    int nType)
    {
            // Each entry becomes its own row with the same type. Empty entries are not filtered
            // out here, unlike in addPhonesOperation.
            if (lstPhone == null || lstPhone.size() <= 0)
                    return null;

            ArrayList<ContentValues> arr = new ArrayList<ContentValues>();
            int nNum = lstPhone.size();
            for (int i = 0; i < nNum; ++i)
            {
                    ContentValues cv = new ContentValues();
                    cv.put(Data.RAW_CONTACT_ID, this._id);
                    cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    cv.put(Phone.TYPE, nType);                    
                    cv.put(Phone.NUMBER, lstPhone.get(i));
                    arr.add(cv);
            }

            return arr;
    }
    
    /**
     * Emits only element 0 and ignores the rest of the list, giving one row per type.
     */
    public ContentValues getFirstPhoneCV(ArrayList<String> lstPhone,
            int nType)
    {
        if (lstPhone == null || lstPhone.size() <= 0)
                    return null;
        
        ContentValues cv = new ContentValues();
        cv.put(Data.RAW_CONTACT_ID, this._id);
        cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cv.put(Phone.TYPE, nType);                    
        cv.put(Phone.NUMBER, lstPhone.get(0));
        return cv;
    }
            
    
    public ContentValues getPhoneCV(String phone, int nType)
    {
        // Null or empty input yields null, so optional single phones such as carTelephone can be
        // passed without checking them first.
        if( TextUtils.isEmpty(phone) ) 
            return null;
        
        ContentValues cv = new ContentValues();
        cv.put(Data.RAW_CONTACT_ID, this._id);
        cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        cv.put(Phone.TYPE, nType);                    
        cv.put(Phone.NUMBER, phone);
        return cv;
    }
        
    public ArrayList<ContentValues> getEmailCV()
    {
        if (emailAddress == null || emailAddress.size() <= 0)
                    return null;
        ArrayList<ContentValues> arr = new ArrayList<ContentValues>();
        int nNum = emailAddress.size();
        for (int i = 0; i < nNum; ++i)
        {
            // Entries must be non-null, because retrieveEMailAddr calls indexOf on them; empty
            // entries still produce a row here.
            String email = retrieveEMailAddr(emailAddress.get(i));
            ContentValues cv = new ContentValues();
            cv.put(Data.RAW_CONTACT_ID, this._id);
            cv.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            cv.put(Email.DATA1, email);
            arr.add(cv);
        }        
        return arr;
    }
        
        
    
        
        //Generate Operations for BatchMode
        public void addUnsupportedOperation(ArrayList<ContentProviderOperation> al, int colNum)
        {
            if( UnsupportedList.size() > 0 )
            {
                Builder builder = null;
                for(int k = 0; k < UnsupportedList.size(); ++k)
                {
                    EASContact.UnsupportedItem item = UnsupportedList.get(k);
                    String s = item.name + "=" + item.value;
                    if( k % ContactManager.DATA_COLUMNS.length == 0 )
                    {
                        if( builder != null )
                            al.add( builder.build());
                        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                        // At apply time the provider copies the id produced by the batch result at
                        // index colNum into RAW_CONTACT_ID, which is how rows link to a raw
                        // contact inserted in the same batch.
                        builder.withValueBackReference(
                                Data.RAW_CONTACT_ID, colNum );
                        builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/htceas_unsupport");
                        
                    }
                    builder.withValue( 
                            ContactManager.DATA_COLUMNS[k%ContactManager.DATA_COLUMNS.length] , s);
                }//for
                al.add( builder.build());
            }
            
        }
        
        public void addPostalOperation(int ContactMethodType, ArrayList<ContentProviderOperation> al, int colNum)
        {
            // set_id is false because the id comes from the back reference below. A null result,
            // from an unknown type or an empty address, adds no operation.
            ContentValues cv = getAddressCV(ContactMethodType,false);
            if( cv != null)
            {
                Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(
                        Data.RAW_CONTACT_ID, colNum );
                builder.withValues(cv);
                al.add( builder.build());
            }
        }
        
        public void addPhoneOperation(int type, ArrayList<ContentProviderOperation> al, int colNum)
        {
            String target = null;
            // Only the four single-value phone types are handled; any other type returns without
            // touching the list.
            switch( type )
            {
                case CommonDataKinds.Phone.TYPE_COMPANY_MAIN :
                    target = companyMainPhone;
                    break;
                case CommonDataKinds.Phone.TYPE_CAR:
                    target = carTelephone;
                    break;
                case CommonDataKinds.Phone.TYPE_RADIO:
                    target = radioTelephone;
                    break;
                case CommonDataKinds.Phone.TYPE_ASSISTANT:
                    target = assistantTelephone;
                    break;
                default:
                    return;
            }
            if(!TextUtils.isEmpty(target) )
            {
                Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(
                        Data.RAW_CONTACT_ID, colNum );
                builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                builder.withValue(Phone.TYPE, type);
                builder.withValue(Phone.NUMBER, target);
                al.add( builder.build());
            }
        }
        
        public void addPhonesOperation(int type, ArrayList<ContentProviderOperation> al, int colNum)
        {
            int operationCount = 0;
            ArrayList<String> target = null;
            // Maps the seven list-backed phone types onto their lists; any other type returns
            // without adding anything.
            switch( type )
            {
                case CommonDataKinds.Phone.TYPE_HOME :
                    target = phoneHome;
                    break;
                case CommonDataKinds.Phone.TYPE_MOBILE:
                    target = phoneMobile;
                    break;
                case CommonDataKinds.Phone.TYPE_WORK:
                    target = phoneWork;
                    break;
                case CommonDataKinds.Phone.TYPE_FAX_WORK:
                    target = phoneWorkFax;
                    break;
                case CommonDataKinds.Phone.TYPE_FAX_HOME:
                    target = phoneHomeFax;
                    break;
                case CommonDataKinds.Phone.TYPE_PAGER:
                    target = phonePager;
                    break;
                case CommonDataKinds.Phone.TYPE_OTHER:
                    target = phoneOther;
                    break;
                default:
                    return;
            }
            if(  target == null  || target.size() <= 0)
                return;
  
            int num = target.size();
            for(int k = 0; k < num; k++)
            {
                // Empty entries are skipped, so a list of "", "123" adds a single operation for
                // "123".
                if( !TextUtils.isEmpty(target.get(k) ))
                {
                    Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(
                            Data.RAW_CONTACT_ID, colNum );
                    builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    builder.withValue(Phone.TYPE, type);
                    builder.withValue(Phone.NUMBER, target.get(k));
                    al.add( builder.build());
                    operationCount++;
                }
            }
        }
        
        public void addEMailOperation(ArrayList<ContentProviderOperation> al , int colNum)
        {
            if (emailAddress == null || emailAddress.size() <= 0)
                return;
            int nNum = emailAddress.size();
            for (int i = 0; i < nNum; ++i)
            {
                // Empty entries are skipped before extraction; each remaining entry becomes one
                // insert holding only the extracted address.
                if (!TextUtils.isEmpty(emailAddress.get(i) ) )
                {
                    String email = retrieveEMailAddr(emailAddress.get(i));

                    Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(
                            Data.RAW_CONTACT_ID, colNum);
                    builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                    builder.withValue(Email.DATA1, email );
                    al.add(builder.build());
                }
            }
        }
        
        public void addIMOpertation(ArrayList<ContentProviderOperation> al,int colNum)
        {
            if( imAddr == null || imAddr.size() <= 0)
                return;
            int nNum = imAddr.size();
            for(int i = 0; i < nNum; ++i)
            {
                // Every IM entry is stored with TYPE_OTHER, because the fields carry no protocol
                // or label to store.
                if( !TextUtils.isEmpty( imAddr.get(i) ) )
                {
                    Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(
                            Data.RAW_CONTACT_ID, colNum);
                    builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                    builder.withValue(Im.TYPE, Im.TYPE_OTHER);
                    builder.withValue(Im.DATA1, imAddr.get(i));
                    al.add(builder.build());
                }
            }
        }
        
        public void addOrganizationOperation(ArrayList<ContentProviderOperation> al, int colNum)
        {
            // Uses null rather than emptiness, so an empty but non-null company or title still
            // adds a row, and that row is always typed TYPE_WORK.
            if( company != null || title != null)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, colNum);
                builder.withValue(Data.MIMETYPE,Organization.CONTENT_ITEM_TYPE );
                builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
                // Only non-null parts are set, so an absent company or title is left out of the
                // insert instead of being written as null.
                if( company != null)
                    builder.withValue(Organization.COMPANY, company);
                if( title != null )
                    builder.withValue(Organization.TITLE, title);
                al.add(builder.build());
            }
        }
        
        public void addEventOperation(int type, ArrayList<ContentProviderOperation> al, int colNum)
        {
            String targetString;
            // Only the birthday and anniversary types have a source field; any other type adds
            // nothing.
            if( type == Event.TYPE_BIRTHDAY)
            {
                targetString = birthday;
            } else if (type == Event.TYPE_ANNIVERSARY)
            {
                targetString = anniversary;
            } else 
                return;
            
            if(!TextUtils.isEmpty(targetString))
            {
                Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(
                        Data.RAW_CONTACT_ID, colNum );
                builder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                builder.withValue(Event.TYPE, type);
                // Stores the same value pair as getBirthdayCV and getAnniversaryCV: a day-rounded
                // date string plus the raw instant in milliseconds.
                builder.withValue(Event.START_DATE, changeTimeFormat(targetString));
                builder.withValue(Data.DATA12, getMillions(targetString));
                al.add( builder.build());
            }
        }
        
        private String changeTimeFormat(String s)
        {
                Time time = new Time();
                // Expects an RFC 3339 string; malformed input makes parse3339 throw a
                // TimeFormatException, which escapes to the builder that called this method.
                time.parse3339(s);
                
                int x = time.hour >= 12 ? 1 : 0;
                // Contact events are stored as a date only, so a time at or after
                // noon is rounded up to the next day.
                
                time.monthDay += x;
                // Normalizing carries an overflowed day into the next month or year. For example,
                // "1980-05-31T23:00:00.000Z" has hour 23, so day 31 becomes 32, and normalize
                // turns that into June 1.
                time.normalize(true);
                // Time.month counts from zero, hence the +1. For example,
                // "1980-05-10T15:00:00.000Z" becomes "1980-05-11", and "1980-05-10T09:00:00.000Z"
                // stays "1980-05-10".
                return String.format("%04d-%02d-%02d", time.year, time.month + 1, time.monthDay);
        }
        
        private long getMillions(String s)
        {
                Time time = new Time();
                time.parse3339(s);
                
                // Returns the parsed instant without the noon rounding that changeTimeFormat
                // applies; with false, the DST flag of the parsed fields is used as is.
                return time.toMillis(false);
        }
        
        public void addNoteOperation(ArrayList<ContentProviderOperation> al,int colNum)
        {
            // Empty or null notes add no operation, matching the null return of getNotesCV.
            if( !TextUtils.isEmpty(notes ))
            {
                Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(
                        Data.RAW_CONTACT_ID, colNum);
                builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                builder.withValue(Note.NOTE, notes);
                al.add(builder.build());
            }
        }
        
        public void addPhotoOperation(ArrayList<ContentProviderOperation> al,int colNum)
        {
            // No operation is added until setPhoto has supplied bytes.
            if( photo != null )
            {
                Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(
                        Data.RAW_CONTACT_ID, colNum);
                builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                builder.withValue(Photo.PHOTO, photo);
                al.add(builder.build());
            }
        }
        
        
        public String retrieveEMailAddr(String email)
        {
            // Requires both brackets. For example, "Ann <x>" keeps the text after the first "<"
            // and then cuts it at the first ">", giving "x"; strings without both brackets come
            // back unchanged.
            if( email.indexOf("<") >= 0 && email.indexOf(">") > 0 )
            {
                email = email.substring(email.indexOf("<") + 1);
                email = email.substring(0, email.indexOf(">"));
            }
            return email;
        }
        public ArrayList<ContentValues> getIMCV()
        {
            // Returns null for no entries, and otherwise one TYPE_OTHER row per entry, with no
            // check for empty entries.
            if( imAddr == null || imAddr.size() <=0)
                return null;
            ArrayList<ContentValues> al = new ArrayList<ContentValues>();
            int nNum = imAddr.size();
            for(int k= 0; k < nNum; ++k)
            {
                ContentValues cv = new ContentValues();
                cv.put(Data.RAW_CONTACT_ID, this._id);
                cv.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                cv.put(Im.TYPE, Im.TYPE_OTHER);
                cv.put(Im.DATA1, imAddr.get(k));
                al.add( cv );
            }
            return al;
        }
        
        public void setPhoto(String encodePhoto )
        {
            // The argument must be non-null Base64 text; the decoded bytes replace any earlier
            // photo.
            photo = Base64.decode(encodePhoto.getBytes());
            photoType = "jpeg";
        }
    
        /**
         * One contact group known to the caller: name is its title, id is the group row id written
         * into GROUP_ROW_ID, and backRefId starts at -1.
         */
        static class CategoryItem
        {
                CategoryItem()
                {
                    backRefId = -1;
                }
                String name; // index by name
                int    id;
                int    backRefId;
                
                @Override
                public boolean equals(Object o)
                {
                        // Against another CategoryItem, it compares id and name; against a String,
                        // it compares name only. An item whose name is null equals only itself
                        // among CategoryItems.
                        if (this == o)
                                return true;
                        if (o instanceof CategoryItem)
                        {
                                if (o == null || name == null)
                                        return (o == name);
                                CategoryItem newobj = (CategoryItem) o;
                                return (id == newobj.id) && name.equals(newobj.name);
                        } else if (o instanceof String)
                        {
                            String str = (String)o;
                            if( name == null && str == null)
                                return true;
                            else
                                return name.equals(str);
                        }
                        return false;
                }
                
                static CategoryItem findCategory(ArrayList<CategoryItem> categories, String category)
                {
                    // A linear scan that returns the first item with an exactly equal name. Items
                    // with null names are skipped, and a null category never matches.
                    for (CategoryItem item : categories)
                    {
                        if (item.name != null && item.name.equals(category))
                            return item;
                    }
                    return null;
                }
        }
}
