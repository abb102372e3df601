/*
 * Checks ContactSyncTags' static conversions, from server status strings to exceptions with error
 * codes, and between size options and byte sizes in both directions.
 */
package com.htc.android.mail.eassvc.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTagsTest {

    @Test
    public void statusesMapToErrors() {
        // Status "1" yields no exception, while the other statuses, including a non-numeric one,
        // give exceptions with the asserted codes.
        assertNull(ContactSyncTags.statusToException("1"));
        assertEquals(1011, ContactSyncTags.statusToException("142").getErrorCode());
        assertEquals(790, ContactSyncTags.statusToException("177").getErrorCode());
        assertEquals(725, ContactSyncTags.statusToException("x").getErrorCode());
    }

    @Test
    public void sizeOptionsRoundTrip() {
        // Options 0 through 7 survive the trip from option to size and back, while 8 is out of
        // range and gives -1.
        for (int option = 0; option < 8; option++) {
            assertEquals(option, ContactSyncTags.toPlainTruncation(ContactSyncTags.toPlainBodySize(option)));
        }
        assertEquals(-1, ContactSyncTags.toPlainBodySize(8));
        // a policy of 60 KB allows the 50 KB option at most
        assertEquals(6, ContactSyncTags.toPlainTruncation(60 * 1024));
        assertEquals(-1, ContactSyncTags.toAttachmentSize(99));
        assertEquals(2, ContactSyncTags.toAttachmentOption(200000));
    }
}
