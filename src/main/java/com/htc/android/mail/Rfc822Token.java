/*
 * Splits a recipient string into name and address pairs. parse walks the text character by
 * character and cuts it into segments at commas and semicolons. It hands each segment to
 * appendToken, which applies a shared regular expression from PatternProvider and turns each match
 * into a token through addMatchToken. unquote and trimWhitespace tidy names and addresses, while
 * escapeQuotes works the other way by backslash-escaping double quotes.
 */
package com.htc.android.mail;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class Rfc822Token {
    /**
     * Tokens built by parse always get a non-null name, which is empty when none was found.
     */
    public String name = null;
    public String address = "";
    public long contactId = -1;

    public Rfc822Token() {

    }

    public static ArrayList<Rfc822Token> parse(String indata) {
        ArrayList<Rfc822Token> out = new ArrayList<Rfc822Token>();

        StringReader reader = new StringReader(indata);
        StringWriter writer = new StringWriter();

        int c;
        int last = -1;
        boolean quoted = false;
        boolean atSign = false;
        boolean leftbrace = false;
        boolean rightbrace = false;

        try{

            while ((c = reader.read()) != -1) {
                if (c == '<') {
                    leftbrace = true;
                }
                if (c == '>') {
                    rightbrace = true;
                }
                if (c == '@') {
                    atSign = true;
                }
                if (last != '\\' && c == '"') {
                    quoted = !quoted;
                }

                if ((!quoted || (leftbrace && rightbrace && atSign)) && (c == ',' || c == ';')) {
                    appendToken(writer.toString(), out);
                    writer = new StringWriter();

                    // Only the bracket and at-sign markers reset per segment; the quote state
                    // carries over into the next one.
                    leftbrace = false;
                    rightbrace = false;
                    atSign = false;
                }
                else
                    writer.write(c);

                last = c;
            }

            // The final segment has no trailing separator, so it is flushed here; an empty
            // remainder adds nothing.
            String last1 = writer.toString();
            if (last1.length() > 0) {
                appendToken(last1, out);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return out;
    }


    /**
     * Each match of pattern 20 yields one token, and the previous match's end bounds the text that
     * can become the name. Any text after the last match becomes one more token, with an empty
     * name and that text, untrimmed, as its address.
     */
    private static void appendToken(String text, ArrayList<Rfc822Token> out) {
        if (text == null || text.length() == 0) {
            return;
        }

        Matcher match = PatternProvider.getInstance().getPattern(20).matcher(text);
        if (match.find()) {
            int index = addMatchToken(text, 0, match, out);
            while (match.find()) {
                index = addMatchToken(text, index, match, out);
            }

            if (index < text.length()) {
                Rfc822Token token = new Rfc822Token();
                token.name = "";
                token.address = text.substring(index, text.length());
                out.add(token);
            }
        }
        else { // None match pattern
            // With no match, the whole trimmed segment is the address, and a segment of only
            // whitespace is dropped.
            String address = trimWhitespace(text);
            if (address.length() == 0) {
                return;
            }
            Rfc822Token token = new Rfc822Token();
            token.name = "";
            token.address = address;
            out.add(token);
        }
    }

    /**
     * Returns the end of the match, so the next call reads its name from there. When group 3 is
     * absent, the address is group 2; the name is the unquoted group 1 if present, else the
     * unquoted text between index and the match start.
     */
    private static int addMatchToken(String text, int index, Matcher match, ArrayList<Rfc822Token> out) {
        int head = match.start();
        int tail = match.end();
        String name, address;
        // group 3 holds the address when the name precedes the match
        String first = match.group(3);
        if (first != null) {
            name = unquote(text.substring(index, head));
            address = first;

            Rfc822Token token = new Rfc822Token();
            token.name = name;
            token.address = address;
            out.add(token);
            return tail;
        }
        else {
            first = match.group(1);
            address = match.group(2);
            if (first == null) {
                name = unquote(text.substring(index, head));
                Rfc822Token token = new Rfc822Token();
                token.name = name;
                token.address = address;
                out.add(token);
                return tail;
            }
            Rfc822Token token = new Rfc822Token();
            token.name = unquote(first);
            token.address = address;
            out.add(token);
            return tail;
        }
    }

    /**
     * Null or empty input gives an empty string. After trimming, one pair of surrounding double
     * quotes is removed, so   "Doe, J"   becomes Doe, J. A lone quote, or a string quoted on one
     * side only, comes back trimmed but otherwise unchanged.
     */
    private static String unquote(String s) {
        if (s == null) {
            return "";
        }

        int len = s.length();
        if (len == 0) {
            return "";
        }

        s = trimWhitespace(s);
        len = s.length();

        if (len < 2) {
            return s;
        }
        if (s.charAt(0) == '"' && s.charAt(len - 1) == '"') {
            return s.substring(1, len - 1);
        } else {
            return s;
        }
    }

    /**
     * Puts a backslash before each double quote that does not already follow one, so a"b becomes
     * a\"b while a\"b stays as it is. A string without quotes is returned as the same instance.
     */
    public static String escapeQuotes(String s) {
        if (s.indexOf('"') != -1) {
            StringReader reader = new StringReader(s);
            StringWriter writer = new StringWriter(s.length());

            int c;
            int last = -1;
            try{
                while ((c = reader.read()) != -1) {
                    if (c == '"' && last != '\\') {
                        writer.write('\\');
                    }
                    writer.write(c);
                    last = c;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            s = writer.toString();
        }

        return s;
    }

    /**
     * Calls trim only when the first or last character is a space or control character, so a
     * string that is already trimmed comes back as the same instance.
     */
    private static String trimWhitespace(String s) {
        if (s == null) {
            return null;
        }

        int len = s.length();
        if (len == 0) {
            return s;
        }

        if (s.charAt(0) <= ' ') {
            return s.trim();
        }
        // A one-character string is fully covered by the first-character check above.
        if ((len >= 2) && s.charAt(len - 1) <= ' ') {
            return s.trim();
        }
        return s;
    }
}
