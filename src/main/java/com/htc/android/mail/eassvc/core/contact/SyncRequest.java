/*
 * Builds the WBXML body of an email-folder Sync request from SyncParams. buildXml picks one of two
 * builders by the inherited version. Above 2.5 it writes Options with a BodyPreference; at 2.5 or
 * below it writes the older Truncation or MIMETruncation options. Both builders write Class,
 * SyncKey and CollectionId, and add sync flags, Options and an optional Commands block of
 * read-state changes and deletions only when the sync key is not "0". Each builder creates its own
 * serializer and buffer, so calls share no state.
 */
package com.htc.android.mail.eassvc.core.contact;

import android.text.TextUtils;

import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.SerializerFactory;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.pim.EASOptions;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

import java.io.ByteArrayOutputStream;

public class SyncRequest extends SyncOutputCreator {

	public SyncRequest(ContactRecord params) throws Exception {
		super(params);
	}
	
	@Override
	public void validateParams() throws Exception {
		if (!(params instanceof SyncParams)) {
			throw new Exception();
		}	
	}

	@Override
	public byte[] buildXml() {
		
		final SyncParams p = (SyncParams)params;
        // A version of 12.0 runs the options builder, while exactly 2.5 goes to the legacy
        // builder.
        if(p.version > 2.5){
            return buildSyncXmlWithOptions(p);
        }else{
            return buildLegacySyncXml(p);
        }
      }

