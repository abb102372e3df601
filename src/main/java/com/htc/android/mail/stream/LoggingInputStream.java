/*
 * Copies every byte read from a source stream into a line buffer and writes each finished line to
 * the log. A line ends at CR LF or at end of stream.
 */
package com.htc.android.mail.stream;

import com.htc.android.mail.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends InputStream
{
    private InputStream source;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(80);
    private int lastByte = -1;
    
    public LoggingInputStream(InputStream aSource)
    {
        source = aSource;
    }
    
    @Override
    public int read() throws IOException
    {
        int c = source.read();
        buffer.write(c);
        
        // lastByte carries the previous byte across calls, so a CR and LF returned by separate
        // reads still end the line.
        if (c == -1 || (lastByte == '\r' && c == '\n')) {
            flushLine();
        }
        
        lastByte = c;
        return c;
    }
    
    public void flushLine()
    {
        Logger.log("LogInputStream", buffer.toString());
        buffer = new ByteArrayOutputStream(80);
    }

}
