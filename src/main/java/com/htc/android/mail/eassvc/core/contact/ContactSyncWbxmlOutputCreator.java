/*
 * Turns a contact sync source's pending deletes, adds and changes into one WBXML Sync request and
 * returns it as a byte array. validateParams() has to pass first, because buildXml() casts params
 * to AccountServiceBase and reads its client, folder, getChanges flag, conflict policy and three
 * change lists. buildXml() walks either the one chosen folder or every folder the client reports.
 * For each folder it writes the sync key and options, then the Delete, Add and Change commands,
 * and finally the request-level elements. The account's timeZoneOffset value is compared against
 * 2.5, 12 and 12.1 to choose between element layouts, so the same contacts can produce requests of
 * different shapes.
 */
package com.htc.android.mail.eassvc.core.contact;

import android.text.TextUtils;

import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.account.EasContact;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializerFactory;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Builds the WBXML body of a contacts Sync request from the pending deletes, adds and changes held
 * by the source. The source must be an AccountServiceBase, which validateParams() enforces before any
 * build.
 */
public class ContactSyncWbxmlOutputCreator extends SyncOutputCreator {

	/**
	 * Hands the record straight to the base class without checking its type; the type check lives
	 * in validateParams().
	 */
	public ContactSyncWbxmlOutputCreator(ContactRecord source) throws Exception {
		super(source);
	}

	/**
	 * A null params also fails, since instanceof is false for null, so buildXml() never sees a
	 * null source once this has passed.
	 */
	@Override
	public void validateParams() throws Exception {

		// buildXml casts params to AccountServiceBase without checking, so this test is what
		// keeps that cast from failing.
		if (!(params instanceof AccountServiceBase)) {
			// The exception carries no message, so callers learn only that the source had the
			// wrong type.
			throw new Exception();
		}
	}

