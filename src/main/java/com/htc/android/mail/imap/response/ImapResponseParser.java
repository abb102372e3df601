/*
 * Turns a byte stream of IMAP server responses into ImapValue objects, one response line at a
 * time. parseResponse reads the first word to tell untagged ('*'), continuation ('+') and tagged
 * lines apart, hands the rest of the line to a specialised reader, and ends by consuming the
 * line's CRLF so the next call starts on a new response. parseStream loops over parseResponse and
 * files each result into a ParsedResponses according to its flag bits. The low-level readers
 * (readAtom, readLine, copyToken, readKey) share one PushbackInputStream and push back any CR/LF
 * or closing bracket they peek at, so the caller that owns that delimiter still sees it. Message
 * literals are copied byte for byte into memory or a temp file, with optional progress reports.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import com.htc.android.mail.ImapString;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.mailservice.ControllerBinder;
import com.htc.android.mail.server.Server;
import com.htc.android.mail.stream.ChunkListInputStream;
import com.htc.android.mail.stream.EndOfLineInputStream;
import com.htc.android.mail.stream.LoggingInputStream;
import com.htc.android.mail.stream.SingleBufferInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static; an instance carries no state.
 */
public class ImapResponseParser
{

    public ImapResponseParser()
    {
    }

    /**
     * Same as the three-argument form with no fetch options, so literal bodies are read without
     * progress reports.
     */
    public static ImapValue parseResponse(Context context, PushbackInputStream pushbackinputstream)
    {
        return parseResponse(context, pushbackinputstream, null);
    }

    /**
     * Reads one whole response. Example: '* 12 EXISTS\r\n' gives s1 '*' and s3 '12', which is
     * numeric, then s2 'EXISTS', producing an ImapStringResponse with flag 64 and value '12'. A
     * tagged line such as 'A1 OK done' takes the last branch, because its first word is neither
     * '*' nor '+'. Each branch stops before the CRLF and leaves it for skipLine at the end.
     */
    public static ImapValue parseResponse(Context context, PushbackInputStream pushbackinputstream, Server.FetchOptions fetchoptions)
    {
        ImapValue imapvalue;
        String s;
        // readAtom consumes the space after the word, so each following read starts at the next
        // word.
        String s1 = readAtom(pushbackinputstream);
        if ("*".equals(s1))
        {
            String s3 = readAtom(pushbackinputstream);
            // An untagged OK may carry a bracketed response code such as UIDNEXT, which
            // parseResponseCode turns into a flagged value.
            if ("OK".equals(s3))
                imapvalue = parseResponseCode(context, pushbackinputstream);
            else
            if ("CAPABILITY".equals(s3))
            {
                // The rest of the line, without its CRLF, is the capability list.
                s = readLine(pushbackinputstream);
                ImapCapabilities imapcapabilities = new ImapCapabilities();
                imapvalue = imapcapabilities;
                imapcapabilities.parseCapabilities(s);
            } else
            if ("SEARCH".equals(s3))
                imapvalue = parseSearch(pushbackinputstream);
            else
            if ("VANISHED".equals(s3))
                imapvalue = parseVanished(pushbackinputstream);
            else
            if (isNumeric(s3))
            {
                // When the second word is numeric, the third word names the kind of data that the
                // number belongs to.
                String s2 = readAtom(pushbackinputstream);
                if ("EXISTS".equals(s2))
                {
                    ImapStringResponse imapstringresponse = new ImapStringResponse();
                    imapvalue = imapstringresponse;
                    imapstringresponse.addFlags(64);
                    imapstringresponse.setValue(s3);
                } else
                if ("RECENT".equals(s2))
                {
                    ImapStringResponse imapstringresponse1 = new ImapStringResponse();
                    imapvalue = imapstringresponse1;
                    imapstringresponse1.addFlags(1024);
                    imapstringresponse1.setValue(s3);
                } else
                if ("FETCH".equals(s2))
                {
                    // Fetch options are passed on only in this branch, so only FETCH literals can
                    // report download progress. The map keys are item names such as UID or
                    // BODY[...].
                    HashMap<String, ImapValue> hashmap = parseFetchItems(context, pushbackinputstream, null, fetchoptions);
                    ImapPartMap imappartmap = new ImapPartMap();
                    imapvalue = imappartmap;
                    imappartmap.addFlags(1);
                    imappartmap.setEntries(hashmap);
                } else
                {
                    // Any other numeric response, for example '* 3 EXPUNGE', keeps only the text
                    // after its word under flag 256; the number and the word are not stored.
                    s = readLine(pushbackinputstream);
                    ImapStringResponse imapstringresponse2 = new ImapStringResponse();
                    imapvalue = imapstringresponse2;
                    imapstringresponse2.addFlags(256);
                    imapstringresponse2.setValue(s);
                }
            } else
            if ("STATUS".equals(s3))
            {
                // The mailbox name is read and dropped; parseFetchItems then reads the
                // parenthesised attribute/value list into a map flagged 2048.
                readAtom(pushbackinputstream);
                HashMap<String, ImapValue> hashmap1 = parseFetchItems(context, pushbackinputstream, null, null);
                ImapPartMap imappartmap1 = new ImapPartMap();
                imapvalue = imappartmap1;
                imappartmap1.addFlags(2048);
                imappartmap1.setEntries(hashmap1);
            } else
            if ("LIST".equals(s3) || "XLIST".equals(s3))
                imapvalue = ImapAddress.parse(context, pushbackinputstream);
            else
            {
                // Unrecognised untagged lines keep the rest of the line as text under flag 256.
                s = readLine(pushbackinputstream);
                ImapStringResponse imapstringresponse3 = new ImapStringResponse();
                imapvalue = imapstringresponse3;
                imapstringresponse3.addFlags(256);
                imapstringresponse3.setValue(s);
            }
        } else
        if ("+".equals(s1))
        {
            // A continuation request carries no data, only flag 4096; skipLine drops the rest of
            // its line.
            imapvalue = new ImapValue();
            imapvalue.addFlags(4096);
        } else
        {
            // Any other first word is taken as a command tag, and the word after it is the
            // completion status. At end of input readAtom returns an empty string, which also
            // lands here and yields a status response.
            imapvalue = parseStatusResponse(context, pushbackinputstream);
        }
        // Consumes whatever the branch left on the line, up to and including CRLF, so trailing
        // text such as the readable part after a response code is discarded.
        skipLine(pushbackinputstream);
        return imapvalue;
    }

