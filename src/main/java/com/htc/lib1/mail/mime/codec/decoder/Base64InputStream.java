package com.htc.lib1.mail.mime.codec.decoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes base64 text read from another stream. Line breaks and any other byte outside the
 * base64 alphabet are skipped; decoding stops at the first '=' pad.
 */
public class Base64InputStream extends InputStream {
    private static final int[] VALUES = new int[256];

    static {
        java.util.Arrays.fill(VALUES, -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            VALUES[alphabet.charAt(i)] = i;
        }
    }

    private final InputStream in;
    private final byte[] out = new byte[3];
    private int outPos = 0;
    private int outLen = 0;
    private boolean done = false;

    public Base64InputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        if (outPos == outLen) {
            if (done || !fill()) {
                return -1;
            }
        }
        return out[outPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
        }
        return n;
    }

    /** Decodes the next quantum of four base64 chars into up to three bytes. */
    private boolean fill() throws IOException {
        int[] q = new int[4];
        int count = 0;
        while (count < 4) {
            int c = in.read();
            if (c == -1 || c == '=') {
                done = true;
                break;
            }
            int v = VALUES[c & 0xff];
            if (v >= 0) {
                q[count++] = v;
            }
        }
        outPos = 0;
        outLen = 0;
        if (count >= 2) {
            out[outLen++] = (byte) ((q[0] << 2) | (q[1] >> 4));
        }
        if (count >= 3) {
            out[outLen++] = (byte) ((q[1] << 4) | (q[2] >> 2));
        }
        if (count == 4) {
            out[outLen++] = (byte) ((q[2] << 6) | q[3]);
        }
        return outLen > 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
