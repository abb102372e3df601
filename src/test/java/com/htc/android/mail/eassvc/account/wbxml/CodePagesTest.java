package com.htc.android.mail.eassvc.account.wbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;

/** The rules of the tag tables: one namespace per page, unique names, the protocol's tokens. */
public class CodePagesTest {

    private static int token(int page, String name) {
        return java.util.Arrays.asList(CodePages.TAG_TABLES[page]).indexOf(name) + 5;
    }

    @Test
    public void everyPageHasItsNamespaceAndUniqueNames() {
        assertEquals(25, CodePages.TAG_TABLES.length);
        assertEquals(25, CodePages.NAMESPACES.length);
        for (int page = 0; page < CodePages.TAG_TABLES.length; page++) {
            HashSet<String> names = new HashSet<String>();
            for (String name : CodePages.TAG_TABLES[page]) {
                assertTrue("page " + page + " repeats " + name, names.add(name));
            }
            // six bits hold a token, the first one being 0x05
            assertTrue(CodePages.TAG_TABLES[page].length <= 0x3F - 4);
        }
    }

    @Test
    public void tokensAreTheProtocols() {
        assertEquals(0x05, token(0, "Sync"));
        assertEquals(0x14, token(0, "MoreAvailable"));
        assertEquals(0x1D, token(0, "ApplicationData"));
        assertEquals(0x16, token(7, "FolderSync"));
        assertEquals(0x12, token(7, "SyncKey"));
        assertEquals(0x0D, token(14, "EASProvisionDoc"));
        assertEquals(0x0B, token(13, "Id"));
        assertEquals(0x08, token(13, "HeartbeatInterval"));
        assertEquals(0x09, token(18, "Oof"));
        assertEquals(0x06, token(20, "Fetch"));
        assertEquals(0x10, token(21, "Mime"));
        assertEquals(0x0A, token(17, "Body"));
    }
}
