package com.htc.android.mail.server;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.BaseStone;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.IMap4Body;
import com.htc.android.mail.Imap4InfoObject;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.MailTextUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mime;
import com.htc.android.mail.R;
import com.htc.android.mail.Rfc2822;
import com.htc.android.mail.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class ImapServer extends Server{
    private Account mAccount;
    public static int ONETIME_ENCODE_SIZE = 30000;    
    private Context mContext;
    private String mInServer;
    private int mInPort;
    private int mUseSSLin;
    private AbsRequestController.MessageStatusMap mMessageStatusMap;
    private static final ByteString STR_OK = new ByteString("OK");
    private static final ByteString STR_NO = new ByteString("NO");
    
    private String mixBoundary;
    private String alterBoundary;
    private String relatedBoundary;
    private int mixedType;
    private int relatedType;

    /**
     * Compares numeric strings by their value; null sorts first.
     */
    class StringComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            if (str1 == null && str2 == null) return 0;
            if (str1 == null) return -1;  
            if (str2 == null) return 1;   
            // Equal strings return 0 early, so the numeric branch below only has to decide between
            // 1 and -1.
            if (str1.equals(str2))
                return 0;    

            // Both strings must parse as longs or NumberFormatException is thrown; comparing by
            // value orders "9" before "10", which a plain string compare would not.
            if(Long.valueOf(str1).longValue() > Long.valueOf(str2).longValue()){
                return 1;
            }else{
                return -1;
            }
        }
    }

       /**
     * Writes the message headers, its content and its attachments.
     */
    private void issueBody(StringBuilder mailbody, Cursor message, Cursor text, 
            Cursor html, Cursor attachments, Cursor relatedAttachments, long messageID) throws Exception {

        String from;
        String to;
        String cc;
        String subject;
        String msgIdInHeader;
        Long date;
        String fromEmail;

        // An empty message cursor writes nothing at all, not even headers.
        if (message.getCount() < 1 || !message.moveToFirst())
        {
            return;
        }
           to = message.getString(message.getColumnIndexOrThrow("_to"));
           cc = message.getString(message.getColumnIndexOrThrow("_cc"));
           from = message.getString(message.getColumnIndexOrThrow("_from"));
           fromEmail = message.getString(message.getColumnIndexOrThrow("_fromEmail"));
           date = message.getLong(message.getColumnIndexOrThrow("_date"));
           subject = message.getString(message.getColumnIndexOrThrow("_subject"));
           msgIdInHeader = message.getString(message.getColumnIndexOrThrow("_messageid"));

           if (from != null && Util.needEncode(from.getBytes("utf-8")))
            write("From: \"" + SmtpServer.rfc2047Base64Encode(from) + "\"" + " <" + fromEmail + ">");
           else
               write("From: \"" + SmtpServer.addEscape(from) + "\"" + " <" + fromEmail + ">");

           if (subject != null && Util.needEncode(subject.getBytes("utf-8")))
           {
                // The subject is sent as an RFC 2047 encoded word, e.g. "Héllo" becomes
                // "=?utf-8?B?SMOpbGxv?=".
                write("Subject:  =?utf-8?B?" + new String(Base64.encodeBase64(subject.getBytes("utf-8"))) + "?=");
           }
           else
                write(new StringBuilder().append("Subject: ").append(subject).toString());
            if (to != null && !to.equals("")) {
                write(new StringBuilder().append("To: ").append(to).toString());
                
            }
            
            if (cc != null && !cc.equals("")) {
                write("Cc: " + cc);
            }
            
            if(date != null) {
                write("Date: " + Util.getTimeWithTimeZone(date));
            }
            
            if (msgIdInHeader != null && !msgIdInHeader.equals("")) {
                write(new StringBuilder().append("Message-ID: <").append(msgIdInHeader).append(">")
                    .toString());
            }
            write("MIME-Version: 1.0");
            
            // ret collects mixedType and relatedType bits; a message with both kinds of attachment
            // nests related inside mixed.
            int ret = 0;
            if (attachments.getCount() > 0) {
                ret = ret | mixedType;
            }
            if (relatedAttachments.getCount() > 0) {
                ret = ret | relatedType;

            }

            
            // The multipart/alternative wrapper is used only when Mime.supportHTML is set.
            boolean alternative =  Mime.supportHTML;
            boolean related = (((ret & relatedType)!=0)?(true):(false));
            boolean mixed = (((ret & mixedType) != 0 )?(true):(false));

            issueContent(mailbody, messageID, message, text, html, attachments, relatedAttachments,
                    alternative, related, mixed);
    }

    private void issueContent(StringBuilder mailbody, Long messageID, Cursor message, Cursor text, Cursor html, Cursor attachments, 
            Cursor relatedAttachments, boolean alternative, boolean related, boolean mixed) throws Exception {

        // Boundaries are generated only while still empty, so values set earlier on this instance
        // are reused; BoundaryNum keeps the new ones distinct within a message.
        int BoundaryNum = 0;
        if (alternative && alterBoundary.equals("")) {
            alterBoundary = Util.GenBoundary(BoundaryNum++);
        }
        if (related && relatedBoundary.equals("")) {
            relatedBoundary = Util.GenBoundary(BoundaryNum++);
        }
        if (mixed && mixBoundary.equals("")) {
            mixBoundary = Util.GenBoundary(BoundaryNum++);
        }
        
        // The wrappers open outermost first, mixed then related then alternative, and close in
        // reverse order below so the parts nest correctly.
        if (mixed) {
            write("Content-Type: multipart/mixed;\r\n\tboundary=\"" + mixBoundary + "\"");
            write("");
            write("--" + mixBoundary);
        }
            
        if (related) {
            write("Content-Type: multipart/related;\r\n\tboundary=\"" + relatedBoundary + "\"");
            write("");
            write("--" + relatedBoundary);
        }
        if (alternative) {
            write("Content-Type: multipart/alternative;\r\n\tboundary=\"" + alterBoundary + "\"");
            write("");
            write("--" + alterBoundary);
        }
            // With no text row an empty line still follows the part headers, leaving an empty
            // part.
            if (text.getCount() > 0)// 1.have an text
            {
                if (text.moveToFirst()) {
                    String plain = text.getString(text
                            .getColumnIndexOrThrow("_text"));
                    loadBody(false, plain);
                } else {
                    write(""); // cursor can't move to first, but there is content to send
                }
            } else {
                write("");

            }

        if (alternative) {
            write("");
            write("--" + alterBoundary);
        }
        if (html.getCount() > 0)// 2.have an html
        {
            if (html.moveToFirst()) {
                String plain = html.getString(html
                        .getColumnIndexOrThrow("_text"));
                loadBody(true, plain);
            } else {
                write(""); // cursor can't move to first, but there is content to send
            }
        } else if(text.getCount() > 0 )// 3.only have an text
        {
            text.moveToFirst();
            String plain = MailTextUtils.htmlDecode(text.getString(text
                    .getColumnIndexOrThrow("_text")).replaceAll("\n",
                    "<br>"));
            loadBody(true, plain);
        } else {

            write("");
        }


        write("");
        // This closing delimiter is written even when alternative is false; alterBoundary must
        // then be non-null.
        write("--" + alterBoundary + "--");


        if (related) {

            GenRelatedAttachAndBound(relatedAttachments, relatedBoundary);
            write("");
            write("--" + relatedBoundary + "--");
            write("");
        }
        
        if (mixed) {
            String filename2;
            String filepath2;
            String mimetype2;
            
            // The cursor is rewound to before the first row so every attachment is visited,
            // whatever position an earlier pass left it at.
            attachments.moveToPosition(-1);
            while (attachments.moveToNext()) {
                filename2 = attachments.getString(attachments.getColumnIndexOrThrow("_filename"));
                filepath2 = attachments.getString(attachments.getColumnIndexOrThrow("_filepath"));
                mimetype2 = attachments.getString(attachments.getColumnIndexOrThrow("_mimetype"));
                File file = new File(filepath2);
                // Attachments whose file no longer exists are skipped without an error, and so is
                // their boundary line.
                if (file.exists()) {
                    write("");
                    write("--" + mixBoundary);
                    includeAttach(filepath2, filename2, mimetype2);
                }
            }
            write("");
            write("--" + mixBoundary + "--");
        }
    }
    
    private void loadBody (boolean isHtml, String body) throws Exception
    {
            // Bodies with bytes that need encoding go out as base64 UTF-8; otherwise they are sent
            // as 7bit text labelled ISO-8859-1.
            if (Util.needEncode(body.getBytes("utf-8"))) {

                if (isHtml)
                    write("Content-Type: text/html;\r\n\tcharset=utf-8");
                else
                    write("Content-Type: text/plain;\r\n\tcharset=utf-8");
                write("Content-Transfer-Encoding: base64");
                write("Content-Disposition: inline");
                write("");
                // Chunked base64 wraps lines at 76 characters so no output line exceeds mail line
                // length limits.
                write(new String(Base64.encodeBase64Chunked(body.getBytes("utf-8")), "ISO8859-1"));
            } else {
                if (isHtml)
                    write("Content-Type: text/html;\r\n\tcharset=ISO-8859-1");
                else
                    write("Content-Type: text/plain;\r\n\tcharset=ISO-8859-1");
                write("Content-Transfer-Encoding: 7bit");
                write("Content-Disposition: inline");
                write("");
                write(body);

            }
    }
        /**
     * build attachments.
     */
    private boolean includeAttach( String fileFullpath, String filename, String type)
    {

        File file = new File(fileFullpath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (Util.needEncode(filename.getBytes("utf-8"))) {
                write("Content-Type: " + type + ";\r\n\tname=\"" + SmtpServer.rfc2047Base64Encode(filename) + "\"");
            } else {
                write("Content-Type: " + type + ";\r\n\tname=\"" + filename + "\"");
            }
            write("Content-Transfer-Encoding: base64");
            if (Util.needEncode(filename.getBytes("utf-8"))) {
                write("Content-Disposition: attachment;\r\n\tfilename=\"" + SmtpServer.rfc2047Base64Encode(filename) + "\"");
            } else {
                write("Content-Disposition: attachment;\r\n\tfilename=\"" + filename + "\"");
            }
            write("");

            // The file is encoded in blocks of ONETIME_ENCODE_SIZE bytes so a large file is never
            // held in memory at once; 30000 is a multiple of 3, so each full block encodes without
            // base64 padding and the blocks join into one valid stream.
            int oneTimeSize = ONETIME_ENCODE_SIZE;
            byte[] tempBuffer = new byte[oneTimeSize];
            int readCount;
            int index = 0;
            while(true) {
                readCount = fis.read(tempBuffer, 0, oneTimeSize);
                if (readCount==-1) break;
                // read may return fewer bytes than asked, not only at end of file; a short read is
                // copied to an exact-size array so stale bytes from the previous block are not
                // encoded.
                if (readCount == oneTimeSize) {
                    write(Base64.encodeBase64Chunked(tempBuffer));
                }
                else {
                    byte[] tempBufferByHand = new byte[readCount];
                    System.arraycopy(tempBuffer, 0, tempBufferByHand, 0, readCount);
                    write(Base64.encodeBase64Chunked(tempBufferByHand));
                }
                index++;
            }
            return true;
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            Log.e("ImapServer", "catch io exception", ex);
            return false;
        } catch (OutOfMemoryError e) {
            Toast.makeText(mContext, mContext.getText(R.string.too_large_file), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Tags whether attachment is mixed
     */
    private int isIncludeAttachment(Long p_nMessageID) {
        Cursor cursor;
        int ret = 0;
        
        int includeMix           = mixedType;
        int includeRelative      = relatedType;
        
        // Only parts with a non-empty file name and path count as attachments.
        String where = String.format(
                "_message = '%d' AND _filename<>'' AND _filepath<>''",
                p_nMessageID);
        cursor = mContext.getContentResolver().query(MailProvider.sPartsURI,
                null, where, null, null);
        while (cursor.moveToNext()) {
        	if(cursor.getString(cursor.getColumnIndexOrThrow("_filename")).equals("")){
        		continue;
        	}
        	
        	
        	// Each part sets the mixed bit or the related bit according to its content type; parts
        	// of any other type add nothing.
        	if (cursor.getInt(cursor.getColumnIndexOrThrow("_contenttype")) == Rfc2822.CONTENTTYPE_MIXED) {
        	    ret |= includeMix;
        	}
        	else if (cursor.getInt(cursor.getColumnIndexOrThrow("_contenttype")) == Rfc2822.CONTENTTYPE_RELATED) {
        	    ret |= includeRelative;
        	}
        }
        cursor.close();
        return ret;
    }

    private void checkAccount() {
        // Any change to the account's incoming host, port or SSL mode closes the current
        // connection, so a later command reconnects with the new settings.
        if(mUseSSLin != mAccount.useSSLin || !mInServer.equals(mAccount.inServer) || mInPort != mAccount.inPort) {
            close();
        }
    }
    
    private int createMailbox(String mailbox)
    {
        // Result codes: 0 when the server answers OK, -1 for NO, -2 for any other reply, an empty
        // reply or an exception.
        int ret = -2;
        try {
            String msgID = this.getMSGID();
            issue(String.format("%s CREATE %s", msgID, mailbox));
            List<ByteString> rsp = readResponse(msgID);
            ret = processCreateMailbox(rsp);
        } catch (Exception e){
        }
        return ret;
    }

    private int processCreateMailbox(List<ByteString> rsp) {
        int count = rsp.size();
        // An empty response carries no status line, so it counts as an unknown result.
        if (count == 0) {
            return -2;
        }
        ByteString str = (ByteString) rsp.get(count - 1);
        String[] stringsLine = str.toString().split(" ");
        // The tagged reply's second word is the status, e.g. "A12 OK CREATE completed" splits to
        // ["A12", "OK", ...]; a one-word line would throw here, which createMailbox turns into -2.
        if (stringsLine[1].compareToIgnoreCase(STR_OK.toString()) == 0) {
            return 0;
        } else if (stringsLine[1].compareToIgnoreCase(STR_NO.toString()) == 0) {
            return -1;
        }
        return -2;
    }

    /* rsp 簡化省略不需要的字串讓處理速度加快 以判斷是否存在id
     * ex:
     *   filter是 * 2 EXISTS
     * 2 EXISTS
     * 2 FETCH (UID 3017)
     * 2 FETCH (FLAGS (\Seen))
     * 2 FETCH (BODY[HEADER.FIELDS ("FROM" "TO" "CC" "BCC" "SUBJECT" "DATE" "MESSAGE-ID" "REFERENCES" "IN-REPLY-TO" "CONTENT-TYPE" "DISPOSITION-NOTIFICATION-TO" )] {840}
     * 3 OK FETCH completed
     *
     */
    private List<ByteString> clearList(String msgID, String Imap4Command, List<ByteString> rsp) {
        String tmproom ;
        for(int i = 0 ; i < rsp.size()-1 ; i++){
            // The prefix is rebuilt each pass although msgID and Imap4Command never change inside
            // the loop.
            tmproom = "* "+msgID +" " +Imap4Command;
            // Matching lines are removed in place, so the caller's list is changed as well as
            // returned.
            if(rsp.get(i).toString().trim().startsWith(tmproom)){
                // After a removal the next element shifts into slot i, so i is stepped back to
                // examine it; the last element, the tagged completion line, is never checked or
                // removed.
                rsp.remove(i);
                i--;
            }
        }
        return rsp;
    }

    /**
     * Size-limit options 1 and 2 prefer the plain text part and fall back to HTML; every other
     * option prefers HTML and falls back to plain.
     */
    private Imap4InfoObject getBodyInfoBySizeLimit(Account account,IMap4Body body){
        Imap4InfoObject bodyInfo = null;

        if (mAccount.sizeLimitIndex == 1
                || mAccount.sizeLimitIndex == 2) {
            bodyInfo = body.getTextHtmlIndex("text", "plain");
            if (bodyInfo == null) {
                bodyInfo = body.getTextHtmlIndex("text", "html");
            }
        }else {
            bodyInfo = body.getTextHtmlIndex("text", "html");
            if (bodyInfo == null) {
                bodyInfo = body.getTextHtmlIndex("text", "plain");
            }
        }
        return bodyInfo;
    }


    /**
     * The result has key "subject" for the subject without its reply or forward prefix and key
     * "prefix" for the prefix; the prefix stays empty when TrimReFwd gives -1 or the subject is
     * null.
     */
    private Bundle separateSubject(String strTemp) {
        String mSubjType    = "";
        int nTrim           = BaseStone.TrimReFwd(strTemp);
        if (strTemp == null)
            ;
        else if (nTrim != -1) {
            mSubjType   = strTemp.substring(0,nTrim);
            strTemp     = strTemp.substring(nTrim, strTemp.length());
        }
        Bundle b = new Bundle();
        b.putString("subject", strTemp);
        b.putString("prefix", mSubjType); 
        return b;
    }


    @Override
    public
    void setContext(Context context) {mContext = context;}
    @Override
    public
    void setAccount(Account account) {mAccount = account;}
    @Override
    public
	void setMessageStatusMap(AbsRequestController.MessageStatusMap map) {
        mMessageStatusMap = map;
    }
    private void GenRelatedAttachAndBound(Cursor attachments,
            String relatedBoundary) throws Exception{


        String filename;
        String filepath;
        String mimetype;
        String cid;
        
        attachments.moveToPosition(-1);
        while (attachments.moveToNext())
            {
            filename = attachments.getString(attachments.getColumnIndexOrThrow("_filename"));
            filepath = attachments.getString(attachments.getColumnIndexOrThrow("_filepath"));
            mimetype = attachments.getString(attachments.getColumnIndexOrThrow("_mimetype"));
            cid = attachments.getString(attachments.getColumnIndexOrThrow("_cid"));
            // Rows without a path, name or MIME type are skipped, since each is needed to write
            // the part headers.
            if(filepath==null||filename==null||mimetype==null) continue;
            File file = new File(filepath);
            if (file.exists() || file.canRead()) {


                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                try {


                    // Each related part opens with its own boundary line; the closing delimiter is
                    // written by the caller.
                    write("--"+relatedBoundary);


                    if (Util.needEncode(filename.getBytes("utf-8"))) {

                        write("Content-Type: " + mimetype + ";\r\n\tname=" + "\"" + SmtpServer.rfc2047Base64Encode(filename) + "\"");
                    } else {
                        write("Content-Type: " + mimetype + ";\r\n\tname=" + "\"" + filename + "\"");
                    }
                    if (Util.needEncode(filename.getBytes("utf-8"))) {
                        write("Content-Disposition: inline;\r\n\tfilename=" + "\"" + SmtpServer.rfc2047Base64Encode(filename) + "\"");
                    } else {
                        write("Content-Disposition: inline;\r\n\tfilename=" + "\"" + filename + "\"");
                    }

                    // The Content-ID lets the HTML body refer to this inline part by its cid.
                    if (cid!=null)
                        write("Content-ID: "+"<"+cid+">");
                    write("Content-Transfer-Encoding: base64");
                    write("");

                    int oneTimeSize = ONETIME_ENCODE_SIZE;
                    byte[] tempBuffer = new byte[oneTimeSize];
                    int readCount = 0;
                    int index = 0;
                    while(true) {
                        readCount = fis.read(tempBuffer, 0, oneTimeSize);
                        
                        if (readCount == -1) {
                            break;
                        }
                        
                        if (readCount == oneTimeSize) {
                            write(Base64.encodeBase64Chunked(tempBuffer));
                        }
                        else {
                            byte[] tempBufferByHand = new byte[readCount];
                            System.arraycopy(tempBuffer, 0, tempBufferByHand, 0, readCount);
                            write(Base64.encodeBase64Chunked(tempBufferByHand));
                        }
                        index++;
                    }


                } catch (java.io.IOException ex) {
                    ex.printStackTrace();
                    Log.e("ImapServer", "catch io exception", ex);
                    continue;
                } catch (OutOfMemoryError e) {
                    Toast.makeText(mContext, mContext.getText(R.string.too_large_file), Toast.LENGTH_LONG).show();
                    throw new OutOfMemoryError();
                }

            }
        }
    }
    private long updateMailboxToDb(Mailbox currentMailBox) {

        long mailboxId = 0;
        String where = String.format(
                "_account = '%d' AND _undecodename = ? AND _serverfolder = '%s'",
                mAccount.id, ((currentMailBox.isServerFolder == true)? 1 : 0) );
        Cursor cursor = mContext.getContentResolver().query(MailProvider.sMailBoxURI,
                new String[]{"_id"}, where, new String[]{String.valueOf(currentMailBox.unDecodeName)}, null);
        if (cursor != null) {
            // If several rows match, the last one's id is kept.
            while (cursor.moveToNext()) {
                mailboxId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }

        // No match, shown by id 0, inserts a new mailbox row and returns its new id.
        if (0 == mailboxId) {
            ContentValues values = new ContentValues();
            values.put("_undecodename", currentMailBox.unDecodeName);
            values.put("_decodename", currentMailBox.decodeName);
            values.put("_shortname", currentMailBox.shortName);
            values.put("_serverfolder", ((currentMailBox.isServerFolder == true) ? 1 : 0));
            values.put("_account", mAccount.id);
            values.put("_noselect", currentMailBox.mNoSelect);
            values.put("_haschild", currentMailBox.mHasChild);
            // A mailbox with no parent is stored with parent id 0.
            if(currentMailBox.parentId == null){
                values.put("_parentId",0);
            }else {
                values.put("_parentId", currentMailBox.parentId);
            }
            
            Uri mailBoxUri = mContext.getContentResolver().insert(
                    MailProvider.sMailBoxURI, values);
            mailboxId = ContentUris.parseId(mailBoxUri);
        }
        
        return mailboxId;
    }

}
