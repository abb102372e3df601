/*
 * Wraps another Reader and sends every character it yields through one fixed code-point table, in
 * both the single-character and the buffered read paths. Reads go straight to the wrapped reader,
 * and closing this object leaves it open, so the caller keeps ownership of it.
 */
package com.htc.android.mail.stream;

import java.io.IOException;
import java.io.Reader;

// Remaps characters from fixed private-use code ranges to other code points
public class CharMappingReader extends Reader {

    private Reader reader;
    
    public CharMappingReader(Reader aStream) {
        reader = aStream;
    }

    /**
     * Characters in 0xF6B1–0xF6ED or 0xF6F0–0xF79F are shifted by an offset chosen by the
     * sub-range they fall in. Anything else comes back unchanged, including the end-of-stream
     * value -1.
     */
    private int mapChar(int c) {
        // The sub-ranges in this block run without gaps from 0xF6B1 to 0xF6ED, so every code point
        // here gets an offset. The two code points 0xF6EE and 0xF6EF, between the outer ranges,
        // are not remapped.
        if (c >= 0xF6B1 && c <= 0xF6ED) {
            if (c >= 0xF6B1 && c <= 0xF6BA) {
                c -= 0xD251;
            } else if (c >= 0xF6BB && c <= 0xF6C4) {
                c -= 0xD247;
            } else if (c >= 0xF6C5 && c <= 0xF6CE) {
                c -= 0xD555;
            } else if (c >= 0xF6CF && c <= 0xF6D0) {
                c -= 0xC7CD;
            } else if (c == 0xF6D1) {
                c -= 0xC7CC;
            } else if (c == 0xF6D2) {
                c -= 0xC7CB;
            } else if (c >= 0xF6D3 && c <= 0xF6D5) {
                c -= 0xC7C7;
            } else if (c == 0xF6D6) {
                c -= 0xC7C3;
            } else if (c == 0xF6D7) {
                c -= 0xC7C1;
            } else if (c == 0xF6D8) {
                c -= 0xC7BF;
            } else if (c == 0xF6D9) {
                c -= 0xC7BE;
            } else if (c == 0xF6DA) {
                c -= 0xC7B8;
            } else if (c == 0xF6DB) {
                c -= 0xC7B4;
            } else if (c == 0xF6DC) {
                c -= 0xC7AE;
            } else if (c >= 0xF6DD && c <= 0xF6DF) {
                c -= 0xC7AA;
            } else if (c >= 0xF6E0 && c <= 0xF6E1) {
                c -= 0xC7A7;
            } else if (c == 0xF6E2) {
                c -= 0xC7A1;
            } else if (c == 0xF6E3) {
                c -= 0xC79D;
            } else if (c >= 0xF6E4 && c <= 0xF6E5) {
                c -= 0xC77D;
            } else if (c == 0xF6E6) {
                c -= 0xC745;
            } else if (c == 0xF6E7) {
                c -= 0xC73D;
            } else if (c == 0xF6E8) {
                c -= 0xF640;
            } else if (c == 0xF6E9) {
                c += 0x0855;
            } else if (c >= 0xF6EA && c <= 0xF6EB) {
                c -= 0xC5ED;
            } else if (c >= 0xF6EC && c <= 0xF6ED) {
                c -= 0xC64F;
            }
        } else if (c >= 0xF6F0 && c <= 0xF79F) {
            if (c >= 0xF6F0 && c <= 0xF6F2) {
                c -= 0xC6EB;
            } else if (c == 0xF6F3) {
                c -= 0xC5F7;
            } else if (c == 0xF6F4) {
                c += 0x0847;
            } else if (c == 0xF6F5) {
                c += 0x0848;
            } else if (c == 0xF6F6) {
                c -= 0xCFB9;
            } else if (c >= 0xF6F7 && c <= 0xF749) {
                c -= 0xC6B6;
            } else if (c >= 0xF74A && c <= 0xF79F) {
                c -= 0xC6A9;
            }
        }
        return c;
    }

    public int read() throws IOException {
        // Passing -1 through mapChar does no harm because -1 lies outside both ranges, so end of
        // stream still reads as -1.
        return mapChar(reader.read());
    }

    // Leaves the wrapped reader open
    public void close() {
    }

    /**
     * Fills the buffer from the wrapped reader, then maps in place only the r chars just read,
     * starting at off. A result of 0 or -1 leaves the buffer untouched and is returned as it is.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int r = reader.read(cbuf, off, len);
        if (r > 0) {
            for (int i = off; i < off + r; i++) {
                cbuf[i] = (char)mapChar(cbuf[i]);
            }
        }
        return r;
    }
}
