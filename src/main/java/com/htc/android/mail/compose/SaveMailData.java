/*
 * Bundles a draft's body text, related inline-image data and attachment list, and estimates how
 * big they are: getTotalSize gives a plain sum, getBase64Size a larger figure for the encoded
 * message. Both walk the same three parts and count a null part as zero.
 */
package com.htc.android.mail.compose;

import com.htc.android.mail.Attachment;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.util.ArrayList;

public class SaveMailData {

    private static boolean debug = DebugFlags.debugLog;

    private RelatedInfoHelper imageData;
    private String text;
    private ArrayList<Attachment> attachments;

    /**
     * Keeps the given references as they are; any part may be null, and the size methods then
     * count it as zero.
     */
    public SaveMailData(String text, RelatedInfoHelper data, ArrayList<Attachment> attachments) {
        this.text = text;
        this.imageData = data;
        this.attachments = attachments;
    }

    public RelatedInfoHelper getImageData() {
        return this.imageData;
    }

    public String getText() {
        return this.text;
    }

    public ArrayList<Attachment> getAttachments() {
        return this.attachments;
    }

    /**
     * Adds the text's character count, the related size and each attachment's fileSize in int
     * arithmetic, then widens the sum to long on return.
     */
    public long getTotalSize() {
        int textSize = 0;
        int relatedSize = 0;
        int attSize = 0;

        if (text != null) {
            textSize = this.text.length();
        }
        if (imageData != null) {
            relatedSize = (int) imageData.getRelatedSize();
        }
        int att_cnt = attachments == null ? 0 : attachments.size();
        if (att_cnt > 0) {
            for (int j = 0; j < att_cnt; j++) {
                Attachment att = attachments.get(j);
                attSize += att.fileSize;
            }
        }

        int totalSize = textSize + relatedSize + attSize;
        if (DebugFlags.debugLog) {
            Logger.debug("SaveMailData", "totalSize:" + totalSize);
        }
        return totalSize;
    }

    public long getBase64Size() {
        long textSize = 0;
        long relatedSize = 0;
        long attSize = 0;

        if (text != null) {
            // Text counts two bytes per character here, where getTotalSize counts one per
            // character.
            textSize = this.text.length() * 2;
        }
        if (imageData != null) {
            relatedSize = imageData.getRelatedSize();
        }
        int att_cnt = attachments == null ? 0 : attachments.size();
        if (att_cnt > 0) {
            for (int j = 0; j < att_cnt; j++) {
                Attachment att = attachments.get(j);
                attSize += att.fileSize;
            }
        }
        long totalSize = textSize + relatedSize + attSize;
        if (totalSize != 0) {
            // Adds two bytes for each full 57 bytes, then scales by 4/3; for 570 text characters
            // and nothing else: 1140, plus 20*2 gives 1180, times 4/3 gives 1573 with integer
            // division.
            totalSize = totalSize + (totalSize / 57) * 2;
        }
        if (totalSize != 0) {
            totalSize = totalSize * 4 / 3;
        }
        if (DebugFlags.debugLog) {
            Logger.debug("SaveMailData", "totalBase64Size:" + totalSize);
        }
        return totalSize;
    }
}
