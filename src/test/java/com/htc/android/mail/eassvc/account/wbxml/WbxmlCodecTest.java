/*
 * Round-trips documents through WbxmlSerializer and WbxmlParser using the code pages in
 * CodePages.TAG_TABLES. Each test picks the writer's starting page with setTagTable and writes
 * elements by name. It then either parses the bytes back or inspects them directly. Two tests
 * cover refusals: an element name with no token when writing, and a body cut short when reading.
 */
package com.htc.android.mail.eassvc.account.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WbxmlCodecTest {

    /**
     * This wraps the bytes in a stream for a fresh parser from WbxmlParserFactory, and callers
     * that need a tag table set it on the result themselves.
     */
    private static WbxmlParser parser(byte[] bytes) throws Exception {
        WbxmlParser p = WbxmlParserFactory.createParser();
        p.setInput(new ByteArrayInputStream(bytes), null);
        return p;
    }

    @Test
    public void documentSurvivesTheRoundTrip() throws Exception {
        // The 300 bytes are the letters a to z repeated, which are plain ASCII, so they equal
        // their UTF-8 decoding that the check at depth 6 compares against.
        byte[] opaque = new byte[300];
        for (int i = 0; i < opaque.length; i++) {
            opaque[i] = (byte) ('a' + i % 26);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = SerializerFactory.create();
        // The writer starts in page 0, while Subject and Body name their own pages through the
        // namespace argument.
        s.setTagTable(0, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "Sync").startTag(null, "Collections").startTag(null, "Collection");
        s.startTag(null, "SyncKey").text("k1").endTag(null, "SyncKey");
        s.startTag(null, "GetChanges").endTag(null, "GetChanges");
        s.startTag(null, "ApplicationData");
        s.startTag("Email", "Subject").text("Grüße ☕").endTag(null, "Subject");
        s.startTag("AirSyncBase", "Body");
        s.startTag(null, "Data").opaque(opaque).endTag(null, "Data");
        // endDocument is called with every tag still open, and the expected trace shows each one
        // closed, innermost first.
        s.endDocument();

        WbxmlParser p = parser(out.toByteArray());
        StringBuilder trace = new StringBuilder();
        // Depth counts from 1 at Sync, so the only text at depth 6 is the opaque content of Data.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            switch (p.getEventType()) {
                case XmlPullParser.START_TAG:
                    trace.append('<').append(p.getName()).append(p.getDepth()).append('>');
                    break;
                case XmlPullParser.END_TAG:
                    trace.append("</").append(p.getName()).append('>');
                    break;
                case XmlPullParser.TEXT:
                    // Opaque data comes back as a TEXT event whose bytes are decoded to a String.
                    if (p.getDepth() == 6) {
                        assertEquals(new String(opaque, "UTF-8"), p.getText());
                        trace.append("[opaque@").append(p.getDepth()).append(']');
                    } else {
                        trace.append(p.getText());
                    }
                    break;
                default:
                    break;
            }
        }
        // The empty GetChanges element shows up as a start tag directly followed by its end tag.
        assertEquals("<Sync1><Collections2><Collection3><SyncKey4>k1</SyncKey><GetChanges4></GetChanges>"
                + "<ApplicationData4><Subject5>Grüße ☕</Subject><Body5><Data6>[opaque@6]</Data></Body>"
                + "</ApplicationData></Collection></Collections></Sync>", trace.toString());
    }

    /** Chars passed as an array are bytes of UTF-8 already (ResolveRecipients sends names so). */
    @Test
    public void charTextIsWrittenByteForByte() throws Exception {
        byte[] utf8 = "Zoë".getBytes("UTF-8");
        // Each UTF-8 byte becomes one char from 0 to 255, so the two-byte letter takes two chars.
        // Only a writer that copies those chars out as bytes lets the parser read back the
        // original word.
        char[] chars = new char[utf8.length];
        for (int i = 0; i < utf8.length; i++) {
            chars[i] = (char) (utf8[i] & 0xFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        // Here the writer's starting page is set to 10, not 0.
        s.setTagTable(10, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "ResolveRecipients").startTag(null, "To").text(chars, 0, chars.length);
        s.endDocument();
        WbxmlParser p = parser(out.toByteArray());
        p.next();
        // The first next() reaches the ResolveRecipients start tag and the second reaches To,
        // whose text nextText() then returns.
        p.next();
        assertEquals("Zoë", p.nextText());
    }

    /** Readers start in page 0, so a first element of another page is preceded by SWITCH_PAGE. */
    @Test
    public void firstElementOfAnotherPageSwitchesFirst() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(14, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "Provision").startTag(null, "Status").text("1");
        s.endDocument();
        byte[] body = out.toByteArray();
        // These are the three bytes right after the header: the switch-page code, the page number
        // 14, and then the token of the Provision start tag.
        assertArrayEquals(new byte[] {0x00, 0x0E, 0x45}, Arrays.copyOfRange(body, 4, 7));
        WbxmlParser p = parser(body);
        // The parser is given the same tables so that, after switching pages, it can name the
        // tokens it reads.
        p.setTagTable(14, CodePages.TAG_TABLES);
        p.next();
        assertEquals("Provision", p.getName());
    }

    @Test
    public void tagOfNoPageIsRefused() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(0, CodePages.TAG_TABLES);
        s.setOutput(new ByteArrayOutputStream(), null);
        s.startDocument("UTF-8", null);
        try {
            s.startTag(null, "NoSuchElement");
            fail();
        } catch (IllegalArgumentException expected) {
            // no token for it
        }
    }

    @Test
    public void truncatedDocumentFails() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(7, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        s.startTag(null, "FolderSync").startTag(null, "SyncKey").text("0");
        s.endDocument();
        byte[] body = out.toByteArray();
        // Dropping only the last byte leaves the document unterminated, so next() must throw
        // XmlPullParserException instead of reaching END_DOCUMENT.
        WbxmlParser p = parser(Arrays.copyOf(body, body.length - 1));
        try {
            while (p.next() != XmlPullParser.END_DOCUMENT) {
            }
            fail();
        } catch (XmlPullParserException expected) {
            // the FolderSync element was never closed
        }
    }
}
