package com.htc.android.mail.stream;

import com.htc.android.mail.ImapString;

import java.io.ByteArrayOutputStream;

//[Stream Listing] OutputStream which can more easily connect with ImapStrings (i.e., ImapStrings are constructed of a byte[])
public class RecordOutputStream extends ByteArrayOutputStream
{

    public RecordOutputStream()
    {
        super();
    }
    
    public RecordOutputStream(int size)
    {
        super(size);
    }
    
    /**
     * Returns an ImapString with current contents. Keep in mind that toByteArray() creates a copy where this does not.
     */
    public ImapString toChunk()
    {      
        // The ImapString shares this stream's internal array. Later writes can change its bytes,
        // or grow into a new array that it no longer sees.
        return new ImapString(buf, 0, count);
    }
}