	/**
	 * Returns the finished request bytes. If the serializer throws part way, the exception leaves
	 * this method after the finally block closes the buffer, and nothing is returned.
	 */
	@Override
	public byte[] buildXml() {

		// Every step below reads from this one source. This method never reassigns or edits its
		// lists; the unsupported fields are copied before any removal.
		AccountServiceBase source3 = (AccountServiceBase) params;
		ExchangeAccount account = source3.client.getAccount();
		// A new serializer is made on each call, so no tag state or namespace registration carries
		// over from an earlier build.
		WbxmlSerializer s = WbxmlSerializerFactory.create();
		s.addNamespace(0, ContactSyncTags.AIRSYNC_NS);
		s.addNamespace(1, ContactSyncTags.CONTACTS_NS);
		s.addNamespace(12, ContactSyncTags.CONTACTS2_NS);

		// The same ">= 12" test later decides whether BodyPreference and the structured Body are
		// written. With a value of 12.0, this namespace is registered and the structured Body is
		// used.
		if (account.timeZoneOffset >= 12) {
			s.addNamespace(17, ContactSyncTags.AIRSYNCBASE_NS);
		}

		// The buffer collects all serialized output and is closed in the finally block whatever
		// happens.
		ContactSyncTags.SyncOutputBuffer buffer = new ContactSyncTags.SyncOutputBuffer(1024);

		try {

			if (EasLog.debugEnabled) {

				// Only when debug logging is on. The path is built by plain concatenation, so
				// dataPath must end with a separator for the dump to land inside that directory;
				// for example, "/data/eas/" gives "/data/eas/send".
				buffer.setDumpFile(new File(source3.dataPath + "send"));
			}

			// The output has to be set before startDocument, or the serializer would have nowhere
			// to write the header.
			s.setOutput(buffer, null);
			s.startDocument("UTF-8", null);
			s.startTag(null, "Sync");
			s.startTag(null, "Collections");
			Vector<ContactFolderInfo> v;

			// With no folder chosen, every folder from the client is synced. Otherwise the single
			// folder is wrapped in a one-element Vector so that the same loop handles both cases.
			if (source3.folder == null) {
				v = source3.client.getFolderInfos();

			} else {
				v = new Vector<>();
				v.add(source3.folder);
			}

			for (ContactFolderInfo folder : v) {

				// A deleted folder writes nothing at all, not even an empty Collection element.
				if (folder.deleted) {

					EasLog.log("ContactSyncWbxmlOutputCreator", account,
						"createContactSyncWBXMLOutput(" + folder.sourceId + ") folder already delete, skip");
					continue;
				}

				EasLog.log("ContactSyncWbxmlOutputCreator", account,
					"createContactSyncWBXMLOutput(" + folder.sourceId + ") use synckey:" + folder.syncKey);
				s.startTag(null, "Collection");

				// This threshold is 12.1, not 12. A value of 12.0 therefore gets both the Class
				// element and the AirSyncBase options, while 14.0 gets no Class element.
				if (account.timeZoneOffset < 12.1) {

					s.startTag(null, "Class");
					s.text("Contacts");
					s.endTag(null, "Class");
				}

				s.startTag(null, "SyncKey");
				// syncKey must be non-null, because the equals("0") test below is called on it.
				s.text(folder.syncKey);
				s.endTag(null, "SyncKey");
				s.startTag(null, "CollectionId");
				s.text(folder.sourceId);
				s.endTag(null, "CollectionId");

				// When the key is exactly "0", the Collection holds only Class, SyncKey and
				// CollectionId: no options, no WindowSize and no commands, even if changes are
				// pending.
				if (!folder.syncKey.equals("0")) {
					s.startTag(null, "DeletesAsMoves");
					s.endTag(null, "DeletesAsMoves");

					if (source3.getChanges) {

						s.startTag(null, "GetChanges");
						s.endTag(null, "GetChanges");
					}

					// Inside the Collection only for values up to 2.5; above that, WindowSize is
					// written once after Collections. So a 2.5 request whose folders all have key
					// "0" carries no WindowSize at all.
					if (account.timeZoneOffset <= 2.5) {

						s.startTag(null, "WindowSize");
						// The window size is read from the client each time it is written, not
						// cached.
						s.text(Integer.toString(source3.client.getWindowSize()));
						s.endTag(null, "WindowSize");
					}

					s.startTag(null, "Options");

					if (account.timeZoneOffset >= 12) {

						s.startTag(null, "BodyPreference");
						s.startTag(null, "Type");
						s.text(Integer.toString(1));
						s.endTag(null, "Type");
						s.startTag(null, "TruncationSize");
						// The truncation size is fixed at 5120 and paired with Type 1. Neither
						// value comes from the account.
						s.text("5120");
						s.endTag(null, "TruncationSize");
						s.endTag(null, "BodyPreference");
					}

					s.startTag(null, "Conflict");

					// Only 0 maps to "0". Any other policy value, negative ones included, sends
					// "1".
					if (source3.conflictPolicy == 0) {
						s.text("0");

					} else {
						s.text("1");
					}

					s.endTag(null, "Conflict");

					s.endTag(null, "Options");

					// Now for the actual commands (within the Collection tag)
					if ((source3.deletes != null && source3.deletes.size() > 0)
						|| (source3.adds != null && source3.adds.size() > 0)
						|| (source3.changes != null && source3.changes.size() > 0)) {
						// This test counts every entry in the three lists, not only those for this
						// folder. A folder can therefore get an empty Commands element when all
						// entries belong to other folders. The identical test before the closing
						// tag must stay in step with this one so that the start and end tags pair
						// up.
						s.startTag(null, "Commands");
					}

					if (source3.deletes != null) {

						int count = source3.deletes.size();

						if (count > 0) {

							for (int i = 0; i < count; i++) {

								// Deletes are matched to the folder by collectionId through
								// isSameString. Entries for other folders are left for their own
								// folder's pass through this loop.
								if (!EasCommonUtil.isSameString(folder.sourceId,
									source3.deletes.get(i).collectionId)) {
									continue;
								}

								EasLog.log("ContactSyncWbxmlOutputCreator", account, "ContactSync: Device delete contact, col="
									+ folder.sourceId + ", id=" + source3.deletes.get(i).sourceId);

								s.startTag(null, "Delete");
								s.startTag(null, "ServerId");
								s.text(source3.deletes.get(i).sourceId);
								s.endTag(null, "ServerId");
								s.endTag(null, "Delete");
							}
						}
					}

					// Pass 0 sends adds (default collection only), pass 1 sends changes
					for (int what = 0; what < 2; what++) {

						// Adds have no collectionId filter. They are written only under a folder
						// marked defaultCollection, so with no default folder in the set, no Add
						// is written at all.
						if (what == 0 && !folder.defaultCollection) {
							continue;
						}

						ArrayList submit = null;

						if (what == 0) {
							submit = source3.adds;

						} else if (what == 1) {
							submit = source3.changes;
						}

						if (submit != null) {

							int count = submit.size();

							if (count > 0) {

								for (int i = 0; i < count; i++) {

									if (what == 0) {

										EasLog.log("ContactSyncWbxmlOutputCreator", account, "ContactSync: Device add contact, col="
											+ folder.sourceId + ", id=" + ((EasContact) submit.get(i)).contactId);

										s.startTag(null, "Add");
										// An add is identified by the local contactId, while a
										// change below is identified by the contact's sourceId.
										s.startTag(null, "ClientId");
										s.text(((EasContact) submit.get(i)).contactId);
										s.endTag(null, "CliendId");

									} else {

										// Changes are filtered by collectionId in the same way as
										// deletes, so a change appears only under the folder it
										// belongs to.
										if (!EasCommonUtil.isSameString(folder.sourceId,
											((EasContact) submit.get(i)).collectionId)) {
											continue;
										}

										EasLog.log("ContactSyncWbxmlOutputCreator", account, "ContactSync: Device update contact, col="
											+ folder.sourceId + ", id=" + ((EasContact) submit.get(i)).contactId);

										s.startTag(null, "Change");
										s.startTag(null, "ServerId");
										s.text(((EasContact) submit.get(i)).sourceId);
										s.endTag(null, "ServerId");
									}

									s.startTag(null, "ApplicationData");

									String firstName = ((EasContact) submit.get(i)).givenName;
									String lastName = ((EasContact) submit.get(i)).familyName;
									String middleName = ((EasContact) submit.get(i)).middleName;
									String suffix = ((EasContact) submit.get(i)).suffix;
									String fileAs = ((EasContact) submit.get(i)).displayName;

									// Each optional field is written only when it is not empty;
									// TextUtils.isEmpty treats both null and "" as empty.
									// Free-text fields go through getBytesAsChars and are written
									// as a char range.
									if (!TextUtils.isEmpty(fileAs)) {

										s.startTag(null, "FileAs");

										char text[] = EasCommonUtil.getBytesAsChars(fileAs);
										s.text(text, 0, text.length);
										s.endTag(null, "FileAs");
									}

									if (!TextUtils.isEmpty(firstName)) {

										s.startTag(null, "FirstName");

										char text[] = EasCommonUtil.getBytesAsChars(firstName);
										s.text(text, 0, text.length);
										s.endTag(null, "FirstName");
									}

									if (!TextUtils.isEmpty(lastName)) {

										s.startTag(null, "LastName");

										char text[] = EasCommonUtil.getBytesAsChars(lastName);
										s.text(text, 0, text.length);
										s.endTag(null, "LastName");
									}

									if (!TextUtils.isEmpty(middleName)) {

										s.startTag(null, "MiddleName");

										char text[] = EasCommonUtil.getBytesAsChars(middleName);
										s.text(text, 0, text.length);
										s.endTag(null, "MiddleName");
									}

									if (!TextUtils.isEmpty(suffix)) {

										s.startTag(null, "Suffix");

										char text[] = EasCommonUtil.getBytesAsChars(suffix);
										s.text(text, 0, text.length);
										s.endTag(null, "Suffix");
									}

									// The phonetic given and family names map to YomiFirstName and
									// YomiLastName in the same optional, char-array way as the
									// name fields.
									if (!TextUtils.isEmpty(((EasContact) submit.get(i)).phoneticGivenName)) {

										s.startTag(null, "YomiFirstName");

										char text[] = EasCommonUtil.getBytesAsChars(((EasContact) submit.get(i)).phoneticGivenName);
										s.text(text, 0, text.length);
										s.endTag(null, "YomiFirstName");
									}

									if (!TextUtils.isEmpty(((EasContact) submit.get(i)).phoneticFamilyName)) {

										s.startTag(null, "YomiLastName");

										char text[] = EasCommonUtil.getBytesAsChars(((EasContact) submit.get(i)).phoneticFamilyName);
										s.text(text, 0, text.length);
										s.endTag(null, "YomiLastName");
									}

									String webPage = ((EasContact) submit.get(i)).website;

									if (!TextUtils.isEmpty(webPage)) {

										s.startTag(null, "Webpage");

										char text[] = EasCommonUtil.getBytesAsChars(webPage);
										s.text(text, 0, text.length);
										s.endTag(null, "Webpage");
									}

									String birthday = ((EasContact) submit.get(i)).birthday;

									if (!TextUtils.isEmpty(birthday)) {

										// Birthday and Anniversary are written as the stored
										// strings with no conversion, so they must already be in
										// their final form.
										s.startTag(null, "Birthday");
										s.text(birthday);
										s.endTag(null, "Birthday");
									}

									String anniversary = ((EasContact) submit.get(i)).anniversary;

									if (!TextUtils.isEmpty(anniversary)) {

										s.startTag(null, "Anniversary");
										s.text(anniversary);
										s.endTag(null, "Anniversary");
									}

									String companyName = ((EasContact) submit.get(i)).company;

									if (!TextUtils.isEmpty(companyName)) {

										s.startTag(null, "CompanyName");

										char text[] = EasCommonUtil.getBytesAsChars(companyName);
										s.text(text, 0, text.length);
										s.endTag(null, "CompanyName");
									}

									String bodyContent = ((EasContact) submit.get(i)).note;

									// At 12 or above, Body is always written, even for a null
									// note, which becomes "". EstimatedDataSize is the length of
									// the same char array that is written as Data, so the two
									// always agree.
									if (account.timeZoneOffset >= 12) {

										if (bodyContent == null) {
											bodyContent = "";
										}

										char timeZoneChars[] = EasCommonUtil.getBytesAsChars(bodyContent);
										s.startTag(null, "Body");
										s.startTag(null, "Type");
										s.text(String.valueOf(1));
										s.endTag(null, "Type");
										s.startTag(null, "EstimatedDataSize");
										s.text(String.valueOf(timeZoneChars.length));
										s.endTag(null, "EstimatedDataSize");
										s.startTag(null, "Data");
										s.text(timeZoneChars, 0, timeZoneChars.length);
										s.endTag(null, "Data");
										s.endTag(null, "Body");

									} else {

										// Below 12, Body is a plain element that is always present
										// and is left empty when the note is null or "".
										s.startTag(null, "Body");

										if (!TextUtils.isEmpty(bodyContent)) {

											char timeZoneChars[] = EasCommonUtil.getBytesAsChars(bodyContent);
											s.text(timeZoneChars, 0, timeZoneChars.length);
										}

										s.endTag(null, "Body");
									}

									// Phone numbers skip getBytesAsChars and go out as plain
									// strings. One variable is reused for every phone field, and
									// each is reloaded before its own test.
									String alternatePhones = ((EasContact) submit.get(i)).mobilePhone;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "MobileTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "MobileTelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).homePhone1;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "HomeTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "HomeTelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).homePhone2;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "Home2TelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "Home2TelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).homeFax;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "HomeFaxNumber");
										s.text(alternatePhones);
										s.endTag(null, "HomeFaxNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).workPhone1;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "BusinessTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "BusinessTelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).workPhone2;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "Business2TelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "Business2TelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).workFax;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "BusinessFaxNumber");
										s.text(alternatePhones);
										s.endTag(null, "BusinessFaxNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).pager;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "PagerNumber");
										s.text(alternatePhones);
										s.endTag(null, "PagerNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).assistantPhone;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "AssistantTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "AssistantTelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).carPhone;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "CarTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "CarTelephoneNumber");
									}

									alternatePhones = ((EasContact) submit.get(i)).companyPhone;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "CompanyMainPhone");
										s.text(alternatePhones);
										s.endTag(null, "CompanyMainPhone");
									}

									alternatePhones = ((EasContact) submit.get(i)).radioPhone;

									if (!TextUtils.isEmpty(alternatePhones)) {

										s.startTag(null, "RadioTelephoneNumber");
										s.text(alternatePhones);
										s.endTag(null, "RadioTelephoneNumber");
									}

									// Email addresses, like phone numbers, are written as plain
									// strings.
									String email = ((EasContact) submit.get(i)).email1;

									if (!TextUtils.isEmpty(email)) {

										s.startTag(null, "Email1Address");
										s.text(email);
										s.endTag(null, "Email1Address");
									}

									email = ((EasContact) submit.get(i)).email2;

									if (!TextUtils.isEmpty(email)) {

										s.startTag(null, "Email2Address");
										s.text(email);
										s.endTag(null, "Email2Address");
									}

									email = ((EasContact) submit.get(i)).email3;

									if (!TextUtils.isEmpty(email)) {

										s.startTag(null, "Email3Address");
										s.text(email);
										s.endTag(null, "Email3Address");
									}

									// The JobTitle element is filled from the contact's department
									// field.
									String jobTitle = ((EasContact) submit.get(i)).department;

									if (!TextUtils.isEmpty(jobTitle)) {

										s.startTag(null, "JobTitle");

										char text[] = EasCommonUtil.getBytesAsChars(jobTitle);
										s.text(text, 0, text.length);
										s.endTag(null, "JobTitle");
									}

									String homeAddrStreet = ((EasContact) submit.get(i)).homeStreet;

									if (!TextUtils.isEmpty(homeAddrStreet)) {

										s.startTag(null, "HomeAddressStreet");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(homeAddrStreet);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "HomeAddressStreet");
									}

									String homeAddrCity = ((EasContact) submit.get(i)).homeCity;

									if (!TextUtils.isEmpty(homeAddrCity)) {

										s.startTag(null, "HomeAddressCity");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(homeAddrCity);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "HomeAddressCity");
									}

									String homeAddrState = ((EasContact) submit.get(i)).homeState;

									if (!TextUtils.isEmpty(homeAddrState)) {

										s.startTag(null, "HomeAddressState");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(homeAddrState);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "HomeAddressState");
									}

