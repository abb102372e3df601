/*
 * Converts between plain text and HTML with static methods only and no shared state. escapeHtml
 * and textToHtml walk the text one char at a time, writing entities for markup characters and
 * turning the second space of each pair into &nbsp;. The two unescape methods undo most entities
 * with chained String.replace calls. textToHtmlLines and textToHtmlParagraphs split on '\n' and
 * wrap each line in a div, optionally escaping it through escapeHtml. The paragraph variant uses
 * the char classifiers to give lines that open with Arabic or Hebrew text a right-aligned RTL div.
 */
package com.htc.android.mail;

public class HtmlUtils {
    /**
     * Makes a single pass over text and writes each markup character as its entity. spaceCount is
     * 1 only just after a space written as ' ', which makes the next space &nbsp;. Any non-space
     * resets it, so 'a b c' stays as is and three spaces give ' &nbsp; '. A null text throws
     * NullPointerException at length().
     */
    public static String escapeHtml(String text) {
        //Replace all special html/xml charater.
        int spaceCount = 0;
        StringBuilder buffer = new StringBuilder();
        for ( int i = 0; i < text.length(); i ++) {
            char c = text.charAt(i);

            switch (c) {
                case ' ':
                    // Within each pair of spaces, the second one becomes &nbsp; so HTML keeps the
                    // run from collapsing. For example, four spaces give " &nbsp; &nbsp;".
                    if (spaceCount != 0) {
                        buffer.append("&nbsp;");
                        spaceCount = 0;
                    } else {
                        spaceCount ++;
                        buffer.append(" ");
                    }
                    break;
                // Escaping '&' keeps entities already in the text visible as typed: '&lt;' comes
                // out as '&amp;lt;' and renders as '&lt;'.
                case '&':
                    buffer.append("&amp;");
                    spaceCount = 0;
                    break;
                case '<':
                    buffer.append("&lt;");
                    spaceCount = 0;
                    break;
                case '>':
                    buffer.append("&gt;");
                    spaceCount = 0;
                    break;
                case '"':
                    buffer.append("&quot;");
                    spaceCount = 0;
                    break;
                case '\'':
                    buffer.append("&#39;");
                    spaceCount = 0;
                    break;
                // Every other char, newline included, is copied unchanged and ends a space run, so
                // a space after it is written plain.
                default:
                    buffer.append(c);
                    spaceCount = 0;
                    break;
            }
        }
        text = buffer.toString();
        return text;
    }
    
    /**
     * This does not turn &amp; back into &, so escapeHtml followed by this does not round-trip
     * text that contains '&'.
     */
    public static String unescapeHtml(String text) {
        //Replace html entities with the characters.
        text = text.replace("&lt;","<");
        text = text.replace("&gt;",">");
        text = text.replace("&"+"#39;", "'");
        text = text.replace("&quot;","\"");
        // Every &nbsp; becomes a plain space, so "a &nbsp;b" comes back as "a  b".
        text = text.replace("&nbsp;"," ");
        
        return text;
    }
    
    /**
     * Leaves &nbsp; and &amp; untouched.
     */
    public static String unescapeHtmlBasic(String text) {
        //Replace html entities with the characters, keeping &nbsp;.
        text = text.replace("&lt;","<");
        text = text.replace("&gt;",">");
        text = text.replace("&"+"#39;", "'");
        text = text.replace("&quot;","\"");
        
        return text;
    }
    
