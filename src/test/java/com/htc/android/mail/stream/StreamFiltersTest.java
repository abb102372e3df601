/*
 * Unit tests for the stream classes the IMAP parser reads through. They check that ImapString
 * slices read back as one run of unsigned bytes, that an early end of input becomes an
 * IOException, and that CharMappingReader rewrites only certain private-use characters.
 */
package com.htc.android.mail.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.htc.android.mail.ImapString;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;

/** The streams the IMAP parser reads responses through. */
public class StreamFiltersTest {

    private static String readAll(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            // read returns 0 to 255 or -1, so the cast to char decodes each byte as ISO-8859-1.
            b.append((char) c);
        }
        return b.toString();
    }

    @Test
    public void chunkAndBufferStreamsReadSlicesAsOneStreamOfUnsignedBytes() throws IOException {
        ImapString shared = new ImapString("xxA1 OK\r\nyy".getBytes("ISO-8859-1"));
        // slice(2, 9) keeps indices 2 to 8 of the shared bytes, the seven bytes A1 OK CR LF, and
        // drops the leading xx and the trailing yy.
        ImapString line = shared.slice(2, 9);
        // 0xE9 is negative as a Java byte; the expected é shows the stream returns it as 233, not
        // -23.
        ImapString high = new ImapString(new byte[] {(byte) 0xE9});
        ChunkListInputStream chunks = new ChunkListInputStream(Arrays.asList(line, high, new ImapString("z")));
        assertEquals("A1 OK\r\n\u00e9z", readAll(chunks));
        // Once exhausted, the stream keeps returning -1.
        assertEquals(-1, chunks.read());
        // Read on its own, the slice still yields only its seven bytes.
        assertEquals("A1 OK\r\n", readAll(new SingleBufferInputStream(line)));
    }

    @Test
    public void endOfLineStreamTurnsAnEarlyEndIntoAnError() throws IOException {
        InputStream in = new EndOfLineInputStream(new ByteArrayInputStream("ab".getBytes("ISO-8859-1")));
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        try {
            // The third read meets the end of the two bytes and must throw instead of returning
            // -1.
            in.read();
            fail("the end of the stream was not reported");
        } catch (IOException expected) {
        }
    }

    @Test
    public void charMappingReaderMapsPrivateUseBig5CharsOnly() throws IOException {
        CharMappingReader reader = new CharMappingReader(new StringReader("\uF6B1\uF6BA\uF6E9\uF6EEa"));
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            b.append((char) c);
        }
        // The first three private-use characters are expected mapped to the code points shown,
        // while U+F6EE and the ASCII letter pass through unchanged.
        assertEquals("\u2460\u2469\uFF3E\uF6EEa", b.toString());
    }
}