    /**
     * Builds the layout used for version 2.5 and below, where truncation is sent as a Truncation
     * or MIMETruncation code inside Options.
     */
    private byte[] buildLegacySyncXml(SyncParams p){
        // Body type, truncation sizes and conflict mode all come from the account's EASOptions. A
        // null options object only fails once the sync key is not "0".
        final EASOptions eopts = p.sources.options;

        final String SYNCTAG = "MailSyncWbxmlOutputCreator";
        WbxmlSerializer serializer = SerializerFactory.create();
        // Registers the AirSync (0), contacts (2) and email (9) tag tables before any tag is
        // written.
        serializer.setCodePage( 0, ContactSyncTags.airSyncPage  );
        serializer.setCodePage( 2, ContactSyncTags.contactsPage );
        serializer.setCodePage( 9, ContactSyncTags.emailPage );

        // Start Tags of the sync request entity
        final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        serializer.setOutput(outputBuffer, null);
		serializer.startDocument("UTF-8", null);

		serializer.startTag(null, "Sync");
		    serializer.startTag(null, "Collections");
		        serializer.startTag(null, "Collection");

		            // The legacy layout always sends Class Email, whatever the folderType is.
		            serializer.startTag(null, "Class");
		                serializer.text("Email");
		            serializer.endTag(null, "Class");

		            serializer.startTag(null, "SyncKey");
		                serializer.text(p.syncKey);
		            serializer.endTag(null, "SyncKey" );

		            serializer.startTag(null, "CollectionId");
		                serializer.text(p.collectionId);
		            serializer.endTag(null, "CollectionId");

		            //Options and Commands are only sent once the sync key is not "0"
		            if(!p.syncKey.equals("0"))
		            {
		                // Reached only when syncKey is not "0"; a null syncKey throws
		                // NullPointerException in that check. Folder type 4 omits DeletesAsMoves,
		                // and every other type sends it as an empty element, unlike the options
		                // builder, which sends 1 or 0.
		                if(!(p.folderType == 4)){
		                    serializer.startTag(null, "DeletesAsMoves");
		                    serializer.endTag(null, "DeletesAsMoves");
		                }
		                
		                // GetChanges is sent as an empty element on every request past the initial
		                // key.
		                serializer.startTag(null, "GetChanges");
		                serializer.endTag(null, "GetChanges");

		                //window size to get items for one request
		                serializer.startTag(null, "WindowSize");
		                serializer.text(Integer.toString(p.windowSize));
		                serializer.endTag(null, "WindowSize");


		                serializer.startTag(null, "Options");

		                serializer.startTag(null, "FilterType");
		                // Filter 1 is forced only when useDefaultFilter is set and the sources are
		                // an Exchange account. For example, useDefaultFilter true on a
		                // non-Exchange account still sends filterTypeValue.
		                if(p.useDefaultFilter && p.sources.isExchangeAccount()){
		                    serializer.text("1");
		                }else{
		                    serializer.text(String.valueOf(p.filterTypeValue));
		                }
		                serializer.endTag(null, "FilterType");    


		                //folder type 3 uses a fixed truncation value
		                int truncationForFolderType = 0;
		                // Picks a truncation value before clamping. With mailBodyType 2, folder
		                // type 3 gets 8 and other types get mailTruncateMimeSize. Otherwise folder
		                // type 3 gets 9 and other types get mailTruncateSize.
		                if(eopts.mailBodyType == 2){
		                    if (p.folderType == 3)
		                        truncationForFolderType = 8;
		                    else
		                        truncationForFolderType = eopts.mailTruncateMimeSize;
		                }
		                else{
		                    if (p.folderType == 3)
		                        truncationForFolderType = 9;
		                    else
		                        truncationForFolderType = eopts.mailTruncateSize;
		                }

		                // mailBodyType 2 selects MIME output, and its truncation is clamped to
		                // 0..8, so a mailTruncateMimeSize of 12 is sent as 8 and -3 as 0.
		                if(eopts.mailBodyType == 2){
		                    EasLog.logInfo(SYNCTAG, p.sources, "MIMESupport");
		                    serializer.startTag(null, "MIMESupport");
		                    serializer.text("2");
		                    serializer.endTag(null, "MIMESupport");  // MIMESupport tag

		                    // clamp to 0..8
		                    int result;
		                    if (truncationForFolderType < 0)
		                        result = 0;
		                    else if (truncationForFolderType <= 8)
		                        result = truncationForFolderType;
		                    else
		                        result = 8;

		                    serializer.startTag(null, "MIMETruncation");
		                    serializer.text(String.valueOf(result));
		                    serializer.endTag(null, "MIMETruncation");  // MIME Truncation tag
		                }
		                else
		                {
		                    // clamp to 0..9
		                    if(truncationForFolderType < 0)
		                        truncationForFolderType = 0;
		                    else if(truncationForFolderType > 9)
		                        truncationForFolderType = 9;

		                    // Non-MIME truncation is clamped in place to 0..9, so 15 becomes 9,
		                    // and folder type 3 sends the same code as any size of 9 or more.
		                    serializer.startTag(null, "Truncation");
		                    serializer.text(String.valueOf(truncationForFolderType));
		                    serializer.endTag(null, "Truncation");  //Truncation tag
		                }

		                serializer.startTag(null, "Conflict");
		                // conflictResolving is written as its decimal string.
		                serializer.text(String.valueOf(eopts.conflictResolving));
		                serializer.endTag(null, "Conflict");

		                serializer.endTag(null, "Options");     // end "Options" tag


		                // Changes - we have a list of items to update, and we add those as commands to
		                // the EAS Sync
		                if (p.includeCommands) {
		                	
		                    // Commands is opened only when at least one change or deletion exists.
		                    // The closing check below repeats the same condition, so the tags stay
		                    // balanced, and empty or null lists write nothing.
		                    if ((p.deleteIds != null && p.deleteIds.size() > 0) ||
		                    (p.changes != null && p.changes.size() > 0))
		                    {
		                        serializer.startTag(null, "Commands");
		                    }
		                    if(p.changes != null)
		                    {
		                        // Each change writes its uid as ServerId and only the read value
		                        // inside ApplicationData. The flag field is not used in this
		                        // layout, and Read is written even when empty.
		                        int numChanges = p.changes.size();
		                        for (int i = 0; i < numChanges; i++)
		                        {
		                            // <Change>
		                            serializer.startTag(null, "Change");
		                            serializer.startTag(null, "ServerId");
		                            serializer.text(p.changes.get(i).uid);
		                            serializer.endTag(null, "ServerId");


		                            // <ApplicationData>
		                            serializer.startTag(null, "ApplicationData");
		                            serializer.startTag(null, "Read");
		                            serializer.text(p.changes.get(i).read);
		                            serializer.endTag(null, "Read");
		                            serializer.endTag(null, "ApplicationData"); // ApplicationData


		                            // </ApplicationData>
		                            serializer.endTag(null, "Change"); // Change

		                        }
		                    }

		                    // Deletions follow all changes, each as a Delete holding just the
		                    // ServerId.
		                    if(p.deleteIds != null) {
		                        int numDeletions = p.deleteIds.size();
		                        for (int i = 0; i < numDeletions; i++)
		                        {
		                            // <Delete>
		                            serializer.startTag(null, "Delete");
		                            serializer.startTag(null, "ServerId");
		                            serializer.text(p.deleteIds.get(i));
		                            serializer.endTag(null, "ServerId");
		                            // </Delete>
		                            serializer.endTag(null, "Delete");
		                        }
		                    }

		                    if ((p.deleteIds != null && p.deleteIds.size() > 0) ||
		                    (p.changes != null && p.changes.size() > 0)) {
		                        serializer.endTag(null, "Commands"); // Commands
		                    }
		                }
		            }

		            // These closes run whether or not the sync key was "0", and they end the
		            // element tree opened at the top.
		            serializer.endTag(null, "Collection");
		        serializer.endTag(null, "Collections");
		    serializer.endTag(null, "Sync"); // "Sync" tag
		    serializer.endDocument();
		    serializer.flush();

		return outputBuffer.toByteArray();
    }