    /**
     * Uses the same escaping and space handling as escapeHtml, plus a '\n' case. With
     * replace_endline_to_br true, 'a\nb' gives 'a<br>b'; with false the newline is kept. '\r' is
     * not special and is copied as is, so CRLF text yields '\r<br>'.
     */
    public static String textToHtml(String text, boolean replace_endline_to_br) {
        //Replace all special html/xml charater.
        int spaceCount = 0;
        StringBuilder buffer = new StringBuilder();
        for ( int i = 0; i < text.length(); i ++) {
            char c = text.charAt(i);
            
            switch (c) {
                case ' ':
                    if (spaceCount != 0) {
                        buffer.append("&nbsp;");
                        spaceCount = 0;
                    } else {
                        spaceCount ++;
                        buffer.append(" ");
                    }
                    break;
                case '&':
                    buffer.append("&amp;");
                    spaceCount = 0;
                    break;
                case '<':
                    buffer.append("&lt;");
                    spaceCount = 0;
                    break;
                case '>':
                    buffer.append("&gt;");
                    spaceCount = 0;
                    break;
                case '"':
                    buffer.append("&quot;");
                    spaceCount = 0;
                    break;
                case '\'':
                    buffer.append("&#39;");
                    spaceCount = 0;
                    break;
                case '\n':
                    if (replace_endline_to_br) {
                        buffer.append("<br>");
                    } else {
                        buffer.append('\n');
                    }
                    // Resetting here means a space that starts a new line is written plain, not as
                    // &nbsp;.
                    spaceCount = 0;
                    break;
                default:
                    buffer.append(c);
                    spaceCount = 0;
                    break;
            }
        }
        text = buffer.toString();
        return text;
        
    }

    /** Arabic or Hebrew. */
    public static boolean isRtlChar(char c) {
        return isArabicChar(c) || isHebrewChar(c);
    }

