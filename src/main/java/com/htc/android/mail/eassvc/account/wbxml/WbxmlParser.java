package com.htc.android.mail.eassvc.account.wbxml;


import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads WBXML 1.3 as ActiveSync sends it, as a pull parser with the event and depth rules of
 * XmlPullParser (START_DOCUMENT, START_TAG, TEXT, END_TAG, END_DOCUMENT; the depth of a text is
 * the depth of its element). Inline strings and opaque data are read as UTF-8 text. An element
 * without content gives START_TAG then END_TAG.
 * Tokens map to names through the tag tables (index = token - 5); an unknown token reads as
 * "page:token" in hex.
 */
public class WbxmlParser {
    /**
     * The array has one slot per known page. A SWITCH_PAGE to a higher page reads its tags as
     * "page:token".
     */
    private final String[][] pages = new String[CodePages.TAG_TABLES.length][];
    private InputStream in;
    private int page = 0;
    private int eventType = XmlPullParser.START_DOCUMENT;
    private String name;
    private String text;
    /**
     * Depth counts open elements, as XmlPullParser does. END_TAG still reports its element's
     * depth, and depth drops on the following next().
     */
    private int depth = 0;
    /**
     * This is set by a tag without the content bit. The matching END_TAG is produced without
     * reading a byte.
     */
    private boolean pendingEmptyEnd = false;
    private final ArrayList<String> stack = new ArrayList<String>();

    public WbxmlParser() {
        setTagTable(0, CodePages.TAG_TABLES);
    }

    /**
     * Uses every table. The page named is the one the caller's document is about; reading still
     * starts in page 0, as WBXML defines, and follows the document's SWITCH_PAGE tokens.
     */
    public void setTagTable(int page, String[][] tables) {
        // The page argument is not used. Every table is copied, up to the shorter of the two
        // arrays.
        for (int i = 0; i < tables.length && i < pages.length; i++) {
            pages[i] = tables[i];
        }
    }

    /** Uses the table for one page. */
    public void addTagMap(int codePage, String[] tags) {
        // A codePage outside 0 to 24 throws ArrayIndexOutOfBoundsException.
        pages[codePage] = tags;
    }

    /** Reads the header; the first event is START_DOCUMENT. */
    public void setInput(InputStream is, String encoding) throws XmlPullParserException, IOException {
        in = is;
        page = 0;
        stack.clear();
        depth = 0;
        eventType = XmlPullParser.START_DOCUMENT;
        // The header is only skipped. A string table's bytes are discarded, which is harmless
        // because STR_T tokens are rejected in next().
        readByte(); // version
        readMbUInt(); // public id
        readMbUInt(); // charset
        int tableLength = readMbUInt();
        for (int i = 0; i < tableLength; i++) {
            readByte();
        }
    }

    public int getEventType() {
        return eventType;
    }

    public int getDepth() {
        return depth;
    }

    /** The element name of START_TAG and END_TAG, else null. */
    public String getName() {
        return eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG ? name : null;
    }

    public String getText() {
        return eventType == XmlPullParser.TEXT ? text : null;
    }

    public int next() throws XmlPullParserException, IOException {
        // This decrement is deferred so that an END_TAG reports the same depth as its START_TAG.
        if (eventType == XmlPullParser.END_TAG) {
            depth--;
        }
        if (pendingEmptyEnd) {
            pendingEmptyEnd = false;
            name = stack.remove(stack.size() - 1);
            return eventType = XmlPullParser.END_TAG;
        }
        while (true) {
            int b = in.read();
            if (b < 0) {
                // End of input is only valid with no element open.
                if (!stack.isEmpty()) {
                    throw new XmlPullParserException("Unexpected end of WBXML in " + stack.get(stack.size() - 1));
                }
                return eventType = XmlPullParser.END_DOCUMENT;
            }
            switch (b) {
                // A page switch is not an event, so reading continues with the next byte.
                case WbxmlSerializer.SWITCH_PAGE:
                    page = readByte();
                    break;
                case WbxmlSerializer.END:
                    if (stack.isEmpty()) {
                        throw new XmlPullParserException("END without element");
                    }
                    name = stack.remove(stack.size() - 1);
                    return eventType = XmlPullParser.END_TAG;
                case WbxmlSerializer.STR_I:
                    text = readInline();
                    return eventType = XmlPullParser.TEXT;
                case WbxmlSerializer.OPAQUE: {
                    int len = readMbUInt();
                    byte[] opaque = new byte[len];
                    for (int i = 0; i < len; i++) {
                        opaque[i] = (byte) readByte();
                    }
                    text = new String(opaque, "UTF-8");
                    return eventType = XmlPullParser.TEXT;
                }
                default:
                    // Bit 0x80 marks attributes, and values below 5 are global tokens such as
                    // LITERAL or ENTITY. Neither is supported.
                    if ((b & 0x80) != 0 || (b & 0x3F) < 5) {
                        throw new XmlPullParserException("Unsupported WBXML token 0x" + Integer.toHexString(b));
                    }
                    // The tag is the low six bits: 0x4F on page 0 is token 0x0F, Collection.
                    name = tagName(page, b & 0x3F);
                    depth++;
                    stack.add(name);
                    pendingEmptyEnd = (b & WbxmlSerializer.CONTENT) == 0;
                    return eventType = XmlPullParser.START_TAG;
            }
        }
    }

    /**
     * Reads the text of the current element (the parser is on its START_TAG) and leaves the
     * parser on its END_TAG. An empty element gives "".
     */
    public String nextText() throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        // Consecutive inline strings and opaque blocks are joined into one string.
        while (next() == XmlPullParser.TEXT) {
            sb.append(text);
        }
        if (eventType != XmlPullParser.END_TAG) {
            throw new XmlPullParserException("Element " + name + " holds more than text");
        }
        return sb.toString();
    }

    private String tagName(int codePage, int token) {
        String[] table = codePage < pages.length ? pages[codePage] : null;
        int index = token - 5;
        // token is at least 5 here, so index is never negative.
        if (table != null && index < table.length) {
            return table[index];
        }
        // For example, page 2 token 0x3F becomes "2:3f".
        return Integer.toHexString(codePage) + ":" + Integer.toHexString(token);
    }

    private String readInline() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Unexpected end of WBXML");
        }
        return b;
    }

    /**
     * Each byte carries 7 bits, most significant group first, and a set high bit means more
     * follow. 0x82 0x2C reads as 2 * 128 + 44 = 300.
     */
    private int readMbUInt() throws IOException {
        int value = 0;
        int b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }
}