    /**
     * Builds the newer layout: sync flags with explicit DeletesAsMoves values, then Options with
     * FilterType, BodyPreference and Conflict, then the same optional Commands block, with Flag
     * support in each change.
     */
    private byte[] buildSyncXmlWithOptions(SyncParams p){

        final EASOptions eopts = p.sources.options;
        final ExchangeAccount account = p.sources.account;
        // Computed once up front through ContactSyncTags.truncationCode from mailTruncateSize,
        // even when the sync key is "0" and Options are never written, so options must be non-null
        // on every call.
        final String STR_TRUNCATION_CODE = Integer.toString(ContactSyncTags.truncationCode(eopts.mailTruncateSize));

        WbxmlSerializer serializer = SerializerFactory.create();
        // Registers the move (17), AirSync (0), contacts (2) and email (9) tag tables before
        // output starts.
        serializer.setCodePage( 17, ContactSyncTags.movePage );
        serializer.setCodePage( 0,  ContactSyncTags.airSyncPage );
        serializer.setCodePage( 2,  ContactSyncTags.contactsPage );
        serializer.setCodePage( 9,  ContactSyncTags.emailPage );

        // Start Tags of the sync request entity
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        serializer.setOutput(outputBuffer, null);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "Sync");
            serializer.startTag(null, "Collections");
                serializer.startTag(null, "Collection");

                if(account.timeZoneOffset < 12.1){
                    serializer.startTag(null, "Class");
                    serializer.text("Email");
                    serializer.endTag(null, "Class");
                }
                    serializer.startTag(null, "SyncKey");
                    serializer.text(p.syncKey);
                    serializer.endTag(null, "SyncKey" );

                    serializer.startTag(null, "CollectionId");
                    serializer.text(p.collectionId);
                    serializer.endTag(null, "CollectionId");

