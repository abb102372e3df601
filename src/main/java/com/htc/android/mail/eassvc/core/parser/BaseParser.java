package com.htc.android.mail.eassvc.core.parser;

import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.core.parser.a.AbstractConverter;
import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Base of the WBXML response parsers. parse() lets the subclass create its server data
 * (initResult) and register the tag tables of its response (getResult), walks the response
 * calling onStartTag, onEndTag and onTagValue (with the name of the enclosing element), then lets
 * the subclass create its converter (convert) and returns what the converter makes of the data.
 */
public abstract class BaseParser<CallerResult> {
    /**
     * getClass() gives the runtime subclass, so each parser logs under its own class name.
     */
    protected String logTag = getClass().getSimpleName();
    protected final ExchangeSyncSources sources;
    protected ServerData svrData;
    protected AbstractConverter<CallerResult> converter;
    protected WbxmlParser xmlParser;
    private final InputStream input;

    public BaseParser(ExchangeSyncSources sources, InputStream input) {
        this.sources = sources;
        this.input = input;
    }

    protected abstract void initResult();

    protected abstract void convert();

    protected abstract void getResult();

    protected abstract void onStartTag(String curTag);

    protected abstract void onEndTag(String curTag);

    protected abstract void onTagValue(String tag, String value) throws Exception;

    public CallerResult parse() throws Exception {
        xmlParser = new WbxmlParser();
        // Both hooks run before setInput, so the subclass is ready before the first event is read.
        initResult();
        getResult();
        xmlParser.setInput(input, null);
        // current holds the latest start tag. Text before any start tag is passed with null. Text
        // after a nested end tag still carries the inner tag's name.
        String current = null;
        // next() advances before the check, so START_DOCUMENT is never dispatched.
        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
            switch (xmlParser.getEventType()) {
                case XmlPullParser.START_TAG:
                    current = xmlParser.getName();
                    onStartTag(current);
                    break;
                case XmlPullParser.END_TAG:
                    onEndTag(xmlParser.getName());
                    break;
                case XmlPullParser.TEXT:
                    onTagValue(current, xmlParser.getText());
                    break;
                default:
                    break;
            }
        }
        // convert() must set converter; if it stays null, the next line throws
        // NullPointerException.
        convert();
        converter.convert();
        return converter.getResult();
    }
}
