/*
 * Builds the WBXML body of a FolderSync request that holds only the sync key taken from
 * FolderSyncParams. The base constructor runs validateParams, so a request can only exist when its
 * params are FolderSyncParams, and buildXml can then cast without checking.
 */
package com.htc.android.mail.eassvc.core.contact;

import java.io.ByteArrayOutputStream;

import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.SerializerFactory;
import com.htc.android.mail.eassvc.account.ContactSyncTags;

public class FolderSyncRequest extends SyncOutputCreator {

    public FolderSyncRequest(ContactRecord params) throws Exception {
        super(params);
    }

    @Override
    public void validateParams() throws Exception {
        if (!(params instanceof FolderSyncParams)) {
            // A plain Exception with no message is the only signal of a wrong params type, and it
            // escapes from the constructor.
            throw new Exception();
        }
    }

    @Override
    public byte[] buildXml() {
        FolderSyncParams p = (FolderSyncParams)params;

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        WbxmlSerializer serializer = SerializerFactory.create();
        serializer.setCodePage(7, ContactSyncTags.folderHierarchyPage);
        serializer.setOutput(outputBuffer, null);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, "FolderSync");
        serializer.startTag(null, "SyncKey");
        serializer.text(p.syncKey);
        serializer.endTag(null, "SyncKey");
        serializer.endTag(null, "FolderSync");
        serializer.endDocument();
        serializer.flush();
        return outputBuffer.toByteArray();
    }

}
