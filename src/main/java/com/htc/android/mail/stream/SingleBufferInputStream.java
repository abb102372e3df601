package com.htc.android.mail.stream;

import com.htc.android.mail.ImapString;

import java.io.InputStream;

//[Stream Listing] Fancy input stream if u have a special buffer to parse..
public class SingleBufferInputStream extends InputStream
{

    /**
     * Bytes are read from index 0 up to, but not including, the length captured at construction.
     */
    ImapString chunk;
    int position;
    int length;
    
    public SingleBufferInputStream(ImapString aChunk)
    {
        chunk = aChunk;
        length = chunk.getLength();
        position = 0;
    }
    
    public int read()
    {
        // Once every byte is consumed, -1 is returned on every further call.
        if (position >= length)
            return -1;
        
        // And in 0xFF to turn [-128, 127] to [0, 255]
        return (chunk.byteAt(position++) & 0xFF);
        
    }
    
}
