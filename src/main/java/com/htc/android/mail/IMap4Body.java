/*
 * Parses a BODYSTRUCTURE string and walks the resulting part tree depth first, appending one
 * Imap4InfoObject per leaf part to table in tree order while counting the mixed, alternative and
 * related multiparts on the way. Each leaf is marked as body text or a file, and a file as inline
 * or not, in walk; the include and get methods only scan the finished table and counters.
 */
package com.htc.android.mail;

import com.htc.android.mail.imap.response.AbstractImapPart;
import com.htc.android.mail.imap.response.ImapBodyStructure;
import com.htc.android.mail.imap.response.ImapLeafPart;

import java.util.ArrayList;

/**
 * A message's BODYSTRUCTURE (given without its outer parentheses), flattened into the table of
 * its leaf parts, read with the imap.response parser.
 */
public class IMap4Body {
    public ArrayList<Imap4InfoObject> table = new ArrayList<Imap4InfoObject>();
    /**
     * Counters of multipart containers at every depth, not only the root; walk compares subtypes
     * with equals against lower-case names.
     */
    private int mixed = 0;
    private int alternative = 0;
    private int related = 0;

    public IMap4Body(String bodystructure) {
        // The parser expects the parenthesised list, so the parentheses the caller dropped are
        // restored; with no root, table stays empty and every count is zero.
        ImapBodyStructure structure = ImapBodyStructure.parse(null, new ImapString("(" + bodystructure + ")"));
        if (structure != null && structure.getRoot() != null) {
            walk(structure.getRoot(), false);
        }
    }

    private void walk(AbstractImapPart part, boolean inRelated) {
        if (part.isMultipart()) {
            String subtype = part.getSubtype();
            if ("mixed".equals(subtype)) {
                mixed++;
            } else if ("alternative".equals(subtype)) {
                alternative++;
            } else if ("related".equals(subtype)) {
                related++;
            }
            if (part.getChildren() != null) {
                for (AbstractImapPart child : part.getChildren()) {
                    if (child != null) {
                        // A child is inside related when its parent is multipart/related, or when
                        // its parent is an alternative that is itself inside related; a mixed
                        // multipart under related clears the flag. E.g.
                        // related(alternative(text/plain, text/html), image/png) passes true to
                        // the alternative, its two text parts and the image.
                        walk(child, "related".equals(subtype) || (inRelated && "alternative".equals(subtype)));
                    }
                }
            }
            return;
        }
        ImapLeafPart leaf = (ImapLeafPart) part;
        Imap4InfoObject info = new Imap4InfoObject();
        info.index = leaf.getName();
        info.type = leaf.getType() == null ? "application" : leaf.getType();
        info.subtype = leaf.getSubtype() == null ? "octet-stream" : leaf.getSubtype();
        info.encode = leaf.getEncoding() == null ? "7bit" : leaf.getEncoding().toLowerCase();
        info.size = String.valueOf(leaf.getSize());
        info.cid = leaf.getContentId();
        boolean body = leaf.isPlainText();
        info.isfile = body ? "0" : "1";
        if (body) {
            String charset = leaf.getCharset();
            info.typename = charset == null || charset.length() == 0 ? DebugFlags.getDefaultCharset() : charset;
        } else {
            info.typename = leaf.getFileName();
        }
        // Only a file part with a non-empty Content-ID inside related is inline; in the example
        // above the image gets inline "1" and TYPE_RELATED, so includeAttach is 1 and
        // includeMixAttach is 0.
        boolean inline = !body && inRelated && info.cid != null && info.cid.length() > 0;
        info.inline = inline ? "1" : "0";
        info.contenttype = String.valueOf(inline ? AttachmentType.TYPE_RELATED : AttachmentType.TYPE_ATTACHMENT);
        table.add(info);
    }

    /** The number of parts kept as files. */
    public int includeAttach() {
        int n = 0;
        for (Imap4InfoObject info : table) {
            if ("1".equals(info.isfile)) {
                n++;
            }
        }
        return n;
    }

    /** The number of files that are attachments rather than inline parts of the HTML body. */
    public int includeMixAttach() {
        int n = 0;
        for (Imap4InfoObject info : table) {
            if ("1".equals(info.isfile) && "0".equals(info.inline)) {
                n++;
            }
        }
        return n;
    }

    /** 1 when the message has a plain text body, else 0. */
    public int includeText() {
        return getTextHtmlIndex("text", "plain") != null ? 1 : 0;
    }

    /** 1 when the message has an HTML body, else 0. */
    public int includeHtml() {
        return getTextHtmlIndex("text", "html") != null ? 1 : 0;
    }

    public int mixedNum() {
        return mixed;
    }

    public int alternativeNum() {
        return alternative;
    }

    public boolean getRelated() {
        return related > 0;
    }

    public int getRelatedNum() {
        return related;
    }

    public ArrayList<Imap4InfoObject> getTable() {
        return table;
    }

    /** The first body text part of this type, or null. */
    public Imap4InfoObject getTextHtmlIndex(String type, String subtype) {
        for (Imap4InfoObject info : table) {
            // Only body parts (isfile "0") match, and type and subtype compare ignoring case, so a
            // text/html file part is never returned.
            if ("0".equals(info.isfile) && type.equalsIgnoreCase(info.type) && subtype.equalsIgnoreCase(info.subtype)) {
                return info;
            }
        }
        return null;
    }
}
