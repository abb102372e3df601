/*
 * Gathers a value's raw bytes in a RecordOutputStream and exposes them as a single ImapString. The
 * chunk is built from the buffer on the first getSource, getText, openStream or getLength call,
 * and that cached source is reused afterwards. For that reason, writes through openOutputStream
 * belong before any of those calls.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.ImapString;
import com.htc.android.mail.stream.RecordOutputStream;
import com.htc.android.mail.stream.SingleBufferInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ImapBufferedBody extends ImapValue {
    
    private ImapString source;
    private RecordOutputStream buffer;
    
    public ImapBufferedBody() {
        super();
        buffer = new RecordOutputStream();
    }
    
    public ImapBufferedBody(int initSize) {
        super();
        buffer = new RecordOutputStream(initSize);
    }

    @Override
    public String getText() {
        return (getSource()).toString();
    }

    @Override
    public ImapString getSource() {
        if(source == null) {
            source = buffer.toChunk();
        }
        
        return source;
    }
    
    @Override
    public InputStream openStream() {
        return new SingleBufferInputStream(getSource());
    }
    
    @Override 
    public OutputStream openOutputStream() {
        return buffer;
    }

    /**
     * Builds the chunk on first use, so the length always comes from the cached source.
     */
    @Override
    public long getLength() {
        if(source == null) {
            getSource();
        }
        return source.getLength();
    }
}
