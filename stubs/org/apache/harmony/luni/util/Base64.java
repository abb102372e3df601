// Stand-in for the Base64 encoder of Android's removed Harmony core library (org.apache.harmony.luni.util.Base64):
// MIME Base64 with lines of 76 characters, turned into text in the given charset.
package org.apache.harmony.luni.util;

import java.io.UnsupportedEncodingException;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data, String charsetName) throws UnsupportedEncodingException {
        byte[] encoded = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(data);
        return new String(encoded, charsetName);
    }
}
