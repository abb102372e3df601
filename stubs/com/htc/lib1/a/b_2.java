// Stand-in for the device maker's HTML-to-text helper under its shrunk name (com.htc.lib1.a.b_2): the text of an HTML
// fragment, through android.text.Html.
package com.htc.lib1.a;

import android.text.Html;

public final class b_2 {

    private b_2() {
    }

    /** The plain text of html; unless keepLineBreaks, line breaks become single spaces. */
    public static String a(String html, boolean keepLineBreaks) {
        if (html == null) return null;
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        if (!keepLineBreaks) text = text.replaceAll("\\s*\\n\\s*", " ");
        return text.trim();
    }
}
