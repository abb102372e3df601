/*
 * Hands out a new WbxmlParser on every call, so no caller shares parser state.
 */
package com.htc.android.mail.eassvc.account.wbxml;

public class WbxmlParserFactory {
    public static WbxmlParser createParser() {
        return new WbxmlParser();
    }
}
