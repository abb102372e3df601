package com.htc.android.mail;

/**
 * One leaf part of a message's IMAP BODYSTRUCTURE, in the string form the IMAP server stores in
 * the parts table.
 */
public class Imap4InfoObject {
    /** Part number for BODY[...], e.g. "1" or "2.1". */
    public String index;
    /**
     * Defaults to "application"/"octet-stream" when the structure gives none.
     */
    public String type;
    public String subtype;
    /** Content-Transfer-Encoding, e.g. "base64". */
    public String encode;
    /** The charset of a body text part, or the file name of an attachment. */
    public String typename;
    /** Size in bytes, as a decimal string. */
    public String size;
    /** "0" for body text, "1" for a part kept as a file. */
    public String isfile;
    /**
     * Content-ID, or null. A non-empty one makes a file under multipart/related inline.
     */
    public String cid;
    /** "1" for an inline part of multipart/related, else "0". */
    public String inline;
    /** The _contenttype value of the part, as a decimal string. */
    public String contenttype;
}
