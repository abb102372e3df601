/*
 * A multipart node of the body structure. Its type is fixed to multipart, its subtype sets the
 * category its children are judged against, and its size and fetch decision are worked out from
 * its children.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.AttachmentType;

import java.util.ArrayList;
import java.util.Iterator;

public class ImapMultipart extends AbstractImapPart {

    public ImapMultipart(String name) {
        super(name);
        // Calls the parent's setter directly, because this class's own setType override throws on
        // every call.
        super.setType("multipart");
    }

    @Override
    public void setType(String type) {
        throw new Error("Can't change content type, this is a multipart");
    }

    @Override
    public void setSubtype(String subtype) {
        super.setSubtype(subtype);
        // Maps the subtype, ignoring case, to MIXED, RELATED or ALTERNATIVE; report, signed and
        // any other subtype become OTHER.
        if("mixed".equalsIgnoreCase(subtype)) {
            flags = AttachmentType.MIXED;
            
        } else if("related".equalsIgnoreCase(subtype)) {
            flags = AttachmentType.RELATED;
            
        } else if("alternative".equalsIgnoreCase(subtype)) {
            flags = AttachmentType.ALTERNATIVE;
            
        } else {
            flags = AttachmentType.OTHER;
        }
    }

    @Override
    public void setChildren(ArrayList<AbstractImapPart> children) {
        this.children =  children;
    }

    @Override
    public int getSize() {

        // Sums the child sizes once and caches the total in size, so children attached after the
        // first call are not counted. No children gives 0; children of 1000 and 2000 give 3000.
        if (size == -1) {
            size = 0;

            if (children != null) {
                Iterator<AbstractImapPart> iter = children.iterator();
                while (iter.hasNext()) {
                    AbstractImapPart part = iter.next();
                    if (part != null) {
                        size += part.getSize();
                    }
                }
            } 
        }

        return size;
    }

    @Override
    public boolean isMultipart() {
        return true;
    }

    @Override
    public boolean isPlainText() {
        return false;
    }

    @Override
    public boolean shouldFetch(int flag) {
        // The incoming flag is ignored. Each child is tested against this node's own category, and
        // the loop stops at the first child that needs fetching; a null child list gives false.
        boolean shouldFetch = false;
        if(children != null) {
            Iterator<AbstractImapPart> iter = children.iterator();
            while(iter.hasNext()) {
                AbstractImapPart part = iter.next();
                if(part != null) {
                    if(part.shouldFetch(flags)) {
                        shouldFetch = true;
                        break;
                    }
                }
            }
        }
        return shouldFetch;
    }
}
