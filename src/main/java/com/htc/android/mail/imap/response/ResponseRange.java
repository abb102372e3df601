/*
 * A pair of long offsets, both zero until a caller sets them.
 */
package com.htc.android.mail.imap.response;

public class ResponseRange
{

    public long startOffset;
    public long endOffset;

    public ResponseRange()
    {
        startOffset = 0L;
        endOffset = 0L;
    }
}