		            //Options and Commands are only sent once the sync key is not "0"
		            if(!p.syncKey.equals("0"))
                      {
                          // Reached only when syncKey is not "0". DeletesAsMoves carries a value
                          // here: 0 for folder type 4 and 1 for every other type.
                          String deleteAsMove = "1";
                          if(p.folderType == 4)
                              deleteAsMove = "0";

                          serializer.startTag(null, "DeletesAsMoves");
                          serializer.text(deleteAsMove);
                          serializer.endTag(null, "DeletesAsMoves");

                          serializer.startTag(null, "GetChanges");
                          serializer.endTag(null, "GetChanges");

                          //window size to get items for one request
                          serializer.startTag(null, "WindowSize");
                          serializer.text(Integer.toString(p.windowSize));
                          serializer.endTag(null, "WindowSize");

                          serializer.startTag(null, "Options");

                          serializer.startTag(null, "FilterType");
                          // Same filter rule as the legacy builder: 1 only when useDefaultFilter
                          // is set on an Exchange account.
                          if(p.useDefaultFilter && p.sources.isExchangeAccount()){
                              serializer.text("1");
                          }else{
                              serializer.text(String.valueOf(p.filterTypeValue));
                          }
                          serializer.endTag(null, "FilterType");
                          serializer.startTag(null, "BodyPreference");

                              serializer.startTag(null, "Type");
                              // The body type from options is sent as-is, without the clamping
                              // that the legacy builder applies to truncation.
                              serializer.text(String.valueOf(eopts.mailBodyType));
                              serializer.endTag(null, "Type");

                              // The string "-1" marks that TruncationSize is skipped. Folder type
                              // 3 always skips it, and other types skip it when truncationCode
                              // itself returns -1. For example, a code of 5 sends TruncationSize
                              // 5.
                              String result = STR_TRUNCATION_CODE;
                              if(p.folderType == 3)
                                  result = "-1"; //no TruncationSize for folder type 3

                              if(!result.equals("-1")){
                                  serializer.startTag(null, "TruncationSize");
                                  serializer.text(result);
                                  serializer.endTag(null, "TruncationSize");
                              }

                              serializer.startTag(null, "AllOrNone");
                              serializer.text("0");
                              serializer.endTag(null, "AllOrNone");

                          serializer.endTag(null, "BodyPreference");

                          serializer.startTag(null, "Conflict");
                          serializer.text(String.valueOf(eopts.conflictResolving));
                          serializer.endTag(null, "Conflict");

                          serializer.endTag(null, "Options");

                          // Changes - we have a list of items to update, and we add those as commands to
                          // the EAS Sync
                          if (p.includeCommands) {
                              // Same balanced open and close of Commands as the legacy builder,
                              // keyed on non-empty changes or deletions.
                              if ((p.deleteIds != null && p.deleteIds.size() > 0) ||
                                  (p.changes != null && p.changes.size() > 0)) {
                                  serializer.startTag(null, "Commands");
                              }

                              if(p.changes != null)
                              {
                              int numChanges = p.changes.size();
                              for (int i = 0; i < numChanges; i++)
                                {
                                  // <Change>
                                  serializer.startTag(null, "Change");
                                  serializer.startTag(null, "ServerId");
                                  serializer.text(p.changes.get(i).uid);
                                  serializer.endTag(null, "ServerId");

                                  // <ApplicationData>
                                  serializer.startTag(null, "ApplicationData");
                                  // Read is written only when the change has non-empty read text;
                                  // TextUtils.isEmpty also treats null as empty.
                                  if (!TextUtils.isEmpty(p.changes.get(i).read)) {
                                    serializer.startTag(null, "Read");
                                    serializer.text(p.changes.get(i).read);
                                    serializer.endTag(null, "Read");
                                   }
                                  if (!TextUtils.isEmpty(p.changes.get(i).flag)) {
                                    serializer.startTag(null, "Flag");
                                      // A flag of 0 writes an empty Flag element. Any other number
                                      // writes FlagStatus with that value and FlagType FollowUp,
                                      // so flag "2" gives FlagStatus 2. A non-numeric flag makes
                                      // parseInt throw NumberFormatException and aborts the build.
                                      if(Integer.parseInt(p.changes.get(i).flag) != 0){
                                        serializer.startTag(null, "FlagStatus");
                                        serializer.text(p.changes.get(i).flag);
                                        serializer.endTag(null, "FlagStatus");
                                        serializer.startTag(null, "FlagType");
                                        serializer.text("FollowUp");
                                        serializer.endTag(null, "FlagType");
                                      }
                                    serializer.endTag(null, "Flag");
                                   }
                                  // An ApplicationData with neither read nor flag is still
                                  // written, empty.
                                  serializer.endTag(null, "ApplicationData"); // ApplicationData

                                  // </ApplicationData>
                                  serializer.endTag(null, "Change"); // Change
                                }
                              }

                              // Deletions come after all changes, one Delete per id.
                              if(p.deleteIds != null) {
                              int numDeletions = p.deleteIds.size();
                              for (int i = 0; i < numDeletions; i++) {
                                // <Delete>
                                serializer.startTag(null, "Delete");
                                serializer.startTag(null, "ServerId");
                                serializer.text(p.deleteIds.get(i));
                                serializer.endTag(null, "ServerId");
                                // </Delete>
                                serializer.endTag(null, "Delete");
                              }
                              }

                              if ((p.deleteIds != null && p.deleteIds.size() > 0) ||
                                  (p.changes != null && p.changes.size() > 0)) {
                                serializer.endTag(null, "Commands"); // Commands
                              }
                          }
                      }
                serializer.endTag(null, "Collection");
                serializer.endTag(null, "Collections");
            serializer.endTag(null, "Sync");
            serializer.endDocument();
            // Flushing before toByteArray puts every element into the returned bytes.
            serializer.flush();

        return outputBuffer.toByteArray();
    }

}