    /**
     * Chains the received chunks into one stream and parses them without end-of-line wrapping.
     */
    public static ParsedResponses parseAll(Context context, List<ImapString> list)
    {
        ChunkListInputStream chunklistinputstream = new ChunkListInputStream(list);
        return parseStream(context, chunklistinputstream, false);
    }

    /**
     * Parses responses until a value flagged 128 arrives, then returns everything collected.
     * parseStatusResponse produces that flag both for a tagged completion and at end of input.
     */
    public static ParsedResponses parseStream(Context context, InputStream inputstream, boolean flag)
    {
        ParsedResponses parsedresponses = new ParsedResponses();
        InputStream obj1;
        // With verbose charset logging, the raw stream is wrapped first, so logging sees the bytes
        // before any other wrapper does.
        if (MailSettings.verboseCharsetLog)
            obj1 = new LoggingInputStream(inputstream);
        else
            obj1 = inputstream;
        // flag decides whether an EndOfLineInputStream sits between the source and the parser.
        InputStream obj = flag ? new EndOfLineInputStream(obj1) : obj1;
        // A pushback capacity of two is needed because the readers unread CR and LF together after
        // peeking for a line end.
        PushbackInputStream pushbackinputstream = new PushbackInputStream(obj, 2);
        while (true)
        {
            ImapValue imapvalue1 = parseResponse(context, pushbackinputstream);
            if (imapvalue1 == null)
                return parsedresponses;
            // The chain maps flags to storage: 1 is a FETCH map (kept only if non-empty), 2
            // becomes the capabilities, 4 (UIDVALIDITY) goes to label, 8 (UIDNEXT) to sizeBytes,
            // 16 (HIGHESTMODSEQ) to timestamp, 32 becomes the search result, 64 (EXISTS) goes to
            // total, 1024 (RECENT) to unread, and 128 ends the loop. Only the first matching flag
            // applies. The numeric fields use Long.parseLong or Integer.parseInt, which throw
            // NumberFormatException on a non-numeric value. A value with none of these flags is
            // not kept.
            if (imapvalue1.hasFlag(1))
            {
                // parseResponse sets flag 1 on the ImapPartMap it builds for FETCH.
                HashMap<String, ImapValue> hashmap = ((ImapPartMap)imapvalue1).getEntries();
                if (hashmap != null && hashmap.size() > 0)
                    parsedresponses.addResponse(hashmap);
            } else
            if (imapvalue1.hasFlag(2))
                parsedresponses.setCapabilities((ImapCapabilities)imapvalue1);
            else
            if (imapvalue1.hasFlag(4))
                parsedresponses.getMailboxStatus().label = imapvalue1.getText();
            else
            if (imapvalue1.hasFlag(8))
                parsedresponses.getMailboxStatus().sizeBytes = Long.parseLong(imapvalue1.getText());
            else
            if (imapvalue1.hasFlag(16))
                parsedresponses.getMailboxStatus().timestamp = Long.parseLong(imapvalue1.getText());
            else
            if (imapvalue1.hasFlag(32))
                parsedresponses.setSearchResult((RangeResponse)imapvalue1);
            else
            if (imapvalue1.hasFlag(64))
                parsedresponses.getMailboxStatus().total = Integer.parseInt(imapvalue1.getText());
            else
            if (imapvalue1.hasFlag(1024))
                parsedresponses.getMailboxStatus().unread = Integer.parseInt(imapvalue1.getText());
            else
            if (imapvalue1.hasFlag(128))
                break;
        }
        return parsedresponses;
    }

