/*
 * Wraps one String from a response line as an ImapValue; the parser's flag tells whether it is a
 * count, an identifier or text. getSource copies it into a new ImapString after printing a stack
 * trace, and openStream returns null.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.ImapString;

import java.io.InputStream;

public class ImapStringResponse extends ImapValue
{

    private String value;

    public ImapStringResponse()
    {
    }

    public void setValue(String s)
    {
        value = s;
    }

    @Override
    public String getText()
    {
        return value;
    }

    @Override
    public ImapString getSource()
    {
        (new Exception("ImapStringResponse: It is better to use getString() directly.")).printStackTrace();
        if (value != null)
            return new ImapString(value);
        else
            return null;
    }

    @Override
    public InputStream openStream()
    {
        return null;
    }

    /**
     * Length in chars, 0 when no value is set.
     */
    @Override
    public long getLength()
    {
        long l;
        if (value == null)
            l = 0L;
        else
            l = value.length();
        return l;
    }
}
