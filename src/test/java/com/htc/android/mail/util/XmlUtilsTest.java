/*
 * Gives XmlUtils.expectStartTag pull parsers over short strings. It must skip the XML declaration
 * and a comment and stop on a root with the asked name, leaving the parser there so that root's
 * attributes can be read. For a root with another name, or a document with no element at all, it
 * must throw XmlPullParserException.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

/** The check an XML settings file (such as an OAuth provider's) passes before it is read. */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    /**
     * A fresh platform pull parser reads straight from the string, so each case starts before the
     * document's first event.
     */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void startsAtTheNamedRootAndRejectsAnyOther() throws Exception {
        XmlPullParser ok = parser("<?xml version=\"1.0\"?>\n<!-- settings -->\n<provider name=\"gmail\"><a/></provider>");
        XmlUtils.expectStartTag(ok, "provider");
        assertEquals("gmail", ok.getAttributeValue(null, "name"));

        try {
            XmlUtils.expectStartTag(parser("<providers/>"), "provider");
            fail("another root was taken");
        } catch (XmlPullParserException expected) {
        }
        try {
            XmlUtils.expectStartTag(parser("<?xml version=\"1.0\"?>"), "provider");
            fail("an empty document was taken");
        } catch (XmlPullParserException expected) {
        }
    }
}
