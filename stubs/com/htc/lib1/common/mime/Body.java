// Stand-in for the body of a part of the device maker's MIME library (com.htc.lib1.common.mime): the part's bytes,
// decoded from their transfer encoding (base64 or quoted-printable) when read.
package com.htc.lib1.common.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class Body {

    private final byte[] raw;
    private final String transferEncoding;

    Body(byte[] raw, String transferEncoding) {
        this.raw = raw;
        this.transferEncoding = transferEncoding == null ? "" : transferEncoding.trim().toLowerCase(Locale.US);
    }

    /** The decoded bytes. */
    byte[] decode() throws IOException {
        if (transferEncoding.equals("base64")) {
            return Base64.decodeBase64(raw);
        }
        if (transferEncoding.equals("quoted-printable")) {
            try {
                return QuotedPrintableCodec.decodeQuotedPrintable(raw);
            } catch (DecoderException e) {
                throw new IOException("bad quoted-printable body", e);
            }
        }
        return raw;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(decode());
    }
}
