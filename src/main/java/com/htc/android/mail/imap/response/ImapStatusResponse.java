/*
 * Holds a tagged completion: the status word, mapped to STATUS_OK, STATUS_NO or STATUS_BAD,
 * together with the value parsed from the rest of the line. The constructor sets flag 128, which
 * stops parseStream.
 */
package com.htc.android.mail.imap.response;

public class ImapStatusResponse extends ImapValue
{

    public static int STATUS_OK = 1;
    public static int STATUS_NO = 2;
    public static int STATUS_BAD = 3;
    private int status;
    private ImapValue nested;

    public ImapStatusResponse()
    {
        status = STATUS_OK;
        nested = null;
        addFlags(128);
    }

    /**
     * Any other word, including the empty one read at end of input, maps to STATUS_NO.
     */
    public void setStatus(String s)
    {
        if ("OK".equals(s))
            status = STATUS_OK;
        else
        if ("NO".equals(s))
            status = STATUS_NO;
        else
        if ("BAD".equals(s))
            status = STATUS_BAD;
        else
            status = STATUS_NO;
    }

    public void setNested(ImapValue imapvalue)
    {
        nested = imapvalue;
    }

    public ImapValue getNested()
    {
        return nested;
    }

    public int getStatus()
    {
        return status;
    }
}