    /**
     * Collects every word after SEARCH. Example: '* SEARCH 2 5 9\r\n' yields the items '2', '5'
     * and '9'.
     */
    private static SearchResponse parseSearch(PushbackInputStream pushbackinputstream)
    {
        SearchResponse searchresponse = new SearchResponse();
        searchresponse.addFlags(512);
        do
        {
            String s = readAtom(pushbackinputstream);
            // readAtom returns an empty word when the next bytes are CRLF or ']', or when the
            // input is exhausted, and that ends the list.
            if ("".equals(s))
                break;
            searchresponse.addItem(s);
        } while (true);
        return searchresponse;
    }

    /**
     * Returns the next space-delimited word after skipping leading spaces. The terminating space
     * is consumed, while a ']' or a CRLF pair is pushed back for the caller; a CR not followed by
     * LF stays in the word. Example: from 'UIDNEXT 4392]' two calls return 'UIDNEXT' and '4392'
     * and leave ']' unread.
     */
    private static String readAtom(PushbackInputStream pushbackinputstream)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            skipSpaces(pushbackinputstream);
            while (true)
            {
                int i = pushbackinputstream.read();
                if (i == -1 || i == 32)
                    break;
                if (i == 93)
                {
                    // The bracket closes a response code and is left for readUntil or skipLine.
                    pushbackinputstream.unread(i);
                    break;
                }
                if (i == 13)
                {
                    int j = pushbackinputstream.read();
                    if (j == 10)
                    {
                        // The bytes are unread in reverse order so that CR is read first again,
                        // which needs the pushback capacity of two.
                        pushbackinputstream.unread(j);
                        pushbackinputstream.unread(i);
                        break;
                    }
                    pushbackinputstream.unread(j);
                }
                bytearrayoutputstream.write(i);
            }
            // Decodes with the platform default charset.
            return bytearrayoutputstream.toString();
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Consumes space bytes (32) only. The first other byte is pushed back; at end of input nothing
     * is pushed back.
     */
    public static void skipSpaces(PushbackInputStream pushbackinputstream)
        throws IOException
    {
        int i;
        do
        {
            i = pushbackinputstream.read();
            if (i == -1)
                return;
        } while (i == 32);
        pushbackinputstream.unread(i);
    }

