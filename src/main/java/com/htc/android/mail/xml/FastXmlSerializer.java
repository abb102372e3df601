/*
 * Serializes XML by forwarding every XmlSerializer call to one serializer from Android's
 * Xml.newSerializer, held per instance. Output target, features, properties, open-tag depth and
 * namespace state all live in that delegate. Callers keep the usual pull-API order: setOutput,
 * then startDocument, then tags with their attributes and text, then endDocument and flush.
 */
package com.htc.android.mail.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The XML serializer of the app's settings files: the platform serializer behind the name the
 * code uses.
 */
public class FastXmlSerializer implements XmlSerializer {
    /**
     * Created with the wrapper and never replaced; every method below reads or writes this one
     * object's state, so two documents written through one wrapper at once would share a tag
     * stack.
     */
    private final XmlSerializer out = Xml.newSerializer();

    public void setFeature(String name, boolean state) {
        out.setFeature(name, state);
    }

    public boolean getFeature(String name) {
        return out.getFeature(name);
    }

    public void setProperty(String name, Object value) {
        out.setProperty(name, value);
    }

    public Object getProperty(String name) {
        return out.getProperty(name);
    }

    /**
     * The delegate writes bytes in the encoding given here; the Writer overload leaves the
     * encoding to the writer.
     */
    public void setOutput(OutputStream os, String encoding) throws IOException {
        out.setOutput(os, encoding);
    }

    public void setOutput(Writer writer) throws IOException {
        out.setOutput(writer);
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException {
        out.startDocument(encoding, standalone);
    }

    public void endDocument() throws IOException {
        out.endDocument();
    }

    public void setPrefix(String prefix, String namespace) throws IOException {
        out.setPrefix(prefix, namespace);
    }

    public String getPrefix(String namespace, boolean generatePrefix) {
        return out.getPrefix(namespace, generatePrefix);
    }

    public int getDepth() {
        return out.getDepth();
    }

    public String getNamespace() {
        return out.getNamespace();
    }

    public String getName() {
        return out.getName();
    }

    /**
     * Returns the wrapper rather than the delegate's return value, so chained calls such as
     * startTag(...).attribute(...) keep going through this class.
     */
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        out.startTag(namespace, name);
        return this;
    }

    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        out.attribute(namespace, name, value);
        return this;
    }

    public XmlSerializer endTag(String namespace, String name) throws IOException {
        out.endTag(namespace, name);
        return this;
    }

    public XmlSerializer text(String text) throws IOException {
        out.text(text);
        return this;
    }

    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        out.text(buf, start, len);
        return this;
    }

    public void cdsect(String text) throws IOException {
        out.cdsect(text);
    }

    public void entityRef(String text) throws IOException {
        out.entityRef(text);
    }

    public void processingInstruction(String text) throws IOException {
        out.processingInstruction(text);
    }

    public void comment(String text) throws IOException {
        out.comment(text);
    }

    public void docdecl(String text) throws IOException {
        out.docdecl(text);
    }

    public void ignorableWhitespace(String text) throws IOException {
        out.ignorableWhitespace(text);
    }

    /**
     * Pushes text the delegate still holds to the stream or writer given to setOutput.
     */
    public void flush() throws IOException {
        out.flush();
    }
}