    /** Arabic and its presentation forms A, B. */
    public static boolean isArabicChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return (ub == Character.UnicodeBlock.ARABIC
                || ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                || ub == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B);
    }

    /**
     * Either the UnicodeBlock lookup or the numeric range alone is enough to return true.
     */
    public static boolean isHebrewChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return (ub == Character.UnicodeBlock.HEBREW) ||
            (c >= 0x590 && c <=0x5ff);
    }
    
    /**
     * Character.isDigit accepts any Unicode decimal digit, not only '0'-'9', so Arabic-Indic
     * digits also count as leading digits that textToHtmlParagraphs skips.
     */
    public static boolean isDigitChar(char c) {
        return Character.isDigit(c);
    }
    
    /**
     * The first range starts at 0x20, so a space counts as punctuation. Within the ASCII ranges,
     * the gaps are exactly the digits and letters, so in '1. x' the '.' and ' ' are punctuation
     * but '1' and 'x' are not.
     */
    public static boolean isPunctuationChar(char c) {
        return c >= 0x20 && c <= 0x2f
                || c >= 0x3a && c <= 0x40
                || c >= 0x5b && c <= 0x60
                || c >= 0x7b && c <= 0x7e
                || c >= 0x80 && c <= 0xad
                ;
                
    }
    
    
    /**
     * Accepts only unaccented A-Z and a-z. A line starting with 'é' or a CJK char is not a letter
     * here and falls to the last branch of textToHtmlParagraphs.
     */
    public static boolean isAsciiLetter(char c) {
        return c >= 'A' && c <= 'Z'
                || c >= 'a' && c <= 'z';
    }
    
    /**
     * String.split drops trailing empty strings, so 'a\n' gives one div and 'a\n\nb' gives three,
     * the middle one a <br> div. An empty text splits to one empty string and becomes a single
     * <br> div.
     */
    public static String textToHtmlLines(String text) {
        StringBuilder buffer = new StringBuilder();
        String[] split = text.split("\n");
        // Text made only of newlines, such as '\n\n', splits to an empty array, so the loop is
        // skipped and the input is returned unchanged rather than as HTML.
        if (split.length != 0) {
            for (int i = 0; i < split.length; i ++) {
                String _text = split[i];
                if (_text.length() == 0) {
                    buffer.append("<div dir='auto'><br></div>");
                    continue;
                }
                buffer.append("<div dir='auto'>");
                buffer.append(HtmlUtils.escapeHtml(_text));
                buffer.append("</div>");
            }
            text = buffer.toString();
        }
        return text;
    }
    
    /*
    * Each line becomes a <div>. A line gets an RTL <div> when it begins
    * with an Arabic or Hebrew char, or when its leading digits and
    * punctuation are followed by one.
    */
    public static String textToHtmlParagraphs(String text, boolean use_styled_div) {

        StringBuilder buffer = new StringBuilder();
        String[] split = text.split("\n");
        if (split.length != 0) {
            // Declared outside the loop, but it is only read in the iteration that just set it,
            // after found_rtl became true.
            char rtl_char = 0;
            for (int i = 0; i < split.length; i ++) {
                String _text = split[i];
                if (_text.length() == 0) {
                    buffer.append("<div><br></div>");
                    continue;
                }

                if (isAsciiLetter(_text.charAt(0))) {
                    // begins as alpha
                    buffer.append("<div>");
                    // use_styled_div only decides whether the line goes through escapeHtml; when
                    // it is false, markup characters in the line are written raw. The same choice
                    // repeats in every branch below.
                    if (use_styled_div)
                        buffer.append(HtmlUtils.escapeHtml(_text));
                    else
                        buffer.append(_text);
                    buffer.append("</div>");
                } else if (isRtlChar(_text.charAt(0))) {
                    // begins as rtl
                    if (isHebrewChar(_text.charAt(0))) {
                        buffer.append("<div align=\"right\" style=\"text-align:right\" lang=\"HE\" dir=\"RTL\">");
                    } else {
                        buffer.append("<div align=\"right\" style=\"text-align:right\" lang=\"AR-AE\" dir=\"RTL\">");
                    }
                    if (use_styled_div)
                        buffer.append(HtmlUtils.escapeHtml(_text)).append("</div>");
                    else
                        buffer.append(_text).append("</div>");
                } else if (isDigitChar(_text.charAt(0)) || isPunctuationChar(_text.charAt(0))) {
                    //  ignore, find the rtl char util reach non-punct and non-digit
                    boolean found_rtl = false;
                    // Starts at 1 because char 0 is already known to be a digit or punctuation,
                    // and stops at the first char that is neither; only that char decides. '(1)
                    // abc' stops at 'a' and gets a plain div, and '123' runs out without a match
                    // and also gets a plain div.
                    for (int j = 1; j < _text.length(); j ++) {
                        if (isDigitChar(_text.charAt(j)) || isPunctuationChar(_text.charAt(j))) {
                            continue;
                        } else {
                            if (isRtlChar(_text.charAt(j))) {
                                found_rtl = true;
                                rtl_char = _text.charAt(j);
                            }
                            break;
                        }
                    }
                    if (found_rtl) {
                        if (isHebrewChar(rtl_char)) {
                            buffer.append("<div align=\"right\" style=\"text-align:right\" lang=\"HE\" dir=\"RTL\">");
                        } else {
                            buffer.append("<div align=\"right\" style=\"text-align:right\" lang=\"AR-AE\" dir=\"RTL\">");
                        }
                        if (use_styled_div)
                            buffer.append(HtmlUtils.escapeHtml(_text)).append("</div>");
                        else
                            buffer.append(_text).append("</div>");
                    } else {
                        // no rtl char, plain <div>
                        buffer.append("<div>");
                        if (use_styled_div)
                            buffer.append(HtmlUtils.escapeHtml(_text));
                        else
                            buffer.append(_text);
                        buffer.append("</div>");
                    }
                } else {
                    // plain <div>
                    buffer.append("<div>");
                    if (use_styled_div)
                        buffer.append(HtmlUtils.escapeHtml(_text));
                    else
                        buffer.append(_text);
                    buffer.append("</div>");
                }
            }
            // As in textToHtmlLines, an input made only of newlines leaves split empty and comes
            // back unchanged.
            text = buffer.toString();
        }
        return text;
    }
}
