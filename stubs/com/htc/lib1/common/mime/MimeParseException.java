// Stand-in for the device maker's MIME library exception (com.htc.lib1.common.mime.MimeParseException): a message that
// can't be read as MIME.
package com.htc.lib1.common.mime;

public class MimeParseException extends Exception {

    public MimeParseException(String message) {
        super(message);
    }
}
