/*
 * String map for MIME parameter lists such as ("charset" "utf-8" "name" "a.txt"). Every key is
 * lower-cased both when stored and when looked up, so matching ignores case.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ImapParams extends HashMap {

    public ImapParams() {
        super();
    }

    @Override
    public Object put(Object key, Object value) {
        // Sends plain HashMap puts through setValue so their keys are lower-cased as well; a
        // non-String key or value throws ClassCastException.
        return setValue((String) key, (String) value);
    }

    /**
     * key must be non-null; "CHARSET" and "charset" find the same entry.
     */
    public String getValue(String key) {
        return (String) super.get(key.toLowerCase());
    }

    public String setValue(String key, String value) {
        return (String) super.put(key.toLowerCase(), value);
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        Set entries = keySet();
        Iterator iter = entries.iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            strBuilder.append(key + ":" + getValue((String) key) + ",");
        }

        return strBuilder.toString();
    }

    /**
     * Reads key and value pairs inside the parentheses until a key or a value comes back null. A
     * repeated key keeps its last value. Both NIL and an empty list give null, so callers get
     * either a map with at least one entry or null.
     */
    public static ImapParams parse(Context context, PushbackInputStream in) throws IOException {
        int result;
        ImapResponseParser.skipSpaces(in);

        ImapParams params = new ImapParams();
        if ((result = in.read()) == '(') {
            in.unread(result);

            while ((result = in.read()) != -1) {
                if (result == ')') {
                    break;
                } else if (result == '(') {

                    do {
                        String key = ImapResponseParser.readNString(in);

                        if (key == null) {
                            break;
                        }

                        String value = ImapResponseParser.parseBodyString(context, in);

                        if (value != null) {
                            params.setValue(key, value);
                        } else {
                            break;
                        }
                    } while (true);
                }
            }

            return (params.size() > 0) ? params : null;
        } else {
            in.unread(result);
            ImapResponseParser.readNString(in);
        }
        return null;
    }
}
