package com.htc.android.mail.eassvc.account.wbxml;

/**
 * The serializer factory under the name the request builders use.
 */
public class SerializerFactory extends WbxmlSerializerFactory {
}
