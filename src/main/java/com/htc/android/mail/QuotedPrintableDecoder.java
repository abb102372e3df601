/*
 * Decodes quoted-printable text in place in a list of ImapString lines. decodeLines first merges
 * soft-broken lines through joinSoftBreaks. Then, for each remaining line, it skips boundary
 * lines, trims trailing blanks, drops control bytes and turns each valid "=XX" escape into one
 * byte.
 */
package com.htc.android.mail;

import java.util.ArrayList;
import java.util.Locale;

public class QuotedPrintableDecoder 
{

    private static final ImapString softBreak;
    
    public static final void decodeLines(ArrayList<ImapString> lines, int start, int end, String boundaryString)
    {
        // Each merge removes one list entry, so the range end moves back by the count; end 8 with
        // two merges gives 6.
        int real_end = end - joinSoftBreaks(lines, start, end);
        String boundaryPrefix = null;
        int afterCr = 0; 
        
        if (boundaryString == null)
        {
            boundaryPrefix = null;
        }
        else
        {
            boundaryPrefix = (new StringBuilder()).append("--").append(boundaryString).toString();
            boundaryPrefix = boundaryPrefix.toLowerCase(Locale.US);
        }
        
        
        for(int n = start; n < real_end; n++)
        {
            ImapString is = lines.get(n);
            if(is == null)
                continue;
            
            // Lines starting with "--" plus the boundary, compared without case, are left
            // undecoded.
            if(boundaryPrefix != null && is.getLength() >= boundaryPrefix.length() && is.toString().toLowerCase().startsWith(boundaryPrefix))
                continue;
            trimTrailingWhitespace(is);
            
            int len = is.getLength();
            afterCr = 0;
            if(len >= 2 && is.byteAt(len - 2) == 13 && is.byteAt(len - 1) == 10)
                len -= 2;
            for(int pos = 0; pos < len; pos++)
            {
                byte b = is.byteAt(pos);
                // Bytes 0 to 26 other than tab are removed. Bytes 128 and up are negative as Java
                // bytes and are kept.
                if(b >= 0 && b <= 26 && (b != 9 && b != 32))
                {
                    is.removeAt(pos);
                    len--;
                    continue;
                }
                if(b != 61)
                    continue;
                if(pos + 2 >= len)
                    break;
                int val1 = hexValue(is.byteAt(pos + 1));
                int val2 = hexValue(is.byteAt(pos + 2));
                // An "=" not followed by two hex digits is kept literally.
                if(val1 == -1 || val2 == -1)
                    continue;
                val1 = val1 << 4 | val2;
                // "=0A" directly after a decoded "=0D" folds into the byte before it; for example
                // "=0D=0A" becomes a single LF. afterCr holds the position just after that CR.
                if(val1 == 10 && afterCr != 0 && afterCr == pos)
                {
                    is.setByte(pos - 1, 10);
                    is.remove(pos, 3);
                    pos--;
                    len -= 3;
                    afterCr = 0;
                    continue;
                }
                else
                {
                    // For example, "=41" becomes "A" and the line shrinks by two bytes. A decoded
                    // CR records pos + 1, so that a following "=0A" can merge into it.
                    afterCr = val1 == 13 ? pos + 1 : 0;
                    is.setByte(pos, val1);
                    is.remove(pos + 1, 2);
                    len -= 2;
                    continue;
                }
            }
        }
    }
    
    /**
     * Maps an ASCII hex digit in either case to 0 to 15, for example 'c' (99) to 12, and anything
     * else to -1.
     */
    private static final int hexValue(int ch)
    {
        if(48 <= ch && ch <= 57)
            return ch - 48;
        if(65 <= ch && ch <= 70)
            return (ch - 65) + 10;
        if(97 <= ch && ch <= 102)
            return (ch - 97) + 10;
        else
            return -1;
    }
    
    /**
     * Removes spaces and tabs just before the last two bytes, which are taken as the line ending,
     * so "ab  \r\n" becomes "ab\r\n". Strings of two bytes or less are untouched.
     */
    private static final void trimTrailingWhitespace(ImapString str)
    {
        if(str.getLength() <= 2)
            return;
        int last = str.getLength() - 3;
        int count = 0;
        for(int pos = last; pos >= 0; pos--)
        {
            byte b = str.byteAt(pos);
            if(b != 32 && b != 9)
                break;
            count++;
        }

        if(count != 0)
            str.remove(last - count + 1, count);
    }
    
    /**
     * While a line ends with "=\r\n", drops those three bytes, appends the next line and removes
     * that entry from the list. Returns the number of entries removed. The last line of the range
     * keeps its soft break.
     */
    public static final int joinSoftBreaks(ArrayList<ImapString> lines, int start, int end)
    {
        int result = 0;
        for(int k = start; k < end - 1; k++)
        {
            ImapString first = lines.get(k);
            for(; first.endsWith(softBreak) && k < end - 1;)
            {
                first.remove(first.getLength() - 3, 3);
                first.append(lines.get(k + 1));
                lines.remove(k + 1);
                end--;
                result++;
            }
        }
        
        return result;
    }
    
    static 
    {
        softBreak = new ImapString("=\r\n");   
    }
    
}
