package com.htc.android.mail.stream;

import java.io.IOException;
import java.io.InputStream;

//[Stream Listing] Useful if you know that your data stream ends by a \r\n
public class EndOfLineInputStream extends InputStream {

    private InputStream stream;

    public EndOfLineInputStream(InputStream aStream) {
        stream = aStream;
    }

    /**
     * Turns end of stream into an IOException, so callers expecting a trailing \r\n never get -1.
     */
    public int read() throws IOException {
        int c = stream.read();
        if (c == -1) {
            throw new IOException("EndOfLine exception");
        }
        return c;
    }
}
