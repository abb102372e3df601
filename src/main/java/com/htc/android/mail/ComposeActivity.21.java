package com.htc.android.mail;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.AccountHolder;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.MailStorageManager;
import com.htc.android.mail.util.StorageControl;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
    private static String IMAGE_PATH_KEY = "image_path";
    private static String IMAGE_HEIGHT_KEY = "image_height";
    private ComposeController controller;
    Context appContext;
    Account account;
    ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarItems;
    ActivityResultData mSendState = new ActivityResultData();
    int mode;
    private boolean isSaved;
    AccountHolder accountHolder;
    private long lastSavedTime;
    com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
    int attachmentCount;
    long accountId;
    HtcAutoCompleteTextView toEditText;
    HtcImageButton addButton;
    boolean initialized;
    ComposeHandler composeHandler;
    ComposeUiHelper uiHelper;
    public boolean cancelled;
    ArrayList<String> attachmentNames;

    /**
     * This tells whether a path resolves to this app's data directory or anything below it. Both
     * sides are canonicalised first, so symlinks and ".." segments cannot slip past the prefix
     * test. The separator is appended so that a sibling such as "<dataDir>x" does not match. A
     * null path gives false. An IOException gives true, so a path that cannot be resolved is
     * handled as private.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
        @Override
        public void onEnter() {
            setSwitchProfileDisabled(false);
        }

        @Override
        public void onLeave() {
            // Leaving the activity removes temp attachment files created while composing.
            cleanupTempFiles();
        }
    }

    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (accountHolder != null) {
                accountHolder.setLastConstraint(s.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    class ComposeTextWatcher2 implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // The flag suppresses exactly one change notification and then clears itself, so every
            // later edit marks the draft as changed.
            if (!isSuppressSave) {
                markChanged();
            }
            isSuppressSave = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * These are the outcomes of an attachment size check: within the limit, over the custom size
     * limit, or over the SMTP limit.
     */
    private enum SizeCheckResult { OK, LARGER_THAN_CUSTOM_SIZE, LARGER_THAN_SMTP_LIMIT }

    class ActivityResultData {
        public Uri[]    attachmentUris = null;
        public Intent   resultIntent = null;
        public boolean    dirty = false;

        private ActivityResultData() {}
    }

    class AddAttachmentsTask extends AsyncTask<Uri, Attachment, Integer> {
        private WeakReference<Handler> handlerRef = null;
        private WeakReference<ComposeActivity> activityRef = null;
        private Intent intent = null;
        private int RESULT_TOO_LARGE = -1;
        private int RESULT_SMTP_LIMIT = -2;
        private int RESULT_FAILED = -3;
        private int RESULT_OK = 0;
        private int notReadyCode = 1;
        private boolean updateUi = true;
        private float scaleRatio = 1f;

        @Override
        protected Integer doInBackground(Uri... params) {
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask,doInBackground");
            int size = params.length;

            // The length is read from params on the line above, before this null check. A null
            // array therefore throws before reaching this check, and only an empty array takes
            // this early return.
            if ((params == null) || (size == 0)) {
                return RESULT_OK;
            }
            
            ComposeActivity activity = activityRef.get();
            // notReadyCode (1) tells the caller the activity went away or was cancelled before any
            // work started. It is different from RESULT_OK (0).
            if (activity == null || account == null || activity.isFinishing() || activity.cancelled) {
                return notReadyCode;
            }

            String mimeType, intentMimeType = null;

            if (intent != null) {
                intentMimeType = Intent.normalizeMimeType(intent.getType());
            }
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask: mime type from intent: " + intentMimeType);

            for (int i = 0; i < size; ++i) {
                Uri fromAttachmentsUri = params[i];

                if (fromAttachmentsUri == null) {
                    continue;
                }

                String filename = null;
                String fullpath = null;
                int fileSize = 0;
                BufferedInputStream fin = null;

                Attachment newAttachment = new Attachment();
                newAttachment.accountId = accountId;
                
                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "Size : " + size + ", Uri: " + fromAttachmentsUri);
                // vCard URIs from the contacts provider are copied into the account's
                // mail/TMP/files directory. The attachment then refers to that local copy. If the
                // copy fails, fileSize stays at 0.
                if (fromAttachmentsUri.toString().startsWith("content://com.android.contacts/contacts/as_multi_vcard/")
                        || fromAttachmentsUri.toString().startsWith("content://com.android.contacts/contacts/as_vcard/")) {
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(fromAttachmentsUri, null, null, null, null);
                        if (cursor == null) {
                            filename = null;
                            fullpath = null;
                            fileSize = 0;
                        } else {
                            if (cursor.moveToFirst()) {
                                int index = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
                                if (index != -1) {
                                    fullpath = cursor.getString(index);
                                }
                                index = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                                if (index != -1) {
                                    filename = cursor.getString(index);
                                }
                            }
                            String subDirectory = null, srcPath = null, destPath = null;
                            int enableSdSave = 0;
                            if (MailSettings.featureFlagB)
                                Logger.debug("ComposeActivity", "multi-VCard uri> fullpath: " + fullpath + ", filename: " + filename);
                            
                            if (account != null) {
                                enableSdSave = account.getEnableSdSave();
                            }
                            srcPath = MailUtils.getTempFileName(enableSdSave, filename, getApplicationContext(), StorageType.TEMP, accountId);
                            subDirectory = MailUtils.getAccountDirectory(appContext, accountId, "mail/TMP/files");
                            destPath = StorageControl.getFileStoragePath(getApplicationContext(), enableSdSave, subDirectory, srcPath, true);
            
                            if (destPath != null && destPath.length() > 0 && copyVCardFile(fromAttachmentsUri.toString(), destPath)) {
                                fullpath = destPath;
                                if (MailSettings.featureFlagB) Logger.debug("ComposeActivity", "multi-VCard new fullpath> " + destPath);
                                File file = new File(destPath);
                                if (file != null) {
                                    filename = file.getName();
                                    fileSize = (int) file.length();
                                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "multi-VCard uri fileSize> " + fileSize);
                                    if (attachmentNames == null) {
                                        attachmentNames = new ArrayList<>();
                                    }
                                    // The copied path is recorded in attachmentNames. This is the
                                    // only branch that adds to it.
                                    attachmentNames.add(fullpath);
                                }
                            } else {
                                fileSize = 0;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null && ! (cursor.isClosed())) {
                            cursor.close();
                        }
                    }
                } else if (fromAttachmentsUri.toString().startsWith("content://com.htc.vvm.provider.VoiceMailContentProvider/FILES/")) {
                    filename = fromAttachmentsUri.getLastPathSegment();
                    fullpath = fromAttachmentsUri.toString();
                    if (MailSettings.featureFlagB)
                        Logger.debug("ComposeActivity", "vvm filename> " + filename + ", fullpath>" + fullpath);
                    try {
                        fin = new BufferedInputStream(getContentResolver().openInputStream(fromAttachmentsUri), 1024);
                        fileSize = fin.available();
                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "fileSize : " + fileSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fin != null)
                                fin.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }                    
                    
                } else if (fromAttachmentsUri.toString()
                        .startsWith("content://com.android.backupsmsmail/")) {
                    filename = fromAttachmentsUri.getLastPathSegment();
                    fullpath = fromAttachmentsUri.toString();
                    if (MailSettings.featureFlagB)
                        Logger.debug("ComposeActivity", "SMS> fullpath:" + fullpath
                                        + ", filename:" + filename);
                    int enableSdSave = 0;
                    if (account != null) {
                        enableSdSave = account.getEnableSdSave();
                    }
                    String srcPath = MailUtils.getTempFileName(enableSdSave, filename,
                            getApplicationContext(), StorageType.TEMP, accountId);
                    String subDirectory = MailUtils.getAccountDirectory(appContext,
                            accountId, "mail/TMP/files");
                    String destPath = StorageControl.getFileStoragePath(appContext, enableSdSave,
                            subDirectory, srcPath, true);
                    // SMS backup content is copied to a temp file when possible. Otherwise the URI
                    // string is kept as the path, and the size is estimated from the stream.
                    if (destPath != null && destPath.length() > 0
                            && copyFile(fullpath, destPath)) {
                        if (MailSettings.featureFlagB)
                            Logger.debug("ComposeActivity", "SMS> new fullpath: "
                                            + destPath);
                        fullpath = destPath;
                        File file = new File(destPath);
                        if (file != null) {
                            filename = file.getName();
                            fileSize = (int) file.length();
                            if (MailSettings.debugLog)
                                Logger.debug("ComposeActivity",
                                        "SMS> fileSize: " + fileSize);
                        } else {
                            fileSize = 0;
                        }
                    } else {
                        fullpath = fromAttachmentsUri.toString();
                        try{
                            fin = new BufferedInputStream(getContentResolver().openInputStream(fromAttachmentsUri), 1024);
                            fileSize = fin.available();
                            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "SMS> fileSize: " + fileSize);
                        }catch(Exception e){
                            e.printStackTrace();
                        }finally{
                            try {
                                if (fin != null)
                                    fin.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }else if (fromAttachmentsUri.toString().startsWith("content")) { 
                    Cursor cursor = null;
                    try {
                        // Storage Access Framework URIs are resolved to a filesystem path where
                        // the provider type allows it. External storage uses the form
                        // "root:relative", and the root is either "primary" or a volume UUID.
                        // Downloads use a numeric id. Media uses "type:id".
                        if (DocumentsContract.isDocumentUri(appContext, fromAttachmentsUri)) {
                            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask> is DocumentUri");

                            if (StorageControl.isExternalStorageDocument(fromAttachmentsUri)) {
                                final String docId = DocumentsContract.getDocumentId(fromAttachmentsUri);
                                if (!TextUtils.isEmpty(docId)) {
                                    final String[] split = docId.split(":");
                                    if (split != null && split.length >= 2) {
                                        final String type = split[0];
                                        if (type != null) {
                                            if (type.equalsIgnoreCase("primary")) {
                                                fullpath = Environment.getExternalStorageDirectory() + File.separator + split[1];
                                                File file = new File(fullpath);
                                                if (file != null) {
                                                    filename = file.getName();
                                                } else {
                                                    filename = null;
                                                    fullpath = null;
                                                }
                                            } else {
                                                ArrayList<MailStorageManager.StorageVolume> volumes = MailStorageManager.listStorageVolumes(appContext);
                                                fullpath = null;
                                                if (volumes != null) {
                                                    // Look up the storage volume whose id matches the document's root
                                                    for (Iterator<MailStorageManager.StorageVolume> iterator = volumes.iterator(); iterator.hasNext();) {
                                                        MailStorageManager.StorageVolume volume = iterator.next();
                                                        if (volume != null && type.equalsIgnoreCase(volume.getUuid())) {
                                                            fullpath = volume.getPath() + File.separator + split[1];
                                                            File file = new File(fullpath);
                                                            if (file != null) {
                                                                filename = file.getName();
                                                                break;
                                                            }
                                                        }
                                                        // fullpath is reset after every volume that does not
                                                        // match, so fullpath stays null if no volume UUID
                                                        // equals the root.
                                                        fullpath = null;
                                                    }
                                                }
                                            }
                                        } else {
                                            fullpath = null;
                                            filename = null;
                                        }
                                    } else {
                                        fullpath = null;
                                        filename = null;
                                    }
                                } else {
                                    fullpath = null;
                                    filename = null;
                                }
                            } else {
                                if (StorageControl.isDownloadsDocument(fromAttachmentsUri)) {
                                    final String id = DocumentsContract.getDocumentId(fromAttachmentsUri);
                                    if (!TextUtils.isEmpty(id)) {
                                        final Uri contentUri = ContentUris.withAppendedId(
                                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                                        final String[] projection = new String[]{android.provider.MediaStore.MediaColumns.DATA, android.provider.MediaStore.MediaColumns.DISPLAY_NAME};
                                        if (contentUri != null) {
                                            cursor = getContentResolver().query(contentUri, projection, null, null, null);
                                            if (cursor.moveToFirst()) {
                                                int index = cursor.getColumnIndex(projection[0]);
                                                if (index != -1) {
                                                    fullpath = cursor.getString(index);
                                                }
                                                index = cursor.getColumnIndex(projection[1]);
                                                if (index != -1) {
                                                    filename = cursor.getString(index);
                                                }
                                            }
                                        }
                                    }
                                } else if (StorageControl.isMediaDocument(fromAttachmentsUri)) {
                                    final String docId = DocumentsContract.getDocumentId(fromAttachmentsUri);
                                    if (!TextUtils.isEmpty(docId)) {
                                        final String[] split = docId.split(":");
                                        if (split != null && split.length >= 2) {
                                            final String type = split[0];
                                            if (type != null) {
                                                Uri contentUri = null;
                                                final String projection[] = new String []{ android.provider.MediaStore.MediaColumns.DATA, android.provider.MediaStore.MediaColumns.DISPLAY_NAME};
                                                final String selection = "_id=?";
                                                final String[] selectionArgs = new String[] { split[1] };

                                                if (type.equals("image")) {
                                                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                } else if (type.equals("video")) {
                                                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                                } else if (type.equals("audio")) {
                                                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                } else {
                                                    if (MailSettings.debugLog) Logger.error("ComposeActivity",
                                                            "AddMultipleAttachmentsbyUriTask> parsing fail. type:" + split[0] + ", args:" + split[1]);
                                                }

                                                if (contentUri != null) {
                                                    cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                                                    if(cursor.moveToFirst()) {
                                                        int columnIndex = cursor.getColumnIndex(projection[0]);
                                                        if (columnIndex != -1) {
                                                            fullpath = cursor.getString(columnIndex);
                                                        }
                                                        columnIndex = cursor.getColumnIndex(projection[1]);
                                                        if (columnIndex != -1) {
                                                            filename = cursor.getString(columnIndex);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // These fallbacks ask the original URI directly for DISPLAY_NAME and DATA
                        // when the document-specific lookup gave nothing. Each query reassigns
                        // cursor, so only the last cursor opened is closed in finally.
                        if (TextUtils.isEmpty(filename)) {
                            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask> filename is empty, check DISPLAY_NAME");
                            String[] proj = {android.provider.MediaStore.MediaColumns.DISPLAY_NAME };
                            cursor = getContentResolver().query(fromAttachmentsUri, proj, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                                if (columnIndex != -1) {
                                    filename = cursor.getString(columnIndex);
                                }
                            }
                        }

                        if (TextUtils.isEmpty(fullpath)) {
                            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask> filename is empty, check DATA");
                            String[] proj = {android.provider.MediaStore.MediaColumns.DATA };
                            cursor = getContentResolver().query(fromAttachmentsUri, proj, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
                                if (columnIndex != -1) {
                                    fullpath = cursor.getString(columnIndex);
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null && !(cursor.isClosed())) {
                            cursor.close();
                        }
                    }
                    // A path that resolves inside this app's own data directory is dropped here.
                    // The content is then copied into a new attachment file from the URI instead
                    // of referencing the private file directly.
                    if (isInAppDataDir(fullpath)) {
                        fullpath = null;
                    }
                    // When no usable path is left, the content is written to a new attachment
                    // file.
                    if (fullpath == null) {
                        fullpath = createNewAttachment(fromAttachmentsUri.toString(), filename);
                    }
                    if (filename == null) {
                        filename = fromAttachmentsUri.getLastPathSegment();
                    }
                    try {
                        fin = new BufferedInputStream(getContentResolver().openInputStream(fromAttachmentsUri), 1024);
                        fileSize = fin.available();
                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "fileSize : " + fileSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fin != null)
                                fin.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    boolean isAbsUriStr = fromAttachmentsUri.isAbsolute();
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "isAbsUriStr> " + isAbsUriStr);  

                    fullpath = fromAttachmentsUri.getPath();

                    // A plain file path that lands in app-private storage is skipped completely
                    // and is not copied.
                    if (isInAppDataDir(fullpath)) {
                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "add File> cannot add application data file");
                        continue;
                    }
                    
                    File file = new File(fullpath);
                    if (file != null) {
                        filename = file.getName();
                        fileSize = (int) file.length();
                    } else {
                        continue;
                    }
                }

                // Forward-locked DRM files are never attached. They are skipped silently and the
                // batch continues.
                if (ComposeUtil.isForwardLocked(appContext, fullpath)) {
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "add File> is drm");
                    if (MailSettings.featureFlagB)
                        Logger.debug("ComposeActivity", "add File> cannot add files, " + fullpath + ", " + filename);
                    continue;
                }

                // The MIME type is resolved in this order: the checker, then the file name, then
                // the ContentResolver, then the intent's type. The intent's type is used only for
                // a single-item send whose type is supported. The final fallback is
                // application/octet-stream.
                MailUtils.AttachmentChecker checker = new MailUtils.AttachmentChecker(filename, activity);
                mimeType = (checker.getMimeType() != null) ? checker.getMimeType() : "";
                if (mimeType == null || "".equals(mimeType)) {
                    mimeType = checker.getMimeTypeFromName(filename);
                }

                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = Intent.normalizeMimeType(getContentResolver().getType(fromAttachmentsUri));
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask: mime type from ContentResolver: " + mimeType);
                }
                
                if (TextUtils.isEmpty(mimeType)) {
                    if (intent == null || intentMimeType == null || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) || !MailUtils.isSupportedMimeType(intentMimeType)) {
                        if (intent == null && MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask: mIntent is null");
                        if (intentMimeType == null && MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask: intentMimeType is null");
                    } else {
                        mimeType = intentMimeType;
                    }
                }

                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "application/octet-stream";
                }
                int isSdCard=0;
                
                // Scale the image down into a temporary JPEG when a ratio below 1 is set
                if (scaleRatio > 0 && scaleRatio < 1 && mimeType.contains("image")) {
                    Uri uri = Uri.fromFile(new File(fullpath));
                    String compressFileName = MailUtils.getTempFileName(account.getEnableSdSave(),
                            uri.getLastPathSegment(),
                            appContext, StorageType.TEMP,
                            accountId);
    
                    String compressFullPath = StorageControl.getCompressFilePath(appContext,
                            account.getEnableSdSave(), null, compressFileName,
                            StorageType.TEMP, accountId);

                    InputStream in = null;
                    Bitmap originBitmap = null;
                    BufferedOutputStream out = null;
                    try {
                        in = getContentResolver().openInputStream(uri);
                        if (in == null) {
                            if (MailSettings.featureFlagB)
                                Logger.debug("ComposeActivity",
                                        "AddCompressImageTask: get null input, src = "
                                                + fromAttachmentsUri);
                            // A null stream or bitmap ends the whole task with a null result
                            // rather than skipping this one file. Callers that read the Integer
                            // result must allow for null.
                            return null;
                        }
                        originBitmap = BitmapFactory.decodeStream(in, null, null);
                        if (originBitmap == null) {
                            if (MailSettings.featureFlagB)
                                Logger.debug("ComposeActivity",
                                        "AddCompressImageTask: get null bmp, src = "
                                                + fromAttachmentsUri);
                            return null;
                        }
                        int newHeight = (int) (originBitmap.getHeight() * scaleRatio);
                        int newWidth = (int) (originBitmap.getWidth() * scaleRatio);
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originBitmap,
                                newWidth, newHeight, true);
                        out = new BufferedOutputStream(new FileOutputStream(compressFullPath));
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        File f = new File(compressFullPath);
                        if (f == null) {
                            continue;
                        }
                        fullpath = compressFullPath;
                        filename = f.getName();
                        fileSize = (int)f.length();
                        isSdCard = 1;
                    } catch (Exception e) {
                        if (MailSettings.debugLog)
                            Logger.debug("ComposeActivity", "AddCompressImageTask: save rotate image error!");
                        e.printStackTrace();
                        isSdCard = 0;
                    } finally {
                        DateFormatter.closeStream(out, MailSettings.debugLog, "ComposeActivity", "close stream catch io exception");
                    }
                }

                if (MailSettings.debugLog)
                    Logger.debug("ComposeActivity", "addFile>" + attachmentCount + ","
                            + lastSavedTime + "," + fileSize + "," + getAttachmentSizeLimit(getApplicationContext()));

                // lastSavedTime is used here as the running byte total of attachments added so
                // far, and is bumped by each attachment's actualSize further down. The size limit
                // applies only when getAttachmentSizeLimit returns a positive value, and returning
                // on failure leaves the rest of the batch unprocessed. Example: with a limit of
                // 20,000,000, a running total of 19,500,000 and a 600,000-byte file, the sum is
                // 20,100,000 and the task returns RESULT_TOO_LARGE.
                if (getAttachmentSizeLimit(getApplicationContext()) > 0 && (lastSavedTime + fileSize > getAttachmentSizeLimit(getApplicationContext()))) {
                    return RESULT_TOO_LARGE;
                }

                // This caps the draft at 100 attachments. It is checked before the count is
                // incremented, so the 101st file returns RESULT_SMTP_LIMIT and the files after it
                // in the batch are not added.
                if (attachmentCount + 1 > 100) {            	
                    return RESULT_SMTP_LIMIT;
                }

                if (MailSettings.featureFlagB)
                    Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask c absolutePath>" + fullpath);	

                // The last resort for a name is "Noname". This covers a null path, and a path
                // whose last segment is empty.
                if (filename == null) {
                    if (fullpath != null){
                        filename = Uri.parse(fullpath).getLastPathSegment();
                    }
                    if (filename == null || filename.length() == 0) {
                        filename = "Noname";
                    }
                } 

                boolean hasFileReference = false;
                String actualStorageType = null;

                // For special-type accounts, a part already stored with the same _filepath marks
                // this attachment read-only and reuses its storage type. The path is escaped with
                // appendEscapedSQLString before it goes into the selection.
                if (account != null && account.isSpecialType() && fullpath != null) {
                    String[] projection = {"_filereference"};
                    StringBuilder appentSql = new StringBuilder("_filepath =");
                    DatabaseUtils.appendEscapedSQLString(appentSql, fullpath);
                    Cursor cursor = getContentResolver().query(MailProviderContract.parts, projection,
                            appentSql.toString(), null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        actualStorageType = cursor.getString(cursor.getColumnIndexOrThrow("_filereference"));
                        hasFileReference = actualStorageType != null && actualStorageType.length() > 0;
                    } else {
                        actualStorageType  = null;
                        hasFileReference = false;
                    }
                    closeCursor(cursor);
                }

                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask>" + mimeType + "," + hasFileReference + "," + actualStorageType);

                if (MailSettings.featureFlagB)
                    Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask> fullpath: " + fullpath + ", filename:" + filename);

                newAttachment.partId=0L;
                newAttachment.indicatorView = null;
                newAttachment.filePath=fullpath;
                // description keeps the source URI, except for scaled temp images, which have no
                // meaningful source URI.
                newAttachment.description=(isSdCard != 1 ? fromAttachmentsUri.toString(): null);
                newAttachment.fileName = filename;
                newAttachment.mimeType=mimeType;
                newAttachment.partName = UUID.randomUUID().toString();
                newAttachment.fileSize=fileSize;
                newAttachment.sizeText = Formatter.formatFileSize(appContext, newAttachment.fileSize);
                newAttachment.actualSize=fileSize;
                // A freshly scaled copy is never read-only, even if the original matched an
                // existing part.
                if (isSdCard == 1) {
                    hasFileReference = false;
                }
                newAttachment.isReadOnly=hasFileReference;
                newAttachment.storageType=actualStorageType;
                newAttachment.defaultFlags=StorageType.TEMP;

                if(account != null && account.isSpecialType()) {
                    newAttachment.isFromServer=isSaved;
                }else{
                    newAttachment.isFromServer=false;
                }
                
                // The running count and byte total are updated only after every check has passed,
                // so rejected files never consume quota.
                attachmentCount++;
                lastSavedTime = lastSavedTime +newAttachment.actualSize;

                if (updateUi) {
                    markChanged();
                }

                // Each attachment is handed to onProgressUpdate one at a time as it is built, not
                // all together at the end.
                publishProgress(newAttachment);
            }

            return RESULT_OK;
        }

    }
}
