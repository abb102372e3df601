package com.htc.lib1.mail.mime.codec.decoder;

import java.io.InputStream;

/**
 * Decodes base64 text read from another stream, through commons-codec's decoding stream: line
 * breaks and any other byte outside the base64 alphabet are skipped; decoding stops at the pad.
 */
public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {

    public Base64InputStream(InputStream in) {
        // The one-argument commons-codec constructor decodes rather than encodes.
        super(in);
    }
}
