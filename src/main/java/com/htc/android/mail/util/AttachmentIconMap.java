/*
 * Maps attachment file names to icon drawable ids by looking up the file extension in a fixed
 * table that is filled once when the class loads. getIconForExtension passes the name to
 * MailUtils.getExtension, reads the table, and falls back to the generic other icon for a null
 * name or for an extension the table lacks. The table is static and shared by all callers, and
 * lookups only read it.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.R;
import com.htc.android.mail.MailUtils;

import java.util.HashMap;

public class AttachmentIconMap {

    private static boolean logEnabled = DebugFlags.DEBUG;

    /**
     * Extension to drawable id table. HashMap keys compare case-sensitively, so an extension that
     * differs in case from these lowercase keys misses and gets the other icon.
     */
    static HashMap<String,Integer> extensionIconMap = new HashMap();

    static {
        // Many extensions share one category icon: picture, audio and video formats each point at
        // a single drawable, and office formats are grouped by document, spreadsheet and
        // presentation. Adding a new extension needs only one put with the right category id.
        extensionIconMap.put("jpg", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("jpe", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("jpeg", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("png", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("bmp", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("gif", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("tif", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("tiff", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("wbmp", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("webp", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("mpo", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("jps", Integer.valueOf(R.drawable.icon_category_pic));
        extensionIconMap.put("mp3", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("wav", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("m4a", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("mp3", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("mid", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("midi", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("kar", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("amr", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("ogg", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("imy", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("wma", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("aac", Integer.valueOf(R.drawable.icon_category_audio));
        extensionIconMap.put("mp4", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("3gp", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("wmv", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("avi", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("3gpp", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("3g2", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("mpe", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("mpeg", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("mpg", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("mov", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("qt", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("asf", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("wmv", Integer.valueOf(R.drawable.icon_category_video));
        extensionIconMap.put("pdf", Integer.valueOf(R.drawable.icon_category_pdf));
        extensionIconMap.put("doc", Integer.valueOf(R.drawable.icon_category_doc));
        extensionIconMap.put("xls", Integer.valueOf(R.drawable.icon_category_xls));
        extensionIconMap.put("ppt", Integer.valueOf(R.drawable.icon_category_ppt));
        extensionIconMap.put("docx", Integer.valueOf(R.drawable.icon_category_doc));
        extensionIconMap.put("xlsx", Integer.valueOf(R.drawable.icon_category_xls));
        extensionIconMap.put("pptx", Integer.valueOf(R.drawable.icon_category_ppt));
        extensionIconMap.put("docm", Integer.valueOf(R.drawable.icon_category_doc));
        extensionIconMap.put("xlsm", Integer.valueOf(R.drawable.icon_category_xls));
        extensionIconMap.put("pptm", Integer.valueOf(R.drawable.icon_category_ppt));
        extensionIconMap.put("pps", Integer.valueOf(R.drawable.icon_category_ppt));
        // Plain text gets the generic other icon, which is the same id the lookup uses as its
        // fallback.
        extensionIconMap.put("txt", Integer.valueOf(R.drawable.icon_category_other));
        // Comma-separated files are grouped with spreadsheets rather than given an icon of their
        // own.
        extensionIconMap.put("csv", Integer.valueOf(R.drawable.icon_category_xls));
        extensionIconMap.put("zip", Integer.valueOf(R.drawable.icon_category_compress));
        extensionIconMap.put("eml", Integer.valueOf(R.drawable.icon_category_mail));
        extensionIconMap.put("vcf", Integer.valueOf(R.drawable.icon_category_vcf));
        extensionIconMap.put("vcs", Integer.valueOf(R.drawable.icon_category_vcs));
    }

    /**
     * Returns an icon id for every name. Example: "notes.txt" finds the txt entry, which holds
     * icon_category_other, and a name whose extension is not listed ends at the same icon through
     * the fallback.
     */
    public static int getIconForExtension(String fileName) {
        Integer iconId = null;
        // A null name skips getExtension entirely and takes the fallback icon.
        if (fileName == null) {
            iconId = Integer.valueOf(R.drawable.icon_category_other);
        } else {
            String extension = MailUtils.getExtension(fileName);
            iconId = extensionIconMap.get(extension);
            // A table miss lands here, including whatever getExtension returns for a name without
            // an extension.
            if (iconId == null) {
                iconId = Integer.valueOf(R.drawable.icon_category_other);
            }
        }
        // iconId is set on both branches before this unboxing, so it is never null here.
        return iconId.intValue();
    }
}
