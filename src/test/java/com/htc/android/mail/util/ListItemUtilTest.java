package com.htc.android.mail.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.htc.android.mail.util.ListItemUtil.BitFlags;

import org.junit.Test;

/**
 * The row modes that the conversation list adapter packs into a mail list row's view mode, as
 * MailListItem reads them back.
 */
public class ListItemUtilTest {

    @Test
    public void rowModesReadBackAsTheAdapterSetsThem() {
        // an expanded conversation of several mails, in compact mode, with no preview lines
        int group = BitFlags.addFlag3(BitFlags.addFlag4(BitFlags.addFlag1(BitFlags.addFlag5(
                BitFlags.addFlag0(BitFlags.getNoFlags())))));
        assertTrue(BitFlags.isGroupedMode(group));
        assertTrue(BitFlags.isGroupItem(group));
        assertTrue(BitFlags.isExpandedGroup(group));
        assertTrue(BitFlags.isInlineExpandButton(group));
        assertTrue(BitFlags.isTightMode(group));
        assertFalse(BitFlags.isGroupChild(group));

        // one mail inside a conversation
        int child = BitFlags.addFlag2(BitFlags.addFlag0(BitFlags.getNoFlags()));
        assertTrue(BitFlags.isGroupChild(child));
        assertTrue(BitFlags.isGroupedMode(child));
        assertFalse(BitFlags.isGroupItem(child));
        assertFalse(BitFlags.isExpandedGroup(child));
        assertFalse(BitFlags.isInlineExpandButton(child));
        assertFalse(BitFlags.isTightMode(child));
    }
}
