package com.htc.android.mail.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * XML pull-parser helpers.
 */
public class XmlUtils {

    /**
     * Moves the parser to the first start tag and checks its name.
     *
     * @throws XmlPullParserException when the document has no start tag or another one first
     */
    public static void expectStartTag(XmlPullParser parser, String name)
            throws XmlPullParserException, IOException {
        int type;
        // This skips the prolog: declaration, comments and whitespace. Stopping at END_DOCUMENT
        // keeps an empty document from looping forever.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        // The name must match case for case. On success the parser stays on that start tag.
        if (!parser.getName().equals(name)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + name);
        }
    }
}
