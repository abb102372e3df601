/*
 * Builds the WBXML body of a first Sync request for one collection, and always sends sync key "0".
 * Params must be InitialSyncParams, which validateParams enforces when the base constructor runs.
 * Only the AirSync code page is registered.
 */
package com.htc.android.mail.eassvc.core.contact;

import java.io.ByteArrayOutputStream;

import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.SerializerFactory;
import com.htc.android.mail.eassvc.account.ContactSyncTags;

public class InitialSyncRequest extends SyncOutputCreator {
    public InitialSyncRequest(ContactRecord params) throws Exception {
        super(params);
    }

    @Override
    public void validateParams() throws Exception {
        if (!(params instanceof InitialSyncParams)) {
            throw new Exception();
        }
    }

    @Override
    public byte[] buildXml() {
        final InitialSyncParams p = (InitialSyncParams)params;

        WbxmlSerializer serializer = SerializerFactory.create();
        serializer.setCodePage( 0, ContactSyncTags.airSyncPage );

        final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        serializer.setOutput(outputBuffer, null);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "Sync");
            serializer.startTag(null, "Collections");
                serializer.startTag(null, "Collection");

                // Below version 12.1 a Class element names the folder kind: 1 is Contacts, 2
                // Calendar, 3 Email and 4 Tasks. Any other folderType leaves Class empty.
                if(p.version < 12.1){
                    serializer.startTag(null, "Class");
                        if (p.folderType == 1)
                            serializer.text("Contacts");
                        else if (p.folderType == 2)
                            serializer.text("Calendar");
                        else if (p.folderType == 3)
                            serializer.text("Email");
                        else if (p.folderType == 4)
                            serializer.text("Tasks");
                    serializer.endTag(null, "Class");
                }
                    serializer.startTag(null, "SyncKey");
                    // The key is fixed rather than read from params, so this request ignores any
                    // stored sync state.
                    serializer.text("0");
                    serializer.endTag(null, "SyncKey");
                    serializer.startTag(null, "CollectionId");
                    serializer.text(p.collectionId);
                    serializer.endTag(null, "CollectionId");
                serializer.endTag(null, "Collection");
            serializer.endTag(null, "Collections");
            serializer.endTag(null, "Sync");
            serializer.endDocument();
            // Flushing before toByteArray makes sure every written element is in the returned
            // bytes.
            serializer.flush();
        return outputBuffer.toByteArray();
    }
}
