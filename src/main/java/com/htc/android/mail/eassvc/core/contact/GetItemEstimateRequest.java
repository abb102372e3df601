/*
 * Builds the WBXML body of a GetItemEstimate request for one collection from
 * GetItemEstimateParams. The inherited version value picks the layout. Below 12.1 a Class element
 * is added. From 14.0 the sync key, collection id and a FilterType wrapped in Options are written.
 * For any other version, collection id, filter type and sync key sit directly under Collection.
 */
package com.htc.android.mail.eassvc.core.contact;

import java.io.ByteArrayOutputStream;

import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.SerializerFactory;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.util.EasLog;

public class GetItemEstimateRequest extends SyncOutputCreator {

	public GetItemEstimateRequest(ContactRecord params) throws Exception {
		super(params);
	}

	@Override
	public void validateParams() throws Exception {
		// Runs from the base constructor, so a mismatched params type fails when the request is
		// built rather than at the cast in buildXml.
		if (!(params instanceof GetItemEstimateParams)) {
			throw new Exception();
		}
	}

	@Override
    public byte[] buildXml() {
		GetItemEstimateParams p = (GetItemEstimateParams)params;

        WbxmlSerializer serializer = SerializerFactory.create();
        serializer.setCodePage( 0, ContactSyncTags.airSyncPage );
        serializer.setCodePage( 6, ContactSyncTags.getItemEstimatePage);

        final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        serializer.setOutput(outputBuffer, null);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "GetItemEstimate");
            serializer.startTag(null, "Collections");
                serializer.startTag(null, "Collection");

                // For version 12.0 this adds Class and then takes the else branch below. For 12.1
                // neither Class nor the 14.0 layout applies, so only the else branch is written.
                if(p.version < 12.1){
                    EasLog.logDebug("GetItemEstimateWbxmlOutputCreator", p.tag, "add the class and CollectionId tag");

                    serializer.startTag(null, "Class");
                        // Only folderClass 3 gets text; any other value yields an empty Class
                        // element.
                        if(p.folderClass == 3)
                            serializer.text("Email");
                    serializer.endTag(null, "Class");
                }

                if(p.version >= 14.0){
                	serializer.startTag(null, "SyncKey");
                    serializer.text(p.syncKey);
                    serializer.endTag(null, "SyncKey");

                    serializer.startTag(null, "CollectionId");
                        serializer.text(p.collectionId);
                    serializer.endTag(null, "CollectionId");

                    serializer.startTag(null, "Options");
                        serializer.startTag(null, "FilterType");
                        serializer.text(String.valueOf(p.filterType));
                        serializer.endTag(null, "FilterType");
                    serializer.endTag(null, "Options");

                    // Each branch closes Collection, Collections and GetItemEstimate itself, so a
                    // new branch must also close all three before endDocument.
                    serializer.endTag(null, "Collection");
                    serializer.endTag(null, "Collections");
                    serializer.endTag(null, "GetItemEstimate");

                }else{

	                serializer.startTag(null, "CollectionId");
	                serializer.text(p.collectionId);
	                serializer.endTag(null, "CollectionId");

	                serializer.startTag(null, "FilterType");
	                serializer.text(String.valueOf(p.filterType));
	                serializer.endTag(null, "FilterType");

	                // In this layout SyncKey comes after FilterType, the reverse of the 14.0
	                // order.
	                serializer.startTag(null, "SyncKey");
	                serializer.text(p.syncKey);
	                serializer.endTag(null, "SyncKey");

	                serializer.endTag(null, "Collection");
	                serializer.endTag(null, "Collections");
	                serializer.endTag(null, "GetItemEstimate");
                }

            serializer.endDocument();
            // Flushing pushes pending output into outputBuffer before its bytes are copied out.
            serializer.flush();
        return outputBuffer.toByteArray();
    }

}
