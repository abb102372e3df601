package com.htc.android.mail.oauth;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.htc.android.mail.oauth.OAuthUtil.OAuthParams;
import com.htc.android.mail.util.XmlUtils;

public class OAuthConfigParser {

    /**
     * parse from xml resource to get params including auth code url, token url.
     * format reference gmail_oauth20.xml
     *
     * @param context -
     *          the context used to obtain resources
     * @param resId -
     *          the id of the xml resource
     * @return  OAuthParams instance  */
    public OAuthParams parse(Context context, int resId) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            // Start tag <provider>
            XmlUtils.expectStartTag(parser, "provider");
            return parse(parser);
        } finally {
            parser.close();
        }
    }

    /**
     * parse from xml to get auth code url, token url.
     * format reference gmail_oauth20.xml
     *
     * @param parser -
     *          parser
     * @return  OAuthParams instance  */
    public OAuthParams parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        OAuthParams provider = new OAuthParams();

        parser.require(XmlPullParser.START_TAG, null, "provider");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            // A system property oauth.<tag> overrides the resource, e.g. to point the endpoints at a
            // sign-in service on this machine.
            String value = readText(parser, name);
            provider.setParam(name, System.getProperty("oauth." + name, value));
        }

        return provider;
    }

    private String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, null, name);
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
      }

}
