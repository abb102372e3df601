package com.htc.android.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Header fields of a fetched message header, after unfolding.
 */
public class Headers {

    /**
     * Reads the "Name: value" lines before end into headers, keyed by the lower-case name, with
     * encoded words decoded. The From field gives two entries: "from" with the sender's name ("" when
     * there is none) and "fromEmail" with the address. A field that occurs twice keeps its first value.
     */
    public static void extract(ArrayList<ImapString> lines, int end, HashMap<String, String> headers) {
        // end may exceed the number of lines; it is clamped so a larger end reads every line.
        int n = Math.min(end, lines.size());
        for (int i = 0; i < n; i++) {
            String line = lines.get(i).toString();
            int colon = line.indexOf(':');
            // Lines with no colon, or one at position 0, hold no field name and are skipped.
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            // A name with a space is not a field name. Since names are lower-cased, "FROM" and
            // "From" count as one field, and only the first occurrence is kept.
            if (name.length() == 0 || name.indexOf(' ') >= 0 || headers.containsKey(name)) {
                continue;
            }
            String value = AddressParser.MimeDecoder.decode(line.substring(colon + 1).trim());
            if (name.equals("from")) {
                // The raw value is parsed, not the decoded one. When no address is found,
                // fromEmail falls back to the whole decoded value and from is "".
                ArrayList<Rfc822Token> from = AddressParser.parse(line.substring(colon + 1).trim(), true);
                headers.put("from", from.isEmpty() ? "" : from.get(0).name);
                headers.put("fromEmail", from.isEmpty() ? value : from.get(0).address);
            } else {
                headers.put(name, value);
            }
        }
    }

    /** The addresses of a header value, each with its display name ("" when it has none). */
    public static ArrayList<Mailaddress> splitMailAddress(String addresses, boolean decode) {
        ArrayList<Mailaddress> result = new ArrayList<Mailaddress>();
        for (Rfc822Token token : AddressParser.parse(addresses, decode)) {
            Mailaddress a = new Mailaddress();
            a.mDisplayName = token.name == null ? "" : token.name;
            a.mEmail = token.address;
            result.add(a);
        }
        return result;
    }
}
