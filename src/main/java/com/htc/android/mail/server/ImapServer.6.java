package com.htc.android.mail.server;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import com.htc.android.mail.Account;
import com.htc.android.mail.BaseStone;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.DateParser;
import com.htc.android.mail.Headers;
import com.htc.android.mail.MailCommon;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Regex;
import com.htc.android.mail.Rfc2822;
import com.htc.android.mail.Util;
import com.htc.android.mail.ll;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class ImapServer extends Server {
    private static final ByteString STR_OK           = new ByteString("OK");
    private static final ByteString STR_STAR         = new ByteString("*");
    private Account mAccount;
    private Mailbox mMailbox;
    private int     mUnreadSize;
    private boolean mIsNotSupportSearch;
    private long    mBeginningTimeMillis;
    private Uri     mSummariesUri;

   class StringComparator implements Comparator<String> {
       public int compare(String str1, String str2) {
           // Nulls sort first; two equal strings compare as 0; any other pair is ordered by
           // numeric value, so "9" sorts before "10". A non-numeric, non-null string throws
           // NumberFormatException.
           return str1==null && str2==null ? 0 : str1==null ? -1 : str2==null ? 1
                   : str1.equals(str2) ? 0
                   : (Long.valueOf(str1)>Long.valueOf(str2) ? 1 : -1);
       }
   }

    private List<MailMessage> processFetchHeader(List<ByteString> list) throws IOException {
        int size = list.size();
        List<MailMessage> out;
        mUnreadSize = 0;

        if (size == 0) {
            out= null;
        } else {
            ByteString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            // The last line is the tagged completion, "tag OK ...". Anything but OK in the second
            // token, or a line with fewer than two tokens, makes the whole fetch yield null
            // instead of an empty list.
            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                out= null;
            } else  {
                List<ByteString> listBS     = new ArrayList<ByteString>();
                String nowUid               = "";
                int nowSize                 = 0;
                boolean readFlag            = false;
                String internaldate         = "";
                Calendar indate             = Calendar.getInstance();
                List<MailMessage> metas     = new ArrayList<MailMessage>();
                String from;
                String fromEmail;
                String to;
                String cc;
                String subject;
                Calendar date;
                String messageid;
                String references;
                String contentType;
                int importance;
                String group;
                ContentValues values;
                // The last line is the tagged status and is never parsed as message data. The loop
                // also stops early when isStop() turns true, and the summaries inserted so far
                // stay in the provider.
                for (int i = 0; i < size - 1 && !isStop(); i++) {
                    ByteString line = list.get(i);

                    // An untagged "* n FETCH (...)" line opens a new message. Its UID, size, flags
                    // and internal date are taken here, and the header lines that follow are
                    // buffered in listBS.
                    if (line.startsWith(STR_STAR)) {
                        String[] splitStr = line.toString().trim().split(" ", 4);
                        if (splitStr.length >= 4 && "FETCH".equals(splitStr[2])) {
                            listBS.clear();
                            Matcher m = Regex.MAIL_STATUS_HEADER.matcher(line.toString());
                            boolean found = m.find();
                            if (found) {
                                String match = m.group(1);
                                ArrayList<String> pairs = new ArrayList<String>();
                                pairs = Util.parsePairString(match);
                                //UID
                                if (Util.getValueString(pairs, "UID") != null)
                                    nowUid = Util.getValueString(pairs, "UID");
                                //SIZE
                                if (Util.getValueString(pairs, "RFC822.SIZE") != null)
                                    nowSize = Integer.valueOf(Util.getValueString(pairs, "RFC822.SIZE"));
                                //FLAGS
                                if (Util.getValueString(pairs, "FLAGS") != null
                                        && Util.getValueString(pairs, "FLAGS").contains("\\Seen"))
                                    readFlag = true;
                                //INTERNALDATE
                                if (Util.getValueString(pairs, "INTERNALDATE") != null)
                                    internaldate = Util.getValueString(pairs, "INTERNALDATE");
                                // This parses whatever internaldate holds, so a FETCH line without
                                // INTERNALDATE reuses the previous message's value, because
                                // internaldate is never reset between messages.
                                indate = DateParser.parse(internaldate.trim());
                                // The result is discarded. The call only throws
                                // NumberFormatException when group 2 is not numeric, and that
                                // aborts the whole fetch.
                                Integer.valueOf(m.group(2));
                            }
                        }
                       continue;
                    }
                    String str = line.toString().trim();
                    // A line is header text unless it is a bare ")" or ends with ")" and carries
                    // FETCH attributes. Either of those closes the current message, and the
                    // attributes may then come after the header literal instead of on the "*"
                    // line.
                    if (str == null || !(str.equals(")") || (str.endsWith(")") && (str.contains("FLAGS") || str.contains("UID") || str.contains("RFC822.SIZE"))))) {
                        listBS.add(line);
                    } else {

                        // A bare ")" has length 1 and carries no attributes, so the values from
                        // the opening "*" line stand.
                        if (str.length() > 1) {
                            Matcher m = Regex.MAIL_STATUS_END.matcher(line.toString());
                            boolean found = m.find();
                            if (found) {
                                String match = m.group(1);
                                ArrayList<String> pairs = new ArrayList<String>();
                                pairs = Util.parsePairString(match);
                                //UID
                                if (Util.getValueString(pairs, "UID") != null)
                                    nowUid = Util.getValueString(pairs, "UID");
                                //SIZE
                                if (Util.getValueString(pairs, "RFC822.SIZE") != null)
                                    nowSize = Integer.valueOf(Util.getValueString(pairs, "RFC822.SIZE"));
                                //FLAGS
                                if (Util.getValueString(pairs, "FLAGS") != null
                                        && Util.getValueString(pairs, "FLAGS").contains("\\Seen"))
                                    readFlag = true;
                                //INTERNALDATE
                                if (Util.getValueString(pairs, "INTERNALDATE") != null)
                                    internaldate = Util.getValueString(pairs, "INTERNALDATE");
                                indate = DateParser.parse(internaldate.trim());
                            }
                        }

                        // Continuation lines are joined first, so Headers.extract sees one entry
                        // for each header field. The return value marks where the header block
                        // ends.
                        int headerBreak = Util.unfoldLines((ArrayList<ByteString>) listBS, true);
                        HashMap<String, String> headers = new HashMap<String, String>(headerBreak);

                        Headers.extract((ArrayList<ByteString>) listBS, headerBreak, headers);
                        from = headers.get("from");
                        fromEmail = headers.get("fromEmail");
                        to = headers.get("to");
                        cc = headers.get("cc");
                        subject = headers.get("subject");
                        date = DateParser.parse(headers.get("date"));
                        contentType = headers.get("content-type");
                        messageid = headers.get("message-id");
                        importance = MailCommon.getImportanceValue(headers.get("importance"));
                        references = headers.get("references");
                        long[] nPsuedoGroupId = new long[1];
                        if (messageid != null) {
                            // Angle brackets are stripped, so "<abc@host>" is stored as
                            // "abc@host".
                            messageid = messageid.trim().replaceAll("<", "");
                            messageid = messageid.replaceAll(">", "");
                        }

                        IContentProvider cp = MailProvider.instance();
                        long thisMessageId = 0;
                        Cursor c = null;
                        try {
                           	Bundle tmpbundle = separateSubject(subject);
                           	subject = tmpbundle.getString("subject");
                       		String mSubjType = tmpbundle.getString("prefix");

                            if (date == null)
                                date = Calendar.getInstance();

                            // INTERNALDATE can be missing or unparsable. Falling back to the Date
                            // header keeps _internaldate non-null, and the same value is used by
                            // the day-window check below.
                            if (indate == null) indate = date;//preventing null INTERNALDATE

                            // Skip mails older than the fetch-days window when the server cannot search by date
                            if (mAccount.fetchMailType == 1 && mIsNotSupportSearch
                                    && mBeginningTimeMillis>Long.valueOf(indate.getTimeInMillis())) {
                                // This continue skips the listBS.clear() and the flag resets at
                                // the end of this branch. readFlag stays set and the buffered
                                // header lines carry into the next message.
                                continue;
                            }

                            group = BaseStone.getGroupID(from, to, subject, cc, null, references, nPsuedoGroupId);

                            values = new ContentValues();
                            values.put("_account", mAccount.id);
                            // This assumes the from header is present. If it is missing, from is
                            // null and equals() throws.
                            values.put("_from", from.equals("") ? null : from);
                            values.put("_fromEmail", fromEmail);
                            values.put("_to", to);
                            values.put("_cc", cc);
                            values.put("_subject", subject);
                            values.put("_subjtype", mSubjType);
                            values.put("_importance", importance);
                            values.put("_date", date.getTimeInMillis());
                            values.put("_internaldate", indate.getTimeInMillis());
                            values.put("_read", readFlag ? 1 : 0);
                            // Sizes and progress counters start at 0 for a header-only summary.
                            // Later body and part downloads fill them in.
                            values.put("_readsize", 0);
                            values.put("_readtotalsize", 0);
                            values.put("_downloadtotalsize", 0);
                            values.put("_messagesize", 0);
                            values.put("_incAttachment", 0);
                            values.put("_uid", nowUid);
                            values.put("_messageid", messageid);
                            values.put("_references", references);
                            values.put("_group", group);
                            values.put("_groupPseudo", nPsuedoGroupId[0]);
                            values.put("_mailboxId", mMailbox.id);
                            values.put("_done", 0);

                            // On RemoteException the row is not counted as unread, and the meta is
                            // still added with id 0.
                            try {
                                Uri uri = cp.insert(mSummariesUri, values);
                                thisMessageId = ContentUris.parseId(uri);
                                if (!readFlag) mUnreadSize++;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            MailMessage meta = new MailMessage(thisMessageId, nowUid, null);
                            metas.add(meta);

                        } finally {
                            if (c!=null && !c.isClosed()) c.close();
                        }
                        listBS.clear();
                        // These are reset so the next message does not inherit the Seen flag or
                        // the UID. internaldate is not reset here.
                        readFlag = false;
                        nowUid = "";
                        nowSize = 0;
                    }

                }//end for
                out= metas;
            }// end if
        }
        
        return out;
    }//end processFetchHeader

    private List<String> getUidList(List<MailMessage> metas) {
        List<String> uids = new ArrayList<String>();
        int size = metas.size();
        for (int i = 0; i < size; ++i) {
            MailMessage meta = metas.get(i);
            if (meta.uid != null) {
                uids.add(meta.uid);
            }
        }
        return uids;
    }
    
    private List<String> getMessageIdList(List<MailMessage> metas) {
        List<String> mids = new ArrayList<String>();
        int size = metas.size();
        for (int i = 0; i < size; ++i) {
            MailMessage meta = metas.get(i);
            if (meta.id != -1) {
                mids.add(String.valueOf(meta.id));
            }
        }
        return mids;
    }

    private final String combine(List<String> tokens, String seperator, boolean escape) {
        String out;
        final StringBuilder fetchStr = new StringBuilder();
        // Null entries are skipped with no separator. A null first entry leaves the output
        // starting with the separator, e.g. [null,"5","7"] with "," gives ",5,7".
        if (tokens.size() <= 0) {
        	out= "";
        } else {
            if (tokens.size() > 0) {
                String value = tokens.get(0);
                if (value != null ) {
                    fetchStr.append(escape ? DatabaseUtils.sqlEscapeString(tokens.get(0)) : tokens.get(0));
                }
            }
            for (int i = 1; i < tokens.size(); i++) {
                String value = tokens.get(i);
                if (value != null ) {
                    fetchStr.append(seperator);
                    if (escape) {
                        fetchStr.append(DatabaseUtils.sqlEscapeString(tokens.get(i)));
                    } else {
                        fetchStr.append(tokens.get(i));
                    }
                }
            }
            out= fetchStr.toString();
        }
        
        return out;
    }	//end combine

    /**
     * This joins at most amount entries starting at offset, clamped to the list end. For 10
     * tokens, offset 8 and amount 5, it joins indices 8 and 9.
     */
    private final String combine(List<String> tokens, String seperator, boolean escape, int offset, int amount) {
    	String out;
        
        final StringBuilder fetchStr = new StringBuilder();
        if (tokens.size() <= 0) {
        	out= "";
        } else if (offset >= tokens.size()) {
        	out= "";
        } else {
        	
	        if (tokens.get(offset) != null ) {
	        	fetchStr.append(escape ? DatabaseUtils.sqlEscapeString(tokens.get(offset)) : tokens.get(offset));
	        }
	        
	        int mEnd = (offset+amount); 
	        mEnd = mEnd>tokens.size() ? tokens.size() : mEnd; 
	        for (int i = offset + 1; i < mEnd; i++) {
                if (tokens.get(i) != null ) {
                	fetchStr.append(seperator);
	            	if (escape) {
	            		fetchStr.append(DatabaseUtils.sqlEscapeString(tokens.get(i)));
	            	} else {
	            		fetchStr.append(tokens.get(i));
	            	}
            	}
	        }//end for
	        out= fetchStr.toString();
        }
        
        return out;
	}	//end combine
    
    private List<String> searchNotDeletedMail(Mailbox mailbox, boolean fetchAll) throws Exception {
        // SELECT is only issued when the wanted mailbox differs, by undecoded name, from the one
        // already selected on this connection.
        if (mMailbox == null || !mailbox.unDecodeName.equals(mMailbox.unDecodeName)) {
            selectMailbox(mailbox);
        }
        String tag = getMSGID();
        issue(String.format("%s UID SEARCH UID 1:* NOT DELETED", tag));
        List<ByteString> list = readResponse(tag);
       
        List<String> notDeletedMail = processSEARCHNOTDELETED(list);
        
        return notDeletedMail;
    }
    
    /**
     * Search mail function only used by last fetch days.
     * In fact, it is used to get not deleted mail.
     */
    private Map<String, Byte> searchNotDeletedMailByDate(Mailbox mailbox) throws Exception {
        if (mMailbox == null || !mailbox.unDecodeName.equals(mMailbox.unDecodeName)) {
            selectMailbox(mailbox);
        }
        Calendar cal = Calendar.getInstance();
        
        String tag = getMSGID();
        {
            mIsNotSupportSearch = false;
            // fetchMailDays times 86400 times 1000 gives the window start. For example, 7 days is
            // 604,800,000 ms before now. The multiplication is done in long arithmetic, so a large
            // day count does not overflow int.
            mBeginningTimeMillis= System.currentTimeMillis()-86400L*mAccount.fetchMailDays*1000L;
            // A value of -1 means no day limit. mBeginningTimeMillis is still computed from it and
            // lands one day in the future.
            if (mAccount.fetchMailDays != -1) {
                cal.setTimeInMillis(mBeginningTimeMillis);
                Date sinceDate = cal.getTime();

                // IMAP SINCE takes a date such as "5-Mar-2020" with English month names, whatever
                // the device locale is. The server compares by date only, with the time ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
                String sinceDateStr = sdf.format(sinceDate);
                
                issue(String.format("%s UID SEARCH SINCE %s NOT DELETED", tag, sinceDateStr));
            } else {
                /** It only gets all not deleted mails. **/
                issue(String.format("%s UID SEARCH 1:* NOT DELETED", tag));
            }//end if-else
            
        }
        List<ByteString> list = readResponse(tag);
        
        /** Check if the IMAP server supports search command. **/
        if (list == null) mIsNotSupportSearch = true;
        else if (list.size() == 0) mIsNotSupportSearch = true;
        else {
            ByteString lastLine = list.get(list.size() - 1);
            String[] token = lastLine.toString().split(" ");
            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) mIsNotSupportSearch = true;
        }
                
        /** Un-support search command.   **/
        if (mIsNotSupportSearch) {
            tag = getMSGID();
            
            /** Check the earliest internal date of mails from this mailbox in DB.   **/
            long minInternalDate = getMinInternalDate();
            // When every stored mail for this mailbox is newer than the window start, all
            // undeleted UIDs are requested. Otherwise the search starts from the smallest stored
            // UID, to limit the reply size. An empty mailbox gives min 0 and goes to the else
            // branch.
            if (minInternalDate>mBeginningTimeMillis) { /** UID SEARCH 1:* NOT DELETED */
                issue(String.format("%s UID SEARCH 1:* NOT DELETED", tag));
            } else { /** UID SEARCH {minUid}:* NOT DELETED */
                String minUid = getMinUid();
                issue(String.format("%s UID SEARCH %s:* NOT DELETED", tag, minUid));
            }
            
            list = readResponse(tag);
        }
        // If the fallback reply is also empty, processSearchNotDeletedByDate returns null. A null
        // list would throw NumberFormatException inside list.size().
        Map<String, Byte> notDeletedMailMap = processSearchNotDeletedByDate(list);
        return notDeletedMailMap;
    }
    
    private String getMinUid() {
        String minUid = "1";
        
        Cursor c = null;
        try {
            // The ids are formatted with %d, so the quoted values are numeric and no escaping is
            // needed.
            String where = String.format("_account = '%d' AND _mailboxId = '%d'", 
                    mAccount.id, mMailbox.id);
            c = MailProvider.instance().query(
                    MailProvider.sMessagesURI, 
                    new String[] {"min(abs(_uid)) as minUid"}, 
                    where, 
                    null, 
                    null);
            if (c != null && c.moveToNext()) {
                long uid = c.getLong(c.getColumnIndexOrThrow("minUid"));
                //defense programming.
                if (uid == 0) uid = 1;
                minUid = String.valueOf(uid);
            }
            
        } catch (RemoteException e) {
            ll.i("ImapServer", "catch RemoteException", e);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
                c = null;
            }
        }
        
        return minUid;
    }
    
    private long getMinInternalDate() {
        long minDate = 0;
        
        Cursor c = null;
        try {
            String where = String.format("_account = '%d' AND _mailboxId = '%d'", 
                    mAccount.id, mMailbox.id);
            c = MailProvider.instance().query(
                    MailProvider.sMessagesURI, 
                    new String[] {"min(_internaldate) as minDate"}, 
                    where, 
                    null, 
                    null);
            if (c != null) {
                if (c.moveToNext()) {
                    // With no rows, min() is NULL and getLong returns 0, so an empty mailbox
                    // reports 0.
                    minDate = c.getLong(c.getColumnIndexOrThrow("minDate"));
                }
                c.close();
                c = null;
            }
            
        } catch (RemoteException e) {
            ll.i("ImapServer", "catch RemoteException", e);
            
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        return minDate;
    }
    
    private Map<String, Byte> processSearchNotDeletedByDate(List<ByteString> list) {
        int size = list.size();
        
        final Map<String, Byte> notDeletedMailMap;
        if (size == 0) {
            notDeletedMailMap= null;
        } else {
            ByteString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                 // A failed search clears the stored last UID.
                 updateLastUid("");
                 notDeletedMailMap= null;
            } else {
                notDeletedMailMap = new HashMap<String, Byte>();
                
                Byte one = new Byte((byte) 1);
                for (int i = 0; i < size - 1; i++) {
                    ByteString line = list.get(i);
                    String[] uids = line.toString().trim().split(" ", 3);

                    // Only untagged "* SEARCH uid uid ..." lines carry UIDs. Other untagged lines,
                    // such as EXISTS, are ignored.
                    if (uids.length >= 3 && "SEARCH".equals(uids[1])) {
                        token = uids[2].split(" ");
                        if (token.length > 0) {
                            for (int j = 0; j < token.length; j+=1) {
                                // This map is used only as a set of UIDs; the Byte value is always
                                // 1. Duplicate UIDs collapse into one entry.
                                notDeletedMailMap.put(token[j], one);
                            }
                        }
                    }
                }
            }// end if
        }
        
        return notDeletedMailMap;
    }
    
    private List<String> processSEARCHNOTDELETED(List<ByteString> list) {
        int size = list.size();
        final List<String> notDeletedMail;
        if (size == 0) {
             notDeletedMail= null;
        } else {
            ByteString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                updateLastUid("");
                notDeletedMail= null;
            } else {
                notDeletedMail = new ArrayList<String>();

                for (int i = 0; i < size - 1; i++) {
                    ByteString line = list.get(i);
                    String[] uids = line.toString().trim().split(" ", 3);

                    if (uids.length >= 3 && "SEARCH".equals(uids[1])) {
                        token = uids[2].split(" ");
                        if (token.length > 0) {
                            for (int j = 0; j < token.length; j+=1) {
                                notDeletedMail.add(token[j]);
                            }
                        }
                    }
                }

                //order:small -> big
                Collections.sort(notDeletedMail, new StringComparator());
                if (notDeletedMail.size()>0) {
                    mLastUid = notDeletedMail.get(0);
                    updateLastUid(mLastUid);
                }
            }
        }
        
        return notDeletedMail;
    }	//end processSEARCHNOTDELETED
    private String mLastUid;

    @Override
    public void fetchMultiAttachments(Mailbox mailbox, MailMessage message, boolean downloadImages) throws Exception {
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
        probe();
        // socketState 1 triggers init() again before any command is sent. The shown code gives no
        // reading of the value itself.
        if (socketState == 1) {
            init();
        }
        
        if (mMailbox == null || !mailbox.unDecodeName.equals(mMailbox.unDecodeName))
            selectMailbox(mailbox);
        
        IContentProvider cp = MailProvider.instance();
        
        String where;
        if (downloadImages) {
            where = String.format("_message = '%d' AND _filename <> '' AND _contenttype = '%d'", 
                    message.id, Rfc2822.CONTENTTYPE_RELATED);
        } else {
            where = String.format("_message = '%d' AND _filename <> ''", 
                    message.id);
        }
        String[] projection = {
                "_id", 
                "_index", 
                "_encode",
                "_filename",
                "_mimetype",
                "_filepath"
        };
        
        Cursor c = null;
        try {
            c = cp.query(MailProvider.sPartsURI, projection, where, null, null);

            if (c != null) {
                boolean refreshMailbody = true;
                long startTimeStamp = -1;
                
                while (c.moveToNext()) {
                    String filePath = c.getString(c.getColumnIndexOrThrow("_filepath"));
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // Parts whose file already exists on disk are skipped. A missing or
                            // deleted file is downloaded again.
                            continue; // if file exist, not to fetch
                        }
                    }
                    
                    // The value is discarded. This call only checks that the _id column exists.
                    c.getLong(c.getColumnIndexOrThrow("_id"));
                    final String index = c.getString(c.getColumnIndexOrThrow("_index"));
                    
                    final String encode = c.getString(c.getColumnIndexOrThrow("_encode"));
                    final String fileName = c.getString(c.getColumnIndexOrThrow("_filename"));
                    final String mimeType = c.getString(c.getColumnIndexOrThrow("_mimetype"));
                    
                    if (refreshMailbody) {
                        refreshMailbody = false;
                        startTimeStamp  = System.currentTimeMillis();
                    }
                    fetchPartByUidInternal(mailbox, message.uid, message.id, 0L, index, encode, fileName, mimeType, true);
                    
                    long time = System.currentTimeMillis() - startTimeStamp;
                    // The mail body is reloaded about every 10 seconds during a long run of
                    // downloads, so the view shows progress.
                    if (time >= 10*1000) {
                        reloadMailbody();
                        refreshMailbody = true;
                    }
                }//end while
                c.close();
                c= null;
                
                // A final reload runs only if downloads happened since the last reload. When every
                // part was skipped, refreshMailbody is still true and no reload is done.
                if (!refreshMailbody) {
                    reloadMailbody();
                }
            }		//end if

        } catch (RemoteException e) {
            ll.i("ImapServer", "catch RemoteException", e);
            
            if (c != null) {
                c.close();
                c= null;
            }

        }
    }//end fetchMultiAttachments

    @Override
    public void fetchPartByUid(Mailbox mailbox, String uid, long msgId, long partId, final String index, final String encode, final String charsetOrfilename, final String mimetype, boolean notCheckPartsTable) throws Exception {
        // The summaries URI is set before fetching, because the shared fetch path writes against
        // the current mailbox.
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
        probe();
        if (socketState == 1) {
            init();
        }
        
        if (mMailbox == null || !mailbox.unDecodeName.equals(mMailbox.unDecodeName))
            selectMailbox(mailbox);
        fetchPartByUidInternal(mailbox, uid, msgId, partId, index, encode, charsetOrfilename, mimetype, notCheckPartsTable);
    }
}//end ImapServer
