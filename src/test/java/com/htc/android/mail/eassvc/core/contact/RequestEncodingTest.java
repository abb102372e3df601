package com.htc.android.mail.eassvc.core.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.htc.android.mail.eassvc.core.EasCommand;

import org.junit.Test;

import java.util.Arrays;

/** The request builders of the service write the protocol's WBXML bodies. */
public class RequestEncodingTest {

    /** The FolderSync builder gives the bytes of the protocol's own example request. */
    @Test
    public void folderSyncRequestIsTheProtocolsBytes() throws Exception {
        byte[] body = new FolderSyncRequest(new FolderSyncParams(1L, 14.1, "0")).buildXml();
        // Any change to the tag tables or the string encoding shows up as a byte difference here.
        byte[] expected = {0x03, 0x01, 0x6A, 0x00, 0x00, 0x07, 0x56, 0x52, 0x03, 0x30, 0x00, 0x01, 0x01};
        assertArrayEquals(expected, body);
    }

    /** An element shared by two pages stays in its parent's page: GetItemEstimate's CollectionId. */
    @Test
    public void sharedTagTakesTheParentsPage() throws Exception {
        byte[] body = new GetItemEstimateRequest(new GetItemEstimateParams(1L, EasCommand.CMD_Get_Item_Estimate, 14.0, 3, 3, "7", "k")).buildXml();
        // ... SyncKey (AirSync 0x0B) switches to page 0, then CollectionId goes back to page 6 (0x0A)
        int syncKey = indexOf(body, new byte[] {0x00, 0x00, 0x4B});
        int collectionId = indexOf(body, new byte[] {0x00, 0x06, 0x4A});
        // A missing CollectionId gives -1, which is below any found SyncKey, so it fails too.
        if (syncKey < 0 || collectionId < syncKey) {
            fail("unexpected encoding " + Arrays.toString(body));
        }
    }

    /**
     * Returns the first index of part in data, or -1 when it is absent. An empty part is found at
     * 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    // A mismatch moves on to the next start position.
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
