package com.htc.lib1.mail.mime.codec.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decodes quoted-printable text read from another stream: "=XX" gives the byte XX, and "=" at
 * the end of a line is a soft line break that joins the lines. A malformed escape is passed on as
 * it is.
 */
public class QuotedPrintableInputStream extends InputStream {
    private final PushbackInputStream in;

    public QuotedPrintableInputStream(InputStream in) {
        // A malformed escape pushes back up to two bytes, the two after "=".
        this.in = new PushbackInputStream(in, 2);
    }

    @Override
    public int read() throws IOException {
        while (true) {
            int c = in.read();
            if (c != '=') {
                return c;
            }
            int h = in.read();
            // Both "=\r\n" and a bare "=\r" are soft breaks. A byte after "\r" that is not "\n" is
            // read again.
            if (h == '\r') {
                int l = in.read();
                if (l != '\n' && l != -1) {
                    in.unread(l);
                }
                // The soft break yields nothing: "a=\r\nb" reads as "ab".
                continue;
            }
            if (h == '\n') {
                continue;
            }
            if (h == -1) {
                // An "=" at the very end of the stream is passed on.
                return '=';
            }
            int l = in.read();
            int hi = Character.digit(h, 16);
            // Lower-case hex digits count too: "=3d" and "=3D" both give 0x3D.
            int lo = l == -1 ? -1 : Character.digit(l, 16);
            if (hi < 0 || lo < 0) {
                if (l != -1) {
                    // l goes back first so that h is read first.
                    in.unread(l);
                }
                in.unread(h);
                return '=';
            }
            return (hi << 4) | lo;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) {
                return n == 0 ? -1 : n;
            }
            // The loop fills all len bytes unless the stream ends, so it never returns 0 for a
            // positive len.
            b[off + n++] = (byte) c;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
