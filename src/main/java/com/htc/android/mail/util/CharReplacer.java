package com.htc.android.mail.util;

/**
 * Removes one character from decoded text, such as the '\r' of CRLF line ends.
 */
public class CharReplacer {

    public static String replace(String text, char removed) {
        // Returns the same instance, null included, when there is nothing to remove.
        if (text == null || text.indexOf(removed) < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != removed) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
