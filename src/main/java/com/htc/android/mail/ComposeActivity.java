package com.htc.android.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends MailActivity
{
    private ComposeResizeView resizeView;

    private InsertImageTask bodyLoadTask = null;
    private boolean hasPendingSave = false;
    private static String IMAGE_PATH_KEY = "image_path";
    private Uri attachmentUri = null;

    public DialogUtil.AppDialogFragment.DialogHook dialogListener;

    com.htc.lib1.cc.widget.cf ccWidget;
    Context appContext;
    Resources resources;
    boolean isPortrait;
    ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarItems;
    int mode;
    ReceiverList receiverList;
    // -1 = not checked yet, 0 = unavailable, 1 = available
    private int appShareSupport;
    private int locationSupport;
    private int filePickerSupport;
    private int vCardSupport;
    private int vCalSupport;
    // Positions of the entries in the add-attachment dialog, -1 when not shown
    private int imageIndex;
    private int videoIndex;
    private int soundIndex;
    private int appShareIndex;
    private int locationIndex;
    private int documentIndex;
    private int vCardIndex;
    private int vCalIndex;
    private int fileIndex;
    HtcAutoCompleteTextView autoCompleteTextView;
    HtcImageButton imageButton;
    AttachmentMenuAdapter attachmentMenuAdapter;
    PictureMenuAdapter pictureMenuAdapter;
    AudioMenuAdapter audioMenuAdapter;
    VideoMenuAdapter videoMenuAdapter;
    DocumentMenuAdapter documentMenuAdapter;
    boolean initialized;
    View targetView;

    /**
     * Flushes the pending layout and detaches itself from the scroll view
     * when called.
     */
    public static class ScrollCallback implements ComposeUtil.ComposeCallback {
        private ComposeActivity activity;

        public ScrollCallback(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete() {
            // Runs only once change tracking is on and setup has finished; clearing the callback
            // makes this a one-shot flush.
            if (activity.changeTracking && activity.initialized)
            {
                activity.flushPendingLayout();
                activity.scrollView.setScrollViewCallBack(null);
            }
        }
    }

    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            // The tracker is optional; the content is marked as changed either way, so every edit
            // counts as a modification.
            if (ComposeActivity.this.textTracker != null) {
                ComposeActivity.this.textTracker.update(editable.toString());
            }
            ComposeActivity.this.markContentChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    class AttachmentInfo {
        String displayName;
        String filePath;
        long dataId;
        long contactId;
        long size;

        private AttachmentInfo() {}
    }

    private void launchAlbumPicker(boolean allowMultiple, String type, int requestCode) {
        if (DebugFlags.debugLog)
            Logger.log("ComposeActivity","launchAlbumPicker>"+allowMultiple+", "+type+", "+requestCode);
        Intent intent = new Intent();
        intent.setType(type);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int apFlag = ComposeUtil.MODE_UNSET;
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> actList = packageManager
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        ComponentName component = null;
        if (null == actList) {
            return;
        }
        // An HTC album match wins and stops the search; a Google Photos match is kept but the loop
        // continues, so a later HTC album entry can still replace it.
        for (ResolveInfo resolveInfo : actList) {
            String packageName = "";
            String className = "";

            if (resolveInfo.activityInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
                className = resolveInfo.activityInfo.name;
            }

            if (DebugFlags.verboseLog)
                Logger.log("ComposeActivity", "launchAlbumPicker>" + packageName + ", "
                        + className);
            if (packageName != null && packageName.contains("com.htc.album")) {
                apFlag = ComposeUtil.MODE_SEND;
                component = new ComponentName(packageName, className);
                break;
            } else if ("com.google.android.apps.photos".equals(packageName)) {
                apFlag = ComposeUtil.MODE_DRAFT;
                component = new ComponentName(packageName, className);
            }
        }

        // The HTC album is started through its own picker action, so the resolved component is not
        // used in this branch.
        if (apFlag == ComposeUtil.MODE_SEND) {
            Intent apIntent = null;
            if (!allowMultiple) {// launch to pick single file.
                apIntent = new Intent(
                        "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
            } else {
                apIntent = new Intent(
                        "com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
            }
            apIntent.setType(type);
            apIntent.putExtra("return-data", true);
            apIntent.putExtra("show_drm_shareable", true);
            apIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(apIntent, requestCode);
        } else if (apFlag == ComposeUtil.MODE_DRAFT) {
            if (component != null)
                intent.setComponent(component);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(intent, requestCode);
        }
    }

    private void launchCamera(int requestCode) {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity","launchCamera>"+requestCode);
        final String action = MediaStore.ACTION_IMAGE_CAPTURE;   //take picture
        Intent intent = new Intent(action);
        ComponentName component;

        int apFlag = ComposeUtil.MODE_UNSET;
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> actList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        component = null;
        if (null == actList) {
            return;
        }
        for (ResolveInfo resolveInfo : actList) {
            String packageName = "";
            String className = "";

            if ( resolveInfo.activityInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
                className = resolveInfo.activityInfo.name;
            }

            if (DebugFlags.verboseLog) Logger.log("ComposeActivity", "launchCamera>" + packageName + ", " + className);
            if (packageName != null && packageName.contains("com.htc.camera")) {
                apFlag = ComposeUtil.MODE_SEND;
                component = new ComponentName(packageName, className);
                break;
            }
        }
        File tempFile;
        Uri contentUri;
        try {
            tempFile = File.createTempFile("IMAGE", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES)); //create temp to save picture
            attachmentUri= Uri.fromFile(tempFile);
            contentUri = FileProvider.getUriForFile(appContext, "com.htc.android.mail.fileprovider", tempFile);
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", "launchCamera> mContentUri = " + contentUri);
        } catch (Exception e) {
            Log.v("ComposeActivity", "launchCamera> Can't create file to take picture!");
            e.printStackTrace();
            return;
        }
        // The HTC camera also gets an extra marking the request as coming from mail; both branches
        // pass the same output URI.
        if (apFlag == ComposeUtil.MODE_SEND) {
            if (component != null) intent.setComponent(component);
            intent.putExtra("RequestedFrom","mail");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);   //output file for the captured image
            launchActivityForResult(intent, requestCode);
        } else if (apFlag == ComposeUtil.MODE_DRAFT || apFlag == ComposeUtil.MODE_UNSET){
            if (component != null) intent.setComponent(component);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);  //output file for the captured image
            launchActivityForResult(intent, requestCode);
        }
   }

    /**
     * Launches a video recorder, preferring the HTC camera when installed.
     *
     * @param requestCode The request code for the activity result.
     */
    private void launchRecorder(int requestCode) {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity","launchRecoder>"+requestCode);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int flag = ComposeUtil.MODE_UNSET;
        ComponentName component = null;
        if (list == null) {
            return;
        }
        for (ResolveInfo info : list) {
            String packageName = "";
            String className = "";
            if (info.activityInfo != null) {
                packageName = info.activityInfo.packageName;
                className = info.activityInfo.name;
            }
            if (DebugFlags.verboseLog) Logger.log("ComposeActivity", "launchRecoder>" + packageName + ", " + className);
            if (packageName != null && packageName.contains("com.htc.camera")) {
                flag = ComposeUtil.MODE_SEND;
                component = new ComponentName(packageName, className);
                break;
            }
        }


        // Unlike launchCamera, no output URI is passed, so the recorder chooses where the video is
        // stored.
        if (flag == ComposeUtil.MODE_SEND) {
            if (component != null) intent.setComponent(component);
            intent.putExtra("RequestedFrom", "mail");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(intent, requestCode);
        } else if (flag == ComposeUtil.MODE_DRAFT || flag == ComposeUtil.MODE_UNSET){
            if (component != null) intent.setComponent(component);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(intent, requestCode);
        }
    }

    private void launchDrawing(Uri uri, int requestCode) {
        Intent intent = new Intent("com.htc.drawingboard.LAUNCH_DRAWING");
        // A given file is opened for editing; otherwise a blank drawing is started in the current
        // orientation (1 for portrait, 2 for landscape).
        if (uri != null) {
            intent.putExtra("fileUri", uri);
        } else if (isPortrait) {
            intent.putExtra("preferOrienation", 1);
        } else {
            intent.putExtra("preferOrienation", 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        launchActivityForResult(intent, requestCode);
    }

    /**
     * Returns the picture menu entries of the given string array, without the
     * drawing entry when no drawing board app is available.
     *
     * @param arrayId the id of the string array that contains adding categories
     * @return a string array of adding categories, or null when the array is empty
     */
    private String[] getAddPictureStrings(int arrayId) {

        String[] result = null;
        String[] menustr = resources.getStringArray(arrayId);
        if (menustr != null && menustr.length > 0)
        {
            //test if no app for this action then hide it
            List<ResolveInfo> actList = null;
            String[] pNewMenuString = null;
            // The drawing entry is removed whenever no activity resolves, including when the query
            // throws, because that check sits in the finally block.
            try {
                actList = getPackageManager().queryIntentActivities(new Intent("com.htc.drawingboard.LAUNCH_DRAWING"), PackageManager.MATCH_DEFAULT_ONLY);

            }
            catch (Exception e) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "getAddPicutreStrings> not found drawingboard> exception: " + e);
            } finally {
                if (actList == null || actList.size() == 0) {
                    if (DebugFlags.debugLog) Logger.log("ComposeActivity", "getAddPicutreStrings> not found drawingboard>");
                    String draw = resources.getString(R.string.insert_drawing);
                    // The new array is one shorter, which assumes exactly one entry equals the
                    // drawing string. Null entries are skipped and leave trailing null slots.
                    pNewMenuString = new String[(menustr.length)-1];
                    int index= 0;
                    for (String string:menustr){
                        if(null != string && 0 != string.compareTo(draw))
                            pNewMenuString[index++] = string;

                    }
                }
            }
            if (pNewMenuString != null) {
                return pNewMenuString;
            }
            result = menustr;
        }

        // Returns null only when the string array is empty.
        return result;
    }

    /**
     * Launches a content picker for the given type, optionally on a given
     * component.
     *
     * @param context The context used to launch the intent.
     * @param requestCode The request code for the activity result.
     * @param type The MIME type to pick.
     * @param component The component to launch, or null.
     */
    private static void launchWithComponent(Context context, int requestCode, String type, ComponentName component) {
        Intent handlerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        handlerIntent.setType(type);
        if (component != null) {
            handlerIntent.setComponent(component);
        }
        handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Other activities start the picker directly; a context that is not an Activity launches
        // nothing.
        if(context instanceof ComposeActivity){
            ((ComposeActivity)context).launchActivityForResult(handlerIntent, requestCode);
        } else if(context instanceof  Activity){
            ((Activity)context).startActivityForResult(handlerIntent, requestCode);
        }

    }

    private void showCloudStorageByFilePicker(int fileType) {
        // The request code is 18 for the PDF and office filters and 9 for any other type, which
        // has no filter and so lists all files.
        int requestCode = 18;
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "showCloudStorageByFilePicker>");
        Bundle bundle = new Bundle();
        bundle.putString("application_name", getString(R.string.htc_mail_app));
        bundle.putInt("viewType", 0);
        bundle.putInt("selectionType", 1);
        bundle.putBoolean("showPath", true);
        bundle.putString("title", getString(R.string.open_file));
        bundle.putBoolean("CloudFunctionEnabled", true);
        bundle.putBoolean("returnDropBoxShareLinkEnable", true);
        bundle.putBoolean("folderItemSelectEnabled", true);
        bundle.putBoolean("showOnlyOneViewTypeForceEnabled", true);
        // This second put replaces the earlier viewType of 0, so the picker receives 2.
        bundle.putInt("viewType", 2);
        String[] filter = null;
        switch (fileType) {
            case 0:
                filter = new String[]{".pdf"};
                break;
            case 1:
                filter = new String[]{".doc", ".ppt", ".xls", ".txt", ".docx", ".docm", ".dotx", ".dotm", "csv", ".xlsx",
                        ".xlsm", ".xltx", ".xltm", ".xlsb", ".xlam", ".pptx", ".pptm", ".potx", ".potm", ".ppam",
                        ".ppsx", ".ppsm"};
                break;
            default:
                requestCode = 9;
                break;
        }
        bundle.putStringArray("filter", filter);
        bundle.putStringArray("CloudServiceDisabledLists", new String[]{"VDISK"});
        launchActivityForResult(new Intent().setClassName("com.htc.FilePicker", "com.htc.FilePicker.FilePicker")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT).putExtras(bundle), requestCode);
    }

    void launchAppSharingForAttachment() {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "launchAppSharingForAttachment>");
        Intent intent = new Intent("com.htc.appsharing.action.GET_SELECTION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        launchActivityForResult(intent, 20);
    }

    private Intent getVCardPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("text/x-vcard");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    private Intent getVCalendarPickIntent() {
        Intent intent = new Intent("com.htc.intent.action.PICK_CALENDAR");
        intent.setType("text/x-vCalendar");
        intent.putExtra("vCalendar", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    private void addAttachment(int which) {
        if (DebugFlags.debugLog) {
            Logger.log("ComposeActivity", "addAttachment>" + which + "," + imageIndex + "," + videoIndex + ","
                    + soundIndex + "," + appShareIndex + "," + locationIndex + "," + documentIndex);
        }
        // Indices of entries not shown are -1, which never matches a tapped position, so hidden
        // actions cannot be reached.
        if (which == imageIndex) {
            showPictureMenu();
        } else if (which == videoIndex) {
            showVideoMenu();
        } else if (which == soundIndex) {
            // The sound menu is offered only when the HTC sound recorder resolves; otherwise the
            // user goes straight to a generic audio picker.
            boolean hasSoundRecorder;
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                intent.setComponent(new ComponentName("com.htc.soundrecorder", "com.htc.soundrecorder.SoundRecorder"));
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (DebugFlags.traceLog) Logger.log("ComposeActivity", "found HtcSoundRecorder>" + list);
                if (list != null && list.size() > 0) {
                    if (DebugFlags.traceLog) Logger.log("ComposeActivity", "ap>" + list.size());
                    hasSoundRecorder = true;
                } else {
                    hasSoundRecorder = false;
                }
            } catch (Exception e) {
                if (DebugFlags.traceLog) Logger.log("ComposeActivity", "not found HtcSoundRecorder>");
                hasSoundRecorder = false;
            }
            if (hasSoundRecorder) {
                showAudioMenu();
            } else {
                launchContentPicker(36, new String[]{"audio/*"});
            }
        } else if (which == appShareIndex) {
            launchAppSharingForAttachment();
        } else if (which == locationIndex) {
            Intent intent = new Intent("com.htc.android.locationpicker");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("PickerReturnDlg", 14);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            launchActivityForResult(intent, 19);
        } else if (which == documentIndex) {
            showDocumentMenu();
        } else if (which == vCardIndex) {
            launchActivityForResult(getVCardPickIntent(), 21);
        } else if (which == vCalIndex) {
            launchActivityForResult(getVCalendarPickIntent(), 22);
        } else if (which == fileIndex) {
            // Support is checked lazily on first use and then cached as 0 or 1.
            if (filePickerSupport == -1) {
                filePickerSupport = MailFeatures.hasFilePicker(getApplicationContext()) ? 1 : 0;
            }
            if (filePickerSupport == 1) {
                showDocumentFilePicker();
            } else {
                launchContentPicker(36, new String[]{"*/*"});
            }
        }
    }

    private void showAddAttachmentDialog() {
        if (DebugFlags.debugLog) {
            Logger.log("ComposeActivity", "showAddAttachmentDialog>" + appShareSupport + "," + locationSupport + ","
                    + filePickerSupport);
        }
        // The list always holds image, video, sound and the trailing file entry; app-share,
        // location, document, vCard and vCalendar are each dropped when their support flag is 0.
        // With all five flags at 1 the list has 9 entries; with app-share and location at 0 it has
        // 7.
        int count = 9;
        // Only 0 shrinks the list; a flag still at -1 keeps its slot counted, so every flag should
        // be checked before this runs or items[] may end with a null entry.
        if (appShareSupport == 0) {
            count = 8;
        }
        if (locationSupport == 0) {
            count--;
        }
        if (filePickerSupport == 0) {
            count--;
        }
        if (vCardSupport == 0) {
            count--;
        }
        if (vCalSupport == 0) {
            count--;
        }
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "type number: " + count);
        String[] items = new String[count];
        items[0] = getText(R.string.attach_image).toString();
        imageIndex = 0;
        items[1] = getText(R.string.attach_video).toString();
        videoIndex = 1;
        items[2] = getText(R.string.attach_sound).toString();
        soundIndex = 2;
        int index;
        // Entries are packed in a fixed order, and each index field records where its entry landed
        // so addAttachment can map the tapped position back to an action.
        if (appShareSupport == 1) {
            items[3] = getText(R.string.text_app_share).toString();
            index = 4;
            appShareIndex = 3;
        } else {
            appShareIndex = -1;
            index = 3;
        }
        if (locationSupport == 1) {
            items[index] = getText(R.string.compose_location_hint_text).toString();
            locationIndex = index;
            index++;
        } else {
            locationIndex = -1;
        }
        if (filePickerSupport == 1) {
            items[index] = getText(R.string.text_document).toString();
            documentIndex = index;
            index++;
        } else {
            documentIndex = -1;
        }
        if (vCardSupport == 1) {
            items[index] = getText(R.string.htc_attach_vcard_contact).toString();
            vCardIndex = index;
            index++;
        } else {
            vCardIndex = -1;
        }
        if (vCalSupport == 1) {
            items[index] = getText(R.string.htc_attach_vcal_appointment).toString();
            vCalIndex = index;
            index++;
        } else {
            vCalIndex = -1;
        }
        // The file entry is always last, at the first free slot after the optional entries.
        items[index] = getText(R.string.text_file).toString();
        int itemCount = index + 1;
        fileIndex = index;
        attachmentMenuAdapter = new AttachmentMenuAdapter(this, items);
        // The dialog reads its entries from attachmentMenuAdapter, so the adapter must be assigned
        // before the dialog is shown.
        DialogUtil.showDialogFragment(getFragmentManager(), 1051, null, dialogListener);
    }

    private void showDocumentFilePicker() {
        showCloudStorageByFilePicker(4);
    }

    private void launchContentPicker(int requestCode, String[] mimeTypes) {
        if (mimeTypes != null && mimeTypes.length != 0) {
            if (mimeTypes.length > 1) {}
            // Only the first MIME type is used; a null first entry falls back to any type. Null or
            // empty arrays launch nothing.
            String type = mimeTypes[0] != null ? mimeTypes[0] : "*/*";
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType(type);
            intent.addFlags(android.R.drawable.alert_dark_frame);
            // A request code of -1 is mapped to the default code 36.
            int code = requestCode == -1 ? 36 : requestCode;
            try {
                startActivityForResult(intent, code);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void showPictureMenu() {
        pictureMenuAdapter = new PictureMenuAdapter(this, getAddPictureStrings(R.array.compose_attachment_picture));
        DialogUtil.showDialogFragment(getFragmentManager(), 1052, null, dialogListener);
    }

    private void showVideoMenu() {
        String[] stringArray = resources.getStringArray(R.array.compose_attachment_video);
        videoMenuAdapter = new VideoMenuAdapter(this, stringArray);
        DialogUtil.showDialogFragment(getFragmentManager(), 1053, null, dialogListener);
    }

    private void showAudioMenu() {
        String[] stringArray = resources.getStringArray(R.array.compose_attachment_audio);
        audioMenuAdapter = new AudioMenuAdapter(this, stringArray);
        DialogUtil.showDialogFragment(getFragmentManager(), 1054, null, dialogListener);
    }

    private void showDocumentMenu() {
        String[] stringArray = resources.getStringArray(R.array.compose_attachment_document);
        documentMenuAdapter = new DocumentMenuAdapter(this, stringArray);
        DialogUtil.showDialogFragment(getFragmentManager(), 1055, null, dialogListener);
    }

    private void closeCursor(Cursor cursor) {
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void registerIdleHandler() {

        // The idle handler runs once the main queue has no pending messages; initialized stays
        // false until then, so ScrollCallback does nothing before it runs.
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new IdleRunnable(this));
        initialized = false;

    }

}
