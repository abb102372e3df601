package com.htc.android.mail.stream;

import com.htc.android.mail.ImapString;

import java.io.InputStream;
import java.util.List;

//[Stream Listing] If a series of ImapStrings is present, this is an adhoc way to allow client to treat them as one stream of data.
public class ChunkListInputStream extends InputStream
{
 
    /**
     * The chunks are read in list order as one continuous byte sequence.
     */
    List<ImapString> chunks;
    int offset;
    int chunkIndex;
    int chunkCount;
    
    public ChunkListInputStream(List<ImapString> someChunks)
    {
        chunks = someChunks;
        chunkCount = chunks.size();
        offset = 0;
        chunkIndex = 0;
    }
    
    public int read()
    {
        
        int ret = -1;
        
        // The chunk count is fixed at construction, so chunks added to the list later are never
        // read.
        if (chunkIndex >= chunkCount)
            return ret;
            
        ImapString currentChunk = chunks.get(chunkIndex);
        // Bit mask 0xFF turns [-128, 127] to [0, 255]
        ret = currentChunk.byteAt(offset++) & 0xFF;
        // After the last byte of a chunk, move to the start of the next one, so the following call
        // reads from there.
        if (offset >= currentChunk.getLength()) {
            chunkIndex++;
            offset = 0;
        }   
            
        return ret;
    }
}