    /**
     * Parses what follows a status word or an untagged OK. Without a leading '[' the whole
     * remaining line becomes text under flag 256. With one, the code name picks the result: for
     * '[UIDNEXT 4392] Predicted', readAtom returns 'UIDNEXT' and then '4392', giving flag 8 with
     * value '4392', and the ']' and trailing text stay on the line for skipLine.
     */
    private static ImapValue parseResponseCode(Context context, PushbackInputStream pushbackinputstream)
    {
        try
        {
            skipSpaces(pushbackinputstream);
            int i = pushbackinputstream.read();
            if (i != 91)
            {
                // The byte that was not a bracket is put back so it starts the text.
                pushbackinputstream.unread(i);
                String s1 = readLine(pushbackinputstream);
                ImapStringResponse imapstringresponse4 = new ImapStringResponse();
                imapstringresponse4.addFlags(256);
                imapstringresponse4.setValue(s1);
                return imapstringresponse4;
            }
            String s = readAtom(pushbackinputstream);
            if ("UIDVALIDITY".equals(s))
            {
                s = readAtom(pushbackinputstream);
                ImapStringResponse imapstringresponse3 = new ImapStringResponse();
                imapstringresponse3.addFlags(4);
                imapstringresponse3.setValue(s);
                return imapstringresponse3;
            }
            if ("UIDNEXT".equals(s))
            {
                s = readAtom(pushbackinputstream);
                ImapStringResponse imapstringresponse2 = new ImapStringResponse();
                imapstringresponse2.addFlags(8);
                imapstringresponse2.setValue(s);
                return imapstringresponse2;
            }
            if ("HIGHESTMODSEQ".equals(s))
            {
                s = readAtom(pushbackinputstream);
                ImapStringResponse imapstringresponse1 = new ImapStringResponse();
                imapstringresponse1.addFlags(16);
                imapstringresponse1.setValue(s);
                return imapstringresponse1;
            }
            if ("CAPABILITY".equals(s))
            {
                // Everything up to the closing ']' is the capability list; readUntil consumes the
                // bracket itself.
                s = readUntil(pushbackinputstream, 93);
                ImapCapabilities imapcapabilities = new ImapCapabilities();
                imapcapabilities.parseCapabilities(s);
                return imapcapabilities;
            }
            // BADCHARSET parsing is delegated to ImapStringList.parse.
            if ("BADCHARSET".equals(s))
                return ImapStringList.parse(context, pushbackinputstream);
            // Other codes keep their full text, with the consumed '[' restored. Example: for
            // '[ALERT] Disk full', readAtom returns 'ALERT' and stops before ']', then readLine
            // adds '] Disk full', giving '[ALERT] Disk full'.
            s = (new StringBuilder()).append("[").append(s).append(readLine(pushbackinputstream)).toString();
            ImapStringResponse imapstringresponse = new ImapStringResponse();
            imapstringresponse.addFlags(256);
            imapstringresponse.setValue(s);
            return imapstringresponse;
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the bytes up to, but not including, the next CRLF, which is pushed back. A lone CR
     * is kept, and end of input ends the line. Decodes with the platform default charset.
     */
    private static String readLine(PushbackInputStream pushbackinputstream)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            while (true)
            {
                int i = pushbackinputstream.read();
                if (i == -1)
                    break;
                if (i == 13)
                {
                    int j = pushbackinputstream.read();
                    if (j == 10)
                    {
                        pushbackinputstream.unread(j);
                        pushbackinputstream.unread(i);
                        break;
                    }
                    pushbackinputstream.unread(j);
                }
                bytearrayoutputstream.write(i);
            }
            return new String(bytearrayoutputstream.toByteArray());
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Expects the opening '(' to be consumed already. Returns the contents up to the matching ')',
     * which is pushed back for the caller.
     */
    public static String readNested(PushbackInputStream pushbackinputstream)
        throws IOException
    {
        return readUntilParen(pushbackinputstream, true);
    }

    /**
     * Reads up to the ')' that balances an already consumed '(', which is why depth starts at 1.
     * Parentheses inside double quotes do not change depth, and a backslash copies the next byte
     * unexamined, so an escaped quote does not toggle quoting. Example: for a (b ")") c) d, depth
     * goes to 2, stays there for the quoted ')', then drops to 1 and 0, returning a (b ")") c.
     * With flag true the final ')' is pushed back; with false it is appended.
     */
    public static String readUntilParen(PushbackInputStream pushbackinputstream, boolean flag)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // quote is 1 while inside a double-quoted string; each unescaped quote toggles it.
        int quote = 0;
        int depth = 1;
        while (true)
        {
            int k = pushbackinputstream.read();
            if (k != -1)
            {
                if (k == 40)
                {
                    if (quote == 0)
                        depth++;
                    bytearrayoutputstream.write(k);
                    continue;
                }
                if (k != 41)
                {
                    if (k == 92)
                    {
                        bytearrayoutputstream.write(k);
                        int l = pushbackinputstream.read();
                        if (l != -1)
                            bytearrayoutputstream.write(l);
                        continue;
                    }
                    if (k == 34)
                    {
                        if (quote == 0)
                            quote++;
                        else
                            quote--;
                        bytearrayoutputstream.write(k);
                        continue;
                    }
                    bytearrayoutputstream.write(k);
                    continue;
                }
                if (quote == 0)
                    depth--;
                if (depth != 0)
                {
                    bytearrayoutputstream.write(k);
                    continue;
                }
                // the closing parenthesis is pushed back when the caller still needs it
                if (flag)
                    pushbackinputstream.unread(k);
                else
                    bytearrayoutputstream.write(k);
            }
            // Reached both after the balancing ')' and at end of input, returning whatever was
            // read.
            return bytearrayoutputstream.toString();
        }
    }

    /**
     * With the (EARLIER) marker, the marker is dropped and the rest of the line is the set.
     * Without it, the first word already belongs to the set, so it is joined back with the rest.
     * Example: 'VANISHED 41,43:116' gives readAtom '41,43:116' and an empty rest, so addRanges
     * receives '41,43:116'.
     */
    private static ImapValue parseVanished(PushbackInputStream pushbackinputstream)
    {
        String s = readAtom(pushbackinputstream);
        RangeResponse rangeresponse;
        if (!"(EARLIER)".equals(s))
        {
            String s1 = readLine(pushbackinputstream);
            rangeresponse = new RangeResponse();
            rangeresponse.addRanges(s + s1);
        } else
        {
            String s1 = readLine(pushbackinputstream);
            rangeresponse = new RangeResponse();
            rangeresponse.addRanges(s1);
        }
        return rangeresponse;
    }

    /**
     * True only for a non-empty string in which every char passes Character.isDigit, which also
     * accepts non-ASCII digits. Null or empty gives false.
     */
    private static boolean isNumeric(String s)
    {
        boolean flag = false;
        if (s != null && s.length() != 0)
        {
            int i = s.length();
            for (int j = 0; j < i; j++)
            {
                if (!Character.isDigit(s.charAt(j)))
                    return flag;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Consumes bytes through the next CRLF. After a CR, a byte other than LF is pushed back, so a
     * CR CR LF sequence still ends at its LF. Returns at end of input.
     */
    private static void skipLine(PushbackInputStream pushbackinputstream)
    {
        try
        {
            do
            {
                int i = pushbackinputstream.read();
                if (i == -1)
                    return;
                if (i != 13)
                    continue;
                i = pushbackinputstream.read();
                if (i == 10)
                    break;
                pushbackinputstream.unread(i);
            } while (true);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the bytes before the terminator i and consumes the terminator. End of input returns
     * what was read.
     */
    private static String readUntil(PushbackInputStream pushbackinputstream, int i)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        while (true)
        {
            int j = pushbackinputstream.read();
            if (j == -1 || j == i)
                return new String(bytearrayoutputstream.toByteArray());
            bytearrayoutputstream.write(j);
        }
    }

    /**
     * parseResponse has already consumed the tag, so this reads the status word and then the
     * optional response code. At end of input the status word is empty, and setStatus maps that to
     * STATUS_NO.
     */
    private static ImapValue parseStatusResponse(Context context, PushbackInputStream pushbackinputstream)
    {
        String s = readAtom(pushbackinputstream);
        ImapValue imapvalue = parseResponseCode(context, pushbackinputstream);
        ImapStatusResponse imapstatusresponse = new ImapStatusResponse();
        imapstatusresponse.setStatus(s);
        imapstatusresponse.setNested(imapvalue);
        return imapstatusresponse;
    }

    /**
     * Parses one FETCH item list held in a single ImapString. The given map, or a new one when it
     * is null, is filled and returned. On an IOException the stack trace is printed and null is
     * returned, even though a passed-in map may already hold some entries.
     */
    public static HashMap<String, ImapValue> parseFetchItems(Context context, ImapString imapstring, HashMap<String, ImapValue> hashmap)
    {
        HashMap<String, ImapValue> result = null;
        SingleBufferInputStream obj = new SingleBufferInputStream(imapstring);
        PushbackInputStream pushbackinputstream = new PushbackInputStream(obj, 2);
        try
        {
            result = parseFetchItems(context, pushbackinputstream, hashmap, null);
        }
        catch (Exception exception)
        {
            // I/O failures arrive here unchecked; anything else propagates
            if (!(exception instanceof IOException))
                throw exception;
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Skips every byte up to the first '(' and then reads key/value pairs until a ')' or end of
     * input. Example: '(UID 7 FLAGS (\Seen))' stores UID as a buffered '7' and FLAGS as '(\Seen)';
     * copyToken consumes the inner list through its ')', and the outer ')' then ends the loop.
     */
    public static HashMap<String, ImapValue> parseFetchItems(Context context, PushbackInputStream pushbackinputstream, HashMap<String, ImapValue> hashmap, Server.FetchOptions fetchoptions)
    {
        try
        {
            // A null map is replaced, so callers may pass null. An existing map is added to, and a
            // repeated key overwrites its earlier value.
            if (hashmap == null)
                hashmap = new HashMap<>();
            int i;
            do
            {
                i = pushbackinputstream.read();
            } while (i != -1 && i != 40);
            while (true)
            {
                i = pushbackinputstream.read();
                // Each item starts with a byte other than ')', which is pushed back so readKey
                // sees it.
                if (i == -1 || i == 41)
                    return hashmap;
                pushbackinputstream.unread(i);
                String s = readKey(pushbackinputstream);
                if (s != null && s.indexOf("BODY[") >= 0)
                {
                    // All HEADER.FIELDS variants share one key, so callers can look the value up
                    // without rebuilding the field list. Example: 'BODY[HEADER.FIELDS (SUBJECT
                    // DATE)]' becomes 'BODY[HEADER.FIELDS]'.
                    if (s.indexOf("BODY[HEADER.FIELDS") >= 0)
                        s = "BODY[HEADER.FIELDS]";
                } else
                if (MailSettings.debugLog)
                {
                    Logger.debug("ImapResponseParser", "null is returned from getKey(...)");
                }
                // HashMap accepts a null key, so an item whose name could not be read is still
                // stored, under null.
                hashmap.put(s, parseBody(context, pushbackinputstream, fetchoptions));
            }
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads an item name. A quoted name is returned without its quotes, with each backslash kept
     * together with the byte after it. An unquoted name ends at a space, but spaces between '['
     * and ']' are kept. After ']', a following space ends the name and any other byte continues
     * it, as in 'BODY[]<0>'. Returns null when nothing was read.
     */
    private static String readKey(PushbackInputStream pushbackinputstream)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        skipSpaces(pushbackinputstream);
        int i = pushbackinputstream.read();
        if (i != -1)
        {
            if (i == 34)
            {
                do
                {
                    int j = pushbackinputstream.read();
                    if (j == -1 || j == 34)
                        return bytearrayoutputstream.size() != 0 ? bytearrayoutputstream.toString() : null;
                    if (j == 92)
                    {
                        bytearrayoutputstream.write(j);
                        j = pushbackinputstream.read();
                        if (j != -1)
                            bytearrayoutputstream.write(j);
                    } else
                    {
                        bytearrayoutputstream.write(j);
                    }
                } while (true);
            }
            bytearrayoutputstream.write(i);
            // spaces inside a bracketed section belong to the key
            boolean flag = false;
            while (true)
            {
                int j = pushbackinputstream.read();
                if (j == -1)
                    break;
                if (j == 91)
                    flag = true;
                if (j == 93)
                {
                    bytearrayoutputstream.write(93);
                    j = pushbackinputstream.read();
                    // The byte after ']' has already been consumed here, so it is written below
                    // unless it is the ending space.
                    if (j == 32)
                        break;
                    flag = false;
                }
                if (!flag && j == 32)
                    break;
                bytearrayoutputstream.write(j);
            }
        }
        return bytearrayoutputstream.size() != 0 ? bytearrayoutputstream.toString() : null;
    }

    /**
     * Same as the three-argument form, without progress reporting.
     */
    public static ImapValue parseBody(Context context, PushbackInputStream pushbackinputstream)
    {
        return parseBody(context, pushbackinputstream, null);
    }

    /**
     * Peeks at the first non-space byte. A '{' starts a literal, which parseLiteralBody reads;
     * anything else is one token, which copyToken copies into an ImapBufferedBody. A token of at
     * most three bytes that reads as NIL or as nothing gives null, so NIL, a quoted "NIL", a
     * quoted empty string and a position just before ')' all yield null.
     */
    private static ImapValue parseBody(Context context, PushbackInputStream pushbackinputstream, Server.FetchOptions fetchoptions)
    {
        try
        {
            ImapValue result = null;
            skipSpaces(pushbackinputstream);
            int i = pushbackinputstream.read();
            pushbackinputstream.unread(i);
            if (i != 123)
            {
                ImapValue imapvalue = readRawBuffer(pushbackinputstream);
                // The length check limits the string conversion to short tokens, since only NIL
                // and the empty string are rejected.
                if (imapvalue.getLength() <= 3L)
                {
                    ImapString imapstring = imapvalue.getSource();
                    if (imapstring == null)
                    {
                        if (MailSettings.debugLog)
                            Logger.debug("ImapResponseParser", "null is returned from response.getByteString()");
                        return result;
                    }
                    String s = imapstring.toString();
                    if ("NIL".equals(s) || "".equals(s))
                        return result;
                }
                result = imapvalue;
            } else
            {
                result = parseLiteralBody(context, pushbackinputstream, fetchoptions);
            }
            return result;
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the text of the next value, or null when parseBody yields null. The value is closed
     * in finally, so it is closed even when getText throws.
     */
    public static String parseBodyString(Context context, PushbackInputStream pushbackinputstream)
    {
        String s = null;
        ImapValue imapvalue = null;
        try
        {
            imapvalue = parseBody(context, pushbackinputstream, null);
            if (imapvalue != null)
                s = imapvalue.getText();
        }
        finally
        {
            if (imapvalue != null)
                imapvalue.close();
        }
        return s;
    }

    /**
     * copyToken closes the output stream, so the returned body is complete.
     */
    private static ImapValue readRawBuffer(PushbackInputStream pushbackinputstream)
        throws IOException
    {
        ImapBufferedBody imapbufferedbody = new ImapBufferedBody();
        copyToken(pushbackinputstream, imapbufferedbody.openOutputStream());
        return imapbufferedbody;
    }

    /**
     * Reads one token as text. ISO-8859-1 maps each byte to exactly one char. NIL in any letter
     * case, including a quoted "NIL", and an empty token give null.
     */
    public static String readNString(PushbackInputStream pushbackinputstream)
        throws IOException
    {
        String result = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        copyToken(pushbackinputstream, bytearrayoutputstream);
        if (bytearrayoutputstream.size() > 0)
        {
            String s = bytearrayoutputstream.toString("ISO-8859-1");
            if (!"NIL".equalsIgnoreCase(s))
                result = s;
        }
        return result;
    }

    /**
     * Copies one token to outputstream after skipping spaces, then closes the stream. A quoted
     * string is copied without its quotes, with each backslash written together with the byte
     * after it. A parenthesised list is copied with its parentheses up to the balancing ')',
     * ignoring parentheses inside quotes. An atom ends at a consumed space, a pushed-back ')' or a
     * pushed-back CRLF. A leading ')' is pushed back and nothing is written, which the caller sees
     * as an empty token.
     */
    private static void copyToken(PushbackInputStream pushbackinputstream, OutputStream outputstream)
        throws IOException
    {
        // quote is 1 while inside a quoted string within a list, so parentheses there do not
        // change depth.
        int quote = 0;
        skipSpaces(pushbackinputstream);
        int i = pushbackinputstream.read();
        if (i != -1)
        {
            if (i == 34)
            {
                // quoted string: copy the content without the quotes
                while (true)
                {
                    int k1 = pushbackinputstream.read();
                    if (k1 == -1 || k1 == 34)
                        break;
                    if (k1 == 92)
                    {
                        outputstream.write(k1);
                        k1 = pushbackinputstream.read();
                        if (k1 != -1)
                            outputstream.write(k1);
                        continue;
                    }
                    outputstream.write(k1);
                }
            } else
            if (i == 40)
            {
                // parenthesized list: copy up to the matching closing parenthesis
                outputstream.write(i);
                int depth = 1;
                while (true)
                {
                    int j = pushbackinputstream.read();
                    if (j == -1)
                        break;
                    if (j == 40)
                    {
                        if (quote == 0)
                            depth++;
                        outputstream.write(j);
                        continue;
                    }
                    if (j == 41)
                    {
                        if (quote == 0)
                            depth--;
                        if (depth == 0)
                        {
                            outputstream.write(j);
                            break;
                        }
                        outputstream.write(j);
                    } else
                    {
                        if (j == 92)
                        {
                            outputstream.write(j);
                            int k = pushbackinputstream.read();
                            if (k != -1)
                                outputstream.write(k);
                            continue;
                        }
                        if (j == 34)
                        {
                            if (quote == 0)
                                quote++;
                            else
                                quote--;
                        }
                        outputstream.write(j);
                    }
                }
            } else
            if (i != 41)
            {
                // atom: copy up to a space, a closing parenthesis or the line end
                outputstream.write(i);
                while (true)
                {
                    int l = pushbackinputstream.read();
                    if (l == -1 || l == 32)
                        break;
                    if (l == 41)
                    {
                        pushbackinputstream.unread(l);
                        break;
                    }
                    if (l == 13)
                    {
                        int j = pushbackinputstream.read();
                        if (j == 10)
                        {
                            pushbackinputstream.unread(j);
                            pushbackinputstream.unread(l);
                            break;
                        }
                        // A CR not followed by LF is part of the atom; the byte after it is pushed
                        // back and read on the next pass.
                        outputstream.write(l);
                        pushbackinputstream.unread(j);
                    } else
                    {
                        outputstream.write(l);
                    }
                }
            } else
            {
                pushbackinputstream.unread(i);
            }
        }
        outputstream.close();
    }

    /**
     * Reads a literal such as '{1234}\r\n' followed by exactly 1234 bytes. The size digits are
     * collected while braces are skipped, and reading stops at CR (one more byte, the LF, is
     * consumed), at a space, at a ')' (pushed back) or at end of input. NIL, a quoted empty
     * string, zero or an unparsable size give null. Sizes up to 51200 bytes are buffered in
     * memory; larger literals go to a TempFileResponse.
     */
    private static ImapValue parseLiteralBody(Context context, PushbackInputStream pushbackinputstream, Server.FetchOptions fetchoptions)
        throws IOException
    {
        skipSpaces(pushbackinputstream);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // read the literal size, e.g. "{1234}"
        while (true)
        {
            int j = pushbackinputstream.read();
            if (j == -1)
                break;
            if (j == 13)
            {
                pushbackinputstream.read();
                break;
            }
            if (j == 123 || j == 125)
                continue;
            if (j == 41)
            {
                pushbackinputstream.unread(j);
                break;
            }
            if (j == 32)
                break;
            bytearrayoutputstream.write(j);
        }
        String s = bytearrayoutputstream.toString();
        ImapValue imapvalue;
        if ("NIL".equals(s))
        {
            imapvalue = null;
        } else
        if ("\"\"".equals(s))
        {
            imapvalue = null;
        } else
        {
            int i = 0;
            try
            {
                // An unparsable size is logged and leaves i at 0, which makes the method return
                // null.
                i = Integer.parseInt(s);
            }
            catch (NumberFormatException numberformatexception)
            {
                Logger.error("ImapResponseParser", "getBody value: " + s);
                numberformatexception.printStackTrace();
            }
            if (i == 0)
            {
                imapvalue = null;
            } else
            {
                // large literals go to a temporary file instead of memory
                if (i <= 51200)
                    imapvalue = new ImapBufferedBody(i);
                else
                    imapvalue = new TempFileResponse(context, fetchoptions);
                byte abyte0[] = new byte[2048];
                int length = abyte0.length;
                // Progress is reported in tenths of the literal, with a step of at least one byte.
                int step = Math.max(i / 10, 1);
                try
                {
                    int progress = 0;
                    OutputStream outputstream = imapvalue.openOutputStream();
                    if (outputstream != null)
                    {
                        int received = 0;
                        int nextReport = step;
                        // Copies in chunks of up to 2048 bytes and never asks for more than the i
                        // bytes still due, so the bytes after the literal stay in the stream. A
                        // read of zero bytes, or end of input, stops the copy early.
                        while (i > 0)
                        {
                            int j;
                            if (i >= length)
                                j = pushbackinputstream.read(abyte0);
                            else
                                j = pushbackinputstream.read(abyte0, 0, i);
                            if (j <= 0)
                                break;
                            i -= j;
                            outputstream.write(abyte0, 0, j);
                            // Progress runs only when fetch options are given. When a step is at
                            // least one chunk long, each crossing adds 10; otherwise progress is
                            // recomputed from received/step. Example: a 10000-byte literal has a
                            // step of 1000, full reads of 2048 bytes report 20, 40, 60 and 80, and
                            // the final 1808 bytes report 100 because nothing remains.
                            if (fetchoptions != null && progress < 100)
                            {
                                received += j;
                                if (received >= nextReport)
                                {
                                    if (i > 0)
                                    {
                                        if (step >= length)
                                        {
                                            progress += 10;
                                            nextReport += step;
                                        } else
                                        {
                                            int k = received / step;
                                            progress = 10 * k;
                                            nextReport = step * k;
                                        }
                                    } else
                                    {
                                        progress = 100;
                                    }
                                    // Reports the account id, message id, part id and percentage
                                    // through the controller's listener.
                                    ControllerBinder.listenerStub.onTripleStatus(fetchoptions.account.getId(), fetchoptions.messageId, fetchoptions.partId, progress);
                                }
                            }
                        }
                        outputstream.close();
                        return imapvalue;
                    }
                    if (MailSettings.debugLog)
                        Logger.debug("ImapResponseParser", "null is returned from response.getOutputStream()");
                }
                catch (IOException ioexception)
                {
                    // The partly filled value is closed before the exception propagates.
                    if (imapvalue != null)
                        imapvalue.close();
                    throw ioexception;
                }
            }
        }
        return imapvalue;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
        throws T
    {
        // T is erased, so this cast checks nothing and the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) throwable;
    }
}