									String homeAddrPostal = ((EasContact) submit.get(i)).homeZip;

									if (!TextUtils.isEmpty(homeAddrPostal)) {

										s.startTag(null, "HomeAddressPostalCode");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(homeAddrPostal);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "HomeAddressPostalCode");
									}

									String homeAddrCountry = ((EasContact) submit.get(i)).homeCountry;

									if (!TextUtils.isEmpty(homeAddrCountry)) {

										s.startTag(null, "HomeAddressCountry");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(homeAddrCountry);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "HomeAddressCountry");
									}

									String bizAddrStreet = ((EasContact) submit.get(i)).workStreet;

									if (!TextUtils.isEmpty(bizAddrStreet)) {

										s.startTag(null, "BusinessAddressStreet");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(bizAddrStreet);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "BusinessAddressStreet");
									}

									String bizAddrCity = ((EasContact) submit.get(i)).workCity;

									if (!TextUtils.isEmpty(bizAddrCity)) {

										s.startTag(null, "BusinessAddressCity");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(bizAddrCity);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "BusinessAddressCity");
									}

									String bizAddrState = ((EasContact) submit.get(i)).workState;

									if (!TextUtils.isEmpty(bizAddrState)) {

										s.startTag(null, "BusinessAddressState");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(bizAddrState);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "BusinessAddressState");
									}

									String bizAddrPostal = ((EasContact) submit.get(i)).workZip;

									if (!TextUtils.isEmpty(bizAddrPostal)) {

										s.startTag(null, "BusinessAddressPostalCode");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(bizAddrPostal);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "BusinessAddressPostalCode");
									}

									String bizAddrCountry = ((EasContact) submit.get(i)).workCountry;

									if (!TextUtils.isEmpty(bizAddrCountry)) {

										s.startTag(null, "BusinessAddressCountry");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(bizAddrCountry);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "BusinessAddressCountry");
									}

									String otherAddrStreet = ((EasContact) submit.get(i)).otherStreet;

									if (!TextUtils.isEmpty(otherAddrStreet)) {

										s.startTag(null, "OtherAddressStreet");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(otherAddrStreet);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "OtherAddressStreet");
									}

									String otherAddrCity = ((EasContact) submit.get(i)).otherCity;

									if (!TextUtils.isEmpty(otherAddrCity)) {

										s.startTag(null, "OtherAddressCity");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(otherAddrCity);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "OtherAddressCity");
									}

									String otherAddrState = ((EasContact) submit.get(i)).otherState;

									if (!TextUtils.isEmpty(otherAddrState)) {

										s.startTag(null, "OtherAddressState");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(otherAddrState);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "OtherAddressState");
									}

									String otherAddrPostal = ((EasContact) submit.get(i)).otherZip;

									if (!TextUtils.isEmpty(otherAddrPostal)) {

										s.startTag(null, "OtherAddressPostalCode");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(otherAddrPostal);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "OtherAddressPostalCode");
									}

									String otherAddrCountry = ((EasContact) submit.get(i)).otherCountry;

									if (!TextUtils.isEmpty(otherAddrCountry)) {

										s.startTag(null, "OtherAddressCountry");

										char bodyChars[] = EasCommonUtil.getBytesAsChars(otherAddrCountry);
										s.text(bodyChars, 0, bodyChars.length);
										s.endTag(null, "OtherAddressCountry");
									}

									String imAddress = ((EasContact) submit.get(i)).im1;

									// IM addresses are written as plain strings, each under its
									// own numbered element.
									if (!TextUtils.isEmpty(imAddress)) {

										s.startTag(null, "IMAddress");
										s.text(imAddress);
										s.endTag(null, "IMAddress");
									}

									imAddress = ((EasContact) submit.get(i)).im2;

									if (!TextUtils.isEmpty(imAddress)) {

										s.startTag(null, "IMAddress2");
										s.text(imAddress);
										s.endTag(null, "IMAddress2");
									}

									imAddress = ((EasContact) submit.get(i)).im3;

									if (!TextUtils.isEmpty(imAddress)) {

										s.startTag(null, "IMAddress3");
										s.text(imAddress);
										s.endTag(null, "IMAddress3");
									}

									String categories[] = ((EasContact) submit.get(i)).categories;

									// Categories is always written, and stays empty when the array
									// is null or has length zero.
									s.startTag(null, "Categories");

									if (categories != null && categories.length > 0) {

										int size = categories.length;

										for (int p = 0; p < size; p++) {

											s.startTag(null, "Category");

											char categoryChars[] = EasCommonUtil.getBytesAsChars(categories[p]);
											s.text(categoryChars, 0, categoryChars.length);
											s.endTag(null, "Category");
										}
									}

									s.endTag(null, "Categories");

									// unsupportedFields must be non-null here, because size() is
									// called on it directly.
									if (((EasContact) submit.get(i)).unsupportedFields.size() > 0) {

										// Works on a clone so that removing Child entries here
										// leaves the contact's own unsupportedFields list
										// untouched.
										ArrayList copySet = (ArrayList) ((EasContact) submit.get(i)).unsupportedFields
											.clone();
										ArrayList children = new ArrayList();

										// Child entries are grouped under one Children element
										for (int p = copySet.size() - 1; p >= 0; p--) {

											// The loop runs backward so that remove(p) shifts only
											// entries already visited. As a result, children come
											// out in reverse order: fields [Child A, Spouse X,
											// Child B] give Children B then A, followed by Spouse
											// X.
											if (((EasContact.UnsupportedField) copySet.get(p)).key.equals("Child")) {
												children.add(((EasContact.UnsupportedField) copySet.get(p)).value);
												copySet.remove(p);
											}
										}

										if (children.size() > 0) {

											s.startTag(null, "Children");

											for (String child : (ArrayList<String>) children) {
												s.startTag(null, "Child");

												char bodyChars[] = EasCommonUtil.getBytesAsChars(child);
												s.text(bodyChars, 0, bodyChars.length);
												s.endTag(null, "Child");
											}

											s.endTag(null, "Children");
										}

										if (copySet.size() > 0) {

											for (EasContact.UnsupportedField o : (ArrayList<EasContact.UnsupportedField>) copySet) {

												// Each remaining field's key is used as the element
												// name exactly as stored, and its value is the
												// element text.
												s.startTag(null, o.key);

												char bodyChars[] = EasCommonUtil.getBytesAsChars(o.value);
												s.text(bodyChars, 0, bodyChars.length);
												s.endTag(null, o.key);
											}
										}
									}

									String contactPic = ((EasContact) submit.get(i)).photoData;

									if (!TextUtils.isEmpty(contactPic)) {

										// When statusText equals "2.5", ignoring case, every CRLF
										// pair is removed from the photo data; for any other value
										// the data is sent unchanged. statusText must be non-null.
										if (account.statusText.equalsIgnoreCase("2.5")) {
											contactPic = contactPic.replaceAll("\r\n", "");
										}

										s.startTag(null, "Picture");
										s.text(contactPic);
										s.endTag(null, "Picture");

									} else {

										// With no photo, an empty Picture element is still
										// written.
										s.startTag(null, "Picture");
										s.endTag(null, "Picture");
									}

									s.endTag(null, "ApplicationData");

									// The closing tag follows the pass number, so it always
									// matches the Add or Change opened for this contact.
									if (what == 0) {
										s.endTag(null, "Add");
									} else {
										s.endTag(null, "Change");
									}
								}
							}
						}
					}

					if ((source3.deletes != null && source3.deletes.size() > 0)
						|| (source3.adds != null && source3.adds.size() > 0)
						|| (source3.changes != null && source3.changes.size() > 0)) {
						// This closes the Commands element opened under the same three-list test.
						s.endTag(null, "Commands");
					}
				}

				s.endTag(null, "Collection");
			}

			s.endTag(null, "Collections");
			// This is the complement of the "<= 2.5" test inside the loop, so a request never
			// carries WindowSize in both places.
			if (account.timeZoneOffset > 2.5) {
				s.startTag(null, "WindowSize");
				s.text(Integer.toString(source3.client.getWindowSize()));
				s.endTag(null, "WindowSize");
			}

			s.endTag(null, "Sync");
			s.endDocument();
			// The serializer is flushed before the bytes are read, so that toByteArray sees all
			// the output.
			s.flush();

			return buffer.toByteArray();

		} finally {
			// The byte array has already been taken by the time this runs, so closing cannot
			// affect the returned result.
			buffer.close();
		}
	}
}
