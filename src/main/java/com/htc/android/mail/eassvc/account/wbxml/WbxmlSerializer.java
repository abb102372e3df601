package com.htc.android.mail.eassvc.account.wbxml;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes WBXML 1.3 as ActiveSync uses it: public id 1 (unknown), charset UTF-8, no string table,
 * inline strings and opaque data, no attributes.
 * <p>
 * Tags are given by name. A table holds the names of one code page, the name at index i being
 * token 0x05 + i. A tag given with a namespace (CodePages.NAMESPACES) is taken from that
 * page. Otherwise the name is looked up first in the page of the enclosing element, then in the
 * current page, then in every registered page in page order, so an element shared by two pages
 * (CollectionId, Status, ...) stays in the page of its parent. SWITCH_PAGE is written whenever
 * the page changes.
 * <p>
 * A start tag is held back until its first child or text, so an element without content is
 * written without the content bit and without END. Errors of the underlying stream are
 * rethrown as IllegalStateException; the callers write to memory.
 */
public class WbxmlSerializer {
    /**
     * These global tokens are shared with WbxmlParser. OPAQUE is 0xC3 and so lies outside the 0x00
     * to 0x3F tag range.
     */
    static final int SWITCH_PAGE = 0x00;
    static final int END = 0x01;
    static final int STR_I = 0x03;
    static final int OPAQUE = 0xC3;
    static final int CONTENT = 0x40;

    private final String[][] pages = new String[CodePages.TAG_TABLES.length][];
    private OutputStream out;
    /** The page the reader is in: 0 at the start of a document, then the last SWITCH_PAGE. */
    private int currentPage = 0;
    /** The page a top-level element is looked up in first (setTagTable). */
    private int firstPage = 0;
    /**
     * pendingPage, pendingToken and pendingName describe the held-back start tag. A null
     * pendingName means nothing is held.
     */
    private int pendingPage = -1;
    private int pendingToken = -1;
    private String pendingName;
    /**
     * names and openPages are parallel stacks of the open elements and always have the same size.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Integer> openPages = new ArrayList<Integer>();

    public WbxmlSerializer() {
    }

    /** Registers every table and makes page the page of the first element. */
    public void setTagTable(int page, String[][] tables) {
        for (int i = 0; i < tables.length && i < pages.length; i++) {
            pages[i] = tables[i];
        }
        firstPage = page;
    }

    /** Registers the table of one page. */
    public void setCodePage(int page, String[] table) {
        pages[page] = table;
    }

    /** Registers the page of a namespace, with its table from CodePages. */
    public void addNamespace(int page, String namespace) {
        // Only the page number is used. The namespace string is not checked against
        // CodePages.NAMESPACES.
        pages[page] = CodePages.TAG_TABLES[page];
    }

    public void setOutput(OutputStream os, String encoding) {
        out = os;
    }

    public void startDocument(String encoding, Boolean standalone) {
        write(0x03); // WBXML version 1.3
        write(0x01); // unknown public identifier
        write(0x6A); // UTF-8
        write(0x00); // empty string table
    }

    public void endDocument() {
        // A still-pending tag is closed as empty. Every element still open then gets its END.
        flushPending(false);
        while (!names.isEmpty()) {
            endTag(null, names.get(names.size() - 1));
        }
        flush();
    }

    public WbxmlSerializer startTag(String namespace, String name) {
        // A child means the parent has content, so the parent is written with the content bit.
        flushPending(true);
        // A top-level element is looked up in firstPage first, and any other element in its
        // parent's page first.
        int parentPage = openPages.isEmpty() ? firstPage : openPages.get(openPages.size() - 1);
        int page = namespace != null ? pageOf(namespace, name) : -1;
        if (page < 0) {
            page = findPage(name, parentPage);
        }
        if (page < 0) {
            throw new IllegalArgumentException("Unknown tag: " + name);
        }
        pendingPage = page;
        // For example, Ping on page 13 gives index 0 + 5 = token 0x05.
        pendingToken = indexOf(pages[page], name) + 5;
        pendingName = name;
        names.add(name);
        openPages.add(page);
        return this;
    }

    public WbxmlSerializer endTag(String namespace, String name) {
        if (names.isEmpty()) {
            throw new IllegalStateException("endTag " + name + " without startTag");
        }
        // WBXML's END names no element, so the name given is not checked against the open one
        names.remove(names.size() - 1);
        openPages.remove(openPages.size() - 1);
        if (pendingName != null) {
            // nothing was written inside: an empty element, with no END
            flushPending(false);
        } else {
            write(END);
        }
        return this;
    }

    /** Writes the text as an inline string in UTF-8. */
    public WbxmlSerializer text(String text) {
        flushPending(true);
        // Null becomes an empty inline string, so the element still carries the content bit.
        if (text == null) {
            text = "";
        }
        try {
            writeInline(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Writes each char as one byte (its low 8 bits): the callers pass the bytes of a UTF-8 string
     * widened to chars.
     */
    public WbxmlSerializer text(char[] chars, int start, int length) {
        flushPending(true);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // A char above 0xFF keeps only its low 8 bits.
            bytes[i] = (byte) chars[start + i];
        }
        writeInline(bytes);
        return this;
    }

    /** Writes the bytes as opaque data. */
    public WbxmlSerializer opaque(byte[] data) {
        flushPending(true);
        write(OPAQUE);
        writeMbUInt(data.length);
        writeBytes(data);
        return this;
    }

    public void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page of the namespace, when the name is one of its tags (its table is used then). */
    private int pageOf(String namespace, String name) {
        for (int p = 0; p < CodePages.NAMESPACES.length; p++) {
            if (CodePages.NAMESPACES[p].equals(namespace) && indexOf(CodePages.TAG_TABLES[p], name) >= 0) {
                if (pages[p] == null) {
                    pages[p] = CodePages.TAG_TABLES[p];
                }
                return p;
            }
        }
        return -1;
    }

    private int findPage(String name, int preferred) {
        // A preferred page out of range is skipped rather than thrown on.
        if (preferred >= 0 && preferred < pages.length && indexOf(pages[preferred], name) >= 0) {
            return preferred;
        }
        if (indexOf(pages[currentPage], name) >= 0) {
            return currentPage;
        }
        for (int p = 0; p < pages.length; p++) {
            if (indexOf(pages[p], name) >= 0) {
                return p;
            }
        }
        return -1;
    }

    static int indexOf(String[] table, String name) {
        if (table == null) {
            return -1;
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void flushPending(boolean withContent) {
        if (pendingName == null) {
            return;
        }
        // SWITCH_PAGE is written only on a change, and only when a tag is actually written, so
        // empty lookups never emit a switch.
        if (pendingPage != currentPage) {
            write(SWITCH_PAGE);
            write(pendingPage);
            currentPage = pendingPage;
        }
        write(withContent ? pendingToken | CONTENT : pendingToken);
        pendingName = null;
    }

    private void writeInline(byte[] bytes) {
        write(STR_I);
        writeBytes(bytes);
        write(0);
    }

    private void writeMbUInt(int value) {
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        // Five groups of 7 bits cover all 32 bits of an int. The >>> shift makes a negative value
        // end after five groups.
        int[] groups = new int[5];
        int n = 0;
        do {
            groups[n++] = value & 0x7F;
            value >>>= 7;
        } while (value != 0);
        // The groups are written most significant first, with the high bit on all but the last.
        // 300 becomes 0x82 0x2C.
        for (int i = n - 1; i >= 0; i--) {
            tmp.write(i > 0 ? groups[i] | 0x80 : groups[i]);
        }
        writeBytes(tmp.toByteArray());
    }

    private void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeBytes(byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
