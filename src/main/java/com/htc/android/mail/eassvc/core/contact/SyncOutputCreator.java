/*
 * Base for the request builders. The constructor stores the params and immediately calls
 * validateParams, so a subclass rejects the wrong params type before any building. toEntity calls
 * buildXml afresh on each call and wraps the resulting bytes as an HTTP entity.
 */
package com.htc.android.mail.eassvc.core.contact;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.ByteArrayEntity;

import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.htc.android.mail.eassvc.account.wbxml.SerializerFactory;

public abstract class SyncOutputCreator {

    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    WbxmlSerializer serializer = SerializerFactory.create();
    ContactRecord params;


    public SyncOutputCreator(ContactRecord params) throws Exception {
        this.params = params;
        validateParams();
    }

    public abstract void validateParams() throws Exception;
    public abstract byte[] buildXml();


    public ByteArrayEntity toEntity(){
        return new ByteArrayEntity(buildXml());
    }
}
