/*
 * Holds one contact's fields as public lists and strings and turns them into contacts-provider
 * Data rows in two forms. The to...Values methods build ContentValues that carry rawContactId,
 * either always or when the flag asks for it. The add... methods append insert operations to a
 * caller's batch instead, taking the raw contact id by back reference to the operation at position
 * index. Callers fill the fields, and call setRawContactId and setPhotoBase64, before converting.
 * Unsupported key=value pairs are packed into a custom mimetype spread over
 * ContactManager.DATA_COLUMNS, and event dates pass through formatDate and parseToMillis.
 */
package com.htc.android.mail.eassvc.contact;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.eassvc.account.EasContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ContactRecord {
	private static final boolean debug = MailSettings.debugBuild;

	/**
	 * Loose label/code pair; lookups by label go through findByLabel, and equals also accepts a
	 * plain String compared against the label.
	 */
	static class NamedEntry {
		int code;
		String label = null;
		int order = -1;

		/**
		 * Same reference is equal; another NamedEntry is equal only when both code and label
		 * match; a String is equal when it equals the label. With a null label, any other
		 * NamedEntry compares unequal, because the reference check against the null label then
		 * fails.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret = true;
			if (this != obj) {
				if (obj instanceof NamedEntry) {
					if (null != obj && null != label) {
						NamedEntry o = (NamedEntry) obj;
						if ((code != o.code) || (!label.equals(o.label))) {
							ret = false;
						}
					} else if (obj != label) {
						ret = false;
					}
				} else if (obj instanceof String) {
					ret = obj.equals(label);
				} else {
					ret = false;
				}
			}
			return ret;
		}

		/**
		 * Linear scan returning the first entry whose non-null label equals label, or null. ent is
		 * reset to null after each miss, so a loop that ends without a break returns null; a null
		 * label never matches, and entries itself must not be null.
		 */
		static NamedEntry findByLabel(ArrayList<NamedEntry> entries,
				String label) {
			NamedEntry ent = null;
			Iterator<NamedEntry> it = entries.iterator();
			while (it.hasNext()) {
				ent = it.next();
				if (ent.label != null) {
					if (ent.label.equals(label))
						break;
				}
				ent = null;
			}
			return ent;
		}
	}

	// Home 1
	// Mobile 2
	// Business 3
	// Business Fax 4
	// Home Fax 5
	// Pager 6
	// Other 7
	public ArrayList<String> homePhones = new ArrayList<String>();
	/**
	 * The seven multi-number phone lists, chosen by Phone type in addPhoneOperations; an empty
	 * list yields no rows.
	 */
	public ArrayList<String> mobilePhones = new ArrayList<String>();
	public ArrayList<String> workPhones = new ArrayList<String>();
	public ArrayList<String> workFaxPhones = new ArrayList<String>();
	public ArrayList<String> homeFaxPhones = new ArrayList<String>();
	public ArrayList<String> pagerPhones = new ArrayList<String>();
	public ArrayList<String> otherPhones = new ArrayList<String>();

	public ArrayList<String> sipAddresses = new ArrayList<String>();

	public ArrayList<String> emails = new ArrayList<String>();

	public ArrayList<String> ims = new ArrayList<String>();

	public String[] categories;
	public String displayName;
	public String givenName;
	public String middleName;
	public String familyName;
	public String suffix;

	public String phoneticGivenName;
	public String phoneticFamilyName;

	public ArrayList<String> nicknames = new ArrayList<String>();

	public String birthday;
	public String anniversary;

	public String company;
	public String department;

	public String assistantPhone;

	public ArrayList<String> relations = new ArrayList<String>();

	public ArrayList<String> groups = new ArrayList<String>();

	/**
	 * Single-number phone kinds, together with assistantPhone above; addSpecialPhoneOperation
	 * writes one row for each one that is non-empty.
	 */
	public String carPhone;

	public String companyPhone;

	public String radioPhone;

	public ArrayList<String> urls = new ArrayList<String>();

	/**
	 * The only URL written out; toWebsiteValues tests it for null, while addWebsiteOperation tests
	 * it for empty.
	 */
	public String website;

	// Indexed 0 home, 1 work, 2 other
	public HashMap<String, String>[] postalAddresses;

	/**
	 * Decoded image bytes set only by setPhotoBase64; while null, no photo row is produced.
	 */
	private byte[] photoData = null;
	private String photoType;

	/**
	 * Each entry becomes one "key=value" string in the custom unsupported mimetype rows.
	 */
	public ArrayList<EasContact.UnsupportedField> unsupportedFields = new ArrayList<EasContact.UnsupportedField>();

	public String note;

	/**
	 * Kept as a String so it can go straight into ContentValues; it stays null until
	 * setRawContactId is called.
	 */
	protected String rawContactId;

	public ContactRecord() {
		// All three slots are filled at construction, so the postal code reading
		// postalAddresses[i] never meets a null map.
		postalAddresses = new HashMap[3];
		postalAddresses[0] = new HashMap<String, String>();
		postalAddresses[1] = new HashMap<String, String>();
		postalAddresses[2] = new HashMap<String, String>();
	}

	/**
	 * Call this before any to... method that writes RAW_CONTACT_ID, otherwise those rows carry a
	 * null id.
	 */
	public void setRawContactId(String rawContactId) {
		this.rawContactId = rawContactId;
	}

	public int getRawContactIdInt(){
		// Throws NumberFormatException if the id was never set or is not numeric.
		return Integer.parseInt(rawContactId);
	}
	
	/**
	 * Like the other to...Values methods, this returns null when there is nothing to write; the
	 * flag decides whether RAW_CONTACT_ID goes in, for callers that supply the id some other way.
	 * A row appears only if display, given or family name is non-empty; middle name, suffix or
	 * phonetic names alone produce nothing, and absent parts are stored as null.
	 */
	public ContentValues toNameValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (!TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(givenName)
				|| !TextUtils.isEmpty(familyName)) {
			values = new ContentValues();
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			if (hasRawContactId)
				values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
			values.put(StructuredName.DISPLAY_NAME, displayName);
			values.put(StructuredName.GIVEN_NAME, givenName);
			values.put(StructuredName.FAMILY_NAME, familyName);
			values.put(StructuredName.PHONETIC_GIVEN_NAME,
					phoneticGivenName);
			values.put(StructuredName.PHONETIC_FAMILY_NAME,
					phoneticFamilyName);
			values.put(StructuredName.MIDDLE_NAME, middleName);
			values.put(StructuredName.SUFFIX, suffix);
		}

		return values;
	}

	public ContentValues toNoteValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (!TextUtils.isEmpty(note)) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE, note);
		}

		return values;
	}

	/**
	 * Stores both a yyyy-MM-dd START_DATE and millis in DATA12; a malformed birthday string makes
	 * the Time parse throw out of this method.
	 */
	public ContentValues toBirthdayValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (!TextUtils.isEmpty(birthday)) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			values.put(Event.START_DATE, formatDate(birthday));
			values.put(Data.DATA12, parseToMillis(birthday));
		}

		return values;
	}

	public ContentValues toAnniversaryValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (!TextUtils.isEmpty(anniversary)) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			values.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
			values.put(Event.START_DATE, formatDate(anniversary));
			values.put(Data.DATA12, parseToMillis(anniversary));
		}

		return values;
	}

	/**
	 * The bytes go in exactly as decoded, with no size or format check here.
	 */
	public ContentValues toPhotoValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (null != photoData) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, photoData);
		}

		return values;
	}

	/**
	 * department goes into the TITLE column and the type is always work. The test here is for
	 * empty values, so an empty-string company gives no row here but does give one in
	 * addOrganizationOperation, which tests only for null.
	 */
	public ContentValues toOrganizationValues(boolean hasRawContactId) {
		ContentValues values = null;

		if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department)) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.COMPANY, company);
			values.put(Organization.TITLE, department);
			values.put(Organization.TYPE, Organization.TYPE_WORK);
		}

		return values;
	}

	/**
	 * Returns an empty list, not null, when there are no fields. Field i goes into DATA_COLUMNS[i
	 * % N], where N is the column count, and a new row begins each time i is a multiple of N. For
	 * example, 2N+1 fields yield three rows, the last holding a single value.
	 */
	public ArrayList<ContentValues> toUnsupportedValuesList(
			boolean hasRawContactId) {
		ArrayList<ContentValues> arlvalues = new ArrayList<ContentValues>();
		if (unsupportedFields.size() > 0) {
			ContentValues values = null;
			// All fields are spread over the DATA columns, one row per full set
			int index = 0;
			for (index = 0; index < unsupportedFields.size(); index++) {
				EasContact.UnsupportedField field = unsupportedFields
						.get(index);
				String data = field.key + "=" + field.value;
				if ((0 == (index % ContactManager.DATA_COLUMNS.length))) {
					if (null != values)
						arlvalues.add(values);
					values = new ContentValues();
					if (hasRawContactId)
						values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, "vnd.android.cursor.item/htceas_unsupport");
				}
				if (null != values)
					values.put(ContactManager.DATA_COLUMNS[index % ContactManager.DATA_COLUMNS.length], data);
			}
			// The final row is added here because the loop flushes a row only when the next one
			// starts.
			arlvalues.add(values);
		}

		return arlvalues;
	}

	/**
	 * Maps the Phone-style postal type to slot 0, 1 or 2; any other type leaves i at -1 and
	 * returns null. For example, TYPE_WORK with only "zip" set in slot 1 gives a row whose other
	 * address columns are null.
	 */
	public ContentValues toPostalAddressValues(int type, boolean hasRawContactId) {
		ContentValues values = null;
		int i = -1;
		switch (type) {
		case CommonDataKinds.StructuredPostal.TYPE_HOME:
			i = 0;
			break;
		case CommonDataKinds.StructuredPostal.TYPE_WORK:
			i = 1;
			break;
		case CommonDataKinds.StructuredPostal.TYPE_OTHER:
			i = 2;
			break;
		}

		if (i >= 0 && !isAddressEmpty(postalAddresses[i])) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(StructuredPostal.TYPE, type);
			values.put(StructuredPostal.CITY, postalAddresses[i].get("city"));
			values.put(StructuredPostal.STREET, postalAddresses[i].get("street"));
			values.put(StructuredPostal.COUNTRY, postalAddresses[i].get("country"));
			values.put(StructuredPostal.POSTCODE, postalAddresses[i]
					.get("zip"));
			values.put(StructuredPostal.REGION, postalAddresses[i].get("state"));
		}
		return values;
	}
	
	public ContentValues toWebsiteValues(boolean hasRawContactId) {
		ContentValues values = null;
		if (null != website) {
			values = new ContentValues();
			if (hasRawContactId)
				values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			values.put(Website.URL, website);
		}
		return values;
	}

	/**
	 * A null map counts as empty, and so does one in which all five keys are missing or empty
	 * strings.
	 */
	public boolean isAddressEmpty(HashMap<String, String> _tempAddress) {
		return (null == _tempAddress) ? true : 
			  ( TextUtils.isEmpty(_tempAddress.get("street"))
					&& TextUtils.isEmpty(_tempAddress.get("city"))
					&& TextUtils.isEmpty(_tempAddress.get("state"))
					&& TextUtils.isEmpty(_tempAddress.get("zip")) && TextUtils
						.isEmpty(_tempAddress.get("country")));
	}

	/**
	 * Unlike the other list builders, RAW_CONTACT_ID is always written and empty numbers are kept;
	 * addPhoneOperations skips them. Returns null, not an empty list, for null or empty input.
	 */
	public ArrayList<ContentValues> toPhoneValuesList(ArrayList<String> phones, int type) {
		ArrayList<ContentValues> arlvalues = null;
		if (null != phones && phones.size() > 0) {
			arlvalues = new ArrayList<ContentValues>();
			ContentValues values = null;
			for (int i = 0, iCnt = phones.size(); i < iCnt; i++) {
				values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);

				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.TYPE, type);
				values.put(Phone.NUMBER, phones.get(i));

				arlvalues.add(values);
			}
		}
		return arlvalues;
	}

	// add only the first phone number in a given phone category.
	public ContentValues toPrimaryPhoneValues(ArrayList<String> phones, int type) {
		ContentValues values = null;
		if (null != phones && phones.size() > 0) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);

			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.TYPE, type);
			values.put(Phone.NUMBER, phones.get(0));
		}
		return values;
	}

	public ContentValues toPhoneValues(String phone, int type) {
		ContentValues values = null;
		if (!TextUtils.isEmpty(phone)) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.TYPE, type);
			values.put(Phone.NUMBER, phone);
		}
		return values;
	}

	/**
	 * Every entry must be non-null, since stripAngleBrackets dereferences it; addEmailOperations
	 * skips null or empty entries before stripping.
	 */
	public ArrayList<ContentValues> toEmailValuesList() {
		ArrayList<ContentValues> arlvalues = null;
		if (null != emails && emails.size() > 0) {
			arlvalues = new ArrayList<ContentValues>();
			ContentValues values = null;
			for (int i = 0, iCnt = emails.size(); i < iCnt; i++) {
				String email = stripAngleBrackets(emails.get(i));
				values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				values.put(Email.ADDRESS, email);
				arlvalues.add(values);
			}
		}
		return arlvalues;
	}

	/**
	 * Same column packing as toUnsupportedValuesList, but as insert operations. Each one fills
	 * RAW_CONTACT_ID from the result of the batch operation at index, which must be the raw
	 * contact insert placed earlier in ops.
	 */
	public void addUnsupportedOperations(ArrayList<ContentProviderOperation> ops, int index) {
		if (unsupportedFields.size() <= 0)
			return;

		Uri.Builder builder = Data.CONTENT_URI.buildUpon();
		// Marks the insert as coming from a sync adapter rather than a user edit; every add...
		// method builds its Uri this way.
		builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
				"true");

		ContentProviderOperation.Builder contentBuilder = null;
		int i = 0;
		for (i = 0; i < unsupportedFields.size(); i++) {
			EasContact.UnsupportedField field = unsupportedFields.get(i);
			String data = field.key + "=" + field.value;
			if (0 == (i % ContactManager.DATA_COLUMNS.length)) {
				if (null != contentBuilder)
					ops.add(contentBuilder.build());
				contentBuilder = ContentProviderOperation.newInsert(builder.build());
				contentBuilder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
				contentBuilder
						.withValue(Data.MIMETYPE, "vnd.android.cursor.item/htceas_unsupport");
			}
			if (null != contentBuilder)
				contentBuilder.withValue(ContactManager.DATA_COLUMNS[i % ContactManager.DATA_COLUMNS.length], data);
		}
		// Appends the last, possibly partial, row, which the loop does not flush.
		if (null != contentBuilder)
			ops.add(contentBuilder.build());
	}
	
	public void addPostalAddressOperation(int type,
			ArrayList<ContentProviderOperation> ops, int index) {
		ContentValues values = null;
		switch (type) {
		case CommonDataKinds.StructuredPostal.TYPE_HOME:
		case CommonDataKinds.StructuredPostal.TYPE_WORK:
		case CommonDataKinds.StructuredPostal.TYPE_OTHER:
			// The id is left out because the operation fills it by back reference below; an empty
			// address yields null and no operation.
			values = toPostalAddressValues(type, false);
			break;
		}

		if (null != values) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation
					.newInsert(builder.build());
			contentBuilder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID,
					index);
			contentBuilder.withValues(values);
			ops.add(contentBuilder.build());
		}
	}

	/**
	 * Only car, company main, radio and assistant types select a field; any other type leaves data
	 * null and adds nothing.
	 */
	public void addSpecialPhoneOperation(int type,
			ArrayList<ContentProviderOperation> ops, int index) {
		String data = null;
		switch (type) {
		case Phone.TYPE_CAR:
			data = carPhone;
			break;
		case Phone.TYPE_COMPANY_MAIN:
			data = companyPhone;
			break;
		case Phone.TYPE_RADIO:
			data = radioPhone;
			break;
		case Phone.TYPE_ASSISTANT:
			data = assistantPhone;
			break;
		}

		// check if String is null or empty
		if (!TextUtils.isEmpty(data)) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation
					.newInsert(builder.build());
			contentBuilder
					.withValueBackReference(Phone.RAW_CONTACT_ID, index);
			contentBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Phone.TYPE, type);
			contentBuilder.withValue(Phone.NUMBER, data);
			ops.add(contentBuilder.build());
		}
	}

	/**
	 * Types outside the seven handled here leave phones null and return early. Empty numbers are
	 * skipped, so a list like ["", "555"] yields a single operation, and one Uri is reused for
	 * every insert.
	 */
	public void addPhoneOperations(int type, ArrayList<ContentProviderOperation> ops, int index) {
		ArrayList<String> phones = null;
		switch(type) {
		case Phone.TYPE_HOME:
			phones = homePhones;
			break;
		case Phone.TYPE_MOBILE:
			phones = mobilePhones;
			break;
		case Phone.TYPE_WORK:
			phones = workPhones;
			break;
		case Phone.TYPE_FAX_WORK:
			phones = workFaxPhones;
			break;
		case Phone.TYPE_FAX_HOME:
			phones = homeFaxPhones;
			break;
		case Phone.TYPE_PAGER:
			phones = pagerPhones;
			break;
		case Phone.TYPE_OTHER:
			phones = otherPhones;
			break;
		}
		
		if(phones == null || phones.size() <= 0)
			return;
		
		Uri.Builder builder = Data.CONTENT_URI.buildUpon();
		builder.appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "true");
		Uri oUri = builder.build();
		
		int numAdds = 0;
		for(int i=0, iCnt=phones.size(); i<iCnt; i++) {
			if(TextUtils.isEmpty(phones.get(i)))
                continue;
			
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(oUri);
			contentBuilder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
			contentBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Phone.TYPE, type);
			contentBuilder.withValue(Phone.NUMBER, phones.get(i));
			ops.add(contentBuilder.build());
			numAdds++;
		}
	}

	/**
	 * Null or empty entries are skipped before stripping, and each remaining one becomes a
	 * separate insert.
	 */
	public void addEmailOperations(ArrayList<ContentProviderOperation> ops, int index) {
		if (null != emails && emails.size() > 0) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			Uri oUri = builder.build();

			for (int i = 0, iCnt = emails.size(); i < iCnt; i++) {
				if (TextUtils.isEmpty(emails.get(i)))
					continue;
				String email = stripAngleBrackets(emails.get(i));

				ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(oUri);
				contentBuilder.withValueBackReference(Email.RAW_CONTACT_ID, index);
				contentBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				contentBuilder.withValue(Email.ADDRESS, email);
				ops.add(contentBuilder.build());
			}
		}
	}

	/**
	 * Every IM entry gets type OTHER and is stored as entered, with no protocol set here.
	 */
	public void addImOperations(ArrayList<ContentProviderOperation> ops,
			int index) {
		if (null != ims && ims.size() > 0) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			Uri oUri = builder.build();

			for (int i = 0, iCnt = ims.size(); i < iCnt; i++) {
				if (TextUtils.isEmpty(ims.get(i)))
					continue;
				ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(oUri);
				contentBuilder.withValueBackReference(Im.RAW_CONTACT_ID, index);
				contentBuilder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				contentBuilder.withValue(Im.TYPE, Im.TYPE_OTHER);
				contentBuilder.withValue(Im.DATA, ims.get(i));
				ops.add(contentBuilder.build());
			}
		}
	}

	/**
	 * Only the non-null column values are set, so a lone department gives an operation without
	 * COMPANY.
	 */
	public void addOrganizationOperation(ArrayList<ContentProviderOperation> ops,
			int index) {
		if (company != null || department != null) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(builder.build());
			contentBuilder.withValueBackReference(
					Organization.RAW_CONTACT_ID, index);
			contentBuilder.withValue(Data.MIMETYPE,
					Organization.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			if (company != null)
				contentBuilder.withValue(Organization.COMPANY, company);
			if (department != null)
				contentBuilder.withValue(Organization.TITLE, department);

			ops.add(contentBuilder.build());
		}
	}

	/**
	 * Only anniversary and birthday types are handled; any other type returns before building
	 * anything.
	 */
	public void addEventOperation(int type,
			ArrayList<ContentProviderOperation> ops, int index) {
		String data = null;
		switch (type) {
		case Event.TYPE_ANNIVERSARY:
			data = anniversary;
			break;
		case Event.TYPE_BIRTHDAY:
			data = birthday;
			break;
		default:
			return;
		}
		if (!TextUtils.isEmpty(data)) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation
					.newInsert(builder.build());
			contentBuilder.withValueBackReference(Event.RAW_CONTACT_ID, index);

			contentBuilder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Event.TYPE, type);
			contentBuilder.withValue(Event.START_DATE, formatDate(data));
			contentBuilder.withValue(Data.DATA12, parseToMillis(data));
			ops.add(contentBuilder.build());
		}

	}

	/**
	 * Formats an RFC 3339 date as yyyy-MM-dd; times at or after noon count
	 * as the following day.
	 */
	private String formatDate(String isoDate) {
		// Parse the outer date
	    Time t = new Time();
	    // A malformed string throws TimeFormatException, which is not caught here or in the
	    // callers shown.
	    t.parse3339(isoDate);
	    if (t.hour >= 12) { //the time is PM
	    	// step to the next day, rolling over month and year ends
	    	t.monthDay += 1;
	    	// Rolls an overflowed day into the next month or year; for example, hour 23 on day 31
	    	// of month index 2 becomes day 32, which normalizes to day 1 of month index 3.
	    	t.normalize(true);
	    }
	    int month = t.month;
	    int year = t.year;
	    int day = t.monthDay;
	    // Time months are zero-based, hence the +1; that example prints as month 04, day 01, and
	    // Locale.US keeps the digits ASCII.
	    return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
	}

	/**
	 * Parses an RFC 3339 date into milliseconds.
	 */
	private long parseToMillis(String isoDate) {
		// Parse the date
		Time d = new Time();
		d.parse3339(isoDate);
		// The noon rule is not applied here, so for an input at or after noon DATA12 and
		// START_DATE fall on different days.
		return d.toMillis(false);
	}

	/**
	 * Writes nothing for a null or empty note.
	 */
	public void addNoteOperation(ArrayList<ContentProviderOperation> ops,
			int index) {
		if (!TextUtils.isEmpty(note)) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(builder.build());
			contentBuilder.withValueBackReference(Note.RAW_CONTACT_ID, index);

			contentBuilder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Note.NOTE, note);
			ops.add(contentBuilder.build());
		}
	}
		
	public void addWebsiteOperation(ArrayList<ContentProviderOperation> ops,
		int index) {
		if (!TextUtils.isEmpty(website)) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(builder.build());
			contentBuilder.withValueBackReference(Website.RAW_CONTACT_ID, index);

			contentBuilder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Website.URL, website);
				
			ops.add(contentBuilder.build());
		}
	}

	/**
	 * Inserts the decoded bytes as they are; no thumbnail or resizing is done here.
	 */
	public void addPhotoOperation(ArrayList<ContentProviderOperation> ops, int index) {
		if(null != photoData) {
			Uri.Builder builder = Data.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			ContentProviderOperation.Builder contentBuilder = ContentProviderOperation.newInsert(builder.build());
			contentBuilder.withValueBackReference(Photo.RAW_CONTACT_ID, index);
			contentBuilder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			contentBuilder.withValue(Photo.PHOTO, photoData);
			ops.add(contentBuilder.build());
		}
	}

	/**
	 * Returns the text between the first '<' and the next '>'; for example, "A <b>" gives "b".
	 * Input with no '<', or whose only '>' is at index 0, comes back unchanged.
	 */
	public String stripAngleBrackets(String addrList) {
		String ret = addrList;
		if (addrList.indexOf("<") >= 0) { // remove < >
			if (addrList.indexOf(">") > 0) {
				String temp = addrList.substring(addrList.indexOf("<") + 1);
				ret = temp.substring(0, temp.indexOf(">"));
			}
		}
		return ret;
	}

	/**
	 * Keeps empty entries and always writes RAW_CONTACT_ID, unlike addImOperations, which skips
	 * empty ones.
	 */
	public ArrayList<ContentValues> toImValuesList() {
		ArrayList<ContentValues> arlvalues = null;
		if (null != ims && ims.size() > 0) {
			arlvalues = new ArrayList<ContentValues>();
			ContentValues values = null;
			for (int i = 0, iCnt = ims.size(); i < iCnt; i++) {
				values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);

				values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				values.put(Im.TYPE, Im.TYPE_OTHER);
				values.put(Im.DATA, ims.get(i));

				arlvalues.add(values);
			}
		}
		return arlvalues;
	}

	public void setPhotoBase64(String encodedData) {
		// Replaces any earlier photo; invalid Base64 makes Base64.decode throw
		// IllegalArgumentException.
		photoData = Base64.decode(encodedData, Base64.DEFAULT);
		photoType = "jpeg";
	}

}
