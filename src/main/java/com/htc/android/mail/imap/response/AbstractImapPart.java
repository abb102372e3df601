/*
 * Models one node of a parsed IMAP body structure tree: leaves carry a MIME type and subtype, and
 * multipart nodes hold a list of children. Type and subtype are stored in lower case, so findPart
 * can match them with a plain equals against lower-case queries. findPart searches the tree depth
 * first and returns the first match, going down only through multipart nodes. collectParts gathers
 * the non-multipart parts that isPlainText rejects into the caller's list, and sets each one's
 * index from its parent's flags and the subclass's shouldFetch rule.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractImapPart {
    /**
     * Category passed to children during collectParts and shouldFetch; stays UNKNOWN unless a
     * subclass assigns it, as ImapMultipart does from its subtype.
     */
    protected int flags = AttachmentType.UNKNOWN;
    /**
     * -1 marks a size not yet known; each getSize implementation treats that value specially.
     */
    protected int size = -1;
    protected ArrayList<AbstractImapPart> children = null;

    private String name;
    private String type;
    private String subtype;
    private int index;
    
    public AbstractImapPart(String aName) {
        super();
        setName(aName);
    }
    
    /**
     * Drops one trailing dot, so "1.2." is stored as "1.2". The name must be non-empty, since its
     * last character is read.
     */
    public void setName(String name) {
        if(name.charAt(name.length() - 1) == '.') {
            name = name.substring(0, name.length() - 1);
        }
        
        this.name = name;
    }


    public String getName() {
        return name;
    }

    /**
     * A null type is only logged and leaves any earlier value in place.
     */
    public void setType(String type) {
        if(type != null) {
            this.type = type.toLowerCase();
            
        } else if(DebugFlags.debugLog) {
            Logger.debug("AbsImapPart", "setType: type is null");
        }
    }

    public String getType() {
        return type;
    }

    public void setSubtype(String subtype) {
        if(subtype != null) {
            this.subtype = subtype.toLowerCase();
            
        } else if(DebugFlags.debugLog) {
            Logger.debug("AbsImapPart", "setSubtype: subtype is null");
        }
    }
    
    public String getSubtype() {
        return subtype;
    }
    
    public int getFlags() {
        return flags;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    
    public int getIndex() {
        return this.index;
    }

    public ArrayList<AbstractImapPart> getChildren() {
        return children;
    }

    /**
     * Checks this node first. Then, only for a multipart node, checks each non-null child in list
     * order and returns the first hit. Both arguments must be non-null, since equals is called on
     * them.
     */
    public AbstractImapPart findPart(String type, String subtype) {
        
        if(type.equals(this.type) && subtype.equals(this.subtype)) {
            return this;
        } else if(!isMultipart()) {
            return null;
        }
        
        if(children != null) {
            Iterator<AbstractImapPart> iter = children.iterator();
            while(iter.hasNext()) {
                AbstractImapPart part = iter.next();
                if(part != null) {
                    part = part.findPart(type, subtype);
                    
                    if(part != null) {
                        return part;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Each child receives this node's own flags rather than the received preference, so a leaf is
     * judged by its direct parent's category. A leaf that shouldFetch accepts gets index MIXED;
     * any other leaf stores the parent's category as its index. Plain-text leaves are never added.
     */
    public void collectParts(int categoryPreference, ArrayList<AbstractImapPart> list) {
        
        if(isMultipart()) {
            if(children != null) {
                Iterator<AbstractImapPart> iter = children.iterator();
                while(iter.hasNext()) {
                    AbstractImapPart part = iter.next();
                    if(part != null) {
                        part.collectParts(getFlags(), list);
                    }
                }
            } 
        } else if(!isPlainText()){
            if (shouldFetch(categoryPreference)) {
                setIndex(AttachmentType.MIXED);
            } else {
                setIndex(categoryPreference);
            }
            
            list.add(this);
        }
    }

    public abstract void setChildren(ArrayList<AbstractImapPart> list);
    public abstract int getSize();
    public abstract boolean isMultipart();
    public abstract boolean isPlainText();
    public abstract boolean shouldFetch(int flag);
}
