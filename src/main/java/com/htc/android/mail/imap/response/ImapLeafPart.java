/*
 * Represents one non-multipart body part with the fields parsed from its BODYSTRUCTURE entry. It
 * decides whether the part is inline text or something to fetch as an attachment. It also derives
 * a display file name and a charset from its parameters and disposition. Leaves have no children,
 * so setChildren does nothing.
 */
package com.htc.android.mail.imap.response;

import android.text.TextUtils;

import com.htc.android.mail.AddressParser;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.PatternProvider;

import java.util.ArrayList;

public class ImapLeafPart extends AbstractImapPart {

    private ImapParams params;
    private String contentId;
    private String encoding;
    private String description;
    private String md5;
    private ImapDisposition disposition;
    private String language;
    private ImapEnvelope envelope;

    public ImapLeafPart(String name) {
        super(name);
    }

    @Override
    public boolean isMultipart() {
        return false;
    }

    /**
     * It's a plain text, which should not be fetched.
     */
    @Override
    public boolean isPlainText() {
        // Example: text/html with no name parameter and an inline disposition without a filename
        // counts as text. The same part with filename "page.html" does not.
        return ("text".equals(getType())
                && ("html".equals(getSubtype()) || "plain".equals(getSubtype()))
                && TextUtils.isEmpty(getParam("name"))
        && (getDisposition() == null || TextUtils.isEmpty(getDisposition().getParam("filename"))));
    }
    
    @Override
    public boolean shouldFetch(int categoryPreference) {
        // Anything that is not plain text is fetched, except a part with a content id whose parent
        // category is RELATED; that part is left out.
        return !isPlainText() && (categoryPreference != AttachmentType.RELATED ||  TextUtils.isEmpty(getContentId()));
    }

    public String getParam(String key) {
        return (params == null) ? null : params.getValue(key);
    }

    public void setParams(ImapParams params) {
        this.params = params;
    }

    public String getContentId() {
        return contentId;
    }
    
    /**
     * Strips one pair of angle brackets, so "<part1>" becomes "part1". A null argument leaves the
     * earlier value in place.
     */
    public void setContentId(String aContentId) {
        if (aContentId != null) {
            this.contentId = (aContentId.length() >= 2 && aContentId.charAt(0) == '<'
                                            && aContentId.charAt(aContentId.length() - 1) == '>')? aContentId.substring(1, aContentId.length() - 1): aContentId;
        }
    }


    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getSize() {
        // Reports the -1 not-yet-set marker as 0.
        return (this.size == -1)? 0: this.size;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * A null string stores 0; a non-numeric string makes parseInt throw NumberFormatException.
     */
    public void setSize(String sizeStr) {
        if (sizeStr != null) {
            this.size = Integer.parseInt(sizeStr);

        } else {
            this.size = 0;
        }
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ImapDisposition getDisposition() {
        return disposition;
    }

    public void setDisposition(ImapDisposition disposition) {
        this.disposition = disposition;
    }

    public void setEnvelope(ImapEnvelope envelope) {
        this.envelope = envelope;
    }

    @Override
    public void setChildren(ArrayList<AbstractImapPart> list) {
        
    }
    
    /**
     * The name parameter is preferred over the disposition filename. When both exist and differ,
     * the disposition filename wins only if it matches the PatternProvider pattern with index 4
     * and the name parameter does not. The chosen string is MIME-decoded with the part's charset
     * parameter, or with the default charset when that parameter is absent.
     */
    public String getFileName() {
        String param = getParam("name");
        String disposition = "";
        String result = "";

        if (getDisposition() != null) {
            disposition = getDisposition().getParam("filename");
        }

        if (TextUtils.isEmpty(param)) {
            result = disposition;
        } else {
            if(param == null || param.equals(disposition)) {
                if (DebugFlags.debugLog) {
                    Logger.debug("ImapPart", "getFileName: fileName is null");
                }
                result = param;
            } else {
                // prefer the name parameter unless only the disposition file name matches the pattern
                if(PatternProvider.getInstance().getPattern(4).matcher(param).find() 
                    || TextUtils.isEmpty(disposition) 
                    || !PatternProvider.getInstance().getPattern(4).matcher(disposition).find()) { 
                    result = param;
                 } else {
                     result = disposition;
                 }
            }
        }

        // Example: a message/rfc822 part with no names and subject "Report" becomes "Report.msg";
        // an unnamed text/calendar part becomes "invite.vcs"; anything else becomes "noname".
        if (TextUtils.isEmpty(result)) {
            result = "noname";

            if ("message".equals(getType()) && "rfc822".equals(getSubtype())) {
                if (envelope != null) {
                    String subject = envelope.getSubject();
                    if (subject != null && subject.isEmpty() == false) {
                        result = subject + ".msg";
                    }
                }
            } else if ("text".equals(getType()) && "calendar".equals(getSubtype())) {
                result = "invite.vcs";
            }
        }
       
        String nameCharset = getParam("charset");
        if(TextUtils.isEmpty(nameCharset)) {
            nameCharset = DebugFlags.getDefaultCharset();
        }
       
        return AddressParser.MimeDecoder.decodeWithCharset(result, nameCharset);
    }
    
    /**
     * Returns the charset parameter MIME-decoded, trimmed and stripped of one pair of surrounding
     * double quotes, so "\"utf-8\"" becomes utf-8. Null or empty values come back unchanged.
     */
    public String getCharset() {
        String charset = getParam("charset");
        
        if (charset != null && !"".equals(charset)) {
            charset = AddressParser.MimeDecoder.decode(charset).trim();

            if (charset.length() >= 2 && charset.startsWith("\"") && charset.endsWith("\"")) {
                charset = charset.substring(1, charset.length() - 1);
            }
        }
        
        return charset;
    }
}
