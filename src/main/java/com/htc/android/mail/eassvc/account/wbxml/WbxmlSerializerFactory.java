/*
 * Hands out a new WbxmlSerializer on every call, so each document starts with its own page and
 * open-tag state.
 */
package com.htc.android.mail.eassvc.account.wbxml;

public class WbxmlSerializerFactory {
    public static WbxmlSerializer create() {
        return new WbxmlSerializer();
    }
}
