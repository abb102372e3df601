package com.htc.android.mail;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ComposeSupport;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.Toaster;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {

    com.htc.lib1.cc.widget.cf htcWidget;
    DialogInterface.OnClickListener dialogClickListener;
    Context appContext;
    private Toaster toaster;
    ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarEvents;
    int mode;
    private HtcRimButton rimButton;
    ComposeSupport composeSupport;
    ReceiverList receiverList;
    long accountId;
    HtcAutoCompleteTextView autoCompleteView;
    private ArrayList<RelatedInfo> relatedInfos;
    View rootView;

    private class AttachmentResolveTask extends AsyncTask<Void, Void, Boolean> {

        private String sourceUri = null;
        private String displayName = null;
        private Rect bounds = null;
        private int pos = Integer.MIN_VALUE;
        private WeakReference<Handler> handlerRef;

        public AttachmentResolveTask( WeakReference<Handler> handler, String sourceUri, String displayName, Rect bounds, int pos) {
            this.handlerRef = handler;
            this.sourceUri = sourceUri;
            this.displayName = displayName;
            this.bounds = bounds;
            this.pos = pos;
        }

        protected Boolean resolveAttachment(Void... unused) {
            if( DebugFlags.debugLog) Logger.debug("ComposeActivity", "ImageEditingTask> doInBackground");
            boolean ret = true;
            int size = 0;

            Cursor cursor = null;
            InputStream urlIn = null;
            FileOutputStream fos = null;
            HttpURLConnection urlConn = null;

            if( sourceUri.startsWith("http://") || sourceUri.startsWith("https://")) {
                String fileName = DeviceUtils.buildFileName(1, "HTTP.png", appContext, AttachmentType.IMAGE, accountId);
                String dstFilePath = StorageControl.getFileStoragePath(appContext, 1, "mail/TMP", fileName, true);

                if (StorageControl.isInAppDataDirectory(appContext, dstFilePath)) {
                    toaster.showToast(ComposeActivity.this.getText(R.string.common_internal_memory_low), Toast.LENGTH_SHORT);
                    return false;
                }

                try {
                    URL urlCur = new URL(sourceUri);
                    urlConn = (HttpURLConnection)urlCur.openConnection();
                    size = urlConn.getContentLength();
                    urlIn = urlConn.getInputStream();
                    BufferedInputStream bin = new BufferedInputStream(urlIn);
                    fos = new FileOutputStream(dstFilePath);

                    byte buf[] = new byte[ 4096];
                    int len;
                    do {
                        len = bin.read(buf, 0, buf.length);
                        if(-1 != len)
                            fos.write(buf, 0, len);
                    }while(-1 != len);
                    fos.flush();
                    sourceUri = dstFilePath;

                    if( DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "onActionItemClicked> http src: " + sourceUri);
                }catch(IOException e) {
                    ret = false;
                    Logger.error("ComposeActivity", "onActionItemClicked> unable to saveImage, size:" + size + ", " + e);
                    if( 0 < size) {
                        if( !StorageControl.isStorageAvailableForPath(appContext, dstFilePath, size)) {
                            toaster.showToast(ComposeActivity.this.getText(R.string.common_internal_memory_low), Toast.LENGTH_SHORT);
                            ret =  false;
                        }
                    }
                }catch(Exception e) {
                    ret = false;
                    Logger.debug("ComposeActivity", "onActionItemClicked> unable to saveImage" + e);
                }finally{
                    CharsetUtil.closeStream(fos, DebugFlags.debugLog, "ComposeActivity", "ImageEditingTask> close fos exception");
                    CharsetUtil.closeStream(urlIn, DebugFlags.debugLog, "ComposeActivity", "ImageEditingTask> close urlIn exception");
                    if( urlConn!=null) urlConn.disconnect();
                }
            }else if( sourceUri.startsWith("data:image/")) {
                // is base64
                String bs64Data = sourceUri.substring(22); // "data:image/gif;base64,".length == 22
                String fileName = DeviceUtils.buildFileName(1, "BASE64.png", appContext, AttachmentType.IMAGE, accountId);
                String dstFilePath = StorageControl.getFileStoragePath(appContext, 1, "mail/TMP", fileName, true);
                if( dstFilePath == null) {
                    if( DebugFlags.debugLog) Logger.debug("ComposeActivity", "ImageEditingTask> save failed, dstFilePath is null");

                    return false;
                }

                if (StorageControl.isInAppDataDirectory(appContext, dstFilePath)) {
                    toaster.showToast(ComposeActivity.this.getText(R.string.common_internal_memory_low), Toast.LENGTH_SHORT);
                    return false;
                }

                try {
                    byte bs64Bufs[] = Base64.decode(bs64Data, Base64.DEFAULT);
                    size = ( bs64Bufs != null ? bs64Bufs.length : 0);
                    InputStream bs64Strm = new ByteArrayInputStream( bs64Bufs);
                    fos = new FileOutputStream(dstFilePath);

                    fos.write( bs64Bufs, 0, bs64Bufs.length);
                    fos.flush();
                    sourceUri = dstFilePath;

                    if( DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "onActionItemClicked> base64 src:" + sourceUri);
                }catch(IOException e) {
                    ret = false;
                    Logger.error("ComposeActivity", "onActionItemClicked> unable to saveImage " + e);
                    if( 0 < size) {
                        if( !StorageControl.isStorageAvailableForPath(appContext, dstFilePath, size)) {
                            toaster.showToast(ComposeActivity.this.getText(R.string.common_internal_memory_low), Toast.LENGTH_SHORT);
                            ret = false;
                        }
                    }
                }catch(Exception e) {
                    ret = false;
                    Logger.debug("ComposeActivity", "onActionItemClicked> unable to saveImage" + e);
                }finally{
                    CharsetUtil.closeStream(fos, DebugFlags.debugLog, "ComposeActivity", "ImageEditingTask> close fos exception");
                }
            }else if( sourceUri != null && sourceUri.startsWith("file://")) {
                int startIndex = "file://".length();
                sourceUri = sourceUri.substring(startIndex);
                sourceUri =  Uri.decode( sourceUri);
                if( DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "onActionItemClicked> file uri : " + sourceUri);
            }else if( sourceUri != null && sourceUri.startsWith("content://")) {
                boolean inline = false;
                long id = ContentUris.parseId( Uri.parse(sourceUri));
                if( relatedInfos == null) return false;

                for( RelatedInfo relInfo: relatedInfos) {
                    if( relInfo != null && relInfo.getPath() != null) {
                        long relInfoId = relInfo.getId();
                        if( id == relInfoId) {
                            inline = true;
                            sourceUri = relInfo.getContentUri();
                            break;
                        }
                    }
                }
                // only an inline match or a resolved file path counts as found
                if( inline == false && sourceUri!=null && sourceUri.startsWith("content://mail/parts/")){
                    try {
                        String[] projection = { "_filepath" };
                        cursor = appContext.getContentResolver().query(Uri.parse(sourceUri), projection, null, null, null);

                        if(cursor != null && cursor.moveToFirst()) {
                            int nameColumn = cursor.getColumnIndex(projection[0]);
                            if(nameColumn != -1 ) {
                                sourceUri = cursor.getString(nameColumn);

                            } else {
                                ret = inline;
                            }
                        } else {
                            ret = inline;
                        }
                    }catch(Exception e) {
                        ret = inline;
                        Logger.debug("ComposeActivity", "onActionItemClicked> exception: " + e);
                        e.printStackTrace();
                    }finally{
                        if(cursor != null && ! cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } else {
                    ret = inline;
                }
                if( DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "onActionItemClicked> content uri : " + sourceUri);
            }else{
                // is not valuable uri
                if( DebugFlags.debugLog) Logger.debug("ComposeActivity", "ImageEditingTask> not valuable uri");
                return false;
            }
            return ret;
        }

        protected void handleResult(Boolean found) {

            if( DebugFlags.debugLog) Logger.debug("ComposeActivity", "ImageEditingTask> onPostExecute");

            if(!found) {
                if( DebugFlags.debugLog) Logger.debug("ComposeActivity", "ImageEditingTask> Cannot found the attachment filepath");
            }else{
                if( handlerRef != null) {
                    ComposeHandler handler = (ComposeHandler)handlerRef.get();
                     if( handler != null) {
                         handler.postImageEdit(sourceUri, displayName, bounds, pos);
                     }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return resolveAttachment(params);
        }

        @Override
        protected void onPostExecute(Boolean res) {
            handleResult(res);
        }

        // Throws the given throwable without declaring it
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private class InsertImageTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Uri> uris;
        private WeakReference<Handler>     handlerRef;

        private ArrayList<String>  names;
        private ArrayList<Integer> widths;
        private ArrayList<Integer> heights;

        public InsertImageTask( WeakReference<Handler> handler, ArrayList<Uri> uris) {
            this.handlerRef = handler;
            this.uris = uris;
            this.names   = new ArrayList<String>();
            this.widths  = new ArrayList<Integer>();
            this.heights = new ArrayList<Integer>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadImages(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }
    }

}
