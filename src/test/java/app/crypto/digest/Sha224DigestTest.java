package app.crypto.digest;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** The app.crypto digests against the published SHA-224 vectors (FIPS 180-2 appendix). */
public class Sha224DigestTest {

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff gives the unsigned value 0..255, so each byte prints as exactly two hex
            // digits; for example, -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void digestsMatchTheKnownVectors() {
        MessageDigest md = new Sha224Digests.Sha224Digest();
        assertEquals("SHA-224", md.getAlgorithm());
        // 224 bits / 8 = 28 bytes.
        assertEquals(28, md.getDigestLength());
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(md.digest(ascii("abc"))));
        // digest() resets, so the same object gives the empty-message vector next
        assertEquals("d14a028c2a3a2bc9476102bb288234c415a2b01f828ea62ac5b3e42f", hex(md.digest()));
        // two blocks, fed in pieces and byte by byte
        String twoBlocks = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
        byte[] data = ascii(twoBlocks);
        // The 56 bytes go in as 10, then 10 single bytes, then 36, so input is buffered across
        // calls. 56 + 1 padding byte + 8 length bytes exceeds 64, which gives two blocks.
        md.update(data, 0, 10);
        for (int i = 10; i < 20; i++) {
            md.update(data[i]);
        }
        md.update(data, 20, data.length - 20);
        assertEquals("75388b16512776cc5dba5da1fd890150b0c6455cb4f58b1952522525", hex(md.digest()));
    }

    @Test
    public void aCloneGoesOnFromTheSameStateIndependently() throws Exception {
        MessageDigest md = new Sha224Digests.Sha224Digest();
        md.update(ascii("ab"));
        // The clone must copy the running state; shared state would give the second digest the
        // wrong input.
        MessageDigest copy = (MessageDigest) md.clone();
        md.update(ascii("c"));
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(md.digest()));
        // the clone never saw "c" and still holds "ab"
        copy.update(ascii("c"));
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(copy.digest()));
    }
}
