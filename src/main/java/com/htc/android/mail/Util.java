package com.htc.android.mail;

import java.util.ArrayList;

/**
 * Helpers of the older code. The IMAP ones read the data items of a FETCH response and the
 * header lines of a fetched message.
 */
public class Util {

    /**
     * Splits FETCH data items into alternating names and values:
     * "UID 7 FLAGS (\Seen) INTERNALDATE "05-Mar-2020 10:00:00 +0000"" gives [UID, 7, FLAGS,
     * (\Seen), INTERNALDATE, 05-Mar-2020 10:00:00 +0000]. A parenthesized value keeps its
     * parentheses; a quoted one loses its quotes.
     */
    public static ArrayList<String> parsePairString(String items) {
        ArrayList<String> tokens = new ArrayList<String>();
        // A null string gives an empty list, not null, so callers can always iterate.
        if (items == null) {
            return tokens;
        }
        int i = 0;
        int n = items.length();
        while (i < n) {
            char c = items.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n && items.charAt(i) != '"') {
                    // A backslash inside quotes keeps only the character after it, so \" does not
                    // end the value. A backslash as the last character is kept as it is.
                    if (items.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    b.append(items.charAt(i++));
                }
                // Steps over the closing quote. Without one, the value runs to the end and i
                // passes n, which ends the loop.
                i++;
                tokens.add(b.toString());
            } else if (c == '(') {
                int start = i;
                // The value runs to the parenthesis that closes the first one, counting nested
                // pairs. If it never closes, the value is the rest of the string.
                int depth = 0;
                while (i < n) {
                    char d = items.charAt(i++);
                    if (d == '(') {
                        depth++;
                    } else if (d == ')' && --depth == 0) {
                        break;
                    }
                }
                tokens.add(items.substring(start, i));
            } else {
                int start = i;
                int depth = 0;
                // an atom such as BODY[HEADER.FIELDS (FROM)] may hold spaces inside brackets
                while (i < n) {
                    char d = items.charAt(i);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if ((d == ' ' || d == '(' || d == ')') && depth <= 0) {
                        break;
                    }
                    i++;
                }
                // A ')' outside brackets stops the atom at once. Skipping it here keeps the loop
                // moving instead of spinning on it forever.
                if (i == start) {
                    i++;
                    continue;
                }
                tokens.add(items.substring(start, i));
            }
        }
        return tokens;
    }

    /** The value following the name in a parsePairString list, the name compared without case; or null. */
    public static String getValueString(ArrayList<String> pairs, String name) {
        // Every position is compared, values as well as names. A value equal to name therefore
        // returns the item after it. The last item is never taken as a name, so there is always a
        // value to return.
        for (int i = 0; i + 1 < pairs.size(); i++) {
            if (name.equalsIgnoreCase(pairs.get(i))) {
                return pairs.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Joins folded header lines (continuations start with a space or tab) to the line they
     * continue, in place, and returns the number of lines before the end of the header: the first
     * empty line when stopAtBlank is set, else the number of lines.
     */
    public static int unfoldLines(ArrayList<ImapString> lines, boolean stopAtBlank) {
        int i = 0;
        while (i < lines.size()) {
            ImapString line = lines.get(i);
            // A line of only white space ends the header. Lines after it are neither unfolded nor
            // counted.
            if (stopAtBlank && line.toString().trim().length() == 0) {
                return i;
            }
            if (i > 0 && line.getLength() > 0 && (line.byteAt(0) == ' ' || line.byteAt(0) == '\t')) {
                ImapString previous = lines.get(i - 1);
                // When appendFolded declines, the line stays on its own. When it accepts, the next
                // line slides into i, so i is not advanced.
                if (previous.appendFolded(line)) {
                    lines.remove(i);
                    continue;
                }
            }
            i++;
        }
        // Without a blank line, or with stopAtBlank off, the count is taken after joining: five
        // lines, two of them continuations, give 3.
        return lines.size();
    }
}
