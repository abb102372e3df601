package com.htc.android.mail.server;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.CountSizeOutputStream;
import com.htc.android.mail.Imap4PartParser;
import com.htc.android.mail.MailCommon;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Rfc2822;
import com.htc.android.mail.exception.MailNotFoundException;
import com.htc.android.mail.ll;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImapServer extends Server
{

    private static final ByteString STR_OK = new ByteString("OK");
    private static final ByteString STR_STAR = new ByteString("*");

    private CountSizeOutputStream countOutStream;
    private Uri mSummariesUri;
    private Context mContext;

    private BufferedInputStream mIn;
    
    private BufferedOutputStream mOut;

    @Override
    public boolean isOpen() {
        if ( (this.mIn == null) || (this.mOut == null) || (this.mSocket == null) ||
                !this.mSocket.isConnected() || this.mSocket.isClosed() ) {
            return false;
        }
        return true;
    }

    private Socket mSocket;
    private Account mAccount;

    @Override
    public void probe() throws IOException {
        checkAccount();
        if (socketState == 1) {
            return;
        }

        try {
            String tag = getMSGID();
            updateProgressStatus("");
            issue(String.format("%s NOOP", tag));
            List<ByteString> response = readResponse(tag);
        } catch (IOException e) {
            ll.i("ImapServer", "probe fail", e);
            if (isStop()) {
                throw e;
            }
            close();
        }
    }
    
    @Override
    public boolean syncMailtoServer(Mailbox mailbox, String flags, long messageId) throws Exception
    {
    	mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
    	probe();
    	if (socketState == 1) {
    		init();
    	}
    	
    	ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse(MailProvider.sMessagesURI + "/" + messageId);
        Cursor message = cr.query(uri, null, null, null, null);
        
        if(message.getCount()<=0){
        	message.close();
        	return false;
        }
        
        List<ByteString> response = null;
        message.moveToNext();

        String rfcMessageId = message.getString(message.getColumnIndexOrThrow("_messageid"));

        String strFlags;
        boolean bRead = (message.getInt(message.getColumnIndexOrThrow("_read")) == 1);
        if (bRead) {
            strFlags = "(\\Seen)";
        }
        else {
            strFlags = "()";
        }
        message.moveToPosition(-1);
        Cursor plainBody = null;
        String where = "_message = " + messageId + " AND _filename='' AND _mimetype=\'text/plain\'";
        plainBody = cr.query(MailProvider.sPartsURI, null, where, null, null);
        
        Cursor htmlBody = null;
        where = "_message = " + messageId + " AND _filename='' AND _mimetype=\'text/html\'";
        htmlBody = cr.query(MailProvider.sPartsURI, null, where, null, null);

        where = "_message = " + messageId + " AND _filename<>''" + " AND _filepath<>''" + " AND _contenttype = " + Rfc2822.CONTENTTYPE_MIXED;
        Cursor parts = cr.query(MailProvider.sPartsURI, new String[] { "_filename", "_filepath", "_mimetype", "_contenttype", "_cid" }, where, null, null);

        where = "_message = " + messageId + " AND _filename<>''" + " AND _filepath<>''" + " AND _contenttype = " + Rfc2822.CONTENTTYPE_RELATED;
        Cursor relatedParts = cr.query(MailProvider.sPartsURI, new String[] { "_filename", "_filepath", "_mimetype", "_contenttype", "_cid" }, where, null, null);

        // append the message to the server
        String tag = this.getMSGID();

        StringBuilder mailbody = new StringBuilder();
        // first pass only counts the size of the body
        countOutStream = new CountSizeOutputStream();
        issueBody(mailbody, message, plainBody, htmlBody, parts, relatedParts,messageId);
        final int nSize = countOutStream.getSize();
        countOutStream = null;
        if (nSize<=0) {
            message.close();
            plainBody.close();
            htmlBody.close();
            parts.close();
            relatedParts.close();
            return false;
		}
        
        issue(String.format("%s APPEND %s %s {%s}", tag, mailbox.unDecodeName, strFlags, nSize));
        // wait for the continuation response
        readOneLineResponse();
        
        // put mail body
        issueBody(mailbody,message, plainBody, htmlBody, parts, relatedParts,messageId);
        write("");
        message.close();
        plainBody.close();
        htmlBody.close();
        parts.close();
        relatedParts.close();
        response = readResponse(tag);
        String responseTxt = response.get(response.size() - 1).toString();
        if (!responseTxt.startsWith(tag + " OK"))
            return false;

        // If we successfully uploaded a message, set local = 0
        ContentValues values = new ContentValues();
        values.put("_local", "0");
        String whereId = "_id = '" + messageId + "'";
        cr.update(MailProvider.sNoNotifyMessagesURI, values, whereId, null);
        getUidFromServer(mailbox, messageId, rfcMessageId);
        return true;
    }

    private void fetchPartByUidInternal(Mailbox mailbox, String uid, long msgid, long bodyid, String index,
            String encode, String charsetOrfilename, String mimetype, boolean saveAsFile) throws Exception {
        String tag = getMSGID();
        if (!saveAsFile) {
            // inline text is fetched partially, up to 1 MB
            issue(String.format("%s UID FETCH %s BODY.PEEK[%s]<0.%d>", tag, uid, index, Integer.valueOf(1048576)));
        } else {
            issue(String.format("%s UID FETCH %s BODY.PEEK[%s]", tag, uid, index));
        }
        if (saveAsFile) {
            if (encode.equalsIgnoreCase("base64")) {
                // base64 attachments are parsed straight from the socket stream
                processFetchPartByUid(mIn, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
            } else {
                List<ByteString> list = readResponse(tag);
                processFetchPartByUid(list, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
            }
        } else {
            List<ByteString> list = readResponse(tag);
            processFetchPartByUid(list, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
        }
    }

    private void processFetchPartByUid(List<ByteString> list, final String uid,
            final long messageID, final long bodyid, final String index,
            final String nowEncode, final String charsetOrfilename, final String mimeType,
            boolean saveAsFile) throws Exception {
        int size = list.size();
        if (size == 0) {
            return;
        }
        ByteString last = list.get(size - 1);
        String[] token = last.toString().split(" ");
        if (token.length < 2 || token[1].compareTo(STR_OK.toString()) != 0) {
            return;
        }

        // drop untagged lines, keep the literal data
        List<ByteString> currentMessage = new ArrayList<>();
        for (int i = 0; i < size - 1; i++) {
            ByteString line = list.get(i);
            line.toString().split(" ");
            if (!line.startsWith(STR_STAR)) {
                currentMessage.add(line);
            }
        }
        if (currentMessage.size() == 0) {
            throw new MailNotFoundException();
        }

        Imap4PartParser partparser;
        partparser = new Imap4PartParser(mContext, (ArrayList) currentMessage, charsetOrfilename, nowEncode, 3, saveAsFile, uid);

        ContentValues values = new ContentValues();
        values.put("_mimetype", mimeType);

        if (!saveAsFile) {
            values.put("_text", partparser.getBody());
            values.put("_filename", "");
        } else {
            if (saveAsFile && partparser.getFilename() != null) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mAccount.enableSDsave==1) {
                    values.put("_filename", charsetOrfilename);
                    String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        ll.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                                .append(folder).toString(), mimeType, partparser.getFilename(), true);

                    values.put("_filepath", new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                        .append(folder).toString());

                } else {
                    values.put("_filename", charsetOrfilename);
                    String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        ll.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString(), mimeType, partparser.getFilename(), false);

                    values.put("_filepath", new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString());

                }
            } else {
                return;
            }
        }
        values.put("_message", messageID);
        values.put("_account", mAccount.id);
        values.put("_flags", 0);

        IContentProvider cloudContentProvider = MailProvider.instance();
        try {
            if (bodyid != 0) {
                cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + bodyid), values,
                "_message = " + messageID, null);

                // update read size and total size
                Cursor message = cloudContentProvider.query(
                Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                new String[] { "_readsize", "_readtotalsize", "_downloadtotalsize" }, null,
                null, null);

                int nReadSize = 0;
                int nReadTotalSize = 0;
                int nDownloadTotalSize = 0;
                if (message.getCount() > 0) {
                    message.moveToNext();
                    nReadTotalSize = message.getInt(message.getColumnIndexOrThrow("_readtotalsize"));
                    nReadSize = message.getInt(message.getColumnIndexOrThrow("_readsize"));
                    nDownloadTotalSize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                }
                message.close();

                ContentValues messageValues = new ContentValues();
                messageValues.put("_readsize", nReadTotalSize);

                messageValues.put("_downloadtotalsize", nDownloadTotalSize - nReadSize + nReadTotalSize);

                cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
            } else {
                String [] query = new String[] { "_id", "_filesize" };
                StringBuilder where = new StringBuilder("_message= ? AND _filename= ?  AND _index= ?");
                String[] selectionArgs = { Long.toString(messageID), charsetOrfilename, index};

                Cursor att = cloudContentProvider.query(MailProvider.sPartsURI, query, where.toString(), selectionArgs, null);
                if (att.getCount() > 0) {
                    att.moveToNext();

                    Cursor message = cloudContentProvider.query(
                    Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                    new String[] { "_downloadtotalsize" }, null,
                    null, null);
                    if (message.getCount() > 0) {
                        message.moveToNext();
                    }

                    int nDownloadtotalsize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                    message.close();

                    int nTailTotalSize = att.getInt(att.getColumnIndexOrThrow("_filesize"));
                    cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + att.getLong(att.getColumnIndexOrThrow("_id"))), values, null, null) ;

                    // Update the download total size
                    ContentValues messageValues = new ContentValues();

                    messageValues.put("_downloadtotalsize", nDownloadtotalsize + nTailTotalSize);

                    cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
                }
                att.close();
            }
        }
        catch (DeadObjectException e) {
            ll.e("ImapServer", "error", e);
        }
        catch (RemoteException e) {
            ll.e("ImapServer", "error", e);
        }
    }
    
    private void processFetchPartByUid( BufferedInputStream mIn, final String uid,
    		final long messageID, final long bodyid, final String index, 
    		final String nowEncode, final String charsetOrfilename,final String mimeType,
    		boolean saveAsFile) {
        Imap4PartParser partparser;
    	partparser= new Imap4PartParser(mContext, mIn, charsetOrfilename, nowEncode, 3, saveAsFile,uid);
        
        ContentValues values = new ContentValues();
        values.put("_mimetype", mimeType);

        if (!saveAsFile) {
            values.put("_text",partparser.getBody());
        } else {
        	if (saveAsFile && partparser.getFilename() != null) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mAccount.enableSDsave==1) {
                    values.put("_filename", charsetOrfilename);
                	String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        ll.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                                .append(folder).toString(), mimeType, partparser.getFilename(), true);

                    values.put("_filepath", new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                        .append(folder).toString());

                } else {
                    values.put("_filename", charsetOrfilename);
                	String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        ll.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString(), mimeType, partparser.getFilename(), false);

                    values.put("_filepath", new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString());

                }
            } else {
                return;
            }
        }
        values.put("_message", messageID);
        values.put("_account", mAccount.id);
        values.put("_flags", 0);

        IContentProvider cloudContentProvider = MailProvider.instance();
        try {
            if (bodyid != 0) {
                cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + bodyid), values,
                "_message = " + messageID, null);

                // update read size and total size
                Cursor message = cloudContentProvider.query(
                Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                new String[] { "_readsize", "_readtotalsize", "_downloadtotalsize" }, null,
                null, null);

                int nReadSize = 0;
                int nReadTotalSize = 0;
                int nDownloadTotalSize = 0;
                if (message.getCount() > 0) {
                    message.moveToNext();
                    nReadSize = message.getInt(message.getColumnIndexOrThrow("_readsize"));
                    nReadTotalSize = message.getInt(message.getColumnIndexOrThrow("_readtotalsize"));
                    nDownloadTotalSize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                }
                message.close();

                ContentValues messageValues = new ContentValues();
                messageValues.put("_readsize", nReadTotalSize);

                messageValues.put("_downloadtotalsize", nDownloadTotalSize - nReadSize + nReadTotalSize);

                cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
            } else {
                String [] query = new String[] { "_id", "_filesize" };
                StringBuilder where = new StringBuilder("_message= ? AND _filename= ?  AND _index= ?");
                String[] selectionArgs = { Long.toString(messageID), charsetOrfilename, index};

                Cursor att = cloudContentProvider.query(MailProvider.sPartsURI, query, where.toString(), selectionArgs, null);
                if (att.getCount() > 0) {
                    att.moveToNext();

                    Cursor message = cloudContentProvider.query(
                    Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                    new String[] { "_downloadtotalsize" }, null,
                    null, null);
                    if (message.getCount() > 0) {
                        message.moveToNext();
                    }

                    int nDownloadtotalsize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                    message.close();

                    int nTailTotalSize = att.getInt(att.getColumnIndexOrThrow("_filesize"));
                    cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + att.getLong(att.getColumnIndexOrThrow("_id"))), values, null, null) ;

                    // Update the download total size
                    ContentValues messageValues = new ContentValues();

                    messageValues.put("_downloadtotalsize", nDownloadtotalsize + nTailTotalSize);

                    cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
                }
                att.close();
            }
        }
        catch (DeadObjectException e) {
            ll.e("ImapServer", "error", e);
        }
        catch (RemoteException e) {
            ll.e("ImapServer", "error", e);
        }
    }

    private void forceSync(File desPathFile) {
        ll.i("ImapServer", "force Sync> " + desPathFile);
        try {
            ParcelFileDescriptor pout = ParcelFileDescriptor.open(desPathFile, ParcelFileDescriptor.MODE_READ_ONLY);
            FileDescriptor out = pout.getFileDescriptor();
            out.sync();
            if (pout != null) {
                pout.close();
            }
        } catch (FileNotFoundException e) {
            ll.e("ImapServer", "File Not Found Exception!");
        } catch (SyncFailedException e) {
            ll.e("ImapServer", "Sync Failed Exception");
        } catch (IOException e) {
            ll.e("ImapServer", "could not force sync to SD card");
        }
    }
    
    private final boolean saveFileWithPath2(String desPath, String mimType, String tmpPath, boolean isSdcard) {
        boolean ret = false;
        File fileTmp = new File(tmpPath);
        if (fileTmp.exists()) {
            File f;
            f = new File(desPath);
            try {
                File fin = new File(tmpPath);
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(fin), 1024);
                
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(f), 1024);
                byte[] buf = new byte[100];
                int numread = 0;
                while (is.available() > 0) {
                    numread = is.read(buf, 0, 100);
                    fout.write(buf, 0, numread);
                }
                is.close();
                fout.close();

            } catch (IOException ioe) {
                Log.e("ImapServer", "Could not read data.", ioe);
            }

            if (isSdcard) {
                forceSync(f);
            }
            
            if (fileTmp.exists()) {
                fileTmp.delete();
            }
            ret = true;
        }
        return ret;
    }

    private final boolean saveFileWithPath(String path, String type, byte[] att) {
        boolean ret = false;
        try {
            File Home = new File("/sdcard/.Mail");
            Boolean isSuc = Home.mkdirs();
            FileOutputStream f = new FileOutputStream(path);
            f.write(att);
            f.close();
            ret = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
