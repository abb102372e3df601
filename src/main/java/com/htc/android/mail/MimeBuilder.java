package com.htc.android.mail;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Measuring pass of a message that is sent in pieces (SMTP BDAT chunks, IMAP CATENATE literals):
 * the bytes written are only counted, and each segment's size is recorded so that the sending pass
 * can announce it before the data.
 */
public class MimeBuilder extends OutputStream {
    private final ArrayList<Integer> sizes = new ArrayList<Integer>();
    private int count = 0;
    private int next = 0;

    @Override
    public void write(int b) {
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        count += len;
    }

    /** Records the size of the segment written so far, even when it is empty, and starts a new one. */
    public void commitSize() {
        sizes.add(count);
        count = 0;
    }

    /** Closes the current segment if it holds data. */
    public void endSegment() {
        if (count > 0) {
            commitSize();
        }
    }

    /** Closes the current segment at a command line (such as BURL) that is not part of the data. */
    public void endSegment(String line) {
        commitSize();
    }

    @Override
    public void close() {
        endSegment();
    }

    /** The size of the next recorded segment, in the order they were written; 0 past the last. */
    public int nextSize() {
        return next < sizes.size() ? sizes.get(next++) : 0;
    }

    /** True when the segment that nextSize() returns next is the last one. */
    public boolean hasNextSize() {
        return next == sizes.size() - 1;
    }
}
