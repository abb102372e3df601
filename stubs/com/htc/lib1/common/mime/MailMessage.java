// Stand-in for a message of the device maker's MIME library (com.htc.lib1.common.mime.MailMessage): an RFC 822 message
// read from a stream, with its parts.
package com.htc.lib1.common.mime;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class MailMessage extends MessagePart {

    public MailMessage(Context context) {
    }

    /** Reads the whole message from the stream. */
    public void parse(InputStream in) throws IOException, MimeParseException {
        byte[] data = readAll(in);
        parse(data, 0, data.length);
    }

    /** The decoded subject, or null. */
    public String getSubject() {
        return MimeHelper.decodeHeader(MimeHelper.unfold(getHeader("Subject")));
    }
}
