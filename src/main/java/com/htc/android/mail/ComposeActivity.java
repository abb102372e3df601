package com.htc.android.mail;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.activity.managerecipient.ManageRecipientActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeSaveAlertWindowService;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.EditableWebView;
import com.htc.android.mail.compose.RelatedInfoHelper;
import com.htc.android.mail.compose.SaveMailData;
import com.htc.android.mail.compose.SelActionModeCallback;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.meeting.ICalUtil;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.meeting.MeetingRequest;
import com.htc.android.mail.meeting.MeetingResponseBuilder;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.server.SmtpServer;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.GzipUtil;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.MailStorageManager;
import com.htc.android.mail.util.MailUtils2;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.RecipientCommonUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.SyncAdapterAccounts;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.AttachmentItemView;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarManager;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import com.htc.lib1.popup.widget.BasePopupWindow;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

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
    ArrayList<CalendarInfo> calendarItems;
    int mode;
    ReceiverList receiverList;
    // -1 = not checked yet, 0 = unavailable, 1 = available
    private int appShareSupport = -1;
    private int locationSupport = -1;
    private int filePickerSupport = -1;
    private int vCardSupport = -1;
    private int vCalSupport = -1;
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
    AttachMenuAdapter attachmentMenuAdapter;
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

    class AttachmentInfo {
        String displayName;
        String displayName2;
        long dataId;
        long contactId;
        long size;

        private AttachmentInfo() {
        }
    }

    void launchAlbumPicker(boolean allowMultiple, String type, int requestCode) {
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

    void launchCamera(int requestCode) {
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
    void launchRecorder(int requestCode) {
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

    void launchDrawing(Uri uri, int requestCode) {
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

    void addAttachment(int which) {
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
                filePickerSupport = DeviceUtils.isFeatureEnabled(getApplicationContext()) ? 1 : 0;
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
        attachmentMenuAdapter = new AttachMenuAdapter(this, items);
        // The dialog reads its entries from attachmentMenuAdapter, so the adapter must be assigned
        // before the dialog is shown.
        DialogUtil.showDialogFragment(getFragmentManager(), 1051, null, dialogListener);
    }

    private void showDocumentFilePicker() {
        showCloudStorageByFilePicker(4);
    }

    void launchContentPicker(int requestCode, String[] mimeTypes) {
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

    void closeCursor(Cursor cursor) {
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

    private static final String TAG = "ComposeActivity";

    private static String IMAGE_HEIGHT_KEY = "image_height";
    private static String imageWidthKey = "image_width";

    static String cachedUrl = null;
    static String cachedFilePath = null;

    private static class ComposeLaunchState {
        public static boolean hasPendingResult = false;
        public static int pendingRequestCode = -1;
        public static int pendingResultCode = -1;
        public static Intent pendingData = null;
    }

    private MailFooterBar mFooterBar;
    MailOverLapLayout overlapLayout;
    private ComposeStyleBar mStyleBar;

    ComposeScrollView scrollView;

    ComposeWebView bodyEditText;
    Boolean isDirtyFlag;

    MenuListAdapter addressPicker;

    HtcEditText subjectText;
    BodyWebEditor bodyEditor;

    RecipientAdapter recipientAdapter;
    EmailAddressAdapter accountHolder;

    long accountId;
    String action;
    private boolean isQuoteShown;
    long draftId;
    private String draftUid;

    SmartCommandHelper attachmentHolder;

    Account account;

    private Account otherAccount;
    private long draftMailboxId;

    int composeState;
    private String draftMessageId;
    private String composeTag;

    int attachmentCount3;

		boolean canForward = false;

    private Attachment attachmentsHolder;

    private int messageFlags;

    ComposeQuotedArea quotedArea;
    private LinearLayout attachLayout;

    boolean hasAppendedText;
    private boolean isFocusChanged;
    private boolean isSaved;
    boolean isCompactFooter;

    private boolean hasMeeting;
    private View mMeetingBlock;
    int importance = 1; // message importance: 0 low, 1 normal, 2 high

    private String bodyTail;
    private String ccAddresses;
    private String bodyText;

    private ToastUtil toaster;

    MeetingItem meetingItem;

    HtcAutoCompleteTextView toField;
    HtcAutoCompleteTextView ccField;
    HtcAutoCompleteTextView bccField;

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
        @Override
        public void onStarted() {
            setInsetActionMode(false);
        }

        @Override
        public void onFinished() {
            cleanupTempFiles();
        }
    }

    class ComposeTextWatcher2 implements TextWatcher {

        /**
         * A change made while isSuppressSave is set is not marked as a user edit; the flag is
         * reset after each change, so only the next one is skipped.
         */
        @Override
        public void afterTextChanged(Editable s) {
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
     * Scrolls so the body starts at the top: the offset is the measured height of the recipient
     * block, attachments and meeting block, for example 300 + 120 + 0 = 420. Views that are absent
     * count as 0.
     */
    final void scrollBodyText() {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        int finalY = 0;
        final int crHeight;
        final int alHeight;
        final int mbHeight;

        final View recipientBlock = findViewById(R.id.compose_recipient_block);
        if (recipientBlock != null) {
            recipientBlock.measure(widthSpec, heightSpec);
            crHeight = recipientBlock.getMeasuredHeight();
        } else {
            crHeight = 0;
        }

        if (attachLayout != null) {
            attachLayout.measure(widthSpec, heightSpec);
            alHeight = attachLayout.getMeasuredHeight();
        } else {
            alHeight = 0;
        }

        if (mMeetingBlock != null) {
            mMeetingBlock.measure(widthSpec, heightSpec);
            mbHeight = mMeetingBlock.getMeasuredHeight();
        } else {
            mbHeight = 0;
        }

        finalY = (crHeight + alHeight + mbHeight);

        if (DebugFlags.debugLog) Logger.debug(TAG, "scrollBodyText> " + finalY + " = " + crHeight +", "+ alHeight + ", " + mbHeight);
        scrollView.scrollTo(0, finalY);
    }

    /**
     * arg1 and arg2 carry the caret's vertical and horizontal offset inside the body, in unscaled
     * web units, and are multiplied by the web view scale to get pixels.
     */
    private void adjustQuotedCursor(Message msg) {
        if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion>");
        try {
            final int scale = (int) (Integer.valueOf(msg.arg1).floatValue() * bodyEditText.getScale());
            final int scrollX = (int) (Integer.valueOf(msg.arg2).floatValue() * bodyEditText.getScale());

            overlapLayout.getRect();

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    ListItemUtil.getContentWidth(appContext),
                    View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);

            int crHeight = 0;
            int alHeight = 0;
            int mbHeight = 0;
            int mbYPos = 0;
            int styleBarHeight = 0;
            int finalY = 0;

            int qaHeight = 0;
            int footerBarHeight = 0;

            final View recipientBlock = findViewById(R.id.compose_recipient_block);
            if (recipientBlock != null) {
                recipientBlock.measure(widthSpec, heightSpec);
                crHeight = recipientBlock.getMeasuredHeight();
            }

            if (attachLayout != null) {
                attachLayout.measure(widthSpec, heightSpec);
                alHeight = attachLayout.getMeasuredHeight();
            }

            if (mMeetingBlock != null) {
                mMeetingBlock.measure(widthSpec, heightSpec);
                mbHeight = mMeetingBlock.getMeasuredHeight();
            }

            if (bodyEditor != null && bodyEditor.getSelectionStart() == 0) {
                mbYPos = bodyEditor.getCursorOffset();
            }

            if (quotedArea != null) {
                quotedArea.measure(widthSpec,heightSpec);
                qaHeight = quotedArea.getMeasuredHeight();
            }

            if (mStyleBar != null && mStyleBar.getVisibility() == View.VISIBLE) {
                mStyleBar.measure(widthSpec, heightSpec);
                styleBarHeight = mStyleBar.getMeasuredHeight();
            }

            if (isCompactFooter && mFooterBar != null && mFooterBar.getVisibility() == View.VISIBLE) {
                mFooterBar.measure(widthSpec, heightSpec);
                footerBarHeight = mFooterBar.getMeasuredHeight();
            }

            int extraVisibleHeight = ListItemUtil.getComposeExtraComposerMargin(appContext);
            finalY = crHeight + alHeight + mbHeight + mbYPos /* cursor line's offset */+ qaHeight;

            int deviceHeight = appContext.getResources().getDisplayMetrics().heightPixels;
            // The visible height is the display height minus the keyboard and navigation space
            // held in attachmentCount3, the style bar, the compact footer and an extra margin.
            int visibleAreaHeight = deviceHeight - attachmentCount3 - styleBarHeight - footerBarHeight - extraVisibleHeight;

            int statusHeight = ListItemUtil.getStatusBarHeight(appContext) + ListItemUtil.getTranslucentHeight(appContext);

            // scale is the caret position relative to the top of the body
            int visibleArea = finalY + scale;
            int scrollX_boundary = isCompactFooter ? ListItemUtil.getContentWidth(appContext) : ListItemUtil
                    .getScreenWidth(appContext);
            int lowerBound = scrollView.getScrollY();
            int upperBound = scrollView.getScrollY() + visibleAreaHeight - statusHeight;
            if (!isCompactFooter && isDirtyFlag) {
                upperBound += ListItemUtil.getTranslucentHeight(appContext);
            }
            // Scrolling to this value puts the caret at the bottom edge of the visible area below
            // the status and translucent bars.
            int scrollMove = statusHeight + finalY + scale - visibleAreaHeight;
            if (!isCompactFooter && isDirtyFlag) {
                scrollMove -= ListItemUtil.getTranslucentHeight(appContext);
            }

            if (DebugFlags.debugLog) {
                Logger.debug(
                        TAG,
                        "adjustQuotedCursorPostion> AB+SB: " + statusHeight
                        + ", offsetTop: " + finalY
                        + ", CartsPos: " + scale
                        + ", styleBarHeight: " + styleBarHeight
                        + ", visibleAreaHeight: " + visibleAreaHeight
                        + ", device Height: " + deviceHeight
                        + ", IME+NB: " + attachmentCount3
                        + ", scrollY: " + scrollView.getScrollY()
                        + ", visibleArea: " + visibleArea
                        + ", lowerBound: " + lowerBound
                        + ", upperBound: " + upperBound
                        + ", scrollMove: " + scrollMove
                        + ", cusorLeftOffset:" + scrollX);
            }

            // scroll vertically
            if (lowerBound < visibleArea && visibleArea < upperBound) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip vertical scroll because in visible area");
            } else if (scale == 0) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip vertical scroll because JS cannot capture cursor position");
            } else {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Do vertical scroll!");
                scrollView.smoothScrollTo(0, scrollMove);
            }

            // scroll horizontally
            if (0 < scrollX && scrollX < scrollX_boundary) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip horizontal scroll!");
            } else {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Do horizontal scroll!");
                bodyEditText.scrollBy(scrollX, 0);
            }

        } catch (Exception e) {
            if (DebugFlags.debugLog) e.printStackTrace();
        }

    }

    private void setQuotedAreaEnabled(boolean enabled) {
        bodyEditText.setEditable(enabled);
    }

    void postFirstAction() {
        runOnUiThread(new ScrollToBottomRunnable(this));
    }

    void discardDraft() {
        runOnUiThread(new ScrollBccRunnable(this));
    }

    private void resetDraftFields() {
        hasAppendedText = false;
        bodyTail = "";
        ccAddresses = "";
        bodyText = "";
    }

    /**
     * The editor is paused only when its selection starts at 0, matching the check used when
     * collecting image links.
     */
    private void hideEditors() {
        if (bodyEditor.getSelectionStart() == 0) {
            bodyEditor.onPause2();
        }
        if (bodyEditText != null && bodyEditText.getVisibility() == View.VISIBLE) {
            bodyEditText.hideSoftKeyboard();
        }
    }

    /**
     * Collects the image links of the editor and of the quoted area.
     *
     * @return The image links list.
     */
    private ArrayList<String> getImageLinks() {
        ArrayList<String> imageLinks = new ArrayList<String>();
        if (bodyEditor.getSelectionStart() == 0) {
            ArrayList<String> slist = new ArrayList<String>(
                    Arrays.asList(bodyEditor.getAllUris()));
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "saveMail: edit image links: " + slist.toString());
            imageLinks.addAll(slist);
        }
        if (bodyEditText != null && bodyEditText.getVisibility() == View.VISIBLE) {
            ArrayList<String> qList = new ArrayList<String>(
                    Arrays.asList(bodyEditText.getImageLinks()));
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "saveMail: quoted image links: " + qList.toString());
            imageLinks.addAll(qList);
        }
        if (DebugFlags.featureFlagB)
            Logger.debug(TAG, "saveMail: image links: " + imageLinks.toString());
        return imageLinks;
    }

    /**
     * Save mail to the outbox (save type 2) or to the draft box (any other save type).
     *
     * @param saveType Save type; 1 also confirms the saved draft to the user.
     * @param saveData If message draft has been built, using this one to save draft not build again.
     * @return The id of the saved message, or -1 if it was not saved.
     */
    long saveMail(int saveType, SaveMailData saveData) {
        long newDraftId = -1 ;
        if (DebugFlags.verboseCharsetLog)
            Logger.debug(TAG, "saveMail>" + saveType);
        // Without an account no mailbox can be resolved, so nothing is saved and -1 is returned.
        if (accountId == -1L || account == null)
            return newDraftId;
        if (action == null)
            action = "compose";

        // Raises the temp message count before anything can fail; the finally block below starts
        // the matching removal.
        adjustTempMessageCount(true);

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Reuses an already built draft so the body and image data are not built a second time.
        SaveMailData saveMailData = (saveData == null) ? buildDraft(saveType) : saveData;

        if (saveMailData.getImageData().hasFileUri()) {
            attachmentHolder.adjustSmartCommand();
        }

        // Kept before the batch runs because draftId is replaced with the new row id on success,
        // and the old draft must still be found and deleted afterwards.
        long oldDraftId = draftId;

        try {
            attachmentHolder.decideNeedDownloadForward();
            addMessageInsert(saveType, draftId, saveMailData.getText(), ops);
            addPartOperations(ops, saveMailData);
            ContentResolver cr = this.getContentResolver();
            try {
                // The batch result order follows ops order, so result[0] is the message insert
                // added first; its id becomes the new draftId that later part operations
                // back-reference.
                ContentProviderResult[] result = cr.applyBatch("mail", ops);
                if (result != null && result.length > 0) {
                    composeState = 1003;
                    draftId = ContentUris.parseId(result[0].uri);
                } else {
                    if (!isFocusChanged) {
                        toaster.showToast(getText(R.string.compose_save_fail), Toast.LENGTH_SHORT);
                    }
                    return newDraftId;
                }
            } catch (RemoteException e) {
                // the failure is only logged, the rest of the save still runs
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs whether the save succeeded, failed or returned early, so the temp message count
            // raised at the start of saveMail is always paired with a removal on another thread.
            new Thread(new RemoveTempMessageRunnable(this), "RemoveTempMessageThread").start();
        }

        // A draft saved under another account is deleted from that account, so moving a draft
        // between accounts leaves no copy behind.
        if (otherAccount != null) {
            deleteOldDraft(otherAccount, oldDraftId, draftMailboxId);
        } else {
            deleteOldDraft(account, oldDraftId, draftMailboxId);
        }

        if (saveType == 1) {
            RequestController.getInstance(this).cancelOperation(account.getAccountId());
            final CharSequence textToShow = getText(R.string.compose_save_success);
            toaster.showToast(textToShow, Toast.LENGTH_SHORT);
            // After a user-confirmed save, the current account becomes the one whose old draft is
            // deleted on the next save.
            otherAccount = account;

            if (DebugFlags.debugLog) Log.d("ComposeActivity", "[ATS][com.htc.android.mail][save_draft][successful]");
        }
        newDraftId = draftId;
        return newDraftId;
    }

    /**
     * Removes the draft that a new save replaced, locally and through the old-draft delete
     * request that also reaches the server copy. Nothing is done when there was no earlier draft.
     */
    private void deleteOldDraft(Account draftAccount, long oldDraftId, long mailboxId) {
        if (draftAccount == null || oldDraftId <= 0L || oldDraftId == draftId) {
            return;
        }
        Mailbox mailbox = draftAccount.getMailboxById(mailboxId);
        if (mailbox == null) {
            mailbox = draftAccount.getDraftMailbox();
        }
        if (mailbox == null) {
            return;
        }
        MailMessage oldDraft = new MailMessage(oldDraftId, draftAccount.getAccountId(), draftUid);
        oldDraft.setMailboxId(mailbox.getMailboxId());
        ArrayList<MailMessage> list = new ArrayList<MailMessage>();
        list.add(oldDraft);
        RequestController.getInstance(this).syncMailbox(draftAccount, mailbox, list);
    }

    /**
     * A Message-ID for a new mail: the time and a random number, at the domain of the account's
     * address.
     */
    private String generateMessageId() {
        String domain = "localhost";
        String address = account != null ? account.getEmailAddress() : null;
        if (address != null && address.indexOf('@') >= 0) {
            domain = address.substring(address.indexOf('@') + 1);
        }
        return "<" + System.currentTimeMillis() + "." + Math.abs(new java.util.Random().nextLong()) + "@" + domain + ">";
    }

    private void clearDraftFlag(long _draftId) {
        try {
            Uri uri = Uri.parse("content://mail/messages/" + _draftId);
            ContentValues cv = new ContentValues();
            // clears flag bit 0x40 and every bit above the lower 16
            messageFlags &= 0xffbf;
            cv.put("_flags", messageFlags);
            this.getContentResolver().update(uri, cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only acts when canForward is set. The count is kept per intent data URI; decreasing never
     * goes below zero, and when it reaches zero the temporary rows under that URI with the marker
     * account value are deleted.
     */
    private void adjustTempMessageCount(boolean isIncrease) {
        if (canForward) {
            if (isIncrease) {
                int tempMessageCount = SharedPreferencesUtil.getTempMessageCount(this.getApplicationContext(),
                        this.getIntent().getData().toString());
                SharedPreferencesUtil.setTempMessageCount(this.getApplicationContext(),
                        this.getIntent().getData().toString(), tempMessageCount + 1);
                if (DebugFlags.featureFlagB)
                    Logger.debug(TAG,
                            "removeTempMessage:" + this.getIntent().getData() + ":" + (tempMessageCount + 1));

            } else {
                int tempMessageCount = SharedPreferencesUtil.getTempMessageCount(this
                        .getApplicationContext(), this.getIntent().getData().toString());
                if (tempMessageCount > 0) {
                    SharedPreferencesUtil.setTempMessageCount(this.getApplicationContext(),
                            this.getIntent().getData().toString(), tempMessageCount - 1);
                    if (tempMessageCount - 1 == 0) {
                        try {
                            int result = ComposeActivity.this
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .delete(this.getIntent().getData(),
                                            "_account = 9223372036854775806", null);
                            if (DebugFlags.featureFlagB)
                                Logger.debug(TAG, "removeTempMessage:" + this.getIntent().getData()
                                        + ", result:" + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Appends the message row insert to operations. If the needed outbox (save type 2) or draft
     * mailbox is missing, nothing is added, and the batch then holds no message insert for later
     * back references to point at.
     */
    private void addMessageInsert(int saveType, long messageId, String htmlText,
            ArrayList<ContentProviderOperation> operations) {

        if (DebugFlags.debugLog) Logger.debug(TAG, "saveMessage>mAccountId "+ accountId);

        long folderId = 0;
        ContentValues cv = new ContentValues();

        if (saveType == 2) {
            Mailbox outMailbox = account.getOutboxMailbox();
            if (outMailbox == null) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "outMailboxs is null");
                return;
            }
            folderId = outMailbox.getMailboxId();
            if (DebugFlags.debugLog) Logger.debug(TAG, "_outfolderId>"+ folderId);
        } else {
            Mailbox draftMailbox = account.getDraftMailbox();
            if (draftMailbox == null)  {
                if (DebugFlags.debugLog) Logger.debug(TAG, "draftMailbox is null");
                return;
            }

            folderId = draftMailbox.getMailboxId();
            if (DebugFlags.debugLog) Logger.debug(TAG, "_draftfolderId>"+ folderId);
        }

        String subject = subjectText.getText().toString();
        String toAddress =  formatReceivers(getReceiversForBlock(0), false, false);
        String ccAddress =  formatReceivers(getReceiversForBlock(1), false, false);
        String bccAddress =  formatReceivers(getReceiversForBlock(2), false, false);

        // Exchange accounts always store a null uid; other accounts keep the uid of the existing
        // draft so the saved copy stays tied to it.
        if (draftUid != null && !account.isExchangeType()) {
            cv.put("_uid", draftUid);
        } else {
            cv.put("_uid", (String) null);
        }

        cv.put("_from", account.getName());
        cv.put("_fromEmail", account.getEmailAddress());
        cv.put("_subject", subject);
        cv.put("_to", toAddress);
        cv.put("_cc", ccAddress);
        cv.put("_bcc", bccAddress);
        cv.put("_account", account.getAccountId());
        cv.put("_flags", messageFlags);
        cv.put("_read", 0);
        cv.put("_date", System.currentTimeMillis());
        cv.put("_internaldate", System.currentTimeMillis());
        cv.put("_mailboxId", folderId);

        DeviceUtils.logValue("ComposeActivity", "save to> to: ", toField.getText().toString());

        cv.put("_toString", toField.getText().toString());
        if (ccField != null)  cv.put("_ccString", ccField.getText().toString());
        if (bccField != null) cv.put("_bccString", bccField.getText().toString());
        // The message id is generated once and then reused, so every save of the same draft keeps
        // one Message-ID.
        if (draftMessageId == null) {
            draftMessageId = generateMessageId();
        }
        cv.put("_messageid", draftMessageId);
        cv.put("_sync", 0);
        cv.put("_done", 1);
        cv.put("_local", "1");
        cv.put("_importance", importance);
        if (isQuoteShown) {
            cv.put("_retryCount", DeviceUtils.getRetryCount(appContext));
        }

        // This preview value is overwritten below by the same computation, so the later put is the
        // one that is stored.
        cv.put("_preview", DeviceUtils.trimPreview(com.htc.lib1.a.b_2.a(htmlText.replace("<br>", "\n"), false)));
        String bodySearchString = com.htc.lib1.a.b_2.a(htmlText.replace("<br>", "\n"), false);
        cv.put("_preview", DeviceUtils.trimPreview(bodySearchString));
        cv.put("_bodySearchIndex", bodySearchString);

        // One-element array used as an out parameter that buildGroup fills in.
        long[] groupPseudo = new long[1];
        String referencesID = ConversationGrouper.buildReferences(subject,messageId);
        String groupStr = ConversationGrouper.buildGroup(appContext, account.getName(), toAddress, subject, ccAddress, bccAddress, referencesID, messageId, groupPseudo);
        if (referencesID != null) {
            cv.put("_references", referencesID);
        }
        if (groupStr != null) {
            cv.put("_group", groupStr);
        }
        cv.put("_groupPseudo", groupPseudo[0]);

        // Special-type accounts get fixed default class and sync fields for plain mail; with a
        // meeting they take the fields from meetingItem instead. If hasMeeting is set but
        // meetingItem is null, neither branch runs.
        if (account.isSpecialType() && !hasMeeting) {
            cv.put("_notaddTrack", isSaved ? 1 : -1);
            cv.put("_messageClass", "IPM.Note");
            cv.put("_allDayEvent", "0");
            cv.put("_responseRequested", "0");
            cv.put("_sensitivity", "0");
            cv.put("_synckey", "0");
        } else if (account.isSpecialType() && hasMeeting && meetingItem != null) {
            cv.put("_notaddTrack", isSaved ? 1 : -1);
            cv.put("_allDayEvent", meetingItem.isAllDay() ? 1 : 0);
            cv.put("_messageClass", meetingItem.getDescription());
            cv.put("_messageClassInt", ContactSyncTags.getMessageClassInt(meetingItem.getDescription()));
            cv.put("_sensitivity", meetingItem.getResponseStatus());
            cv.put("_reminder", meetingItem.getReminder());
            cv.put("_location", meetingItem.getLocation());
            cv.put("_globalObjId", meetingItem.getGlobalObjId(false));
            cv.put("_timezone", meetingItem.getTimeZone());
            cv.put("_startTime", TimeUtil.toIso8601UtcString(meetingItem.getStartTime()));
            cv.put("_endTime", TimeUtil.toIso8601UtcString(meetingItem.getEndTime()));
            cv.put("_dtstamp", TimeUtil.toIso8601UtcString(meetingItem.getDTStampTime()));
            cv.put("_responseRequested", "0");
            cv.put("_synckey", "0");

            // The organizer is formatted from a single receiver item; an empty result is only
            // logged and _organizer is left unset.
            ArrayList<Rfc822Token> organizerList = new ArrayList<Rfc822Token>();
            Rfc822Token received = new Rfc822Token();
            received.name =  meetingItem.getOrganizerName();
            received.address = meetingItem.getOrganizerEmail();
            organizerList.add(received);
            String organizer = AddressParser.format(organizerList);
            if (!TextUtils.isEmpty(organizer)) {
                cv.put("_organizer", organizer);
            } else {
                Logger.warn(TAG, "saveMessage ERROR: organizer null");
            }

        }

        Logger.debug(TAG, "save _smartCommand: " + attachmentHolder.getSmartCommand());
        cv.put("_smartCommand", attachmentHolder.getSmartCommand());

        Logger.debug(TAG, "save _refMsgId: " + attachmentHolder.getReferenceId());
        cv.put("_refMsgId", attachmentHolder.getReferenceId());

        operations.add(ContentProviderOperation.newInsert(MailProviderContract.messages)
                .withValues(cv).build());
    }

    private void addPartOperations(ArrayList<ContentProviderOperation> list,
                                   final SaveMailData saveMailData)
    {

        if (DebugFlags.debugLog) Logger.debug(TAG, "saveParts>");

        ContentValues part = new ContentValues();
        ArrayList<Attachment> attachments = saveMailData.getAttachments();
        int count = (attachments == null) ? 0: attachments.size();

        if (count > 0)
        {
            for (int i = 0; i < count; i++) {
                Attachment attachment = attachments.get(i);
                insertPart(accountId, attachment, list);
            }
        }
        // A meeting counts as one attachment entry, so it is subtracted before deciding
        // _incAttachment; with only the meeting attached, count drops to 0 and the message is
        // stored as having no attachments.
        if (isMeetingAttached() && attachmentsHolder != null) count = count - 1;
        long accountKey = accountId;

        String mailBody = saveMailData.getText();
        part.clear();
        String mimetype = "text/html";
        part.put("_mimetype", mimetype);
        if (DebugFlags.debugLog) Logger.debug( TAG, "saveParts> mimetype: "+ mimetype);
        DeviceUtils.logValue(TAG, "saveParts> mailBody: ", mailBody);

        putBodyText(part, mailBody);

        part.put("_account", accountKey);
        part.put("_flags", 0);
        // The body part links to its message through a back reference to result 0, so
        // addMessageInsert must run before this and must be the first operation in the list.
        list.add(ContentProviderOperation
                .newInsert(MailProviderContract.parts)
                .withValues(part)
                .withValueBackReference("_message", 0)
                .build());
        insertRelatedPart(accountId, saveMailData.getImageData().getRelatedInfo(), list);

        // update message info
        long totalSize = saveMailData.getTotalSize();
        part.clear();
        part.put("_incAttachment", (count > 0 ? 1 : 0));
        part.put("_readsize", totalSize);
        part.put("_readtotalsize", totalSize);
        part.put("_downloadtotalsize", totalSize);
        part.put("_messagesize", totalSize);

        // Updates the message row inserted at batch index 0: the empty selection argument is
        // filled by withSelectionBackReference(0, 0) with that row's id, so this must stay after
        // the message insert in the same batch.
        list.add(ContentProviderOperation
                .newUpdate(MailProviderContract.messages)
                .withValues(part)
                .withSelection("_id = ?", new String[1])
                .withSelectionBackReference(0, 0).build());

    }
	static Rect mPendingBounds = null;

	HtcAutoCompleteTextView mToView;
	SmartCommandHelper mAttachmentsView;

	EmailAddressAdapter mAddressAdapter;
	Attachment mSelectedAtt;

	private long mailboxId;
	private long fallbackId;
	private boolean isReadOnly;

	private String bodyMimeType;
	private PickMailHandler contactLoader; // Frequent Contact Loader
	int mFlags; // draft flags
	WeakReference<Handler> handlerRef;
	// Joins the body, the quoted header and the tail with separator markers
	private String buildMessageBody(ArrayList<RelatedInfo> inlineIds) {
		final String body = bodyEditor.getHtml();
		// Read-only drafts have their draft fields reset after the body html is captured, so the
		// html above is from before the reset.
		if (isReadOnly) {
			resetDraftFields();
		}
		// Only when text was appended does it wait for the html before bodyTail is read on the
		// next line, so the tail reflects that text.
		if(hasAppendedText) {
			waitForHtml();
		}
		final String tail = bodyTail;
		String result;
		// All three branches emit body, marker, html header, marker, tail; the html header is used
		// even for non-html bodies.
		if (hasAppendedText == true || "text/html".equals(bodyMimeType)) {
			if (isReadOnly == false) {
				String divider = "";
				if (quotedArea != null) {
					divider = quotedArea.getReplyForwardHeader("text/html");
				}
				// When the body selection starts at offset 8, only the converted tail is kept and
				// the typed body and quoted header are dropped.
				if (bodyEditor.getSelectionStart() == 8) {
					result = new StringBuilder(translateUriToCid(tail, inlineIds)).toString();
				} else {
					result = new StringBuilder(translateUriToCid(body, inlineIds))
							.append("<!-- HTC Mail Separation -->")
							.append(divider)
							.append("<!-- HTC Mail Separation -->")
	 						.append(translateUriToCid(tail, inlineIds))
							.toString();
				}
			} else {
				String divider = "";
				if (quotedArea != null) {
					divider = quotedArea.getReplyForwardHeader("text/html");
				}
				result = new StringBuilder(translateUriToCid(body, inlineIds))
						.append("<!-- HTC Mail Separation -->")
						.append(divider)
						.append("<!-- HTC Mail Separation -->")
						.append(translateUriToCid(tail, inlineIds))
						.toString();
			}

		} else {
			String divider = "";
			if (quotedArea != null) {
				divider = quotedArea.getReplyForwardHeader("text/html");
			}
			result = new StringBuilder(translateUriToCid(body, inlineIds))
			.append("<!-- HTC Mail Separation -->")
			.append(divider)
			.append("<!-- HTC Mail Separation -->")
			.append(translateUriToCid(tail, inlineIds))
			.toString();
		}
		return result;
	}


	private void insertPart(long accountId, Attachment attachment, ArrayList<ContentProviderOperation> ops) {
		String partPath = null;
		if(DebugFlags.debugLog) Logger.log("ComposeActivity", "insertPart>");
		String mime = attachment.mimeType;
		String filename = attachment.fileName;
		String filepath = attachment.filePath;
		String uuid = attachment.partName;
		// A new random uuid is made only when the attachment has no part name, so saving the same
		// unnamed attachment twice gives two different uuids.
		if (uuid == null)
			uuid = UUID.randomUUID().toString();

		ContentValues values = new ContentValues();
		if(ComposeUtil.isSendingState(mAttachmentsView.getSmartCommand())) {
			values.put("_filereference", attachment.storageType);
			values.put("_flags", Integer.valueOf(16));
		}

		// In idle state a read-only attachment keeps its existing path and storage type, and a
		// null storage type is stored as an empty string.
		if (ComposeUtil.isIdleState(mAttachmentsView.getSmartCommand()) && attachment.isReadOnly) {
			if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "attachment.filereference: " + attachment.storageType);
			if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "attachment.filepath: " + attachment.filePath + attachment.fileName);
			if (attachment.filePath != null)
				partPath = attachment.filePath;
			String isImageData = attachment.storageType;
			values.put("_filereference", isImageData == null ? "" : isImageData);

		} else if (filepath != null) {
			// replace "file://" path
			if (filepath.startsWith("file")) {
				Uri uri = Uri.parse(filepath);
				partPath = uri.getPath();
			} else {
				partPath = filepath;
			}

			// copy file
			if (canForward) {
				partPath = createNewAttachment(filepath, filename);
			}

			if (attachment.description != null) {
				partPath = resolveAttachmentPath(filepath, filename, attachment.description, mime);
			}
		}

		// Failed-state parts that still need downloading get a download path and flag 4; this runs
		// after the sending branch and overrides the _flags 16 and _filereference it set.
		if (ComposeUtil.isFailedState(mAttachmentsView.getSmartCommand()) &&
			attachment.needsDownload() && attachment.isNotVCalendar()) {
			String isImageData = attachment.storageType;
			// Falls back to a built download path only when no storage type is set; the saved
			// mailbox id is used once the draft is saved, otherwise the fallback id.
			if (isImageData == null || isImageData.isEmpty()) {
				if (isSaved)
					isImageData = DeviceUtils.buildDownloadPath(mailboxId, draftUid, attachment.contentLocation);
				else
					isImageData = DeviceUtils.buildDownloadPath(fallbackId, draftUid, attachment.contentLocation);
			}
			values.put("_filereference", isImageData);
			values.put("_flags", Integer.valueOf(4));

			if(DebugFlags.debugLog) Logger.log("ComposeActivity", "Background Download Attachment filereference :" + isImageData);
		}
		if (!TextUtils.isEmpty(attachment.subject)) {
			values.put("_cid", attachment.subject);
		}
		values.put("_mimetype", mime);
		values.put("_filename", filename);
		// _filepath is left out when no path was worked out, rather than stored as null.
		if (partPath != null) {
			values.put("_filepath", partPath);
		}
		values.put("_account", Long.valueOf(accountId));
		values.put("_contenttype", Integer.valueOf(attachment.defaultFlags));
		values.put("_uuid", uuid);
		values.put("_filesize", Long.valueOf(attachment.fileSize));
		values.put("_encode", attachment.contentEncoding);
		values.put("_index", attachment.contentLocation);
		if(DebugFlags.debugLog) Logger.log("ComposeActivity", "insertPart>uuid: " + uuid);
		
		// Only special-type accounts store _text, with null written as an empty string, and the
		// meeting body when present.
		if (account.isSpecialType()) {
			String specialBody = attachment.uriString;
			String meetingBody = attachment.pathLabel;
			if (specialBody == null) {
				specialBody = "";
			}
			values.put("_text", specialBody);
			if (meetingBody != null) {
				if(DebugFlags.debugLog) Logger.log("ComposeActivity", "save meetingMailBody to part");
				values.put("_meetingMailBody", meetingBody);
			}
		}
		// The part row takes its _message from the result of operation 0 in the same batch, so the
		// message insert must be added to ops before any part.
		ContentProviderOperation op = ContentProviderOperation.newInsert(MailProviderContract.parts).withValues(values)
				.withValueBackReference("_message", 0).build();

		ops.add(op);
	}

	/**
	 * The sync runs on a new thread so the caller does not wait for it.
	 */
	private void forceSync(final File file) {
		if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "forceSync>" + file.getName());
		Thread thread = new Thread(new ForceSyncRunnable(this, file), "ForceSyncThread");
		thread.start();
	}

	/**
	 * Copies the source into the account's temp file area and returns the target path even when
	 * the copy fails, so callers must not take the path as proof the file exists.
	 */
	private String createNewAttachment(final String srcFilePath, final String filename) {
		if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "createNewAttachment>" + srcFilePath + "," + filename);

		int isImageData = 0;
		if (account != null) {
			isImageData = account.getEnableSdSave();
		}
		// The storage choice comes from the account's SD save setting, or 0 when there is no
		// account.
		String attachmentName = DeviceUtils.buildAttachmentPath(isImageData, filename, this.getApplicationContext(), AttachmentType.TEMP, accountId);
		String tempDir = DeviceUtils.buildTempPath(appContext, accountId, "mail/TMP/files"); // temp path
		String dstFilePath = StorageControl.getFileStoragePath(this.getApplicationContext(), isImageData, tempDir, attachmentName, true);
		if (copyFile(srcFilePath, dstFilePath)) {
			final File file = new File(dstFilePath);
			if (file != null) {
				forceSync(file);
			}
		} else if(DebugFlags.verboseLog) {
			Logger.error("ComposeActivity", "copyFile fail>" + srcFilePath + ", " + dstFilePath);
		}
		return dstFilePath;
	}

	/**
	 * Same as createNewAttachment but copies through a byte buffer; the target path is returned
	 * whether or not the copy worked.
	 */
	private String createNewVCardAttachment(final String uri, final String filename) {
		if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "createNewVCardAttachment>" + uri + ", " + filename);

		int isImageData = 0;
		if (account != null) {
			isImageData = account.getEnableSdSave();
		}
		String attachmentName = DeviceUtils.buildAttachmentPath(isImageData, filename, this.getApplicationContext(), AttachmentType.TEMP, accountId);
		String tempDir = DeviceUtils.buildTempPath(appContext, accountId, "mail/TMP/files"); // temp path
		final String dstFilePath = StorageControl.getFileStoragePath(this.getApplicationContext(), isImageData, tempDir, attachmentName, true);
		if (copyVCardFile(uri, dstFilePath)) {
			final File file = new File(dstFilePath);
			if (file != null) {
				forceSync(file);
			}
		} else if(DebugFlags.verboseLog) {
			Logger.error("ComposeActivity", "copyVCardFile fail>" + uri + ", " + dstFilePath);
		}
		return dstFilePath;
	}

	private boolean copyFile(final String srcFilePath, final String dstFilePath) {
		if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "copyFile>" + srcFilePath + ", " + dstFilePath);
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		if (srcFilePath == null) {
			if(DebugFlags.debugLog) Logger.log("ComposeActivity", "copyFile> srcFilePath is null");
			return false;
		}

		if (dstFilePath == null) {
			if(DebugFlags.debugLog) Logger.log("ComposeActivity", "copyFile> dstFilePath is null");
			return false;
		}

		try {
			// Content and file Uris go through the ContentResolver, and the returned stream is
			// cast to FileInputStream to get a channel; a stream of any other kind throws and is
			// caught below as a failure.
			if (srcFilePath.startsWith("content://") || srcFilePath.startsWith("file")) {
				final ContentResolver resolver = getContentResolver();
				final InputStream instream = resolver.openInputStream(Uri.parse(srcFilePath));
				final FileInputStream infile = (FileInputStream) instream;
				srcChannel = infile.getChannel();
			} else {
				srcChannel = new FileInputStream(srcFilePath).getChannel();
			}

			dstChannel = new FileOutputStream(dstFilePath).getChannel();
			// Transfers the whole source, starting at 0, for the size the source has when this
			// runs.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

		} catch (final FileNotFoundException e) {
			if(DebugFlags.verboseLog) Logger.warn("ComposeActivity", "file not found>" + srcFilePath);
			return false;
		} catch (final IOException e) {
			Logger.log("ComposeActivity", "catch io exception", e);
			return false;
		} catch (final Exception e) {
			Logger.log("ComposeActivity", "catch exception", e);
			return false;
		} finally {
			CharsetUtil.closeQuietly(srcChannel, DebugFlags.debugLog, "ComposeActivity", "close srcChannel io exception");
			CharsetUtil.closeQuietly(dstChannel, DebugFlags.debugLog, "ComposeActivity", "close dstChannel io exception");
		}

		return true;
	}

	private boolean copyVCardFile(final String uri, final String dstFilePath) {
		if(DebugFlags.verboseLog) Logger.log("ComposeActivity", "copyVCardFile>" + uri + ", " + dstFilePath);
		FileInputStream infile = null;
		FileOutputStream outfile = null;

		if (uri == null) {
			if(DebugFlags.debugLog) Logger.log("ComposeActivity", "copyVCardFile> srcFilePath is null");
			return false;
		}

		if (dstFilePath == null) {
			if(DebugFlags.debugLog) Logger.log("ComposeActivity", "copyVCardFile> dstFilePath is null");
			return false;
		}

		try {
			if (uri.startsWith("content://") || uri.startsWith("file")) {
				final ContentResolver resolver = getContentResolver();
				final InputStream instream = resolver.openInputStream(Uri.parse(uri));
				infile = (FileInputStream) instream;
			} else {
				infile = new FileInputStream(uri);
			}
			// A resolver can return null instead of throwing, which is reported as a failure.
			if (infile == null) return false;

			// The buffer is sized from available() and filled with a single read, so the copy
			// holds only what that one read returned.
			final byte[] buf = new byte[infile.available()];
			infile.read(buf);

			final File vcfile = new File(dstFilePath);
			outfile = new FileOutputStream(vcfile);
			outfile.write(buf);

		} catch (final FileNotFoundException e) {
			if(DebugFlags.verboseLog) Logger.warn("ComposeActivity", "file not found>" + uri);
			return false;
		} catch (final IOException e) {
			Logger.log("ComposeActivity", "catch io exception", e);
			return false;
		} catch (final Exception e) {
			Logger.log("ComposeActivity", "catch exception", e);
			return false;
		} finally {
			CharsetUtil.closeQuietly(infile, DebugFlags.debugLog, "ComposeActivity", "close stream catch io exception");
			CharsetUtil.closeQuietly(outfile, DebugFlags.debugLog, "ComposeActivity", "close stream catch io exception");
		}

		return true;
	}

	final void registerHandler() {
		accountHolder.loadFrequentContacts(contactLoader);
	}
	
	/**
	 * Binds through the attachment's own indicator view, which must be an
	 * AttachmentSimpleListItem; viewToBind is not used.
	 */
	private void bindAttachmentView(final View viewToBind, final Attachment attachment) {
		AttachmentSimpleListItem listItem = (AttachmentSimpleListItem) attachment.indicatorView;
		listItem.bindAttachment(attachment, handlerRef, true);
	}
	
	/**
	 * The new item is indented and added to the drag layout before it is returned to the caller.
	 */
	private View createAttachmentView(final SlideAnimationLayout dragLayout) {
		final AttachmentItemView attachmentItemView = new AttachmentItemView(appContext);
		attachmentItemView.setLeftIndent(true);
		dragLayout.addIndirectChildView(attachmentItemView);
		return attachmentItemView;
	}
	int attachmentCount; // number of attachments added so far
	private long mAttachmentTotalSize; // summed size of the attached files
	Context mContext;
	boolean attachmentsFull;
	HtcAutoCompleteTextView mBccView;
	private View.OnClickListener attachClickListener;

    ComposeHandler attachmentAdapter;
	private AttachmentResolveTask mValidateTask;
	SlideAnimationLayout slideLayout;
	private int bodyTextStart;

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

	/**
	 * Result handler for the attach pickers: copies the picked media into attachments, or adds web
	 * links from a picker to the body. Returns early without markChanged() on a non-OK result, on
	 * a missing intent, uri or path, and on any limit check.
	 */
	private void setMedia(int requestCode, int resultCode, Intent intent) {
		final int multifiles = 752;
		final int oneFile = 753;
		final int multiPic = 751;

		if (DebugFlags.debugLog) Logger.log("ComposeActivity", "setMedia>" + attachmentCount + "," + requestCode + "," + resultCode + "," + intent);
		try {
			if (resultCode != RESULT_OK) {
				if (DebugFlags.debugLog) Logger.log("ComposeActivity", "setMedia error>" + requestCode + "," + intent);
				return;
			}
			switch (requestCode) {
				case 9:
				case 10:
				case 13:
				case 15:
				case 18:
					if (DebugFlags.debugLog) Logger.log("ComposeActivity", "intent>" + intent);
					if (null == intent) {
						return;
					}
					// Request codes 9 and 18 return a string array under "output" instead of a
					// single data uri.
					if (requestCode != 9 && requestCode != 18) {
						Uri uri = intent.getData();
						if (null == uri) {
							if (DebugFlags.debugLog) Logger.log("ComposeActivity", "get uri null");
							return;
						}
						String filePath;
						// file:// uris carry the path themselves, others are resolved through their provider
						if (null != uri && uri.toString().startsWith("file://")) {
							filePath = Uri.decode(uri.toString().substring(7));
						} else {
							Cursor cursor = getContentResolver().query(uri, null, null, null, null);
							filePath = null != cursor && cursor.moveToFirst()
									? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
							closeCursor(cursor);
						}
						if (DebugFlags.featureFlagB) Logger.log("ComposeActivity", "file>" + filePath);
						if (null == filePath) {
							return;
						}
						// Files under the app's own data directory are never attached, even when a
						// picker returns their path.
						if (isInAppDataDir(filePath)) {
							if (DebugFlags.debugLog) Logger.log("ComposeActivity", "file in app data dir");
							return;
						}
						// At most 100 attachments; the 101st is refused with a message.
						if (attachmentCount + 1 > 100) {
							showNoticeDialog();
							return;
						}
						File file = new File(filePath);
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "addFile1>" + mAttachmentTotalSize + "," + file.length() + "," + getAttachmentSizeLimit(getApplicationContext()));
						// A zero-length file is reported as corrupted rather than attached; this
						// also covers a path that does not exist, since File.length() returns 0
						// for it.
						if (file.length() == 0L) {
							toaster.showToast(getText(R.string.file_attach_corrupted), Toast.LENGTH_SHORT);
							return;
						}
						// A max size of 0 or less means no size limit. Otherwise the running total
						// plus this file must stay within it, e.g. 8 MB attached + 3 MB new
						// against a 10 MB limit is refused.
						if (getAttachmentSizeLimit(getApplicationContext()) > 0 && mAttachmentTotalSize + file.length() > getAttachmentSizeLimit(getApplicationContext())) {
							toaster.showToast(getText(R.string.text_attachment_size_exceed), Toast.LENGTH_SHORT);
							return;
						}
						ensureAttachmentViews();
						View view = createAttachmentView(slideLayout);
						String name = file.getName();
						Attachment attachment = new Attachment();
						attachment.filePath = filePath;
						attachment.fileName = name;
						attachment.indicatorView = view.findViewById(R.id.attachLayoutView);
						attachment.accountId = accountId;
						String mimeType = intent.getType();
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mimeType ori>" + mimeType);
						// fall back to the file extension when the intent gives no usable type
						if (null == mimeType || !MailUtils.isSupportedMimeType(mimeType)) {
							String extension = MailUtils.getFileExtension(filePath);
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mimeType>" + extension + "," + mimeType);
							if (null == mimeType) {
								mimeType = "application/octet-stream";
							}
						}
						attachment.mimeType = mimeType;
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "MIME> " + mimeType);
						attachment.partName = UUID.randomUUID().toString();
						attachment.fileSize = file.length();
						attachment.sizeText = Formatter.formatFileSize(mContext, attachment.fileSize);
						attachment.actualSize = file.length();
						attachment.status = Attachment.AttachmentStatus.downloaded;
						attachment.isFromServer = false;
						bindAttachmentView(view, attachment);
						// Count and total size are updated only after every check has passed, so a
						// rejected file leaves both unchanged.
						attachmentCount++;
						mAttachmentTotalSize += attachment.actualSize;
						attachmentsFull = true;
						setAttachSwitch(attachmentCount, attachmentsFull);
						view.setTag(attachment);
						attachment.indicatorView.setTag(attachment);
						attachment.indicatorView.setOnClickListener(attachClickListener);
						attachment.prepareThumbnail(mContext, handlerRef, Boolean.valueOf(false));
						break;
					}
					String[] result = intent.getStringArrayExtra("output");
					if (null != result && (null == result || result.length != 0)) {
						if (DebugFlags.featureFlagB) Logger.log("ComposeActivity", "onActivityResult<" + "result ok, data is : " + Arrays.toString(result) + ", " + result.length);
						ArrayList<String> resultList = new ArrayList<>();
						StringBuilder textAppend = new StringBuilder();
						for (String sResult : result) {
							if (null == sResult) {
								if (DebugFlags.featureFlagB) Logger.log("ComposeActivity", "setMedia> null object");
							} else if (sResult.startsWith("http")) {	// web links go into the body, not the attachments
								if (isComposerEmpty()) {
									textAppend.append("<div dir='auto'>").append(sResult).append("</div>");
									continue;
								}
								textAppend.append("<div dir='auto'>").append(sResult).append("</div>");
							} else {
								resultList.add(sResult);
							}
						}
						// Code 18 is passed on as the multi-file code, the others as the one-file
						// code.
						int resultCode2 = requestCode != 18 ? oneFile : multifiles;
						addAttachmentsFromPaths(resultList, intent, true, resultCode2);
						bodyEditor.setTitle2(textAppend.toString());
						markChanged();
						return;
					}
					if (DebugFlags.debugLog) Logger.log("ComposeActivity", "pick no file");
					return;

				case 11:
				case 12:
				case 26:
				case 27:
					{
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "intent:" + intent);
						ArrayList<Uri> fileUris = new ArrayList<>();
						if (null != intent) {
							Uri fileUri = intent.getParcelableExtra("fileUri");
							if (null != fileUri) {
								fileUris.add(fileUri);
							}
							ClipData clip = intent.getClipData();
							if (null != clip) {
								final int len = clip.getItemCount();

								if (DebugFlags.debugLog) Logger.log("ComposeActivity", "list : " + len);
								for (int i = 0; i < len; i++) {
									fileUris.add(clip.getItemAt(i).getUri());
								}
							}

							Uri uri = intent.getData();
							// The data uri is skipped when the clip data already holds it, so one
							// file is not attached twice.
							if (null != uri && !fileUris.contains(uri)) {
								fileUris.add(uri);
							}
						}
						// nothing came back in the intent: use the uri prepared before the request
						if (fileUris.isEmpty()) {
							if (null != attachmentUri) {
								fileUris.add(attachmentUri);
							}
						}
						if (!fileUris.isEmpty()) {
							// Code 12 is reported as multi-file, and 11, 26 and 27 as
							// multi-picture.
							int resultCode2 = requestCode != 12 ? multiPic : multifiles;
							Uri[] uris = fileUris.toArray(new Uri[fileUris.size()]);
							addMultipleAttachments(intent, uris, true, resultCode2);
						}
						attachmentUri = null;
					}
					break;

				case 36:
					if (null != intent) {
						Uri uri = intent.getData();
						ArrayList<Uri> fileUris = new ArrayList<>();
						ClipData clip = intent.getClipData();
						if (null != clip) {
							final int len = clip.getItemCount();
							if (null != clip) {
								if (len > 0) {
									for (int i = 0; i < len; i++) {
										ClipData.Item item = clip.getItemAt(i);
										if (null != item && null != item.getUri()) {
											fileUris.add(item.getUri());
										}
									}
								}
							}
						}
						if (null != uri && !fileUris.contains(uri)) {
							fileUris.add(uri);
						}
						Uri[] uris = fileUris.toArray(new Uri[fileUris.size()]);
						addMultipleAttachments(intent, uris, true, oneFile);
					}
					break;

				default:
					break;
			}
			markChanged();
		} catch (OutOfMemoryError e) {
			if (DebugFlags.debugLog) Logger.log("ComposeActivity", "setMedia OFM>" + e);
			toaster.showToast(getText(R.string.OutMemory_TryLater), Toast.LENGTH_SHORT);
			return;
		}
		if (DebugFlags.debugLog) Logger.log("ComposeActivity", "[ATS][com.htc.android.mail][attach_date][successful]");
	}
    boolean isCcVisible;

    Time mStartTime;
    Time mTime;

    boolean changeTracking;
    private boolean mComposeEnabled = true;
    private long lastSavedTime;
    private boolean attachmentsFromServer;
    private int attachmentSize;
    private boolean activityReady;
    private int editRecipientArea;
    private AttachmentResolveTask attachTask;

    boolean backPressed;
    private DialogInterface.OnDismissListener dismissListener;
 @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (resizeView != null && resizeView.isShown()) {
                // dispatch to ComposeResizeView
                return resizeView.dispatchKeyEvent(event);
            }

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (ccField != null && ccField.hasFocus()) {
                        postFirstAction();
                    } else if (null != bccField && bccField.hasFocus()) {
                        discardDraft();
                    }
                    break;
                default:
                    break;
            }

            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    flushPendingLayout();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (DebugFlags.debugLog) {
                        Logger.d(ComposeActivity.class.getSimpleName(), "KEYCODE_BACK>");
                    }
                    onBackRequested();
                    return true;
                default:
                    break;
            }

            return super.onKeyDown(keyCode, event);
        }

        final void onBackRequested() {
            boolean canFinish = true;
            backPressed = true;
            // 1001: nothing was changed
            if(composeState == 1001)
            {
                toaster.showToast(getText(R.string.compose_no_change), 0);
                cleanupTempFiles();
            }
            else if(shouldSaveOnPause())
            {
                if(ComposeUtil.isSupported())
                    runSaveDraft(true);
                else {
                    DialogUtil.showDialogFragment(getFragmentManager(), 1030, null, dialogListener, null, null, null, dismissListener);
                    canFinish = false;
                }
            }
            
            if(canFinish)
            {
                backKeyExit();
            }
        }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "onSaveInstanceState>");
        bundle.putString("DRAFTMESSAGEIDINHEADER", draftMessageId);
        bundle.putInt("EDITRECIPIENTAREA", editRecipientArea);
        bundle.putBoolean("SHOWCCBCCSTATUS", isCcVisible);
    }
        
  // Intentionally empty.
   @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
    }
   private void addMedia(long _dataId, String _mimeType, String _path, String _displayName, String _displayName2, String _subject, boolean _isReadOnly, String _storageType, String _contentLocation, String _contentEncoding, int _attachmentflags)
   {
       if (DebugFlags.verboseLog) Logger.d(ComposeActivity.class.getSimpleName(), "setMedia2>" + _dataId + ", " + _mimeType + "," + _path + "," + _displayName + "," + _displayName2 + "," + _isReadOnly + "," + _storageType + "," + _contentLocation + "," + _contentEncoding + "," +_attachmentflags);
       if (ComposeUtil.isIdleState(attachmentHolder.getSmartCommand()) || ComposeUtil.isSendingState(attachmentHolder.getSmartCommand()) || ComposeUtil.isFailedState(attachmentHolder.getSmartCommand()) || _path != null)
       {
           if(_displayName == null)
           {
               if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "setMedia2> file name is null");
           }
           else
           {
               int fSize = 0;
               boolean fExisted = true;

               String contentUri = null;
               try {
                   if (_path != null)
                   {
                       boolean isContentPath = _path.startsWith("content://") || _path.startsWith("file");
                       // HTC voice mail attachments are read through their content provider
                       boolean isVoiceMail = (_path.startsWith("content://com.htc.vvm.provider.VoiceMailContentProvider/FILES/")) ? true : false;
                       if (isVoiceMail || isContentPath)
                           contentUri = _path;

                       BufferedInputStream file = null;
                       try {
                           if (DebugFlags.verboseLog) Logger.d(ComposeActivity.class.getSimpleName(), "content path>" + _path);
                           if (isVoiceMail)
                           {
                               file = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(_path)), 1024);
                               if (DebugFlags.verboseLog) Logger.d(ComposeActivity.class.getSimpleName(), "path>" + _path);
                           }
                           else if (!isContentPath)
                           {
                               file = new BufferedInputStream(new FileInputStream(_path), 1024);
                           } else
                           {
                               file = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(_path)), 1024);
                               Uri contentUriPath = Uri.parse(_path);
                               Cursor cursor = getContentResolver().query(contentUriPath, null, null, null, null);
                               if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") != -1)
                               {
                                   _path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                               }
                               if (cursor != null)
                                   closeCursor(cursor);
                               if (DebugFlags.verboseLog) Logger.d(ComposeActivity.class.getSimpleName(), "uri>" + contentUriPath + "," + _path);
                           }

                           fSize = file.available();
                       } catch (FileNotFoundException fnf1) {
                           if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "file doesn't exist!>" + fnf1);
                           fExisted = false;
                           fSize = this.attachmentSize;
                       } catch (IOException ioe) {
                           if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "file error>" + ioe);
                       } catch (Exception e) {
                           if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "file doesen't exist!>" + e);
                           fExisted = false;
                       } catch (OutOfMemoryError oome) {
                           if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "big file>" + oome);
                           String genericWarningAttachmentText = getString(R.string.common_st_warning) + " " + _displayName + " " + getString(R.string.fileSize_too_large);
                           toaster.showToast(genericWarningAttachmentText, 1);
                           return;
                       } finally {
                           if (file != null) {
                               try {
                                   file.close();
                               } catch (IOException ie) {
                               }
                           }
                       }
                   } else {
                       if (ComposeUtil.isIdleState(attachmentHolder.getSmartCommand()) || ComposeUtil.isSendingState(attachmentHolder.getSmartCommand()) || ComposeUtil.isFailedState(attachmentHolder.getSmartCommand())) {
                           fSize = attachmentSize;
                       }
                   }

                   if (ComposeUtil.isForwardLocked(appContext, _path)) {
                       if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "add File> is drm");
                       if (DebugFlags.verboseLog) Logger.d(ComposeActivity.class.getSimpleName(), "add File> cannot add files, " + _path + ", " + _displayName);
                       return;
                   }

                   ensureAttachmentViews();

                   final View attachmentSlot = createAttachmentView(slideLayout);
                   long displaySize = fSize;

                   if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "setMedia2size>" + lastSavedTime + "," + fSize + "," + getAttachmentSizeLimit(getApplicationContext()));

                   if (getAttachmentSizeLimit(getApplicationContext()) > 0 && lastSavedTime + fSize > getAttachmentSizeLimit(getApplicationContext())) {
                       toaster.showToast(getText(R.string.text_attachment_size_exceed), 0);
                       int childindex = slideLayout.getIndirectChildViewCount();
                       if(childindex > 0)
                           slideLayout.removeIndirectChildViews(--childindex, 1);
                       return;
                   }
                   Attachment attachment = new Attachment();
                   attachment.partId = _dataId;
                   attachment.indicatorView = attachmentSlot.findViewById(R.id.attachLayoutView);
                   attachment.filePath = _path;
                   attachment.uriString =   contentUri;
                   attachment.fileName = _displayName;
                   attachment.mimeType = _mimeType;
                   attachment.partName = _displayName2;
                   attachment.fileSize = displaySize;
                   attachment.sizeText = Formatter.formatFileSize(appContext, attachment.fileSize);
                   attachment.actualSize = displaySize;
                   attachment.isReadOnly = _isReadOnly;
                   attachment.storageType = _storageType;
                   attachment.defaultFlags = AttachmentType.DEFAULT;
                   if(account != null && account.isSpecialType())                    
                       attachment.isFromServer = attachmentsFromServer;
                   else
                       attachment.isFromServer = false;
                   attachment.contentLocation = _contentLocation;
                   attachment.contentEncoding = _contentEncoding;
                   attachment.flags = _attachmentflags;
                   attachment.subject = _subject;
                   attachment.accountId = accountId;

                   if(fExisted)
                   {
                       attachment.status = Attachment.AttachmentStatus.downloaded;
                       attachment.prepareThumbnail(appContext, handlerRef, false);
                   }
                   else
                   {
                       attachment.status = Attachment.AttachmentStatus.missing;
                       ((AttachmentSimpleListItem)attachment.indicatorView).bindAttachment(attachment, handlerRef, true);
                   }

                   bindAttachmentView(attachmentSlot, attachment);
                   attachmentSlot.setTag(attachment);
                   attachment.indicatorView.setTag(attachment);
                   attachment.indicatorView.setOnClickListener(attachClickListener);
                   attachmentCount++;
                   lastSavedTime = lastSavedTime + displaySize;
                   attachmentsFull = true;

                   markChanged();
               } catch (OutOfMemoryError oome) {
                   if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "setMedia2 OFM>" + oome);
                   toaster.showToast(getText(R.string.OutMemory_TryLater), 0);
               }
           }
       } else {
           if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "some file error>");
       }
   }
    final void markChanged()
    {
        // 1002: content was changed
        if(changeTracking)
            composeState = 1002;
    }

    final void updateStartEndTimes() {
        try {
            final HtcRimButton startTime = (HtcRimButton) findViewById(R.id.start_time_text);
            final HtcRimButton endTime = (HtcRimButton) findViewById(R.id.end_time_text);

            MailUtils.formatDateButton(startTime, mStartTime.toMillis(false), this);
            MailUtils.formatDateButton(endTime, mTime.toMillis(false), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void updateSecondTimes() {
        try {
            final HtcRimButton startTime2 = (HtcRimButton) findViewById(R.id.start_time2_text);
            final HtcRimButton endTime2 = (HtcRimButton) findViewById(R.id.end_time2_text);
            MailUtils.formatTimeButton(startTime2, mStartTime.toMillis(false), this);
            MailUtils.formatTimeButton(endTime2, mTime.toMillis(false), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugFlags.debugLog) Logger.d(ComposeActivity.class.getSimpleName(), "onActivityResult>" + requestCode + "," + resultCode + "," + data);
        if ((isThemeChanged() || isFontScaleChanged()) && Activity.RESULT_OK == resultCode) {
            setAnimating(true);
        }

        // Results that arrive before the activity is ready are kept for later handling
        if(changeTracking)
            handleActivityResult2(requestCode, resultCode, data);
        else
        {
            ComposeLaunchState.hasPendingResult = true;
            ComposeLaunchState.pendingRequestCode = requestCode;
            ComposeLaunchState.pendingResultCode = resultCode;
            ComposeLaunchState.pendingData = data;
        }
    }
  
    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT
    }
    private static boolean enabled = true;
    private InsertKeyEventRecipientTask loadReplyTask;
    private boolean fromIntent = false;

    HtcEditText mMeetingLocation;

    private int gpsIndex;
    private int attachmentCount2;
    private int cursorPosition;
    private SeparatorCursorAdapter attachmentBar;

    ActivityResultData mSendState = new ActivityResultData();
    com.htc.lib1.cc.widget.cf htcWidget;
    Attachment attachment;

    private static boolean inlineEditing = true;

    public static final String[] CONTACT_PROJECTION = { "display_name", "data1",
            "_id", "data2", "contact_id",
            "photo_id" };

    RecipientBlock toBlock;
    RecipientBlock ccBlock;
    RecipientBlock bccBlock;

    private AttachSwitchSimpleListItem attachSwitch;

    private GoogleContactPickerTask draftTask;

    private ContactPickerTask contactTask;


    /**
     * A result parked in ComposeLaunchState is replayed once and the flag is then cleared. The
     * static fields live outside any single activity instance, so a result kept there can be
     * applied by a later instance.
     */
    private void applyPendingResult() {
        if (ComposeLaunchState.hasPendingResult) {
            handleActivityResult2(ComposeLaunchState.pendingRequestCode, ComposeLaunchState.pendingResultCode, ComposeLaunchState.pendingData);
            ComposeLaunchState.hasPendingResult = false;
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 90) {
            if (resultCode == 103) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "COMPOSE_NEW_ACCOUNT_OK>");
                }
                Intent intent = getIntent();
                if (intent != null) {
                    long accountId = -1L;
                    if (data != null) {
                        accountId = data.getLongExtra("accountID", -1);
                    }
                    // The returned account id is written into the relaunch intent only when it
                    // differs from the current one. If data is null, the id becomes -1.
                    if (accountId != intent.getLongExtra("accountID", -1)) {
                        intent.putExtra("accountID", accountId);
                    }

                    // FLAG_ACTIVITY_CLEAR_TOP relaunches compose with the chosen account on top of
                    // the existing task. Then this instance exits.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // The activity exits on both outcomes. When the new-account flow gives no result
                // 103, a toast is shown first.
                exitComposeActivity();
            } else {
                toaster.showToast(getText(R.string.compose_none_account_trynewone), Toast.LENGTH_SHORT);
                exitComposeActivity();
            }
        }
    }

    private void handleActivityResult2(int requestCode, int resultCode, Intent data) {
        // The dirty flag is cleared at the start of every result, and only the branches that reach
        // markChanged() set the draft as changed again.
        isDirtyFlag = false;
        if (requestCode == 8) {
            if (resultCode == RESULT_OK && data != null) {
                long accountId = data.getLongExtra("accountId", -1);
                if (accountId != -1) {
                    changeAccount(accountId);
                }
            }
        // checking for activity result from contaPicker.
        } else if (17 == requestCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS>" + resultCode + "," + data);
            }
            if (RESULT_OK == resultCode && data != null) {
                ArrayList<Integer> peopleS = new ArrayList<Integer>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> addrList = new ArrayList<String>();
                ArrayList<String> groupLookupKeyList = new ArrayList<String>();
                ArrayList<String> frequentList = new ArrayList<String>();
                // Without a selection list the empty frequentList is passed in its place, so the
                // picker task never receives a null list.
                ArrayList tmpArr = data.getParcelableArrayListExtra("extra_selection_list");
                if (tmpArr == null) {
                    if (DebugFlags.debugLog) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing frequent contact data");
					}
                    tmpArr = frequentList;
                }

                ArrayList<String> nameList2 = data.getStringArrayListExtra("cd_pickname");
                ArrayList<String> addrList2 = data.getStringArrayListExtra("cd_pickmailaddress");
                // Names and addresses are only taken when both lists exist and have the same
                // length, because they are paired by index. If they do not match, both are
                // dropped.
                if (nameList2 != null && addrList2 != null && nameList2.size() == addrList2.size()) {
                    nameList.addAll(nameList2);
                    addrList.addAll(addrList2);
                } else if (DebugFlags.debugLog) {
					Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing server contact data");
				}

                ArrayList<Integer> peopleS2 = data.getIntegerArrayListExtra("mail_pickmId");
                if (peopleS2 != null) {
                    peopleS.addAll(peopleS2);
                } else if (DebugFlags.debugLog) {
					Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS> missing local contact data");
				}

                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "peopleS>" + peopleS + "," + nameList + "," + addrList);
                }
                if (DebugFlags.debugLog) {
                    if (peopleS != null) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "peopleS>" + peopleS.size());
					}
                    if (nameList != null) {
						Logger.debug(ComposeActivity.class.getSimpleName(), "nameList>" + nameList.size());
					}
                }
                
                // groupLookupKeyList is always empty here. It is passed along only to fill the
                // task's parameter.
                contactTask = new ContactPickerTask(attachmentAdapter, peopleS, nameList, addrList, new ArrayList<Long>(), tmpArr);
                contactTask.execute();
                markChanged();
            }
        } else if (35 == requestCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_HTC_CONTACTS>" + resultCode + "," + data);
            }
            if (null != data && RESULT_OK == resultCode) {
                Uri uri = data.getData();
                if (null != uri) {
                    draftTask = new GoogleContactPickerTask(uri, handlerRef, this);
                    draftTask.execute();
                }
            }
        } else if (34 == requestCode && RESULT_OK == resultCode) {
            if (null != mMeetingLocation) {
                if (null == data) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> data is null");
                    }
                } else {
                    String addr = data.getStringExtra("RETURN_ADDRESS");
                    String lat = data.getStringExtra("RETURN_LATITUDE_TEXT");
                    String lon = data.getStringExtra("RETURN_LONGITUDE_TEXT");
                    String url = data.getStringExtra("RETURN_URL");
                    int type = data.getIntExtra("RETURN_TYPE", 0);
                    if (DebugFlags.featureFlagB) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> mReturnType : " + type + ", address : " + addr + ", geo : {" + lat + "," + lon + "}, url : " + url);
                    }
                    // The location falls back in this order: address, then "{lon,lat}", then the
                    // URL, then an empty string. For example, lat "25.0" and lon "121.5" with no
                    // address give "{121.5,25.0}". Note that longitude comes first here, while the
                    // body insertion below puts latitude first.
                    if (TextUtils.isEmpty(addr)) {
                        if (!(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon))) {
                            addr = "{" + lon + "," + lat + "}";
                        } else if (!TextUtils.isEmpty(url)) {
                            addr = url;
                        } else {
                            addr = "";
                        }
                    }
                    mMeetingLocation.setText(addr);
                }
            } else if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_LOCATION_PICKER> meeting text is not ready");
            }
        } else if (19 == requestCode && RESULT_OK == resultCode) {
            // Unlike the meeting-location branch, data is not checked for null before it is read
            // here.
            int returnType = data.getIntExtra("RETURN_TYPE", 0);
            String lat = data.getStringExtra("RETURN_LATITUDE_TEXT");
            String lon = data.getStringExtra("RETURN_LONGITUDE_TEXT");
            String addr = data.getStringExtra("RETURN_ADDRESS");
            String url = data.getStringExtra("RETURN_URL");

            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "ReturnType: " + returnType);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "lat: " + lat);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "lon: " + lon);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "address: " + addr);
            }
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "url: " + url);
            }
            String insertString = "";
            // Type 0 inserts only coordinates. Type 1 adds ", address" after them. Types 2 and 255
            // prefer the URL. If the URL is empty but an address exists, the address alone is
            // inserted.
            switch (returnType) {
                case 0:
                    if (lat != null && lon != null) {
                        insertString = getString(R.string.htc_type_location) + ":{" + lat + "," + lon + "}";
                    }
                    break;
                case 1:
                    if (lat != null && lon != null) {
                        insertString = getString(R.string.htc_type_location) + ":{" + lat + "," + lon + "}";
                    }
                    if (addr != null) {
                        insertString += ", " + addr;
                    }
                    break;
                case 2:
                case 255:
                    // This condition is also true when addr is null and url is null, which gives a
                    // label followed by "null".
                    if (url != null && url.length() != 0 || addr == null) {
                        insertString = getString(R.string.htc_type_url) + ": " + url;
                        if (addr != null) {
                            insertString += ", " + addr;
                        }
                        break;
                    }
                    // This is reached only when addr is non-null and url is null or empty.
                    insertString = addr;
                    break;
                default:
                    break;
            }
            // Nothing is inserted when every source is missing. Text is also left out when
            // insertString is an empty address.
            if (insertString.length() > 0) {
                bodyEditor.setTitle2(insertString);
            }
        } else if (20 == requestCode && RESULT_OK == resultCode) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_ATTACH_APP_RECOMMENDATION>");
            }
            if (null != data) {
                String appRecommendation = data.getStringExtra("RETURN_SELECTION_TEXT");
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "appRecommendation>" + appRecommendation);
                }
                if (null != bodyEditor) {
                    // The text extra is read without a null check, and a null value would fail on
                    // length().
                    if (appRecommendation.length() > 0) {
                        bodyEditor.setTitle2(appRecommendation);
                    }
                    String appRecommendationSubject = data.getStringExtra("com.htc.appsharing.intent.extra.SUBJECT_FOR_MAIL");
                    if (appRecommendationSubject != null) {
                        // The subject is the account name with the shared subject appended
                        // directly, with no separator between them.
                        String emailSubject = account.getName() + appRecommendationSubject;
                        subjectText.setText(emailSubject);
                    }
                }
            }
        } else if (21 == requestCode && RESULT_OK == resultCode) {
            // The count defaults to 1, so a result with no "result_num" still reads the first
            // entry. A count of zero or less is clamped to 0, so nothing is attached.
            int count = data.getIntExtra("result_num", 1);
            if (count <= 0) {
				count = 0;
			}
            Logger.debug(ComposeActivity.class.getSimpleName(), "result attach vcard count>" + count);
            for (int tmpPosition = 0; tmpPosition < count; tmpPosition++) {
                byte[] bytes;
                String fileName;
                // The first vCard is stored under the plain keys "result" and "name". Later
                // entries add their index, as in "result1" and "name1".
                if (tmpPosition == 0) {
                    bytes = data.getByteArrayExtra("result");
                    fileName = data.getStringExtra("name");
                } else {
                    bytes = data.getByteArrayExtra("result" + tmpPosition);
                    fileName = data.getStringExtra("name" + tmpPosition);
                }
                // The first empty or missing entry ends the whole method. Cards before it stay
                // attached, and cards after it are skipped.
                if (null == bytes || bytes.length == 0) {
                    return;
                }

                if (fileName != null) {
                    if (fileName.length() == 0) {
                        // An empty or null name becomes "Unnamed" plus the current attachment
                        // count. For example, "Unnamed3" is made safe and then becomes
                        // "Unnamed3.vcf".
                        fileName = "Unnamed" + attachmentCount;
                    }
                } else {
                    fileName = "Unnamed" + attachmentCount;
                }
                fileName = MailUtils.toSafeFileName(fileName);
                fileName = fileName + ".vcf";

                try {
                    String tmpFilePath = saveByteAsFile(bytes, fileName);
                    // A random UUID prefix keeps the stored name unique when two attachments share
                    // a file name.
                    String uuidName = UUID.randomUUID().toString() + fileName;
                    addMedia(0, "text/x-vcard", tmpFilePath, fileName, uuidName, null, false, null, null, null, -1);
                    setAttachSwitch(attachmentCount, attachmentsFull);
                } catch (Exception e) {
                    Logger.error(ComposeActivity.class.getSimpleName(), "ioe>" + e);
                }
            }
        } else if (22 == requestCode && RESULT_OK == resultCode) {
            // eventUri is built from the id even when the id is the -1 default. It is not used
            // further in this branch.
            long eventId = data.getLongExtra("event_id", -1);
            String vcs = data.getStringExtra("vcalendar");

            if (null != vcs) {
                String title = data.getStringExtra(CalendarContract.Events.TITLE);
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "vcs>>event_title>" + title);
                }

                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                // A missing or empty event title falls back to "unknown", which gives
                // "unknown.vcs".
                if (title == null || title.equals("")) {
                    title = "unknown";
                }
                String tmpFileName = MailUtils.toSafeFileName(title);
                String tmpFileName2 = tmpFileName + ".vcs";

                try {
                    String tmpFilePath = saveVcardAsPart(vcs, tmpFileName2);
                    String uuidName = UUID.randomUUID().toString() + tmpFileName2;
                    addMedia(0, "text/x-vcalendar", tmpFilePath, tmpFileName2, uuidName, null, false, null, null, null, -1);
                    setAttachSwitch(attachmentCount, attachmentsFull);
                } catch (Exception e) {
                    Logger.error(ComposeActivity.class.getSimpleName(), "ioe>" + e);
                }
            }
        } else if (requestCode == 23 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pickedList = data.getStringArrayListExtra("SELECTED_TITLE");
            // The group key and name are read from the field receiverList, which is separate from
            // any list returned in data.
            String groupKey = receiverList.f;
            String groupName = receiverList.e;

            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "@@ composeactivity onActivityResult> REQUEST_EDIT_CONTACT_GROUP");
            }

            // The group update is posted to the main handler instead of being run inline.
            attachmentAdapter.post(new ContactGroupUpdateTask(
                    this,
                    pickedList,
                    groupKey,
                    groupName
                    ));
        } else if (requestCode == 24 && data != null) {
            // need_reload defaults to true, so all three blocks are replaced unless the caller
            // sets it to false.
            if (data.getBooleanExtra("need_reload", true)) {
                setRecipients(0, (ArrayList<ReceiverList>)data.getExtras().get("arg_to"));
                setRecipients(1, (ArrayList<ReceiverList>)data.getExtras().get("arg_cc"));
                setRecipients(2, (ArrayList<ReceiverList>)data.getExtras().get("arg_bcc"));
            }
        } else if (requestCode == 28 || requestCode == 29 || requestCode == 30) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "insert image> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "insert image error> result not ok");
                }
            } else {
                // Image sources are gathered in this order: the "fileUri" extra, the data URI,
                // then EXTRA_STREAM. Duplicates are not removed.
                ArrayList<Uri> list = new ArrayList<Uri>();
                if (data != null) {
                    Uri fileUri = data.getParcelableExtra("fileUri");
                    if (fileUri != null) {
                        list.add(fileUri);
                    }

                    Uri uri = data.getData();
                    if (uri != null) {
                        list.add(uri);
                    }

                    ArrayList<Uri> streams = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (streams != null) {
                        int size = streams.size();
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "list : " + size);
                        }
                        for (int i = 0; i < size; ++i) {
                            list.add(streams.get(i));
                        }
                    }
                }
                // The URI kept when the picker was launched is used only if the result carried no
                // URI. It is then cleared so a later result cannot reuse it.
                if (list.isEmpty() && attachmentUri != null) {
                    list.add(attachmentUri);
                }
                bodyLoadTask = new InsertImageTask(handlerRef, list);
                bodyLoadTask.execute();
                attachmentUri = null;
            }
        } else if (requestCode == 31) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_REDRAW_IMAGE> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> result not ok");
                }
            } else {
                if (data == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> data is null");
                    }
                } else {
                    Uri uri = (Uri)data.getParcelableExtra("fileUri");
                    if (uri == null) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image error> uri is null");
                        }
                    } else {
                        attachmentAdapter.postUpdateQuoted(uri.toString());
                        if (DebugFlags.featureFlagB) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "redraw image>" + inlineEditing + "," + uri.toString());
                        }
                    }
                }
            }
        } else if (requestCode == 32) {
            if (DebugFlags.debugLog) {
                Logger.debug(ComposeActivity.class.getSimpleName(), "REQUEST_CODE_REPLACE_IMAGE> " + requestCode + ", " + resultCode + ", " + data);
            }
            if (RESULT_OK != resultCode) {
                if (DebugFlags.debugLog) {
                    Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> result not ok" + requestCode + "," + data);
                }
            } else {
                if (data == null) {
                    if (DebugFlags.debugLog) {
                        Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> data is null");
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri == null) {
                        if (DebugFlags.debugLog) {
                            Logger.debug(ComposeActivity.class.getSimpleName(), "replace image error> uri is null");
                        }
                    } else {
                        // The image is replaced on its own named thread instead of an AsyncTask.
                        Thread thread = new Thread(new ReplaceImageTask(this, uri), "ReplaceImageThread");
                        thread.start();
                    }
                }
            }
        } else if (requestCode == 90) {
            handleActivityResult(requestCode, resultCode, data);
        } else {
            // Every request code not handled above, including success and failure alike, goes to
            // the media handler.
            setMedia(requestCode, resultCode, data);
        }
    }

    private void setRecipients(int mode, ArrayList<ReceiverList> recipients) {
        // The cc and bcc blocks are created lazily, so they must exist before any mode can
        // reference them.
        if (null == ccBlock || null == bccBlock) {
            initCcBccBlock();
        }

        switch (mode) {
            case 0:
                ComposeRecipientUtil.updateNewRecipients(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), recipients);
                break;

            case 1:
                ComposeRecipientUtil.updateNewRecipients(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), recipients);
                break;

            case 2:
                ComposeRecipientUtil.updateNewRecipients(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), recipients);
                break;
        }

        // The To area is hidden when it ends up empty. Setting cc or bcc instead forces the cc/bcc
        // section to show.
        if (mode == 0) {
            ArrayList<ReceiverList> toList = getReceiversForBlock(0);
            if (toList == null || toList.size() <= 0) {
                ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), View.GONE);
            } else {
                ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), View.VISIBLE);
            }
        } else {
            if (isCcVisible == false) {
                toggleCcVisibility();
            }
        }
        markChanged();
    }

    // for multiple contacts, parsing multi mail addresses
    private void setMultiMailAddresses(String addrs) {
        // parse addresses, then show
        if (addrs != null && addrs.length() != 0) {
            ArrayList<Rfc822Token> addresses = AddressParser.parseAddresses(addrs, false);
            if (addresses != null && addresses.size() > 0) {
                loadReplyTask = new InsertKeyEventRecipientTask(addresses, handlerRef);
                loadReplyTask.execute();
            }
        } else if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "setMultiMailSapphire> addr is null or empty.");
        }
    }

    private void addRecipient(String mail, String displayName, long id, long subId) {
        // The current time in milliseconds is passed as the first ReceiverList argument for each
        // new entry.
        ReceiverList receiverList = new ReceiverList(System.currentTimeMillis(), displayName, mail, subId, id);

        // Only modes 1 and 2 need the cc/bcc blocks. The To block is assumed to already exist.
        if (getComposeMode() == 1 || getComposeMode() == 2) {
            initCcBccBlock();
        }

        // Any mode other than 0, 1 or 2 adds nothing, but the draft is still marked as changed.
        switch (getComposeMode()) {
            case 0: {
                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
            case 1: {
                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
            case 2: {
                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), receiverList, fromIntent);
                break;
            }
        }
        markChanged();
    }

	private void parseAndSetRecipients(String recipients) {
		ArrayList<ReceiverList> receivers = null;
		// Semicolons become commas before parsing, so "a@x;b@y" is parsed the same way as
		// "a@x,b@y".
		recipients = recipients.replaceAll(";", ",");
		if (getComposeMode() == 1
				|| getComposeMode() == 2) {
			initCcBccBlock();
		}
		ArrayList<Rfc822Token> addressList = Rfc822Token
				.parse(recipients);

		// With no account, or an account whose delete flag is 1, this returns before any recipient
		// is added and the draft is not marked as changed, even though the address list was
		// already parsed.
		if (account == null || account.getDeleteFlag() == 1) {
			return;
		}
		// The null check here comes too late to matter, because replaceAll has already run on
		// recipients.
		if (recipients != null && recipients.length() > 0) {
			receivers = new ArrayList<ReceiverList>();
			RecipientCommonUtil.appendAccountDomain(account, addressList,
					receivers);
			// receivers is always non-null at this point, so only the size check can skip the add.
			if (receivers != null && receivers.size() > 0) {
				addRecipients(getComposeMode(), receivers);
			}
			markChanged();
		}
	}

    private void addRecipients(int mode, ArrayList<ReceiverList> recipients) {
        if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "setMultipleReceivers>" + mode);
        }
        if (mode == 1 || mode == 2) {
            initCcBccBlock();
        }

        switch (mode) {
            case 0: {
                ComposeRecipientUtil.addMultipleRecipients(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
            case 1: {
                ComposeRecipientUtil.addMultipleRecipients(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
            case 2: {
                ComposeRecipientUtil.addMultipleRecipients(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), recipients, fromIntent);
                break;
            }
        }
        markChanged();
    }

    /**
     * This returns the view's parent, which is what the slide layout removes. A null view is
     * passed through unchanged.
     */
    private View findAttachmentParent(View view) {
        if (view != null) {
			return (View)view.getParent();
		} else {
			return view;
		}
    }

    void removeAttachment(View v) {
        if (DebugFlags.debugLog) {
            Logger.debug(ComposeActivity.class.getSimpleName(), "removeAttachment> " + v);
        }

        if (null == attachSwitch) {
            if (DebugFlags.debugLog) {
                Logger.error(ComposeActivity.class.getSimpleName(), "container1 empty");
            }
        } else {
            slideLayout.removeIndirectChildView(findAttachmentParent(v));
            // The size of the attachment field is subtracted from lastSavedTime. This pairs a size
            // with a time field.
            lastSavedTime -= attachment.actualSize;

            // The count is lowered before the holder refresh and the switch update, so both of
            // them see the new total.
            attachmentCount--;
            attachmentHolder.adjustSmartCommand();
            setAttachSwitch(attachmentCount, attachmentsFull);

            markChanged();
        }
    }
    AsyncTask<?, ?, ?> draftLoadTask;
    private ComposeHandler2 composeHandler;
    BasePopupWindow popupWindow;
    private DialogUtil.AppDialogFragment attachmentHelper;
    private String accountName;
    private ToastUtil toastUtil;
    private LoadDataTask contactCursorTask;
    private InsertRecipientTask loadDraftTask;
    private boolean mEmptyAccount;
		private boolean isDraftDirty =false;
    private boolean isAttachmentShown;
    private HtcRimButton firstRimButton;
    private HtcRimButton secondRimButton;
    MailActionBarExt actionBar;

		private LoadAccountListTask loadAccountTask;
    private boolean isNewDraft;
    private boolean ignoreFocus;
    private int calendarCommand;
    private boolean isMeetingEventRemoved;
    private long accountIdHint;
    boolean isAutoFocus;
    Boolean hasAttachments;
    private boolean isSaveEnabled = false;
    private boolean hasNotification;
    private View ccRow;
    FrameLayout bodyContainer;
    private int mQuotedState;
    String attachPath;
    private int mPendingCursorPosition;
    MailServiceBase accountCallback;
    public boolean cancelled;
    boolean isDraftSaved;
    boolean isAttachmentChanged;
    boolean isDialogShown;
    private ContentObserver contentObserver;
    AddAttachmentsTask attachmentLoadTask;
    private ContactLookupTask recipientLoadTask;
    View anchorView2;
    private BroadcastReceiver mediaReceiver;

    public static class ComposeHandler2 extends Handler {
        // weak reference to calling activity
        private final WeakReference<ComposeActivity> activityRef;

        public ComposeHandler2(ComposeActivity activity) {
            activityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "handleMessage>" + msg.what);
            // The handler holds the activity only weakly, so queued messages do not keep a
            // finished activity alive; messages that arrive after it is collected are dropped.
            final ComposeActivity holder = activityRef.get();
            if (holder == null) {
                if (DebugFlags.debugLog)
                    Logger.d("ComposeActivity", "handleMessage> composeActivity was destroied.");
                return;
            }
            switch (msg.what) {
                // Both codes first apply the received HTML; 6602 then goes on to send, so the body
                // is always taken in before the mail is sent.
                case 6601: {
                    holder.onHtmlReceived(msg, holder.hasAppendedText);
                    break;
                }
                case 6602: {
                    holder.onHtmlReceived(msg, holder.hasAppendedText);
                    holder.doSendMail();
                    break;
                }
                default:
                    break;
            }

        }

        /**
         * Pairs with case 6601: load the HTML only.
         */
        public Message createLoadMessage() {
            return obtainMessage(6601);
        }

        /**
         * Pairs with case 6602: load the HTML, then send.
         */
        public Message createRefreshMessage() {
            return obtainMessage(6602);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (DebugFlags.debugLog)
            Logger.i("ComposeActivity", "onDestroy>");
        // Set first so that work still running can see the activity is going away before the
        // resources below are released.
        mIsDestroyed = cancelled = true;
        // The receiver is unregistered only if onCreate registered it, and the flag is cleared so
        // it is never unregistered twice.
        if (isAttachmentShown) {
            unregisterReceiver(mediaReceiver);
            isAttachmentShown = false;
        }
        if (accountHolder != null)
            accountHolder.changeCursor(null);
        if (bodyEditor != null)
            bodyEditor.destroyWebView();
        if (bodyEditText != null)
            bodyEditText.release();
        // the quoted webview is only cleared when the handler has not finished loading
        if (attachmentAdapter != null && !attachmentAdapter.isTimeoutPending() && bodyEditText != null) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onDestory clear webview");
            releaseWebView();
        }
        // Stops the folder sync that onCreate started with the same handler reference.
        if (accountCallback != null)
            accountCallback.unregisterHandler(handlerRef);
        if (accountHolder != null)
            accountHolder.releaseHandlers();
        // Every background task is cancelled with interruption so none of them can call back into
        // the destroyed activity.
        if (loadAccountTask != null)
            loadAccountTask.cancel(true);
        if (attachmentLoadTask != null)
            attachmentLoadTask.cancel(true);
        if (recipientLoadTask != null)
            recipientLoadTask.cancel(true);
        if (contactCursorTask != null)
            contactCursorTask.cancel(true);
        if (bodyLoadTask != null)
            bodyLoadTask.cancel(true);
        if (draftTask != null)
            draftTask.cancel(true);
        if (draftLoadTask != null)
            draftLoadTask.cancel(true);
        if (loadDraftTask != null)
            loadDraftTask.cancel(true);
        if (loadReplyTask != null)
            loadReplyTask.cancel(true);
        // Unregisters the contacts observer that onCreate registered, and drops it so this runs
        // only once.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    private void registerMediaReceiver() {
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "register MediaMountedReceiver>");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
    }

	    /**
	     * Returns null for a null address, when nothing matches, or when the query fails.
	     * Otherwise it takes only the first matching row.
	     */
	    public AttachmentInfo lookupContact(String emailaddress) {
	        if (emailaddress == null) {
	            return null;
	        }
	        Cursor cursor = null;
	        AttachmentInfo attachInfo = null;

	        try {
	            // The address is used as the LIKE pattern, so any '%' or '_' in it acts as a
	            // wildcard.
	            cursor = getContentResolver().query(
	                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	                    CONTACT_PROJECTION,
	                    ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
	                    new String[] { emailaddress }, null);
	            if (cursor == null) {
	                if (DebugFlags.debugLog)
	                    Logger.d("ComposeActivity", "getContactId cursor null>" + emailaddress);
	                return null;
	            } else if (cursor.getCount() >= 1) {
	                cursor.moveToFirst();
	                final long dataID = cursor.getLong(cursor
	                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
	                final long contactId = cursor
	                        .getLong(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
	                final String displayName = cursor
	                        .getString(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
	                final long photoId = cursor
	                        .getLong(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
	                attachInfo = new AttachmentInfo();
	                attachInfo.dataId = dataID;
	                attachInfo.contactId = contactId;
	                attachInfo.displayName2 = displayName;
	                attachInfo.displayName = emailaddress;
	                // The size field receives the contact's photo id.
	                attachInfo.size = photoId;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // The cursor is always closed, including when the query or a column lookup throws.
	            if (cursor != null && !cursor.isClosed()) {
	                cursor.close();
	            }
	        }
	        return attachInfo;
	    }


    /**
     * Saves only in compose state 1002. Within that state it saves unless this is a plain
     * "compose" that is still empty and has no cc row.
     */
    private boolean shouldSaveOnPause() {
        return ((composeState == 1002) && ( !"compose"
                .equals(action) || !isComposerEmpty() || ccRow != null));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The resize view, soft keyboard, toolbar and full-screen editor are reset before any
        // early return, so they are never left open when paused.
        updateResizeView(false);
        // Cleared here and set again in onResume, so it is true only while the activity is in the
        // foreground.
        isDraftSaved = false;
        isDialogShown = false;
        ImeUtil.setSoftInputVisible(appContext, anchorView2, false);
        if (bodyEditor != null)
            bodyEditor.setShowToolbar(false);
        if (bodyEditText != null)
            bodyEditText.setFullScreenMode(appContext, false);
        // With no account, onCreate returned early and most fields are null, so nothing further
        // may run.
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onPause mEmptyAccount true return>");
            return;
        }
        if (DebugFlags.verboseCharsetLog)
            Logger.d("ComposeActivity", "onPause>" + isQuoteShown + "," + composeState + ","
                    + isFocusChanged + "," + backPressed);
        // No draft is saved while the quoted text is shown or after back was pressed.
        if (isQuoteShown) {
            return;
        }
        if (backPressed) {
            return;
        }
        if (shouldSaveOnPause()) {
            // Where ComposeUtil supports it, the draft is saved directly; otherwise the save goes
            // through the alert service, and only when no call is active.
            if (ComposeUtil.isSupported()) {
                runSaveDraft(true);
            } else {
                saveIfCallIdle();
            }
        }
    }

    private void saveIfCallIdle() {
        // Set when this activity launched another one, such as a picker, so leaving for it does
        // not trigger a save alert.
        if (isFocusChanged) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        final boolean isIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (isIdle) {
            toggleSaveService(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onConfigurationChanged");
        // Same guard as onPause: the views were never built.
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onConfigurationChanged mEmptyAccount true return>");
            return;
        }
        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
            // In multi-window mode the action bar always stays visible; in full screen it is shown
            // only when the draft is not dirty.
            if (((Activity) appContext).isInMultiWindowMode())
                actionBar.setActionBarVisible(true, overlapLayout);
            else
            	actionBar.setActionBarVisible(!isDirtyFlag, overlapLayout);
        } else {
            isCompactFooter = true;
            actionBar.setActionBarVisible(isCompactFooter, overlapLayout);
        }
        setupFooterBar();
        if (overlapLayout != null)
            overlapLayout.refreshLayout();

        // Attachment items are bound again so they lay out for the new configuration; views
        // without a tag are skipped.
        if (slideLayout != null && slideLayout.getIndirectChildViewCount() > 0) {
            int count = slideLayout.getIndirectChildViewCount();
            for (int i = 0; i < count; i++) {
                View v = slideLayout.getIndirectChildView(i);
                if (v == null) {
                    if (DebugFlags.debugLog)
                        Logger.d("ComposeActivity", "checkAttachList: the view " + i + " is null!");
                    continue;
                } else {
                    Attachment attachment = (Attachment) v.getTag();
                    if (attachment != null) {
                        AttachmentSimpleListItem item = (AttachmentSimpleListItem) attachment.indicatorView;
                        item.bindAttachment(attachment, handlerRef, true);
                    }
                }
            }
        }
        // The popup is anchored to views that change position when the configuration changes, so
        // it is dismissed rather than left in the wrong place.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        invalidateOptionsMenu();
        showStyleBar();
        updateResizeView(false);
    }

    @Override
    public void startActivity(Intent i) {
        // Marks that focus is moving to another activity; onPause then skips the save alert, and
        // onResume clears the flag.
        isFocusChanged = true;
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int r) {
        isFocusChanged = true;
        super.startActivityForResult(i, r);
    }

    void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithErrorHandler(intent, null, requestCode, requestCode);
    }

    /**
     * If no activity handles the intent, an error dialog (2016) is shown. The flag is reset
     * because no other activity will take focus.
     */
    private void startActivityForResultWithErrorHandler(Intent intent, Intent backupIntent,
            int requestCode, int backupCode) {
        isFocusChanged = true;
        try {
            DeviceUtils.startActivitySafely(this, intent, backupIntent, requestCode, backupCode);
        } catch (ActivityNotFoundException e) {
            Logger.w("ComposeActivity", "startActivityForResultWithErrorHandler() ActivityNotFoundException: "
                    + e.getMessage());
            e.printStackTrace();
            DialogUtil.showDialogFragment(getFragmentManager(), 2016, null,
                    dialogListener);
            isFocusChanged = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onResume>");
        ComposeUtil.logWithTimestamp("onResume");
        // Returning to the foreground clears the outside-activity flag set by the start methods.
        isFocusChanged = false;
        isDraftSaved = true;
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "mEmptyAccount true return>");
            return;
        }

        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
        } else {
            isCompactFooter = true;
        }
        MailUtils2.scheduleForceResume(this);
        // Without change tracking, data loads only once: a restored draft id turns this into
        // "editdraft", and loading is skipped when the server reports status 1 for it.
        if (changeTracking == false) {
            boolean startLoad = contactCursorTask == null;
            if (startLoad) {
                if (attachPath != null) {
                    getIntent().putExtra("cmd", "editdraft");
                    action = "editdraft";
                    startLoad = accountCallback.getServerStatus(attachPath) != 1;
                }
                if (startLoad) {
                    contactCursorTask = new LoadDataTask(ComposeActivity.this);
                    contactCursorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            // With change tracking, a known account id whose account no longer exists closes the
            // screen. An id of -1 is allowed through.
            Account account = AccountPool.AccountLookup.getAccountById(this, accountId);
            if (accountId != -1 && account == null) {
                Logger.e("ComposeActivity", "checkAccount null>" + accountId);
                exitComposeActivity();
                return;
            }
            applyPendingResult();
            if (overlapLayout != null)
                overlapLayout.refreshLayout();
        }

        if (hasMeeting && mStartTime != null && mTime != null) {
            Time start = new Time();
            Time end = new Time();
            start.setToNow();
            end.setToNow();
            // When the device time zone changed, the meeting keeps its wall-clock time in the new
            // zone, with seconds dropped. For example, 09:30 stays 09:30 local rather than
            // shifting by the zone offset.
            if (!start.timezone.equals(mStartTime.timezone)) {
                Logger.d("ComposeActivity", "update time zone");
                start.set(0, mStartTime.minute, mStartTime.hour, mStartTime.monthDay,
                        mStartTime.month, mStartTime.year);
                end.set(0, mTime.minute, mTime.hour, mTime.monthDay, mTime.month, mTime.year);
                mStartTime = start;
                mTime = end;
                // normalize recomputes the derived fields after the raw fields were set.
                mStartTime.normalize(false);
                mTime.normalize(false);
            }

            if (hasMeeting) {
                updateStartEndTimes();
                updateSecondTimes();
            }
        }
        if (isAttachmentChanged) {
            revalidateRecipients();
            if (attachmentHelper != null && attachmentHelper.getDialog() != null
                    && attachmentHelper.getDialog().isShowing()) {
                attachmentHelper.dismiss();

                ComposeRecipientArea recipientArea = null;
                // The compose mode picks the recipient area: 0 is to, 1 is cc, 2 is bcc. Any other
                // value leaves it null.
                switch (getComposeMode()) {
                    case 0: {
                        recipientArea = toBlock.getComposeRecipientArea();
                        break;
                    }
                    case 1: {
                        recipientArea = ccBlock.getComposeRecipientArea();
                        break;
                    }
                    case 2: {
                        recipientArea = bccBlock.getComposeRecipientArea();
                        break;
                    }
                }
                final ContactLookupTask aTask = recipientLoadTask = new ContactLookupTask(
                        new WeakReference<ComposeActivity>(this),
                        new WeakReference<ComposeRecipientArea>(recipientArea), receiverList);
                aTask.execute();
            }
        }
        // Cancels any pending save alert, since the user is back on the screen.
        toggleSaveService(false);
        hasAttachments = DeviceUtils.getBooleanFlag(appContext);
    }

    void setQuotedVisibility(boolean show) {
        // Showing the quoted text loads it lazily. It is not shown while auto focus is active, or
        // when loading fails because the activity is finishing.
        if (show) {
            if (isAutoFocus) {
                return;
            }
            if (quotedArea == null && !loadReplyText(bodyMimeType)) {
                return;
            }
            if (quotedArea != null) {
                quotedArea.setComposeQuotedAreaVisibility(true);
            }
            if (bodyContainer != null)
                bodyContainer.setVisibility(View.VISIBLE);
            isReadOnly = false;
        } else {
            if (quotedArea != null) {
                quotedArea.setComposeQuotedAreaVisibility(false);
            }
            // The body container is hidden only when the cursor is at position 0.
            if (bodyEditor != null && bodyEditor.getSelectionStart() == 0
                    && bodyContainer != null)
                bodyContainer.setVisibility(View.GONE);
            isReadOnly = true;
        }
    }

    private boolean loadReplyText(String text) {
        if (!isFinishing()) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "loadReplyText>" + text + "," + bodyEditText);
            ensureWebViewContainer();
            initQuotedArea(bodyText);
            // State 1008 means the quoted webview has yet to be set up. The state becomes 1007
            // either way, so the setup runs at most once per such request.
            boolean isShown = mQuotedState == 1008;
            mQuotedState = 1007;
            if (isShown) {
                if (DebugFlags.debugLog)
                    Logger.d("ComposeActivity", "loadReplyText> init quoted webview");
                initQuotedWebview();
            }
            return true;
        }
        return false;
    }

    private void setBodyFocus(String action) {
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "setBodyFocus>" + action + ", " + hasMeeting);
        // the meeting and calendar command checks only apply to "compose"
        if (!hasMeeting && calendarCommand != 1 && "compose".equals(action)
                || "composeMeeting".equals(action)
                || "forward".equals(action) || "forwardMeeting".equals(action)
                || "proposeNewTime".equals(action)) {
            toField.requestFocus();
            ImeUtil.setSoftInputVisible(appContext, toField, true);
        } else {
            // Scrolls the body down by three times the body text height. For example, a height of
            // 40 gives a scroll of 120.
            int keyboardHeight = ComposeUtil.getBodyTextHeight(appContext);
            keyboardHeight *= 3;
            bodyEditor.setScrollY(keyboardHeight);
            // flushPendingLayout shrinks the body back to one text height on the first scroll.
            isSaveEnabled = true;
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        // Contacts permission is always required; calendar permission is added only for a meeting
        // view.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        Intent intent = getIntent();
        final boolean hasMeetingView = intent.getBooleanExtra("meetingView", false);
        if (hasMeetingView) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    protected String[] getDesiredPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        Intent intent = getIntent();
        final boolean hasMeetingView = intent.getBooleanExtra("meetingView", false);
        if (hasMeetingView) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onCreate>");
        ComposeUtil.logWithTimestamp("onCreate");
        // Saved draft id, recipient cursor position and cc/bcc visibility are restored before any
        // early return, so onResume can see the draft id.
        if (savedInstanceState != null) {
            attachPath = savedInstanceState.getString("DRAFTMESSAGEIDINHEADER");
            mPendingCursorPosition = savedInstanceState
                    .getInt("EDITRECIPIENTAREA");
            isCcVisible = savedInstanceState.getBoolean("SHOWCCBCCSTATUS");
        }
        mToast = toaster = toastUtil = ToastUtil.getInstance(this);
        if (toastUtil == null) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "toastUtil is null");
            return;
        }
        accountIdHint = SharedPreferencesUtil.getAccountCount(this);
        // With no accounts, the provider list is started for result 90 and the rest of setup is
        // skipped; mEmptyAccount makes the other lifecycle methods return early.
        if (accountIdHint <= 0) {
            mEmptyAccount = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, ProviderListScreen.class);
            intent.putExtra("CallingActivity", 90);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivityForResult(intent, 90);
            return;
        }
        mEmptyAccount = false;

        attachmentAdapter = new ComposeHandler(this, this);
        // The handler is shared by weak reference with the request controller, so the controller
        // does not keep this activity alive.
        handlerRef = new WeakReference<Handler>(attachmentAdapter);
        accountCallback = RequestController.getInstance(this);
        accountCallback.syncFolders((Account) null, handlerRef);
        contactLoader = new PickMailHandler(this);
        composeHandler = new ComposeHandler2(this);
        resources = getResources();
        mContext = appContext = this;
        initListeners();
        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
        } else {
            isCompactFooter = true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.android.settings.USER_DICTIONARY_INSERT");
        registerReceiver(mediaReceiver, filter);
        // Records the registration so onDestroy unregisters the receiver exactly once.
        isAttachmentShown = true;
        setContentView(R.layout.main_compose_activity);
        resetDraftFields();
        Intent intent = getIntent();
        canForward = intent.getBooleanExtra("fromViewer", false);
        hasMeeting = intent.getBooleanExtra("meetingView", false);
        action = intent.getStringExtra("cmd");
        isSaved = intent.getBooleanExtra("FromSearchSvrMailView", false);
        ignoreFocus = intent.getBooleanExtra("isNewEvent", false);
        calendarCommand = intent.getIntExtra("calendarCommand", -1);
        smartCommandHelper = mAttachmentsView = attachmentHolder = new SmartCommandHelper();
        attachmentHolder.setReferenceId(intent.getLongExtra("id", 0));
        replyAddress = accountName = intent.getStringExtra("replyAddr");
        replyName = composeTag = intent.getStringExtra("replyName");
        hasNotification = intent.getBooleanExtra("COMPOSE_FROM_NOTIFICATION", false);
        // Opening from a notification marks the draft as dirty from the start.
        if (hasNotification) {
            isDraftDirty = true;
        }
        if ("editdraft".equals(action)) {
            draftId = intent.getLongExtra("draftId", -1);
            // The id is read from the data URI only when the extra is missing and a URI is
            // present; in every other case the action is rewritten to "compose".
            if (draftId == -1 && intent.getData() != null) {
                draftId = ContentUris.parseId(intent.getData());
            } else {
                action = "compose";
            }
        }
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "cmd: " + action + "," + hasNotification);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "meeting view: " + hasMeeting + ", " + calendarCommand);
        DeviceUtils.ensureDeviceReady(appContext);
        initViews();
        if ("proposeNewTime".equals(action)) {
            // Proposing a new time starts with the soft keyboard hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        contentObserver = new ContactsObserver(this, attachmentAdapter);
        // Observes the whole contacts provider, descendants included, so edits to contacts refresh
        // the recipients through the handler.
        getContentResolver().registerContentObserver(Uri.parse("content://com.android.contacts/"),
                true, contentObserver);
        final ImeUtil.KeyboardVisibilityObserver keyboardObserver = new ImeUtil.KeyboardVisibilityObserver();
        keyboardObserver.attach(this, scrollView);
        keyboardObserver
                .setListener(new KeyboardVisibilityListener(this));
    }
	private LinearLayout priorityLayout;
	private HtcListItem attachmentListItem;
	ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarEvents;
	private HtcRimButton rimButton;
	private int appShareOption;
	private int documentOption;
	private int hasSelectionAction;
	private int hasOtherAction;
	private int bodySelectionStart;
	private int bodySelectionEnd;
	private int lastFocusedField;
	private int priority;
	private ComposeTextWatcher2 flaggedWatcher;
	private RecipientTextWatcher bodyWatcher;
	HtcImageButton addToButton;
	SlideAnimationLayout attachmentLayout;
	private View.OnFocusChangeListener toFocusListener;
	private View.OnFocusChangeListener ccFocusListener;
	private View.OnFocusChangeListener bccFocusListener;
	TextView.OnEditorActionListener editorActionListener;
	private AdapterView.OnItemClickListener toItemClick;
	private AdapterView.OnItemClickListener ccItemClick;
	private AdapterView.OnItemClickListener bccItemClick;
	private View.OnClickListener imageClick;
	private View.OnClickListener editClickListener;
	private View.OnClickListener ccToggleListener;
	private ComposeRecipientArea.a_2 mComposeRecipientCallback;

	class RecipientTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {
			if (ComposeActivity.this.accountHolder != null) {
				ComposeActivity.this.accountHolder.setLastConstraint(editable.toString());
			}
			ComposeActivity.this.markChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
	}

	boolean commitAddressText(View view, int ListCallbackHolderAddressFlag) {

	    fromIntent = true;
	    // Clear up error state first
	    setComposeMode(ListCallbackHolderAddressFlag);

	    EditText edit = (EditText) view;
	    boolean bResult = false;

	    int selectionItem = ((AutoCompleteTextView) view).getListSelection();
	    //if there is a selection, it'll do the selection behaviour.
	    //Doesn't insert the recipient to recipient area
	    if (selectionItem >=0 ) {
	    	if (DebugFlags.debugLog) Logger.d("ComposeActivity", "pass drop list event>" + selectionItem);
	    	bResult = false;
	    } else {
	    	bResult = true;

	    	DeviceUtils.logAddress("ComposeActivity", "input address> edit area text: " , edit.getText().toString());

		   if (edit.getText() != null && edit.getText().length() != 0) {
			   if (!DeviceUtils.isValidAddress(edit.getText().toString())) {
				    DialogUtil.showDialogFragment(getFragmentManager(), 1012, null, dialogListener);
			   } else {
				   setMultiMailAddresses(edit.getText().toString());
				   edit.setPressed(false);
				   edit.setText("");
			   }

		   } else {
			   bResult = false;
			   if (DebugFlags.debugLog)
		   			Logger.d("ComposeActivity", "no address.");
		   }
	    }
        return bResult;
    }

	private void initViews() {
		scrollView = (ComposeScrollView) findViewById(R.id.composeMain);
		scrollView.setScrollViewCallBack(new ScrollCallback(this));
		overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);
		accountHolder = new EmailAddressAdapter(this, null);

		toBlock = (RecipientBlock) findViewById(R.id.recipient_block_to);
		toBlock.a(this, null, true, true);
		toBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
		ComposeRecipientArea area = toBlock.getComposeRecipientArea();
		area.setTag(Integer.valueOf(0));
		area.setShowAllPreviewLinesNum(1);

		toField = setupRecipientInput(toBlock);

        addToButton = toBlock.getPickerButton();
		addToButton.setOnClickListener(imageClick);
		addToButton.setContentDescription(appContext.getString(R.string.compose_add_to_contact));
		final String editText = appContext.getString(R.string.edit);
		area.a(editText, true, editClickListener);
		area.a(appContext.getString(R.string.compose_show_cc), false, ccToggleListener);
		area.setComposeRecipientCallBack(mComposeRecipientCallback);

		attachmentListItem = (HtcListItem) findViewById(R.id.list_subject_block);
		attachmentListItem.setBackgroundResource(ListItemUtil.getSectionDividerTop());
		priorityLayout = (LinearLayout) findViewById(R.id.list_subject);
		subjectText = (HtcEditText) findViewById(R.id.subject_text);

		subjectText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		subjectText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

		subjectText.addTextChangedListener(flaggedWatcher);
		subjectText.setOnEditorActionListener(new SubjectEditorActionListener(this));
		
		setupFooterBar();
		initAccountAndActionBar();
		
		bodyEditor = new BodyWebEditor(R.id.web_body_text_container);
		
		setupSignature();
		setBodyFocus(action);
	}

	private HtcAutoCompleteTextView setupRecipientInput(RecipientBlock rb) {

		HtcAutoCompleteTextView view = rb.getInputTextView();

		switch ((Integer) rb.getComposeRecipientArea().getTag()) {
		case 0:
			view.setHint(R.string.hint_to);
			view.setOnFocusChangeListener(toFocusListener);
			view.setOnItemClickListener(toItemClick);
			break;
		case 1:
			view.setHint(R.string.hint_cc);
			view.setOnFocusChangeListener(ccFocusListener);
			view.setOnItemClickListener(ccItemClick);
			break;
		case 2:
			view.setHint(R.string.hint_bcc);
			view.setOnFocusChangeListener(bccFocusListener);
			view.setOnItemClickListener(bccItemClick);
			break;
		}

		view.addTextChangedListener(bodyWatcher);
		view.setOnEditorActionListener(editorActionListener);

		view.setAdapter(accountHolder);

		int inputType = InputType.TYPE_CLASS_TEXT;

		inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; // email add type
		view.setInputType(inputType);

		view.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		view.setThreshold(1);

		return view;
	}

	void selectRecipientSuggestion(HtcAutoCompleteTextView view, int type, int position) {
		fromIntent = true;

		// Clear up error state first
		setComposeMode(type);

		view.setText("");
		anchorView2 = view;
		int cursorPosition = accountHolder.toCursorPosition(position);
		int count = accountHolder.getCount();
		String id = null, realId = null, endcodeContact_id = null;
		final String contactEmailDisNameStr = "display_name";
		final String contactEmailStr = "data1";
		final String contactIDStr = "contact_id";
		final String deviceID = "_id";

		String address = null;
		String displayName = null;
		int contactIdInt = -1, deviceIdInt = -1, realIdInt = -1;

		if (count <= 0 || count <= cursorPosition) {
			if (DebugFlags.debugLog) {
				Logger.e("ComposeActivity", "Adapter Cursor is invalid count = " + count + " pos=" + cursorPosition);
			}
		} else {
			Cursor cursor = accountHolder.getCursor();
			cursor.moveToPosition(cursorPosition);
			id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			displayName = cursor.getString(cursor.getColumnIndexOrThrow(contactEmailDisNameStr));
			address = cursor.getString(cursor.getColumnIndexOrThrow(contactEmailStr));
			endcodeContact_id = cursor.getString(cursor.getColumnIndexOrThrow(contactIDStr));
			realId = cursor.getString(cursor.getColumnIndexOrThrow(deviceID));
		}

		try {
			if (null != id) {
				deviceIdInt = Integer.parseInt(id);
			}

			if (null != realId) {
				realIdInt = Integer.parseInt(realId);
			}

			if (null != endcodeContact_id) {
				contactIdInt = Integer.parseInt(endcodeContact_id);
			}

		} catch (NumberFormatException e) {
			if (DebugFlags.debugLog)
				Logger.e("ComposeActivity", "e>" + id + realId + "," + endcodeContact_id + "," + e);
		}
		loadDraftTask = new InsertRecipientTask(deviceIdInt, address, displayName, contactIdInt, realIdInt, handlerRef);
		loadDraftTask.execute();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        
	        menu.add(1, 1, 0, getText(R.string.compose_send_mail_text)).setIcon(R.drawable.icon_btn_send_mail_dark).setShowAsAction(
			MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, 5, 0, getText(R.string.compose_attach)).setIcon(R.drawable.icon_btn_attachment_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(1, 14, 0, getText(R.string.insert_image));
		if (action != null && "editdraft".equals(action)) {
			menu.add(1, 12, 0, getText(R.string.Delete));
		} else {
			menu.add(1, 12, 0, getText(R.string.compose_discard));
		}
		menu.add(1, 7, 0, getText(R.string.compose_save_as_draft));
		if(hasMeeting) {
		    if(attachmentHolder.getSmartCommand() == 4) {
		        menu.add(1, 11, 0, getText(R.string.read_screen_menu_ProposeTime_text));
		    }
		}
		
		if(!hasMeeting)
		{
		    menu.add(1, 2, 0, getText(R.string.compose_show_cc));        	    
		}

		menu.add(1, 10, 0, getText(R.string.set_priority));
		menu.add(1, 13, 0, getText(R.string.clear_frequent_contacts));

		// Compose toggle menu
		menu.add(2, 15, 0, getText(R.string.compose_save_as_draft));
		menu.add(2, 16, 0, getText(R.string.compose_discard));
		menu.add(3, 17, 0, getText(R.string.compose_send_mail_text)).setIcon(R.drawable.icon_btn_send_mail_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		if(DebugFlags.debugLog) Logger.d("ComposeActivity", "onPrepareOptionsMenu>" + hasPendingSave + ", " + isCompactFooter +
				", " + DeviceUtils.isTabletLayout());
		if (hasPendingSave) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, true);
		} else if ( (DeviceUtils.isTabletLayout() && isCompactFooter) ) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(3, true);
			menu.setGroupVisible(2, false);
		} else {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, false);

			MenuItem item = menu.findItem(2);
			if (item != null) {
				if(isCcVisible) {
					item.setTitle(getText(R.string.compose_hide_cc));
				} else {
					item.setTitle(getText(R.string.compose_show_cc));
				}
			}

			item = menu.findItem(11);
			if (item != null) {
			    if(attachmentHolder.getSmartCommand() == 4) {
			        item.setVisible(true);
			    } else {
			        item.setVisible(false);
			    }
			}
			
			item = menu.findItem(14);
			if(item != null) {
			    if(canSaveDraft() || hasContent()) {
			        item.setEnabled(true);
			    } else {
			        item.setEnabled(false);
			    }
			}
		}

		// re-check the action item is invisible in !onCreateOptionMenu status
		setMenuItemsVisibility(menu, hasPendingSave, isCompactFooter, DeviceUtils.isTabletLayout(), 1, 5, 17);
		return true;
	}
	
	private void setMenuItemsVisibility(Menu menu, boolean bPending, boolean isCompactFooter, boolean isTablet, int firstMenuItem, int secondMenuItem, int splitMenuItem)
    {
    	if (menu == null)
    	{
     		if(DebugFlags.debugLog) Logger.d("ComposeActivity", "setActionBarMenuItemVisibility> menu is null");
    		return ;
    	}
        if (bPending) {
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);

            if (item1 != null) 
                item1.setVisible(false);
            if (item2 != null) 
                item2.setVisible(false);
            if (item3 != null) 
                item3.setVisible(false);
        } else if (isCompactFooter){
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);
            if (isTablet) {
                if (item1 != null)
                	item1.setVisible(false);
                if (item2 != null)
                	item2.setVisible(false);
                if (item3 != null)
                	item3.setVisible(true);
            } else {
                if (item1 != null)
                	item1.setVisible(true);
                if (item2 != null)
                	item2.setVisible(true);
                if (item3 != null)
                	item3.setVisible(false);
            }
        } else {
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);
            if (item1 != null) 
                item1.setVisible(false);
            if (item2 != null) 
                item2.setVisible(false);
            if (item3 != null) 
                item3.setVisible(false);
        }
    }

	private final void updateCcBccVisibility() {
		if (DebugFlags.debugLog) {
			Logger.d("ComposeActivity", "Show Cc Bcc Status>" + isCcVisible);
		}
		if (isCcVisible) {
			if (initCcBccBlock() || ccBlock != null) {
				ccBlock.setVisibility(View.VISIBLE);
				ArrayList<ReceiverList> ccLists = getReceiversForBlock(1);
				if (ccLists != null && ccLists.size() > 0) {
					ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()),
							View.VISIBLE);
				}
				bccBlock.setVisibility(View.VISIBLE);
				ArrayList<ReceiverList> bccLists = getReceiversForBlock(2);
				if (bccLists != null && bccLists.size() > 0) {
					ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()),
							View.VISIBLE);
				}
			}
		} else {
			if (ccBlock != null) {
				ccBlock.setVisibility(View.GONE);
			}
			if (ccBlock != null && ccBlock.getComposeRecipientArea() != null) {
				ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()),
						View.GONE);
			}
			if (bccBlock != null) {
				bccBlock.setVisibility(View.GONE);
			}
			if (bccBlock != null && bccBlock.getComposeRecipientArea() != null) {
				ComposeRecipientUtil.setRecipientAreaVisibility(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()),
						View.GONE);
			}
		}
	}

	public boolean handleAttachmentAction() {
		Logger.d("ComposeActivity", "sub_MENU_ATTACHMENT>");
		if (attachmentCount + 1 > 100) {
			showNoticeDialog();
		} else {
			if (appShareSupport == -1) {
				PackageManager pm = getPackageManager();
				try {
					Intent appshareIntent = new Intent("com.htc.appsharing.action.GET_SELECTION");
					List<ResolveInfo> ap = pm.queryIntentActivities(appshareIntent, PackageManager.MATCH_DEFAULT_ONLY);

					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "found appsharing.action.GET_SELECTION>" + ap);
					if (ap != null && ap.size() > 0) {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "mSupportAppSharing 1, ap>" + ap.size());
						appShareSupport = 1;
					} else {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "mSupportAppSharing 0>");
						appShareSupport = 0;
					}
				} catch (Exception e) {
					appShareSupport = 0;
					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "not found appsharing.action.GET_SELECTION>");
				}
			}

			if (locationSupport == -1) {
				PackageManager pm = getPackageManager();
				try {
					Intent snapcamIntent = new Intent("com.htc.android.locationpicker");
					List<ResolveInfo> ap = pm.queryIntentActivities(snapcamIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "found HtcLocation>" + ap);
					if (ap != null && ap.size() > 0) {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "ap>" + ap.size());
						locationSupport = 1;
					} else {
						locationSupport = 0;
					}
				} catch (Exception e) {
					locationSupport = 0;
					if (DebugFlags.verboseCharsetLog) {  
						Logger.d("ComposeActivity", "not found HtcLocation>");
					}                                 
				}
			}

			if (vCardSupport == -1) {
				PackageManager pm = getPackageManager();
				if (pm != null) {
					vCardSupport = (pm.resolveActivity(getVCardPickIntent(), PackageManager.MATCH_DEFAULT_ONLY) == null) ? 0 : 1;
				}
			}

			if (vCalSupport == -1) {
				PackageManager pm = getPackageManager();
				if (pm != null) {
					vCalSupport = (pm.resolveActivity(getVCalendarPickIntent(), PackageManager.MATCH_DEFAULT_ONLY) == null) ? 0 : 1;
				}
			}

			if (filePickerSupport == -1) {
				filePickerSupport = (DeviceUtils.isFeatureEnabled(getApplicationContext())) ? 1 : 0;
			}

			if (DebugFlags.verboseCharsetLog)
				Logger.d("ComposeActivity", "mSupportAppSharing>" + appShareSupport + "," + locationSupport + "," + filePickerSupport);

			showAddAttachmentDialog();
		}
		return true;
	}

	/** Saves the draft; exit also closes the screen afterwards. */
	final void saveDraft(boolean exit) {
		runSaveDraft(true);
		if (exit) {
			exitComposeActivity();
		}
	}

	/** Asks whether to discard the mail, or to delete the draft being edited. */
	final void discardMessage() {
		DialogUtil.showDialogFragment(getFragmentManager(), 1015, null, dialogListener);
	}

	/** Ends the pending-save state by saving the draft or by discarding the mail. */
	final void completePendingAction(boolean save) {
		hasPendingSave = false;
		invalidateOptionsMenu();
		if (save) {
			saveDraft(false);
		} else {
			discardMessage();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
		case 17:
			// attachments need storage access before sending
			if (slideLayout != null && slideLayout.getIndirectChildViewCount() > 0) {
				AddAttachmentsRunnable callback = new AddAttachmentsRunnable(this, 13);
				if (!requestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
					if (DebugFlags.debugLog)
						Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
					break;
				}
			}
			sendMail(true, true);
			break;
		case 2:
			toggleCcVisibility();
			return true;
		case 5: {
			if (DebugFlags.verboseCharsetLog)
				Logger.d("ComposeActivity", "mAttachListener click>");
			AddAttachmentsRunnable callback = new AddAttachmentsRunnable(this, 12);
			if (!requestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
				break;
			}
			return handleAttachmentAction();
		}
		case 7:
			saveDraft(false);
			break;
		case 8:
			DialogUtil.showDialogFragment(getFragmentManager(), 1015, null, dialogListener);
			break;
		case 10:
			DialogUtil.showDialogFragment(getFragmentManager(), 1017, null, dialogListener);
			break;
		case 11:
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity", "change accept to propose time");
			attachmentHolder.setSmartCommand(7);
			updateMeetingWidget(attachmentHolder.getSmartCommand());
			break;
		case 12:
			discardMessage();
			return true;
		case 13:
			accountHolder.requestFrequentRefresh();
			break;
		case 14: {
			AddAttachmentsRunnable callback = new AddAttachmentsRunnable(this, 14);
			if (!requestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
				break;
			}
			DialogUtil.showDialogFragment(getFragmentManager(), 1029, null, dialogListener);
			break;
		}
		case 15:
			completePendingAction(true);
			break;
		case 16:
			completePendingAction(false);
			break;
		default:
			break;
		}
		return false;
	}
    private boolean isPhotoPickerShown;

    private String itemPickerAction;

    HtcImageButton attachButton3;
    DialogInterface.OnClickListener dialogClickListener;
    private boolean isSending;
    View anchorView;
    private Object htmlLock;
    private boolean isActive;
    private int draftFlags;
    private boolean isHtmlRequested;
    private HtcRimButton saveButton;

    /**
     * Only the first invalid address gets a dialog (1019). Null entries are skipped, and a null
     * list passes.
     */
    private boolean checkReceivers(ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> receivers) {
        if (receivers != null) {
            for (com.htc.lib1.cc.widget.recipientblock.ReceiverList receiver : receivers) {
                if (receiver != null && !DeviceUtils.isValidEmailAddress(receiver.e)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("emailAddress", receiver.e);
                    DialogUtil.showDialogFragment(getFragmentManager(), 1019,
                            bundle, dialogListener);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks 0, 1 and 2 are To, Cc and Bcc. Checking stops at the first block with an invalid
     * entry.
     */
    private boolean checkAllReceiverBlocks() {
        return checkReceivers(getReceiversForBlock(0))
                && checkReceivers(getReceiversForBlock(1))
                && checkReceivers(getReceiversForBlock(2));
    }

    /*
     * 2: Only attachments that are downloaded, or all of them when the smart command allows it
     * else: All attachments
     */
    private ArrayList<Attachment> getAttachments(int type) {
        ArrayList<Attachment> attachmentList = null;
        View view;
        Attachment attachment;
        int childCount;

        if (this.attachSwitch == null)
            return attachmentList;

        childCount = this.slideLayout.getIndirectChildViewCount();
        attachmentList = new ArrayList<Attachment>();
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }

            // Each child view is expected to carry its Attachment as its tag. A view without one
            // fails here.
            attachment = (Attachment) view.getTag();
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "get child>" + i);
                Logger.debug(TAG, "id            = " + attachment.partId);
                Logger.debug(TAG, "uuid          = " + attachment.partName);
                Logger.debug(TAG, "fileReference = " + attachment.storageType);
                Logger.debug(TAG, "fromServer    = " + attachment.isFromServer);
                Logger.debug(TAG, "downloadState = " + attachment.status);
            }
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "filePath      = " + attachment.filePath);
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "------------------------------");

            if (type == 2) {
                boolean checkOk = true;
                if(DebugFlags.debugLog) Logger.debug(TAG, "attachment.fileRef: " + attachment.storageType);
                // When a smart command is active, non-downloaded attachments are still included,
                // because the server can supply them.
                if (!ComposeUtil.isIdleState(this.attachmentHolder.getSmartCommand())
                        && attachment.status != Attachment.AttachmentStatus.downloaded) {
                    if(DebugFlags.debugLog) Logger.debug(TAG, "check not existed>" + attachment.filePath);
                    checkOk = false;
                }
                if (checkOk) {
                    attachmentList.add(attachment);
                }
            } else {
                attachmentList.add(attachment);
            }
        }

        return attachmentList;
    }

    private ArrayList<Attachment> getAllAttachments() {
        return getAttachments(-1);
    }

    private ArrayList<Attachment> getInlineAttachments() {
        return getAttachments(2);
    }

    final void refreshAttachList() {
        View view;
        Attachment attachmentObj;
        int childCount;
        String filePath;

        if (this.attachSwitch == null)
            return;

        childCount = this.slideLayout.getIndirectChildViewCount();
        if(DebugFlags.debugLog) Logger.debug(TAG, "refreshAttachList>" + childCount);
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }

            attachmentObj = (Attachment) view.getTag();
            filePath = attachmentObj.filePath;
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "filepath>" + i + "," + filePath);

            long fileSize = 0L;
            boolean isExisted = false;
            FileInputStream is = null;
            if (filePath != null) {
                // Resolve the absolute file path of the content uri.
                if (filePath.startsWith("content://")) {
                    Cursor cursor = getContentResolver().query(
                            Uri.parse(filePath), null, null, null, null);
                    filePath = attachmentObj.filePath;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int dataColumnIndex = cursor
                                    .getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (dataColumnIndex != -1) {
                                filePath = cursor.getString(dataColumnIndex);
                            }
                        }
                    }
                    if (cursor != null) {
                        closeCursor(cursor);
                    }
                }
                
                try {
                    is = new FileInputStream(filePath);
                    // available() is taken as the file size. For a local FileInputStream this is
                    // the number of bytes remaining, which is the whole file when nothing has been
                    // read yet.
                    fileSize = is.available();
                    isExisted = true;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    if(DebugFlags.debugLog) Logger.debug(TAG, "io exception>" + e);
                } catch (Exception e) {
                } finally {
                    CharsetUtil.closeQuietly(is, DebugFlags.debugLog, TAG, "close stream io exception");
                }
                
                // When the path cannot be opened, the size is read through contentUri instead. A
                // stream reporting 0 bytes is still treated as missing.
                if (!isExisted) {
                    // Try to load actual size from uri
                    if (attachmentObj.uriString != null) {
                        try {
                            ContentResolver cr = getContentResolver();
                            FileInputStream is2 = (FileInputStream) cr.openInputStream(Uri.parse(attachmentObj.uriString));
                            if (is2.available() > 0) {
                                isExisted = true;
                                fileSize = is2.available();
                                is2.close();
                                if (DebugFlags.debugLog) Logger.debug(TAG, "Size from URI :" + fileSize);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isExisted = false;
                        }
                    }
                }

                // The list item is rebound in both cases so that its missing or downloaded state
                // is shown at once. Items with a null filePath are neither re-marked nor rebound.
                if (!isExisted) {
                    if (DebugFlags.featureFlagB)
                        Logger.debug(TAG, "check not existed>" + filePath);
                    attachmentObj.status = Attachment.AttachmentStatus.missing;
                    AttachmentSimpleListItem attachItem = (AttachmentSimpleListItem)attachmentObj.indicatorView;
                    attachItem.bindAttachment(attachmentObj, this.handlerRef, true);
                } else {
                    if (DebugFlags.featureFlagB)
                        Logger.debug(TAG, "file>" + filePath);
                    attachmentObj.status = Attachment.AttachmentStatus.downloaded;
                    AttachmentSimpleListItem attachItem = (AttachmentSimpleListItem)attachmentObj.indicatorView;
                    attachItem.bindAttachment(attachmentObj, this.handlerRef, true);
                }
            }
            // Sizes are overwritten only when the file was readable. A missing file keeps its
            // previous size values.
            if (isExisted) {
                attachmentObj.fileSize = fileSize;
                attachmentObj.sizeText = Formatter.formatFileSize(this.appContext,attachmentObj.fileSize);
            }
            view.setTag(attachmentObj);
        } //for
    } //fun

    private boolean checkAttachList() {
        boolean checkOk = true;
        View view;
        Attachment attachment;
        String fileName;
        String filePath;

        if (this.attachSwitch == null)
            return checkOk;

        int childCount = this.slideLayout.getIndirectChildViewCount();
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "checkAttachList>" + childCount);
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }
            attachment = (Attachment) view.getTag();
            fileName = attachment.fileName;
            filePath = attachment.filePath;

            boolean fromServer = attachment.isFromServer;

            // Resolve the absolute file path of the content uri.
            if (filePath != null && filePath.startsWith("content://com.htc.vvm.provider.VoiceMailContentProvider/FILES/")) { // This is VVM mail attachment
                int accountStorageType = 0;
                if (this.account != null) {
                    accountStorageType = this.account.getEnableSdSave();
                }
                // Voice mail copies get a generated file name. Backup copies keep the attachment's
                // own fileName.
                String savedFileName = DeviceUtils.getSavedFileName(accountStorageType
                        , "", getApplicationContext(), AttachmentType.VOICE_MAIL, accountId);
                String tmpStoragePath = com.htc.android.mail.util.StorageControl.getFileStoragePath(
                        getApplicationContext(), accountStorageType,
                        DeviceUtils.getAccountFilePath(appContext,
                                accountId, "mail" + "/TMP" + "/" + "files"), savedFileName, true);
                if (tmpStoragePath != null && tmpStoragePath.length() > 0) {
                    if (copyFile(filePath, tmpStoragePath)) {
                        filePath = tmpStoragePath;
                    }
                }
            }else if (filePath != null && filePath.startsWith("content://com.android.backupsmsmail/")){
                int accountStorageType = 0;
                if (this.account != null) {
                    accountStorageType = this.account.getEnableSdSave();
                }

                String tmpStoragePath = com.htc.android.mail.util.StorageControl.getFileStoragePath(
                        getApplicationContext(), accountStorageType,
                        DeviceUtils.getAccountFilePath(appContext,
                                accountId, "mail" + "/TMP" + "/" + "files"), fileName, true);
                if (tmpStoragePath != null && tmpStoragePath.length() > 0) {
                    if (copyFile(filePath, tmpStoragePath)) {
                        filePath = tmpStoragePath;
                    }
                }
            } else if (filePath != null && filePath.startsWith("content://")) {
                Cursor cursor = getContentResolver().query(
                        Uri.parse(filePath), null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int dataColumnIndex = cursor
                                .getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (dataColumnIndex != -1) {
                            filePath = cursor.getString(dataColumnIndex);
                        }
                    }
                }
                if (cursor != null) {
                    closeCursor(cursor);
                }
            }
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "check>" + i + "," + filePath);
            // Server-side attachments on special-type accounts are not checked when smart command
            // 2 is in use. They are not expected to exist locally, and their downloadState is left
            // unchanged.
            if (this.account != null && this.account.isSpecialType() && fromServer
                && (this.attachmentHolder.getSmartCommand() == 2)) {
                continue;
            }

            if (filePath != null) {
                File file = new File(filePath);
                // A path that is not a local file, such as an unresolved content URI, still counts
                // as present if the ContentResolver can open it.
                if (!file.exists()) {
                    boolean isExisted = true;
                    try {
                        ContentResolver cr = ComposeActivity.this
                                .getContentResolver();
                        InputStream isHTC = cr.openInputStream(Uri
                                .parse(filePath));
                        if (isHTC != null) {
                            isHTC.close();
                        }
                        isExisted = true;
                        attachment.status = Attachment.AttachmentStatus.downloaded;

                    } catch (FileNotFoundException e) {
                        Logger.warn(TAG, "FileNotFoundException>" + e);
                        isExisted = false;
                    } catch (IOException e) {
                        Logger.warn(TAG, "IOException>" + e);
                        isExisted = false;
                    }

                    if (!isExisted) {
                        if(DebugFlags.featureFlagB) Logger.debug(TAG, "check not existed>"+ filePath);
                        attachment.status = Attachment.AttachmentStatus.missing;
                        // Checking continues after a missing item so that every attachment's
                        // downloadState gets updated. The result is false if any one is missing.
                        checkOk = false;
                    }
                } else {
                    attachment.status = Attachment.AttachmentStatus.downloaded;
                }
            }
        }
        return checkOk;
    }

    private boolean fileExists(String filePath) {
        boolean isExisted = false;
        if (DebugFlags.featureFlagB) {
            Logger.debug(TAG, "checkFileExist>" + filePath);
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) { // file path existed
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "file exist!");
                isExisted = true;
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "file doesn't exist!");
            }
        }
        return isExisted;
    }

    /**
     * Marks the original message as answered or forwarded. Reply actions OR in 0x10000 and forward
     * ORs in 0x20000, then draftFlags is added on top. For example, 0x1 becomes 0x10001 for a
     * reply before draftFlags is added. The row is rewritten whenever action is non-null, even for
     * actions that change no bit. Special-type accounts are never touched.
     */
    private void updateMailFlag(int eMailId) {
        if (!this.account.isSpecialType()) {
            Uri myFlagUri = Uri.parse("content://mail/MailFlag/" + eMailId);
            Cursor mCursor = getContentResolver().query(myFlagUri, null, null,
                null, null);
            if (mCursor != null) {
                mCursor.moveToNext();
                String actFlag = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("_mailAct"));
                // The _mailAct column is stored as text, so a non-numeric value throws
                // NumberFormatException here.
                int actflag = Integer.parseInt(actFlag);
                if(DebugFlags.debugLog) Logger.debug(TAG, "actflag = " + actflag);
                mCursor.close();
                if (this.action != null) {
                    if (this.action.equalsIgnoreCase("reply") || this.action.equals("replyall")
                            || this.action.equals("replyOne")) {
                        if(DebugFlags.debugLog) Logger.debug(TAG, "GO IN Reply and m_ActoldMessageId =" + this.draftFlags);
                        actflag = actflag | 0x10000;
                        actflag += this.draftFlags;
                    } else if (this.action.equals("forward")) {
                        if(DebugFlags.debugLog) Logger.debug(TAG, "GO IN Forward and m_ActoldMessageId =" + this.draftFlags);
                        actflag = actflag | 0x20000;
                        actflag += this.draftFlags;
                    }
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("_mailAct", actflag);
                    getContentResolver().update(
                        myFlagUri, values, null, null);
                }
            }
        }
    }

    private void postReceiver(String toList) {
        this.attachmentAdapter.post(new RecipientResolveTask(this,toList));
    }

    /**
     * index 0, 1 and 2 select To, Cc and Bcc. Valid text is moved into the receiver list and the
     * field is cleared, so running this twice adds nothing the second time. Invalid text leaves
     * the field as it is, focuses it and shows dialog 1012. An empty field passes.
     */
    private boolean checkAddressField(int index, HtcAutoCompleteTextView field) {
        boolean checkOk = true;
        String addressFieldType = (index == 1) ? "Cc" : ((index == 2) ? "Bcc" : "TO");
        String value = ((field != null) ? field.getText().toString().trim() : "");
        if (value.length() > 0) {
            if (!DeviceUtils.isValidEmailAddress(value)) {
                // The Cc and Bcc rows may be hidden, so they are shown first to let the focused
                // field be seen.
                if ((index == 1) || (index == 2)) {
                    showCcIfNeeded();
                }
                DialogUtil.showDialogFragment(getFragmentManager(), 1012, null, dialogListener);

                checkOk = false;
                if (field != null)
                    field.requestFocus();
                if (DebugFlags.debugLog)
                    Logger.error(TAG, "incorrect Email Address  \""
                            + addressFieldType + "\" field");
            } else {
                setComposeMode(index);
                if (value.contains(";") || value.contains(",")) {
                    parseAndSetRecipients(value);
                } else {
                    addRecipient(value,null, -1L, -1L);
                }
                postReceiver(value);
                if (field != null)
                    field.setText("");
            }
        }
        return checkOk;
    }

    /**
     * Stops at the first invalid field. Fields after it are neither checked nor moved.
     */
    private boolean checkAllAddressFields() {
        return checkAddressField(0, toField)
                && checkAddressField(1, ccField)
            && checkAddressField(2, bccField);
    }

    /**
     * True when any one of the To, Cc or Bcc blocks holds at least one entry.
     */
    private boolean hasReceivers() {
        boolean hasReceiver = true;
        ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> toList = getReceiversForBlock(0);
        if (toList == null || toList.size() <= 0) {
            ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> ccList = getReceiversForBlock(1);
            if (ccList == null || ccList.size() <= 0) {
                ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> bccList = getReceiversForBlock(2);
                if (bccList == null || bccList.size() <= 0) {
                    hasReceiver = false;
                    if (DebugFlags.debugLog)
                        Logger.debug(TAG, "No receivers!!");
                }
            }
        }
        return hasReceiver;
    }

    /**
     * isActive is set to false before the request goes out, so a waitForHtml that starts after
     * this call waits for the reply.
     */
    private void requestQuotedText(Message callback) {
        this.isHtmlRequested = true;
        this.isActive = false;
        if (DebugFlags.debugLog)
            Logger.debug(TAG,"requestQuotedText to get html.");
        this.bodyEditText.getHtmlAsync(callback);
    }

    /**
     * Runs under htmlLock so that bodyTail, isActive and isHtmlRequested change together before
     * waitForHtml is woken. bodyTail is replaced only when the editor reports a change, so an
     * unchanged body keeps its earlier value.
     */
    private void onHtmlReceived(Message paramMessage, boolean isChanged) {
        synchronized (this.htmlLock) {
            if (isChanged) { // content is changed.
                this.bodyTail = ((String) paramMessage.obj);
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "content is changed");
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(TAG, "get_html_string:" + this.bodyTail);
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "content is not changed");
            }
            this.isActive = true;
            this.isHtmlRequested = false;
            this.htmlLock.notify();
            if (this.attachmentAdapter.isTimeoutPending()) {
                if(DebugFlags.debugLog) Logger.debug(TAG, "clear webview in get_html_string end");
                attachmentAdapter.cancelTimeout();
                releaseWebView();
            }
        }
    }

    /**
     * Blocks the calling thread until onHtmlReceived sets isActive and notifies. The loop
     * re-checks isActive after every wake-up, so a wake-up without a notify goes back to waiting.
     * It never returns while isActive stays false.
     */
    private void waitForHtml() {
        synchronized (this.htmlLock) {
            int i = 0;
            do {
                if (this.isActive)
                    return;
                try {
                    this.htmlLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (i == 0);
        }
    }

    /**
     * This is the function which check all requirements before sending out a mail
     * include check all address fields, attachments, and receivers block.
     * Then to send out a mail
     * @param checkAttachments
     * @param checkReceiverBlocks
     */
    void sendMail(boolean checkAttachments, boolean checkReceiverBlocks) {
    	Logger.info(TAG, "sendMail>"+isSending);
        // Guards against a second send while one is running; isSending is cleared again only
        // through resetSendState.
        if (this.isSending)return;
        if (this.account == null) {
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "prepareSendMail> mAccount is null");
            }
        } else if (!checkAllAddressFields()) {
        } else if (checkAttachments && !checkAttachList()) {
            DialogUtil.showDialogFragment(getFragmentManager(), 1014,
                    null, this.dialogListener);
        } else if (!hasReceivers()){
        	this.toField.requestFocus();
        	// A toast only, with focus moved to the To field so the user can type a recipient
        	// straight away.
        	this.toaster.showToast(getText(R.string.mustOne), Toast.LENGTH_SHORT);
        } else { //Receiver Block not empty
        	if (!checkReceiverBlocks || checkAllReceiverBlocks()){
        		isSending = true;
	            if (this.action == null) {
	                this.action = "compose";
	            }
	            setSendingState(true);
	
	            // The dialog is delayed by 600 ms, so a send that finishes quickly shows no
	            // progress dialog.
	            this.attachmentAdapter.showProgressDialogDelayed(600);
	            this.hideEditors();
	            this.bodyEditor.refresh();
	
	            // The body HTML is fetched from the editor only when it is visible and no request
	            // is already outstanding. Otherwise the mail is sent with the bodyTail held from
	            // earlier.
	            if (this.isHtmlRequested || this.bodyEditText == null
	                || this.bodyContainer == null || this.bodyContainer.getVisibility()!=View.VISIBLE) {
	            	doSendMail();
	            } else {
	                // The timeout is started before the HTML request. onHtmlReceived cancels it
	                // and releases the web view if it is still pending when the HTML arrives.
	                this.attachmentAdapter.startTimeout();
	                if (DebugFlags.debugLog)
	                    Logger.debug(TAG,"request to get html.");
	                requestQuotedText(this.composeHandler.createRefreshMessage());
	            }
        	}
        }
    }

    final void resetSendState() {
        this.isSending = false;
        this.isHtmlRequested = false;
        setSendingState(false);
    }

    /**
     * Posted through the handler, so the focus change happens after the current call returns
     * rather than inside it.
     */
    void setSendingState(boolean isFocusOn) {
        this.attachmentAdapter.post(new SetFocusableRunnable(this, isFocusOn));
    }

    /**
     * Two different limits apply here. The custom limit is compared with totalSize, and the SMTP
     * limit with attachmentSize only. A custom limit of 0 or less disables the first check.
     * Exceeding the custom limit is reported ahead of the SMTP limit, and the SMTP limit is never
     * consulted for special-type accounts. For example, with a custom limit of 1000, totalSize
     * 1200 gives LARGER_THAN_CUSTOM_SIZE even when the attachments alone fit the SMTP limit.
     */
    private SizeCheckResult checkSizeLimit(long totalSize, long attachmentSize) {
        SizeCheckResult result = SizeCheckResult.OK;
        int sizeLimit = DeviceUtils.getMailSizeLimit(this.appContext);
        if(DebugFlags.debugLog) Logger.debug(TAG, "sizeLimit :" + sizeLimit);
        if (sizeLimit > 0) {
            if (totalSize > sizeLimit) {
                result = SizeCheckResult.LARGER_THAN_CUSTOM_SIZE;
            } else if (this.account.isSpecialType() == false) {
                int limit = SharedPreferencesUtil.getSmtpSizeLimit(this.appContext, this.account.getOutServer());
                if (limit > 0) {
                    if (attachmentSize > limit) {
                        result = SizeCheckResult.LARGER_THAN_SMTP_LIMIT;
                    }
                }
            }
        } else if (this.account.isSpecialType() == false) {
            int limit = SharedPreferencesUtil.getSmtpSizeLimit(this.appContext, this.account.getOutServer());
            if (limit > 0) {
                if (attachmentSize > limit) {
                    result = SizeCheckResult.LARGER_THAN_SMTP_LIMIT;
                }
            }
        }

        return result;
    }

    /**
     * Meetings are sent only from special-type accounts.
     */
    private boolean isMeetingAttached() {
        return this.account.isSpecialType() && this.hasMeeting;
    }

    /**
     * Return all attachments to be sent out.
     * @param type 2: only attachments ready to be sent, else: all
     * @return
     */
    private ArrayList<Attachment> getAttachmentsForSend(int type) {
        ArrayList<Attachment> attachments;
        if (type == 2) {
            attachments = this.getInlineAttachments();
        } else {
            attachments = this.getAllAttachments();
        }
        if (this.isMeetingAttached()) {
            this.processMeetingData(type);
            if(DebugFlags.debugLog) Logger.debug(TAG, "add mComposeMeeting to attachmentList");
            if (attachments == null) {
                attachments = new ArrayList<Attachment>();
            }
            if (this.attachmentsHolder != null) {
                attachments.add(this.attachmentsHolder);
            }
        }

        return attachments;
    }
    private HtcRimButton sendButton;
    private HtcRimButton addButton;
    private HtcRimButton attachButton;
    private HtcRimButton cancelButton;
    private HtcImageButton attachButton2;
    ReceiverList currentReceiver;
    private int state;
    boolean hasChanges;
    String defaultSignature;
    HtcImageButton attachImageButton;
    private ArrayList<RelatedInfo> relatedInfos = new ArrayList<RelatedInfo>();
    private ComposeNavigationController attachStateHolder;
    RecipientBlock recipientBlock;

    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
        private ComposeActivity activity;

        public ComposeHostBridge(ComposeActivity host) {
            activity = host;
        }

        @Override
        public void setText(String text) {
            activity.action = text;
        }

        @Override
        public void setEnabled(boolean b) {
            activity.hasMeeting = b;
        }

        @Override
        public String getText2() {
            return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
        }

        @Override
        public LinearLayout getContainer() {
            return activity.slideLayout;
        }
    }

    public static class HtmlReceivedHandler extends Handler {
        private final WeakReference<ComposeActivity> mActivity;

        public HtmlReceivedHandler(ComposeActivity activity) {
            mActivity = new WeakReference<ComposeActivity>(activity);
        }

        public Message createLoadMessage() {
            return obtainMessage(6601);
        }

        public Message createRefreshMessage() {
            return obtainMessage(6602);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", "handleMessage>" + msg.what);
            ComposeActivity activity = mActivity.get();

            // The handler holds the activity weakly, so a message queued after the activity is
            // gone is dropped instead of touching a dead screen.
            if (activity == null) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "handleMessage> composeActivity was destroied.");
                return;
            }

            // The refresh message applies the received HTML and then sends, so the body is
            // complete before doSendMail builds the draft; the load message only applies it.
            switch (msg.what) {
            case 6602:
                activity.onHtmlReceived(msg, activity.hasAppendedText);
                // send email
                activity.doSendMail();
                break;

            case 6601:
                activity.onHtmlReceived(msg, activity.hasAppendedText);
                break;

            default:
                break;
            }
        }
    }

    private SaveMailData buildDraft(int saveType) {
        ArrayList<String> imageLinks = getImageLinks();
        RelatedInfoHelper relatedHelper = new RelatedInfoHelper(imageLinks, relatedInfos);
        String body = buildMessageBody(relatedHelper.getRelatedInfo());
        ArrayList<Attachment> attachments = getAttachments(saveType);
        relatedHelper.removeRelatedInfoFor(attachments);
        return new SaveMailData(body, relatedHelper, attachments);
    }

    final void checkAndSend() {
        // Size is checked on the same draft that is sent, so the limit applies to exactly what
        // goes out; type 2 is the send save type also passed to saveMail.
        SaveMailData mail = buildDraft(2);
        SizeCheckResult limitation = checkSizeLimit(mail.getTotalSize(), mail.getBase64Size());

        // The progress dialog is dismissed before any branch so that neither the dialogs nor
        // finishing leave it on screen.
        attachmentAdapter.dismissProgressDialog();
        if (limitation != SizeCheckResult.OK) {
            if (limitation == SizeCheckResult.LARGER_THAN_CUSTOM_SIZE) {
                attachmentAdapter.showSaveDialog();
                // Only the custom-size case resets the sending state here; the SMTP-limit branch
                // leaves it to the discard dialog's handling.
                resetSendState();
            } else if (limitation == SizeCheckResult.LARGER_THAN_SMTP_LIMIT){
                attachmentAdapter.showDiscardDialog();
            }
        } else {
            finishSendMail(mail);
        }
    }

    void finishSendMail(SaveMailData mail) {
        String toAddresses = formatReceivers(getReceiversForBlock(0), true, false);
        String ccAddresses = formatReceivers(getReceiversForBlock(1), true, false);
        String bccAddresses = formatReceivers(getReceiversForBlock(2), true, false);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> to: ", toAddresses);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> cc: ", ccAddresses);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> bcc: ", bccAddresses);
        // A negative id means the save failed; the sending state is reset and the screen stays
        // open so the user can retry.
        long mailId = saveMail(2, mail);
        if (mailId < 0L) {
            resetSendState();
        } else {
            // The id is narrowed to int for onMailSaved while the full long is passed to the
            // sender, so ids above the int range reach onMailSaved changed.
            onMailSaved((int) mailId);
            // Without a network the mail stays saved and is only reported as queued in the outbox;
            // no send is started.
            if (DeviceUtils.isNetworkAvailable(appContext)) {
                toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_sending_mail), 0);
                RequestController.getInstance(this).sendMessage(account.getAccountId(), mailId,
                        DeviceUtils.getRetryCount(appContext));
                if (ComposeUtil.isFailedState(attachmentHolder.getSmartCommand())) {
                    toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_attach_background_download), 0);
                }
            } else {
                toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_save_to_outbox), 0);
            }
            // For these modes on EAS accounts the source message is updated after the send is
            // queued.
            if (account.isEasAccount()) {
                switch (attachmentHolder.getSmartCommand()) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        deleteMeetingMail();
                        break;
                    default:
                        break;
                }
            }
            setResult(RESULT_OK, new Intent());
            exitComposeActivity();
        }
    }

    private void doSendMail() {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "doSendMail()>");
        setSendingState(true);
        // Sending runs off the UI thread at lowest priority; the sending state is set first so the
        // UI reflects it before the worker starts.
        Thread thread = new Thread(new SendMailRunnable(this), "SendMailThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void changeAccount(long newAccountId) {
        Account oldAccount = account;
        long oldAccountId = accountId;
        // The old signature falls back to the device default so replaceSignature can find and swap
        // the text actually shown when the account had none.
        String oldSignature = account.getSignature();
        if (oldSignature == null) {
            oldSignature = DeviceUtils.getDefaultSignature(this);
        }
        int oldAlwaysBcc = account.getAlwaysBcc();
        String oldAddress = account.getEmailAddress();
        int oldReplyWithText = account.getReplyWithText();
        // On failure nothing else changes; the old values read above are only used once the switch
        // succeeds.
        if (!setAccountId(newAccountId)) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", "changeAccount> change account fail, " + newAccountId);
        } else {
            if (DebugFlags.debugLog) {
                Logger.log("ComposeActivity", "change account >>" + oldAccountId + "," + accountId + ","
                        + account.getDisplayName(appContext));
            }
            accountHolder.setAccount(account);
            bodyEditor.loadUrl(oldSignature);
            // Recipient and quote rules are skipped when the account did not really change or a
            // meeting is being composed.
            if (oldAccountId != accountId && !hasMeeting) {
                // drop the previous account's always-bcc address
                if (oldAlwaysBcc > 0 && recipientBlock != null && oldAddress != null) {
                    ArrayList<ReceiverList> receivers = recipientBlock.getComposeRecipientArea().getReceivers();
                    if (receivers != null) {
                        for (ReceiverList receiver : receivers) {
                            // Only the first matching always-bcc entry of the previous account is
                            // removed, then the loop stops; iterating further after removal is
                            // avoided.
                            if (oldAddress.equalsIgnoreCase(receiver.e)) {
                                ComposeRecipientUtil.removeRecipient(
                                        new WeakReference<>(recipientBlock.getComposeRecipientArea()), receiver, true);
                                updateCcBccVisibility();
                                break;
                            }
                        }
                    }
                }
                // The new account's own address is added to BCC only if it is not already there,
                // so switching back and forth does not stack duplicates.
                if (account.getAlwaysBcc() > 0 && !containsReceiver(getReceiversForBlock(2), account.getEmailAddress())) {
                    DeviceUtils.logDebug("ComposeActivity", "alwaysBCC> name: ", account.getSenderName());
                    DeviceUtils.logDebug("ComposeActivity", "alwaysBCC> addr: ", account.getEmailAddress());
                    setReceiverAddresses(formatAddress(account.getSenderName(), account.getEmailAddress(), false),
                            false, false, 2, null);
                    updateCcBccVisibility();
                }
                if (oldReplyWithText != account.getReplyWithText()) {
                    if (account.getReplyWithText() == 1) {
                        setQuotedVisibility(true);
                        // The quoted state follows the new account's reply-with-text setting: 1
                        // gives 1006, any other value gives 1009.
                        mQuotedState = 1006;
                    } else {
                        setQuotedVisibility(false);
                        mQuotedState = 1009;
                    }
                }
            }
            // The mode controller is notified only when leaving an EAS account, judged by the old
            // account.
            if (oldAccount.isEasAccount() && oldAccountId != accountId) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "change account: ");
                attachmentHolder.setSmartCommand(0);
            }
            updateActionBarTitle();
            updateCcBccVisibility();
        }
    }

    public void refreshAttachments() {
        DeviceUtils.updateAttachmentState(this, attachment, false);
    }

    final void showAttachOption() {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "showAttacOption>" + attachment.partId);
        if (attachment.status == Attachment.AttachmentStatus.missing) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", attachment.filePath + " doesn't exist!");
            DialogUtil.showDialogFragment(getFragmentManager(), 2009, null, dialogListener);
        } else {
            DialogUtil.showDialogFragment(getFragmentManager(), 1056, null, dialogListener);
        }
    }

    final void updatePriority() {
        // The priority stub is inflated once on first use; later calls reuse the inflated view.
        if (ccRow == null) {
            ViewStub stub = (ViewStub) findViewById(com.htc.android.mail.R.id.compose_priority_layout);
            ccRow = stub.inflate();
        }
        ImageView priorityImage = (ImageView) findViewById(com.htc.android.mail.R.id.priority_image);
        TextView priorityText = (TextView) findViewById(com.htc.android.mail.R.id.priority_text);
        // Importance 0 is low, 1 is normal and hides the row, 2 is high; other values leave the
        // row as it was.
        switch (importance) {
        case 0:
            priorityText.setText(com.htc.android.mail.R.string.low_priority);
            priorityText.setTextColor(0xFF00BAE9);
            priorityImage.setImageResource(com.htc.android.mail.R.drawable.icon_indicator_lowpriority_s);
            ccRow.setVisibility(View.VISIBLE);
            priorityLayout.setPadding(0, ListItemUtil.getMarginL(appContext), 0, ListItemUtil.getMarginL(appContext));
            break;
        case 1:
            ccRow.setVisibility(View.GONE);
            priorityLayout.setPadding(0, 0, 0, 0);
            break;
        case 2:
            priorityText.setText(com.htc.android.mail.R.string.high_priority);
            priorityText.setTextColor(0xFFFF0000);
            priorityImage.setImageResource(com.htc.android.mail.R.drawable.icon_indicator_highpriority_s);
            ccRow.setVisibility(View.VISIBLE);
            priorityLayout.setPadding(0, ListItemUtil.getMarginL(appContext), 0, ListItemUtil.getMarginL(appContext));
            break;
        default:
            break;
        }
    }

    private String addSubjectPrefix(String subject, String prefix){
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "addSubjectPrefix> prefix = " + prefix);
        DeviceUtils.logDebug("ComposeActivity", "addSubjectPrefix, subject", subject);
        String newSubject;

        // An empty or null subject gets the prefix plus the localized no-subject text.
        if (subject == null || subject.equals("")) {
            newSubject = prefix + " " + getString(com.htc.android.mail.R.string.no_subject);
        } else {
            // The prefix is compared case-insensitively against the start of the trimmed subject;
            // e.g. prefix "Re:" and subject "re: hi" stay "re: hi", while "Hi" becomes "Re: Hi".
            int len = prefix.length();
            newSubject = subject.trim();
            if (newSubject.length() < len) {
                newSubject = prefix + " " + newSubject;
            } else {
                for(int i = 0; i < len; i++){
                    if(Character.toLowerCase(newSubject.charAt(i)) != Character.toLowerCase(prefix.charAt(i))){
                        newSubject = prefix + " " + newSubject;
                        break;
                    }
                }
            }
        }

        return newSubject;
    }

    private String createHeaderByCursor(Cursor cursor,String sentFrom,String body){
        String returnString = "";
        if(cursor == null ){
            if(DebugFlags.debugLog) { Log.d("ComposeActivity", "createHeaderByCurosr() > cursor is null"); }
            return returnString;
        }

        // Only the first row is read; the cursor is expected to hold the source message.
        cursor.moveToFirst();

        String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("_fromEmail"));
        String fromName     = cursor.getString(cursor.getColumnIndexOrThrow("_from"));

        if(emailAddress == null)
            emailAddress = "";

        // The sender is shown as "Name" <addr> only when both parts are non-empty; otherwise the
        // bare address, possibly empty, is used.
        if(fromName != null && !fromName.equals("") && !emailAddress.equals(""))
            emailAddress = "\"" + fromName + "\" <" + emailAddress + ">";

        CharSequence dateString = CharsetUtil.formatDate(this, cursor.getLong(cursor.getColumnIndexOrThrow("_date")), DeviceUtils.dateFormatFlag);
        String subject    = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));

        if(subject == null)
            subject = "";

        String toAddresses      = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
        if(toAddresses == null){  toAddresses = ""; }
        String ccAddresses      = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if(ccAddresses == null)   ccAddresses = "";

        final ArrayList<Rfc822Token> ccr = new ArrayList<Rfc822Token>();

        // To and Cc are reparsed and reformatted so the quote header uses one consistent address
        // format.
        toAddresses = AddressParser.formatAddresses(AddressParser.parseAddresses(toAddresses, false));
        ccAddresses = AddressParser.formatAddresses(AddressParser.parseAddresses(ccAddresses, false));

        returnString = buildQuoteHeader(sentFrom,body,emailAddress,toAddresses,ccAddresses,subject,dateString.toString());
        return returnString;
    }

    private String buildQuoteHeader(String sentFrom,String body,String emailAddress,String toAddresses,String ccAddresses,String subject,String dateString){

            String fstr = getString(com.htc.android.mail.R.string.mail_from);
            String dstr = getString(com.htc.android.mail.R.string.mail_date);
            String sstr = getString(com.htc.android.mail.R.string.compose_subject_label_text);
            String tstr = getString(com.htc.android.mail.R.string.mail_to);
            String cstr = getString(com.htc.android.mail.R.string.mail_cc);

            String fromAddr    = fstr + " " + emailAddress;
            String toAddr      = tstr + " " + toAddresses;
            // The Cc line is omitted entirely when there are no Cc addresses.
            String ccAddr      = ccAddresses == null || ccAddresses.length() == 0 ? "" : cstr + " " + ccAddresses;
            String subjectAddr = sstr + " " + subject;
            String dateAddr    = dstr + " " + dateString;

            // The three forward variants use the forward banner; every other source uses the reply
            // banner.
            if("forward".equals(sentFrom) || "forwardMeeting".equals(sentFrom) || "forwardMeetingFromCalendar".equals(sentFrom)){
                return ComposeUtil.buildHeader(body, getText(com.htc.android.mail.R.string.compose_forward_message).toString(),fromAddr, toAddr, ccAddr, subjectAddr, dateAddr);
            }
            else{
                return ComposeUtil.buildHeader(body, getText(com.htc.android.mail.R.string.compose_reply_message).toString(),fromAddr, toAddr, ccAddr, subjectAddr, dateAddr);
            }
        }

    /**
     * helper for format address list
     */
    private String formatReceivers(List<ReceiverList> receivers, boolean appendServer, boolean doEncode) {
        StringBuilder result = new StringBuilder();
        if (receivers != null) {
            int numberOfRecipients = receivers.size();
            for (int i = 0; i < numberOfRecipients; i++) {
                final ReceiverList recipient = receivers.get(i);
                // The shown text is a display name only when it is not the address itself.
                String name = recipient.f != null && !recipient.f.equalsIgnoreCase(recipient.e) ? recipient.f : null;
                result.append(formatAddress(name, recipient.e,doEncode));
                result.append(", ");
            }
        }

        // Each address is followed by ", ", so the last character is a space and this comma check
        // never matches; the trailing ", " is kept as built.
        int length=result.length();
        if (length > 0 && result.charAt(length-1) ==',') {
        	length = length -1;
        	if (length < 0) {
        		length = 0;
        	}
            return result.substring(0, length);
        } else {
            return result.toString();
        }
    }

    String formatAddress(String name, String email, boolean doEncode) {
        if (name != null) {
            String text;
            try {
                name =  Rfc822Token.escapeQuotes(name);
                // The name is encoded as an encoded-word only when requested and its UTF-8 bytes
                // need it.
                if (doEncode && CharsetUtil.needsEncoding(name.getBytes("utf-8"))) {
                    name = SmtpServer.encodeWord(name);
                }
                text =  "\"" + name + "\"";
            } catch (UnsupportedEncodingException e) {
                text = name;
                e.printStackTrace();
            }

            text += " <" + email + ">";
            return  text;
        }else {
            // With no display name, the address alone is wrapped in angle brackets.
            return "<" + email + ">";
        }
    }

    final void setReceiverAddresses(String addr, boolean checkAccountAddress, boolean verify, int field, ArrayList<Long> rids) {
        DeviceUtils.logDebug("ComposeActivity", "setReceiver> addr: ", addr);
        if(addr != null){
            addr = addr.trim();
            ArrayList<Rfc822Token> tmpReceivers = AddressParser.parseAddresses(addr, false);

            int size = tmpReceivers.size();
            int ridsSize = 0;

            ArrayList<Rfc822Token> list = new ArrayList<Rfc822Token>();
            ArrayList<Long> listRids = new ArrayList<Long>();

            if (rids != null) {
                ridsSize = rids.size();
            }
            for (int i = 0; i < size; ++i) {
                Rfc822Token e = tmpReceivers.get(i);

                // Entries without an address are skipped; with verify set, entries lacking a
                // single @ are skipped too.
                if (e.address == null) continue;
                if( verify){
                    if (RecipientCommonUtil.hasSingleAt(e.address) == false)
                        continue;
                }
                int lsize = list.size();
                if (lsize <= 0) {
                    list.add(e);
                    if (rids != null) {
                        // Rids are kept only when there is one rid per parsed address; otherwise
                        // the positions would not line up and rids are ignored.
                        if (size == ridsSize) {
                            listRids.add(rids.get(i));
                        }
                    }
                    continue;
                }
                int j = 0;
                boolean flag = true;
                // Duplicates are detected case-insensitively against addresses already kept, so
                // the first occurrence wins.
                for(; j < lsize && flag == true; ++j) {
                    Rfc822Token f = list.get(j);
                    flag = f.address.equalsIgnoreCase(e.address) ? false : flag;
                }
                if (flag) {
                    list.add(e);
                    if (rids != null) {
                        if (size == ridsSize) {
                            listRids.add(rids.get(i));
                        }
                    }
                }
            }
            int listSize = list.size();
            ArrayList<ReceiverList> tmpReceiverList = new ArrayList<ReceiverList>();
            for(int i = 0; i < listSize; i++){
                if(list.get(i).address == null) break;

                ReceiverList receiver = new ReceiverList();
                receiver.e = list.get(i).address;
                // remove account address from the receiver list
                if (account.getEmailAddress() != null &&
                        receiver.e != null && checkAccountAddress &&
                        account.getEmailAddress().equalsIgnoreCase(receiver.e) &&
                        (listSize != 1 || field != 0)) {
                    DeviceUtils.logDebug("ComposeActivity", "setReceiver> not to send yourself, addr:", receiver.e);
                    continue;
                }
                if (list.get(i).name == null) {
                    receiver.f = receiver.e;
                } else {
                    receiver.f = list.get(i).name;
                }
                // Adding the index keeps the timestamps of entries built in one call distinct.
                receiver.a = System.currentTimeMillis() + i;
                receiver.g = field;
                // Verified entries are marked with -1 and unverified with 0.
                if( verify )
                    receiver.b = -1L;
                else
                    receiver.b = 0L;
                receiver.c = -1L;
                if (rids != null && size == ridsSize) {
                    // listRids is indexed by position in the deduplicated list; it only lines up
                    // here when no entry was skipped earlier in this loop.
                    receiver.m = listRids.get(i);
                }
                tmpReceiverList.add(receiver);
            }

            // Recipients with matching rids mark this compose as started from an intent.
            if (rids != null && size == ridsSize) {
                fromIntent = true;
            }

            if (tmpReceiverList.size() > 0) {
                addRecipients(field, tmpReceiverList);
            }
        }
    }

    private void setReceiversFromString(String addr, int field) {
        if (DebugFlags.LOG) Logger.log("ComposeActivity", "setReceiver>" + addr);
        if(addr == null) return;
        addr = addr.trim();

        ArrayList<ReceiverList> tmpReceiverList = new ArrayList<ReceiverList>();
        ArrayList<Rfc822Token> tmpReceivers = AddressParser.parseAddresses(addr, false);
        for(int i=0; i<tmpReceivers.size(); i++){
            ReceiverList receiverListItem = null;
            // A null name from the parser would throw here; an empty name is stored as null.
            if( !tmpReceivers.get(i).name.equals("") ) {
            	 receiverListItem = new ReceiverList(System.currentTimeMillis(), tmpReceivers.get(i).name, tmpReceivers.get(i).address, 0L, -1L);
            } else
                receiverListItem = new ReceiverList(System.currentTimeMillis(), null, tmpReceivers.get(i).address, 0L, -1L);

            tmpReceiverList.add(receiverListItem);
        }

        if (tmpReceiverList.size() > 0) {
            addRecipients(field, tmpReceiverList);
        }
    }

    private boolean hasSignature() {
        return bodyEditor.isEmbeddedImage(defaultSignature);
    }

    boolean isComposerEmpty() {
        ArrayList<ReceiverList> list = getReceiversForBlock(0);
        if (list != null && list.size() > 0) return false;

        list = getReceiversForBlock(1);
        if (list != null && list.size() > 0) return false;

        list = getReceiversForBlock(2);
        if (list != null && list.size() > 0) return false;

        // Mixed && and || rely on && binding tighter, so each field pair is checked as a unit; any
        // content or pending change makes the draft non-empty.
        if ((subjectText != null && subjectText.length() != 0) ||
            (bodyEditor != null && !bodyEditor.isEmbeddedImage(defaultSignature)) ||
            (toField != null)       && (toField.length() != 0) ||
            (ccField != null)       && (ccField.length() != 0) ||
            (bccField != null)      && (bccField.length() != 0) ||
            (mMeetingLocation != null)  && (mMeetingLocation.length() != 0) ||
            (slideLayout != null)       && (slideLayout.getIndirectChildViewCount() != 0) ||
            hasChanges) {
            return false;
        }

        return true;
    }

    private void showAttachList(boolean show) {
        updateAttachList(show, false);
    }

    void updateAttachList(boolean show, boolean animate) {
        if (attachSwitch == null) return;
        // slideLayout is used before the null check below, so that check never guards this call.
        slideLayout.setEnableSlideAnimating(animate);

        if (show) {
            if (slideLayout == null) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mAttachlist is null");
                return;
            }

            slideLayout.setVisibility(View.VISIBLE);

            if (slideLayout.getIndirectChildViewCount() > 0) {
                int lastPosition = slideLayout.getIndirectChildViewCount()-1;

                // With more than one item, the previous last item's divider is switched back to
                // normal before the new last item gets the end divider.
                if (lastPosition > 0) {
                    View preView = slideLayout.getIndirectChildView(lastPosition -1);
                    if (preView != null) {
                        View divider = preView.findViewById(com.htc.android.mail.R.id.attachListDivider);
                        ListItemUtil.applyDivider(appContext, divider, false);
                    }
                }

                View view = slideLayout.getIndirectChildView(lastPosition);
                if (view != null) {
                    View divider = view.findViewById(com.htc.android.mail.R.id.attachListDivider);
                    ListItemUtil.applyDivider(appContext, divider, true);
                }
            }
            slideLayout.showChild();
        } else{
            slideLayout.hideChild();
        }

        attachSwitch.updateAttachLabel(show, slideLayout.getIndirectChildViewCount());
    }

    void setAttachSwitch(int total, boolean isExpended) {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "set swtich>" + total);

        if (attachSwitch == null) return;

        // With no attachments both the switch and the list are hidden; otherwise the list shows or
        // collapses per isExpended and focus order is refreshed.
        if (total <= 0) {
            attachSwitch.setVisibility(View.GONE);
            slideLayout.setVisibility(View.GONE);
        } else {
            attachSwitch.setVisibility(View.VISIBLE);
            showAttachList(isExpended);
            attachStateHolder.updateNextFocusIds();
        }
    }

		public boolean isCancelled;

		HtcAutoCompleteTextView autoCompleteView;
		
		

		/**
		 * Case-insensitive match on the e field of each entry. A null list returns false, while a
		 * null email throws when the list is not empty.
		 */
		private boolean containsReceiver(List<ReceiverList> list, String email){
			boolean ret = false;
			
			if(list == null){
				return ret;
			}
			
			for(int i=0; i<list.size(); i++){
				if(email.equalsIgnoreCase(list.get(i).e)){
					ret = true;
					break;
				}
			}
			
			return ret;
		}
		private String translateCidToUri(String body, ArrayList<RelatedInfo> realtedInfos) {
			if (realtedInfos == null || realtedInfos.size() == 0)
				return body;
			try {
				for (int i = 0; i < realtedInfos.size(); i++) {
					RelatedInfo relatedInfo = realtedInfos.get(i);
					if (relatedInfo == null || relatedInfo.getCid() == null ||
						relatedInfo.getPartId() <= 0)
						continue;
					
					// Both the raw form and the URL-encoded form of the cid are replaced, with
					// angle brackets dropped and "%40" turned back to "@". For a cid of "<a b@x>",
					// the two forms are "cid:a b@x" and "cid:a+b@x".
					String cidUrl = "cid:"
							+ relatedInfo.getCid().replace("<", "").replace(">", "");
					String cidEncodeUrl = "cid:" + URLEncoder.encode(relatedInfo.getCid(),"UTF-8").
							replace("<", "").replace(">", "").replace("%40", "@");
					long partid=relatedInfo.getPartId();
					String s = "content://mail/parts/"+partid;
					body = body.replace(cidUrl, s);
					body = body.replace(cidEncodeUrl, s);
					if (DebugFlags.featureFlagB) {
						Logger.d("ComposeActivity","translateCidToUri> replace cid="+relatedInfo.getCid()+", partid="+relatedInfo.getPartId()+", filepath="+relatedInfo.getFilePath());
						Logger.d("ComposeActivity","translateCidToUri> replace cidurl="+cidUrl+", cidEncodeUrl = "+cidEncodeUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return body;
		}

		/**
		 * Reverses translateCidToUri before saving or sending. Parts with a partId are matched by
		 * their content URI, and parts with partId -1 are matched by their file path.
		 */
		private String translateUriToCid(String body, ArrayList<RelatedInfo> realtedInfos) {
			if (realtedInfos == null || realtedInfos.size() == 0)
				return body;
			try {
				for (int i = 0; i < realtedInfos.size(); i++) {
					RelatedInfo relatedInfo = realtedInfos.get(i);
					if (relatedInfo == null || relatedInfo.getCid() == null)
						continue;
					
					String cidUrl = "cid:"
							+ relatedInfo.getCid().replace("<", "").replace(">", "");
					String cidEncodeUrl = "cid:" + URLEncoder.encode(relatedInfo.getCid(),"UTF-8").
							replace("<", "").replace(">", "").replace("%40", "@");
					long partid=relatedInfo.getPartId();
					if(partid!=-1){
						String s = "content://mail/parts/"+partid;
						// The encoded form is replaced first, so every match takes that form. The
						// second replace then finds nothing left to change.
						body = body.replace(s, cidEncodeUrl);
						body = body.replace(s, cidUrl);
						
					}else{
						// This assumes getFilePath() is non-null when partid is -1. A null path
						// makes String.replace throw a NullPointerException, which the catch does
						// not handle.
						body = body.replace(relatedInfo.getFilePath(), cidEncodeUrl);
						body = body.replace(relatedInfo.getFilePath(), cidUrl);
					}
					if (DebugFlags.featureFlagB) {
						Logger.d("ComposeActivity","translateUriToCid> replace cid="+relatedInfo.getCid()+", partid="+relatedInfo.getPartId()+", filepath="+relatedInfo.getFilePath());
						Logger.d("ComposeActivity","translateUriToCid> replace cidurl="+cidUrl+", cidEncodeUrl = "+cidEncodeUrl);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return body;
		}
		
		
		/**
		 * Returns the first non-null path among storage locations 0 to 2 under the account's
		 * "mail/related" directory, or null if none yields one.
		 */
		private String getCopyFilePath(String filename) {
			String filePath = null;
			String related = MailUtils.getRelatedDirectory(appContext, accountId, "mail/related");
			String newFilePath = null;
			// try each storage location in turn until one yields a path
			for (int i = 0; i < 3; i++) {
				newFilePath = StorageControl.getFileStoragePath(appContext, i, related, filename, true);
				if (newFilePath != null){
					break;
				}
			}

			filePath = newFilePath;
			if(DebugFlags.featureFlagB)
				Logger.d("ComposeActivity",  "getCopyFilePath: newFilePath = "+newFilePath);
			return filePath;
		}

		/**
		 * Queues one insert into the parts table for each related (inline) attachment. Each insert
		 * takes _message from the result of operation 0 in ops, so the message insert must already
		 * be first in ops.
		 */
		private void insertRelatedPart(long id,ArrayList<RelatedInfo> reladtedAttachs,ArrayList<ContentProviderOperation> ops) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "insertRelatedPart>");

			if (reladtedAttachs != null) {
				int count = reladtedAttachs.size();
				for (int i = 0; i < count; i++) {
					RelatedInfo info = reladtedAttachs.get(i);
					String cid = info.getCid();
					String mimetype = info.getMimeType();
					String filename = info.getFileName();
					String filepath = info.getFilePath();
					ContentValues values = new ContentValues();

					if (filepath != null) {
						// When forwarding is allowed, every related file is copied to a new
						// attachment, whatever its scheme.
						if (canForward) {
							String tmpFilePath = createNewAttachment( filepath ,filename);
							filepath = tmpFilePath;
						} else if (filepath.startsWith("file://") && filepath.contains("/Browser/TMP/")) {
							if (mimetype == null) {
								mimetype = MailUtils.guessMimeType(filepath, "image/bmp");
								if (DebugFlags.debugLog)
									Logger.d("ComposeActivity",  "insertRelatedPart: empty _mimetype is set to "+mimetype);
							}

							String fileNameWoPath = MailUtils.sanitizeFileName(filename);
							if (fileNameWoPath == null)
								fileNameWoPath = "Noname";
							// truncate overly long file names
							if (fileNameWoPath.getBytes().length > 200) {
								fileNameWoPath = EasCommonUtil.truncateFileName2(fileNameWoPath, 200);
							}

							int extPos = fileNameWoPath.lastIndexOf(".");
							if (extPos == -1) {
								extPos = fileNameWoPath.length();
							}
							// The unique suffix plus the loop index keeps names distinct within
							// one batch. For "pic.png" at index 2, the name becomes
							// "pic<suffix>_2.png".
							String baseName = fileNameWoPath.substring(0, extPos) + MailUtils.getUniqueSuffix() + "_" + i;// to avoid conflict, we add i
							String fileExt = fileNameWoPath.substring(extPos);
							fileNameWoPath = baseName + fileExt;

							String tmpFilePath =  getCopyFilePath(fileNameWoPath);
							// If no storage path is found or the copy fails, the original Browser
							// path and name are kept.
							if (tmpFilePath != null) {
								if (copyFile(filepath, tmpFilePath)) {
									filepath = tmpFilePath;
									filename = fileNameWoPath;
								}
							} else {
								if (DebugFlags.debugLog)
									Logger.d("ComposeActivity",  "insertRelatedPart: tmpFilePath == null");
							}
						} else if (filepath.startsWith("file")) {
							// Other file URIs are stored as plain filesystem paths.
							Uri uri = Uri.parse(filepath);
							filepath = uri.getPath();
						}
					} else {
						if (DebugFlags.debugLog)
							Logger.d("ComposeActivity",  "insertRelatedPart: _filepath is null");
					}

					values.put("_mimetype", mimetype);
					values.put("_filename", filename);
					if (filepath != null)
						values.put("_filepath", filepath);
					values.put("_account", id);
					
					values.put("_cid", cid);
					values.put("_uuid", UUID.randomUUID().toString());
					values.put("_contenttype", AttachmentType.TYPE_RELATED);
					values.put("_flags", 0);
					ops.add(ContentProviderOperation
							.newInsert(MailProviderContract.parts)
							.withValues(values)
							.withValueBackReference(
									"_message", 0)
							.build());
				}
			}
		}

		final void exitComposeActivity() {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "exitComposeActivity>");

			finish();
		}

		/**
		 * After a cancelled compose with unsaved changes, the app reopens on the account's inbox
		 * tab. CLEAR_TOP drops any activities above it. Compose then always finishes.
		 */
		final void backKeyExit() {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "backKeyExitComposeActivity>"+isCancelled+","+isDraftDirty+","+accountId);

			if (isCancelled && isDraftDirty) {

				final Intent login = MailUtils.buildMainIntent(this, accountId);
				login.putExtra("_isIMAP4", account.isProtocolValid());
				login.putExtra("_isExchange", account.isSpecialType());
				login.putExtra("provider", account.getProvider());
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				login.putExtra("GO_TO_TAB","tab_inbox");

				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "start MultipleActivitiesMain>");
				startActivity(login);
			}

			exitComposeActivity();
		}

		/**
		 * Applies the subject prefix and body text from a calendar intent. A calendarCommand of -1
		 * means no calendar request and leaves everything unchanged.
		 */
		private void setupSettingsFromCalendar(Intent intent) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupSettingsFromCalendar>");
			if (calendarCommand == -1) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "setupSettingsFromCalendar> no calendarCommand!");
				return;
			}

			String subject = intent.getStringExtra("subject");
			if (!TextUtils.isEmpty(subject) && subjectText != null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "calendar cmd: "+ calendarCommand);
				MailUtils.logDebugValue("ComposeActivity", "setupSettingsFromCalendar, subject", subject);
				switch (calendarCommand) {
					case 1:
						subject = addSubjectPrefix(subject, getText(R.string.compose_re).toString());
						break;
					case 2:
						// Only command 2 takes the draft uid from the calendar's sync_id extra.
						draftUid = intent.getStringExtra("sync_id");
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_forwarded_prefix).toString());
						break;
					case 3:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_accepted_prefix).toString());
						break;
					case 4:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_tentatived_prefix).toString());
						break;
					case 5:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_declined_prefix).toString());
						break;
					default:
						break;
				}
				subjectText.setText(subject);
			}

			String bodyText = intent.getStringExtra("bodyText");
			if (!TextUtils.isEmpty(bodyText) && bodyEditor != null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "set bodyText");
				final boolean isTextPlain = intent.getBooleanExtra("isTextPlain", false);
				// The plain-text body goes into ccAddresses and the HTML body into bodyTail. In
				// both cases bodyText is replaced by a generated quote header.
				if (isTextPlain) {
					bodyMimeType = "text/plain";
					this.ccAddresses = bodyText;
				} else {
					bodyMimeType = "text/html";
					this.bodyTail = bodyText;
				}
				String orgnizer = "";
				String attendeesList = "";
				if (intent.hasExtra("organizer")) {
					orgnizer = intent.getStringExtra("organizer");
				}
				if (intent.hasExtra("original_attendeesList")) {
					attendeesList = intent.getStringExtra("original_attendeesList");
				}
				this.bodyText = buildQuoteHeader(action, bodyMimeType,
						orgnizer, attendeesList, "", subject, "");

				// The calendar body is set directly unless the action is a forward or the account
				// replies with text, except that a calendar reply always sets it directly.
				if (!"forwardMeetingFromCalendar".equals(action)
						&& ("replyMeetingFromCalendar".equals(action) || account.getReplyWithText() != 1)) {
					setQuotedVisibility(false);
				} else {
					// An unsupported MIME type returns at once, so the closing debug log is
					// skipped.
					if (!loadReplyText(bodyMimeType)) {
						return;
					}
					if(quotedArea != null)
						quotedArea.setDateBlockVisibility(View.GONE);
				}
			}

			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupSettingsFromCalendar<");
		}

		/**
		 * Removes the account's own address from the semicolon-separated attendee list, along with
		 * any trailing semicolon. For an account a@x, "a@x;b@y;" becomes "b@y". The own address is
		 * matched only when a semicolon follows it.
		 */
		private String getAttendeesFromCalendar(Intent intent) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "getAttendeesFromCalendar>");
			String attendees = intent.getStringExtra("attendeesList");
			if (!TextUtils.isEmpty(attendees)) {
				if (DebugFlags.featureFlagB)
					Logger.d("ComposeActivity",  "attendees from calendar: "+ attendees);
				// remove account email from attendees string
				try {
					if (account != null && !TextUtils.isEmpty(account.getEmailAddress())) {
						attendees = attendees.replace(account.getEmailAddress() + ";", "");
					}
					if (attendees.endsWith(";")) {
						attendees = attendees.substring(0, attendees.length() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "getAttendeesFromCalendar<"+attendees);
			return attendees;
		}
		
		/**
		 * For smart forward only, this stores the cursor's _id in draftFlags and attaches the
		 * forwarded message.
		 */
		private void setupHuxSmartForwardSettings(Intent intent,Cursor cursor) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupHuxSmartForwardSettings"+" Protocol> "+account.getProtocol()+ " Command : " + action);
			if(!ComposeUtil.isIdleState(attachmentHolder.getSmartCommand())){
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "not Hux Smart Forward, return.");
			    return;
			}
			draftFlags=((int)cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			attachForwardedMessage(cursor);
			if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity", "setupHuxSmartForwardSettings"+"<");
		}

		/**
		 * Builds meeting state only for a non-null, special-type account in meeting mode. The data
		 * comes from the message cursor if there is one, or otherwise from the intent for calendar
		 * forward and reply actions.
		 */
		private void fillFromIntent(Intent intent, Cursor messageCursor) {
			if (account == null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "setupMeetingSettings> account is null");
				return;
			}
			
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupMeetingSettings>"+account.getProtocol()+", "+hasMeeting);

			if (!account.isSpecialType()) {
				if (DebugFlags.debugLog)
					Logger.w("ComposeActivity",  "setupMeetingSettings> not EAS account");
				return;
			}
			
			if (!hasMeeting) {
				if (DebugFlags.debugLog)
					Logger.w("ComposeActivity",  "setupMeetingSettings> not meeting view");
				return;
			}
			
			if (messageCursor != null) {
				initMeetingItem(messageCursor);
			} else {
				if ("forwardMeetingFromCalendar".equals(action)
						|| "replyMeetingFromCalendar".equals(action) ) {
					meetingItem = MeetingItem.getMeetingItemFromIntent(appContext, intent, account);
				} 
			}
			
			initMeetingWidget();
			setupMeetingInfo();
			
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupMeetingSettings<");
		}
		
		/**
		 * Maps smart commands 3 to 8 and 11 to meeting message classes. Any other command keeps
		 * the stored class.
		 */
		private String toMessageClass(int cmd , String mess) {
			
			if (cmd == 3)
				return "IPM.Schedule.Meeting.Request";

			if (cmd == 4)
				return "IPM.Schedule.Meeting.Resp.Pos";			

			if (cmd == 5)
				return "IPM.Schedule.Meeting.Resp.Tent";
			
			if (cmd == 6)
				return "IPM.Schedule.Meeting.Resp.Neg";

			if (cmd == 7)
				return "IPM.Schedule.Meeting.proposeNewTime";

			if (cmd == 8)
				return "IPM.Schedule.Meeting.MeetingRespForward";

			if (cmd == 11)
				return "IPM.Schedule.Meeting.Canceled";

			return mess;
		}
		
		private void initMeetingItem(Cursor messageCursor) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "initMeetingItem");
			meetingItem = new MeetingItem();
			// The protocol version falls back to 2.5 when the server value cannot be read as a
			// double.
			meetingItem.setProtocolVersion(EasCommonUtil.getDouble(account.getEasServerProtocol(), 2.5));
			
			String mess = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_messageClass"));
			// For edit draft, keep origin message class
			if ("editdraft".equals(action)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "initMeetingItem: editDraft, set messageClass directly");
				meetingItem.setDescription(mess);
			} else {
				meetingItem.setDescription(toMessageClass(attachmentHolder.getSmartCommand(),mess));	//MessageClass	
			}		
			meetingItem.setTimeZone(messageCursor.getString(messageCursor.getColumnIndexOrThrow("_timezone")));	// TimeZone
			// Busy status is first set from _importance, then overwritten below with _sensitivity.
			// _sensitivity also supplies the response status.
			meetingItem.setBusyStatus(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_importance")));
			meetingItem.setResponseStatus(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_sensitivity")));
			int allDay = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_allDayEvent"));									// AllDayEvent
			meetingItem.setAllDay(allDay==1);
			
			meetingItem.setGuid(messageCursor.getString(messageCursor.getColumnIndexOrThrow("_globalObjId")));		// GlobalObjID
			String str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_location"));								
			if (TextUtils.isEmpty(str)) {
				Logger.e("ComposeActivity",  "initMeetingItem empty#1");
				str = "";
			}
			meetingItem.setLocation(str);																	
			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_subject"));
			// fall back to an empty subject when none is stored
			if (TextUtils.isEmpty(str)) {
				Logger.e("ComposeActivity",  "initMeetingItem empty#2");
				str = "";
			}
			meetingItem.setSubject(str);				// Subject																

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_organizer"));
			if (!TextUtils.isEmpty(str)) {
				ArrayList<Rfc822Token> list = AddressParser.parseList(str, true, "utf-8", "utf-8" );
				if (list != null) {
					// With several parsed addresses, the organizer ends up as the last one.
					for (Rfc822Token item : list) {
						meetingItem.setOrganizerEmail(item.address);
						meetingItem.setOrganizerName(item.name);								
					}
				}
			}
			
			
			int sensitivity = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_sensitivity"));
			meetingItem.setBusyStatus(sensitivity);
			
			meetingItem.setReminder(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_reminder")));

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_startTime"));								// StartTime											
			meetingItem.setOriginalStartTime(str);
			long time = TimeUtil.parseDateTimeToMillis(str);
			// A parsed time of 0 or less leaves the start time unset. The original string is still
			// stored.
			if (time > 0) {
			    Time t = new Time("UTC");
				t.set(time);
				meetingItem.setStartTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: start time null");

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_endTime"));														// EndTime									
			meetingItem.setOriginalEndTime(str);
			time = TimeUtil.parseDateTimeToMillis(str);
			if (time > 0) {
				Time t = new Time("UTC");
				t.set(time);
				meetingItem.setEndTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: end time null");
			
			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_dtstamp"));																// DtStamp  
			time = TimeUtil.parseDateTimeToMillis(str);
			if (time > 0) {
				Time t = new Time("UTC");
				t.set(time);
				meetingItem.setDTStampTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: dtstamp null");
			
			// get sync id if reference id is available
			if (attachmentHolder.getReferenceId() > 0 && TextUtils.isEmpty(meetingItem.getSyncId())) {
			    meetingItem.setSyncId(ExchangeUtil.getUidByMessageId(attachmentHolder.getReferenceId(), false, getContentResolver()));
			    if (DebugFlags.debugLog)
			    	Logger.d("ComposeActivity",  "get uid from reference message id "+meetingItem.getSyncId());
			}
		}
		
		/**
		 * Moves the referenced meeting mail, then broadcasts that sending finished. It returns
		 * early without broadcasting if accountId or the reference id is 0 or less, or if the
		 * account or target mailbox cannot be found.
		 */
		private void deleteMeetingMail() {
			if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity", "> deleteMeetingMail: "+accountId+", "+ attachmentHolder.getReferenceId());
		    
		    if (accountId <= 0 || attachmentHolder.getReferenceId() <= 0) {
		        return;
		    }
		    
		    Account account = AccountPool.AccountPoolInstance.getAccount(this, accountId);
		    if (account == null) {
		    	Logger.w("ComposeActivity", "deleteMeetingMail, account is null");
		    	return;
		    }
		    
		    // The target mailbox comes from getDraftsMailbox(), even though the variable is named
		    // trash.
		    Mailbox trash = account.getDraftsMailbox();
		    if (trash == null) {
		    	Logger.w("ComposeActivity", "deleteMeetingMail, can't get trash mailbox");
		    	return;
		    }

		    long mailboxId = MailUtils.getMailboxIdForMessage(this, attachmentHolder.getReferenceId());
		    
		    RequestController controller = RequestController.getInstance(this);
		    BatchMoveTask moveTask = new BatchMoveTask();
		    // The move uses the field account's id, while the pool-fetched local account supplies
		    // the target mailbox and the broadcast id.
		    moveTask.addMessage(this.account.getAccountId(), mailboxId, attachmentHolder.getReferenceId(), null);
		    moveTask.moveTo( this,controller,trash.getMailboxId(), false);			

		    EasEventBroadcaster.broadcastSendMeetingMailFinish(appContext, account.getAccountId(), 1);

		    if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity",  "< deleteMeetingMail");
		}



    // Unused: the quoted HTML (the original's, or a draft's part after the separators) is bodyTail
    private String quotedHtml;

    int composeType;

    private int pendingIndex;

    private void setupBodyAndParts(final Cursor c, final Cursor partCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts>");

        if (partCursor == null) {
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "partsCursor is null.");
        } else {
            boolean hasReadinfo = false;
            while (partCursor.moveToNext()) {
                String mimetype = partCursor.getString(partCursor.getColumnIndexOrThrow("_mimetype"));
                long rawId = partCursor.getLong(partCursor.getColumnIndexOrThrow("_id"));
                long partId = partCursor.getLong(partCursor.getColumnIndexOrThrow("_id"));
                String file = partCursor.getString(partCursor.getColumnIndexOrThrow("_filename"));
                String filePath = partCursor.getString(partCursor.getColumnIndexOrThrow("_filepath"));
                String text = partCursor.getString(partCursor.getColumnIndexOrThrow("_text"));
                String uuid = partCursor.getString(partCursor.getColumnIndexOrThrow("_uuid"));
                int type = partCursor.getInt(partCursor.getColumnIndexOrThrow("_contenttype"));
                String contentId = partCursor.getString(partCursor.getColumnIndexOrThrow("_cid"));
                String index = partCursor.getString(partCursor.getColumnIndexOrThrow("_index"));
                String encode = partCursor.getString(partCursor.getColumnIndexOrThrow("_encode"));
                int partFlag = partCursor.getInt(partCursor.getColumnIndexOrThrow("_flags"));

                boolean isForwardCreateRequest = false;
                String fileReference = null;

                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "_partId> " + partId + ", " + rawId);
                // The file reference and size are read only in the idle, sending or failed
                // smart-command states. isForwardCreateRequest records that, so the forward branch
                // below can pass the server reference to addMedia instead of needing a local file.
                if(ComposeUtil.isIdleState(attachmentHolder.getSmartCommand()) || ComposeUtil.isSendingState(attachmentHolder.getSmartCommand()) ||  ComposeUtil.isFailedState(attachmentHolder.getSmartCommand())){
                    fileReference = partCursor.getString(partCursor.getColumnIndexOrThrow("_filereference"));
                    isForwardCreateRequest = true;
                    attachmentSize = (int) (partCursor.getLong(partCursor.getColumnIndexOrThrow("_filesize")));
                }
                if(text == null){
                    text = "";
                }
                // An HTML part with no file name is the message body rather than an attachment.
                // Its MIME type is kept in bodyMimeType for the header and for the isSupportedMime
                // checks in the reply and forward setup.
                if (mimetype.contains("text/html") &&
                        (file == null || file.length() == 0)) {
                    bodyMimeType = mimetype;
                    hasReadinfo = true;
                    if ("editdraft".equals(action)){
                        final String TEXT_SEP = "<!-- HTC Mail Separation -->";
                        // A saved draft stores up to three sections joined by the separator: tail,
                        // body, quoted. String.split drops trailing empty strings, so text made
                        // only of separators gives length 0. Text with no separator, including an
                        // empty string, gives length 1.
                        String[] texts = text.split(TEXT_SEP);
                        // Example: "A<sep>B<sep>C" splits to ["A","B","C"], giving the body
                        // bccAddresses "A", the header bodyText "B" and the quoted bodyTail "C".
                        if (texts.length == 3){
                            bccAddresses = texts[0];
                            bodyText = texts[1];
                            bodyTail = texts[2];
                        }else if (texts.length == 0){
                            bccAddresses = "";
                            bodyText = "";
                            bodyTail = "";
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                            // The caret position 8 is a fixed offset into the editor; it only
                            // applies when the body has no text of its own.
                            bodyEditor.setSelection(8);
                        }else if (texts.length == 1){
                            bccAddresses = (texts[0] != null)? texts[0].replace(TEXT_SEP, ""): "";
                            bodyText = "";
                            bodyTail = "";
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                        }else {
                            bccAddresses = "";
                            bodyText = "";
                            bodyTail = text;
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                            bodyEditor.setSelection(8);
                        }
                    }else {
                        bodyTail = text;
                        bodyText = createHeaderByCursor(c, action, mimetype);
                    }
                } else if (mimetype.contains("text/") &&
                        (file == null || file.length() == 0)) {
                    bodyMimeType = mimetype;
                    hasReadinfo = true;
                    if ("editdraft".equals(action)){
                        final String TEXT_SEP = "<!-- HTC Mail Separation -->";
                        String[] texts = text.split(TEXT_SEP);
                        // Plain-text drafts use the same three-way split, but the third section
                        // goes to ccAddresses instead of bodyTail.
                        if (texts.length == 3){
                            bccAddresses = texts[0];
                            bodyText = texts[1];
                            ccAddresses = texts[2];
                        }else if (texts.length == 0){
                            bccAddresses = "";
                            bodyText = "";
                            ccAddresses = "";
                        }else if (texts.length == 1){
                            bccAddresses = (texts[0] != null)? texts[0].replace(TEXT_SEP, ""): "";
                            bodyText = "";
                            ccAddresses = "";
                        }else {
                            bccAddresses = "";
                            bodyText = "";
                            ccAddresses = text;
                        }
                    }else {
                        // Line endings are normalized to "\n" and any stray separators are removed
                        // before the text is kept, so they never reach the composed body.
                        ccAddresses = text.replaceAll("\r\n", "\n").replace("<!-- HTC Mail Separation -->", "");
                        bodyText = createHeaderByCursor(c, action, mimetype);
                    }

                } else {
                    // Parts that are not a body are treated as attachments only for these actions
                    // or smart commands 2 and 8. For any other compose action they are skipped
                    // entirely.
                    if ("forward".equals(action) ||
                            "editdraft".equals(action) ||
                            "forwardMeeting".equals(action) ||
                            "reply".equals(action) ||
                            "replyall".equals(action) ||
                            "replyOne".equals(action) ||
                            attachmentHolder.getSmartCommand() == 2 || attachmentHolder.getSmartCommand() == 8
                            ) {

                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setMedia f>" + action);

                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "fileRef: " + fileReference);

                        // On the forward path a part is attached either through its server
                        // reference, or only when its local file exists.
                        if ("forward".equals(action) || "forwardMeeting".equals(action) || attachmentHolder.getSmartCommand() == 2 || attachmentHolder.getSmartCommand() == 8) {


                            // Embedded parts are never added through the reference path. They fall
                            // to the else branch, which requires the file on disk.
                            if(isForwardCreateRequest  && type != StorageType.EMBEDDED){

                                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts Command : " + action + "EAS_Command : " + (attachmentHolder.getSmartCommand()) + "Is Background Download :" + ComposeUtil.isFailedState(attachmentHolder.getSmartCommand()));

                                addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                                // Attachments that carry a content id can also be referenced
                                // inline by the HTML body, so they are recorded in relatedInfos as
                                // well as added as media.
                                if(type == StorageType.ATTACHMENT && !TextUtils.isEmpty(contentId)){
                                    RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                    relatedInfos.add(relatedInfo);
                                }

                            } else {
                                if (fileExists(filePath)) {
                                    if (type == StorageType.ATTACHMENT) {
                                        addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                                        if(!TextUtils.isEmpty(contentId)){
                                            RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                            relatedInfos.add(relatedInfo);
                                        }
                                    }else if(type == StorageType.EMBEDDED){
                                        // An embedded part goes only into relatedInfos, and only
                                        // when both a path and a file name are present. It is
                                        // never added as a visible attachment.
                                        if (filePath != null && filePath.length() > 0 &&
                                                file != null && file.length() > 0) {
                                            // inline attachment, which means it is "embedded" in the body
                                            RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                            relatedInfos.add(relatedInfo);
                                        }
                                    }
                                }
                            }
                        } else {

                            /* do not add draft reference in reply and replyOne */
                            if (type == StorageType.ATTACHMENT && !"reply".equals(action) && !"replyall".equals(action) && !"replyOne".equals(action)) {
                                addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                            }
                            // Inline references are still recorded for replies, so images
                            // referenced by content id in the quoted body can be resolved.
                            if (type == StorageType.ATTACHMENT && !TextUtils.isEmpty(contentId)) {
                                RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                relatedInfos.add(relatedInfo);
                            }
                            if (type == StorageType.EMBEDDED) {
                                if (filePath != null && filePath.length() > 0 &&
                                        file != null && file.length() > 0) {
                                    // inline attachment, which means it is "embedded" in the body
                                    RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                    relatedInfos.add(relatedInfo);
                                }
                            }
                        }
                    }
                }
            }
            // No body part was found, so the header is built from the message cursor alone, as
            // plain text.
            if (!hasReadinfo){
                bodyMimeType = "text/plain";
                bodyText = createHeaderByCursor(c, action, bodyMimeType);
            }
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts<");
        }
    }

    /**
     * This only does work for actions that start from an existing message. For a protocol-six
     * account, "forward" also requires canForward. The two calendar actions have no message cursor
     * and fill only from the intent.
     */
    private void setupGeneralSettings(Intent intent, Cursor c, Cursor partCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupGeneralSettings>");

        if (action != null
                && (action.equals("reply")
                || action.equals("replyMeeting")
                || action.equals("forwardMeeting")
                || action.equals("proposeNewTime")
                || (action.equals("forward") &&
                (!account.isProtocolSix() || account.isProtocolSix() && canForward))
                || action.equals("replyall")
                || action.equals("replyOne")
                || action.equals("editdraft"))) {

            if (action.equals("reply") || action.equals("replyMeeting")) {
                setTitle(getText(R.string.compose_reply_title));
            } else if (action.equals("forward") || action.equals("forwardMeeting")) {
                setTitle(getText(R.string.compose_forward_title));
            } else if (action.equals("proposeNewTime")) {
                setTitle(getText(R.string.compose_forward_title));
            } else if (action.equals("replyall")) {
                setTitle(getText(R.string.read_screen_reply_all));
            }

            // Importance is copied only where the new mail keeps the original's priority. Replies
            // keep the current value.
            if (action.equals("forward") || action.equals("forwardMeeting") || action.equals("editdraft")) {
                importance = c.getInt(c.getColumnIndexOrThrow("_importance"));
            }

            fillFromIntent(intent, c);


            // A value of 1 skips the priority update.
            if(importance != 1) {
                updatePriority();
            }

            if ("editdraft".equals(action)){
                draftId =  c.getLong(c.getColumnIndexOrThrow("_id"));
                draftMailboxId =  c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
                draftUid = c.getString(c.getColumnIndexOrThrow("_uid"));
                if (account.isSpecialType()){
                    // For special-type accounts, _notaddTrack == 1 marks a draft that was already
                    // saved. isSaved is set from it.
                    int read = c.getInt(c.getColumnIndexOrThrow("_notaddTrack"));
                    if (read == 1){
                        isSaved = true;
                    }
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "edit draft: " + isSaved);
                }
            }

            // If the source message is unread and canForward is false, a BatchMoveTask is started
            // for that message. This needs a non-null account.
            if (c.getInt(c.getColumnIndexOrThrow("_read")) == 0 && canForward == false) {
                RequestController requestController = RequestController.getInstance(this);
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                long mid = c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
                String m = c.getString(c.getColumnIndexOrThrow("_group"));
                if (account != null) {
                    BatchMoveTask move = new BatchMoveTask();
                    move.addMessage(account.getAccountId(), mid, id, m);
                    move.execute(this, requestController, true);
                }
            }

            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "_______id = " + c.getLong(c.getColumnIndexOrThrow("_id")));
            draftFlags = (int) c.getLong(c.getColumnIndexOrThrow("_id"));
            // Attachments are read before setAttachSwitch, so the switch sees the count and full
            // state updated by addMedia.
            setupBodyAndParts(c, partCursor);

            setAttachSwitch(attachmentCount, attachmentsFull);
        }
        // The calendar actions have no message row, so the cursor passed is null.
        if (action != null
                && (action.equals("forwardMeetingFromCalendar") || action.equals("replyMeetingFromCalendar"))) {
            fillFromIntent(intent, null);
        }

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupGeneralSettings<");
    }

    private void setupMeetingInfo() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupMeetingInfo>");

        // Meeting fields exist only in the meeting view; without it or a meeting item there is
        // nothing to fill.
        if (!hasMeeting) {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: not meeting view");
            return;
        }

        if (meetingItem == null) {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: meeting item is null");
            return;
        }

        updateMeetingWidget(attachmentHolder.getSmartCommand ());


        if (mMeetingLocation != null) {
            mMeetingLocation.setText(meetingItem.getLocation());
        } else {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: locationText null");
        }

        // Both ends are moved into the device's current timezone before their millis are copied.
        // The meeting item is then set to that zone so all three agree.
        Time tempTime;
        tempTime = meetingItem.getStartTime();
        tempTime.switchTimezone(Time.getCurrentTimezone());
        mStartTime.switchTimezone(Time.getCurrentTimezone());
        // toMillis(false) means the DST flag is honored, not ignored.
        mStartTime.set(tempTime.toMillis(false));
        tempTime = meetingItem.getEndTime();
        tempTime.switchTimezone(Time.getCurrentTimezone());
        mTime.switchTimezone(Time.getCurrentTimezone());
        mTime.set(tempTime.toMillis(false));
        meetingItem.setTimeZone(Time.getCurrentTimezone());

        // The send, save, add and attach buttons are reused here as date and time pickers: the
        // first pair shows the start, the second pair the end.
        MailUtils.setDateButton(this.sendButton, this.mStartTime.toMillis(false), this);
        MailUtils.setTimeButton(this.saveButton, this.mStartTime.toMillis(false), this);
        MailUtils.setDateButton(this.addButton, this.mTime.toMillis(false), this);
        MailUtils.setTimeButton(this.attachButton, this.mTime.toMillis(false), this);
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupMeetingInfo<");
    }

    /**
     * Wraps the signature as HTML lines in a block with auto text direction, so right-to-left
     * signatures display correctly.
     */
    String buildSignatureDiv(String signature) {
        return "<div dir='auto'>" +
                HtmlUtils.textToHtmlLines(signature) +
                "</div>";
    }

    private void setupSignature() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> cmd: " + action);

        // Drafts already contain their signature, so adding it again would duplicate it.
        if ("editdraft".equals(action)) {
            return;
        }

        // stays false only while the signature is loaded by the background thread
        boolean hasDone = false;
        Account account = AccountPool.Holder.getAccountById(this, accountId);
        if (account != null) {
            if (account.getUseSignature() == 1) {

                MailUtils.logValue("ComposeActivity", "setupSignatureThread> signature: ", account.getSignature());

                if (account.getSignature() != null) {
                    // Two empty lines are placed before the signature to leave room for typing
                    // above it.
                    defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" +
                            buildSignatureDiv(account.getSignature());
                    hasDone = true;
                } else {
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> start SetupSignatureThread");
                    new Thread(new SignatureSetupRunnable(this), "SetupSignatureThread").start();
                }
            } else {
                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> not use signature.");
                hasDone = true;
            }
        } else {
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> account is null.");
            hasDone = true;
        }

        if (hasDone) {
            attachmentAdapter.refreshBodyDelayed(0);
        }
    }

    private void setupAlwaysBccMe() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupAlwaysBccMe>");

        // The account's own address is added to receiver slot 2 for any mailboxType above 0.
        // Editing a draft and the meeting compose or forward actions are excluded; a null action
        // is included.
        if ((account.getMailboxType() > 0 && action != null && !action.equals("editdraft") && !action.equals("composeMeeting") && !action.equals("forwardMeeting"))
                || (account.getMailboxType() > 0 && action == null)) {
            MailUtils.logValue("ComposeActivity", "alwaysBCC> name: ", account.getName());
            MailUtils.logValue("ComposeActivity", "alwaysBCC> addr: ", account.getEmailAddress());
            setReceiverAddresses(formatAddress(account.getName(), account.getEmailAddress(), false), false, false, 2, null);
            showCcIfNeeded();
        }
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupAlwaysBccMe<");
    }

    /**
     * This sets up a reply from the source message: a subject prefix, the recipients, and the
     * visibility and focus of the body.
     */
    private void onDraftLoaded(Cursor draftCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReply>");

        bodyEditor.hideKeyboard();

        // On special-type accounts, smart commands 4 to 8 each get a matching meeting-response
        // prefix. Command 1, and any other account type, gets the plain reply prefix.
        if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  != 1){
            if(account.isSpecialType() && attachmentHolder.getSmartCommand()  == 4){
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_accepted_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 5) {            
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_tentatived_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 6) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_declined_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 8) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_forwarded_prefix).toString()));
            }else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 7) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_proposeNewTime_prefix).toString()));
            } else {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                    getText(R.string.compose_re).toString()));
            }
        } else {
            subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                    getText(R.string.compose_re).toString()));
        }

        String replyTo = null;
        String fromName = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_from"));
        String fromAddress = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_fromEmail"));
        // For a plain reply, Reply-To replaces the sender only when it parses to exactly one
        // address. An empty display name becomes null so only the address is shown.
        if (action.equals("reply")) {
            // check reply to
            replyTo = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_replyTo"));
            ArrayList<Rfc822Token> ril = new ArrayList<Rfc822Token>();
            ril = AddressParser.parseAddresses(replyTo, false);
            if (ril != null && ril.size() == 1) {
                fromName = (ril.get(0).name.equals("")) ? null : ril.get(0).name;
                fromAddress = ril.get(0).address;
            }
        }
        String formatAddr = formatAddress(fromName, fromAddress, false);
        MailUtils.logValue("ComposeActivity", "reply> addr: ", formatAddr);
        setReceiverAddresses(formatAddr,  true, true, 0, null);

        if (account == null || hasMeeting) {
            setQuotedVisibility(false);
        } else {
            if (account.getReplyWithText() == 1) {
                // An unsupported body type returns here early. This skips the focus and
                // pending-save steps below.
                if(!loadReplyText(bodyMimeType)){
                    return;
                }
            }else{
                setQuotedVisibility(false);
            }
        }

        // Proposing a new time needs a recipient to be entered, so focus goes to the To field and
        // the keyboard opens.
        if("proposeNewTime".equals(action)){
            toField.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            // Meeting replies wait for an idle handler, while normal replies scroll to the body.
            if (hasMeeting) {
                if (bodyEditor != null) {
                    bodyEditor.setPendingSave(true);
                }
                registerIdleHandler();
            } else {
                if (bodyEditor != null) {
                    bodyEditor.setPendingSave(true);
                }
                scrollBodyText();
            }
        }
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReply<");
    }

    private void setupReplyOne(Intent intent, Cursor draftCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyOne>");

        bodyEditor.hideKeyboard();
        subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                getText(R.string.compose_re).toString()));
        
        // The reply-one recipient is built from composeTag and accountName, not from the message
        // sender.
        String formatAddr = formatAddress(composeTag,accountName,false);
        setReceiverAddresses(formatAddr, true, true, 0, null);
        MailUtils.logValue("ComposeActivity", "replyOne> addr: ", formatAddr);
        
        if (account == null) {
            setQuotedVisibility(false);
        } else {
            if (account.getReplyWithText() == 1) {
                if(!loadReplyText(bodyMimeType)){
                    return;
                }
                // The "receiver" extra, when present, adds further addresses after the first
                // recipient.
                String formAddr = intent.getStringExtra("receiver");
                if (formAddr != null) {
                    setReceiverAddresses(formAddr, false, false, 0, null);
                }
            } else {
                setQuotedVisibility(false);
            }
        }

        if (bodyEditor != null) {
            bodyEditor.setPendingSave(true);
        }
        scrollBodyText();
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyOne<");
    }

    /**
     * The calendar supplies raw addresses with no display name, so the name passed to
     * formatAddress is null.
     */
    private void setupReplyMeetingFromCalendar(String emails) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyMeetingFromCalendar>");

        bodyEditor.hideKeyboard();
        String formatAddr = formatAddress(null, emails, false);
        setReceiverAddresses(formatAddr, true, true, 0, null);
        MailUtils.logValue("ComposeActivity", "setupReplyMeetingFromCalendar> addr: ", formatAddr);
        if (bodyEditor != null) {
            bodyEditor.setPendingSave(true);
        }
        registerIdleHandler();
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyMeetingFromCalendar<");
    }

    private void setupForward(String subject) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupForward>");

        MailUtils.logValue("ComposeActivity", "setupForward, subject", subject);
        
        subjectText.setText(addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_forwarded_prefix).toString()));
        // Focus goes to the To field for non-forward actions, when a protocol-six account has
        // canForward false, or when the body MIME type is supported.
        if (!"forward".equals(action) && !"forwardMeeting".equals(action)
                || (account.isProtocolSix() && (!account.isProtocolSix() || !canForward))
                || loadReplyText(bodyMimeType)) {
            toField.requestFocus();
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupForward<");
        }
    }
	private String bccAddresses;
	private ArrayList<String> attachmentPaths;

	
    private void setupReplyAll(Cursor cursor) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll>");
 
        bodyEditor.hideKeyboard();
        toField.clearFocus();

        subjectText.setText(addSubjectPrefix(cursor.getString(cursor.getColumnIndexOrThrow("_subject")),
                getText(R.string.compose_re).toString()));

        String fromName = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
        String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow("_fromEmail"));
        ArrayList<Rfc822Token> fromList = null;
        
        String replyToStr = cursor.getString(cursor.getColumnIndexOrThrow("_replyTo"));
        fromList = new ArrayList<Rfc822Token>();
        fromList = AddressParser.parseAddresses(replyToStr, false);

        if (fromList != null && fromList.size()==1){
            fromName = fromList.get(0).name.equals("")? null : fromList.get(0).name;
            fromAddr = fromList.get(0).address;
        }

        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll>0");
        
        MailUtils.logValue("ComposeActivity", "setupReplyAll> fromAddr: ", fromAddr);
        String toAddrs = cursor.getString(cursor.getColumnIndexOrThrow("_to"));

        String myToAddr = formatAddress(fromName, fromAddr, false) + ", " + toAddrs;
        if (myToAddr != null && !myToAddr.isEmpty()) {
                setReceiverAddresses(myToAddr, true, true, 0, null);
        }
        MailUtils.logValue("ComposeActivity", "setupReplyAll> to: ", myToAddr);

        String ccAddrs = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if (ccAddrs != null && !ccAddrs.isEmpty()) {
        	setReceiverAddresses(ccAddrs, true,true, 1, null);
        }
        MailUtils.logValue("ComposeActivity", "setupReplyAll> cc: ", ccAddrs);

        ArrayList<ReceiverList> receiverList = getReceiversForBlock(1);

    	if(receiverList!= null && receiverList.size()>0){
            showCcIfNeeded();
    	}
    	
        setComposeMode(0);
        if ((account != null) && (account.getReplyWithText() == 1)) {
            if (!loadReplyText(bodyMimeType)) return;
        } else {
        	setQuotedVisibility(false);
        }

		if(bodyEditor!=null)
			bodyEditor.setPendingSave(true);
  
        scrollBodyText();
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll<");
    }

    private void setupOutCompose(Intent intent, Cursor cursor){
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupOutCompose>");

    	Rfc822Token rootaddr;
    	String myuri = intent.getDataString();
    	String[] addrarr =  myuri.split(":");
    	if(addrarr.length > 2 &&(addrarr[1] != null) && addrarr[1].length() > 0){    		
    		if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "outCompose:" + addrarr[1]);
    		if(!addrarr[1].contains(";")){
            	rootaddr = new Rfc822Token();
            	rootaddr.address = addrarr[1];
            	rootaddr.name = null;
    			addRecipient(addrarr[1], null, -1L, -1L);
    		}
    		else{
    			String[] array =  addrarr[1].split(";");
    			for(int j = 0; j < array.length; ++j){
                	rootaddr = new Rfc822Token();
                	rootaddr.address = array[j];
                	rootaddr.name = null;
        			addRecipient(array[j], null, -1L, -1L);
    			}
    		}
    	}
    	subjectText.setText(intent.getStringExtra("subject"));
    	bodyEditor.setTitle2(intent.getStringExtra("body"));
        attachmentPaths = intent.getStringArrayListExtra("attachment");
    	if(attachmentPaths != null){    
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "outcompose attachlist is not null");
    		String[] projection = { "_filereference"};
    		for(int i = 0; i < attachmentPaths.size(); ++i){
            	File file = new File (attachmentPaths.get(i));
            	if(file.exists()){
                     if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setMedia2 a>"+attachmentPaths.get(i));

                    Cursor cursor1 = null;                    

                    int flags = -1;
                    
                    String index = null;
                    String fileRef= null;
                    String encode = null;
                    boolean hasFileRef = false;
                    
            		if (account.isSpecialType()) {
                        StringBuilder where = new StringBuilder("_filepath=");
                        DatabaseUtils.appendEscapedSQLString(where, attachmentPaths
                                .get(i));
                       cursor1 = getContentResolver().query(
                                MailProviderContract.PART_CONTENT_URI, projection,
                                where.toString(), null, null);
                       if (cursor1 != null && cursor1.moveToFirst()) {
                            
                            flags = cursor1.getInt(cursor1
                                    .getColumnIndexOrThrow("_flags"));
                            index = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_index"));
                            encode = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_encode"));
                            fileRef = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_filereference"));
                            hasFileRef = (fileRef != null && fileRef
                                    .length() > 0) ? true : false;
                        }
                       closeCursor(cursor1);
            		}

            		addMedia(0L,MailUtils.getMimeType(SmtpServer.getFileName(attachmentPaths.get(i)), "application/octet-stream"), attachmentPaths.get(i), SmtpServer.getFileName(attachmentPaths.get(i)), UUID.randomUUID().toString()            				
                        			, null,hasFileRef,fileRef, index, encode,flags) ;       				            		
            	}else{
                    if (DebugFlags.debugLog) Logger.debug("ComposeActivity", " no file name");
            	}
            }
            setAttachSwitch(attachmentCount, attachmentsFull);
    	}else{
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", " attachlist is null");
    	}
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupOutCompose<");
    }
    
    private void setupCompose(String to)
    {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupCompose>");

        setComposeMode(0);
    	if (!TextUtils.isEmpty(to)){
            MailUtils.logValue("ComposeActivity", "setupCompose> attendee: ", to);

            if(TextUtils.isEmpty(accountName)){
        		accountName = to;
        	}
        	else{
        		StringBuffer sb = new StringBuffer(accountName);
        		sb.append(";").append(to);
        		accountName = sb.toString();
        	}
    	}

        MailUtils.logValue("ComposeActivity", "setupCompose> replyAddr: ", accountName);
        MailUtils.logValue("ComposeActivity", "setupCompose> replyName: ", composeTag);
        
        
        if (accountName != null) { 
            ArrayList<Rfc822Token> fromList = new ArrayList<Rfc822Token>();
            fromList = AddressParser.parseAddresses(accountName, false);
            if(fromList != null && fromList.size() > 1)
            {
            	parseAndSetRecipients(accountName);
    	    }
            else
            {
            	ReceiverList newtmpReceiver = new ReceiverList();
            	newtmpReceiver.e = accountName;
            	newtmpReceiver.f = composeTag;
            	Rfc822Token token = new Rfc822Token();
            	token.name = composeTag;
            	token.address = accountName;
            	
    			addRecipient(accountName, newtmpReceiver.f, -1L, newtmpReceiver.c);
             }
            
            
            if (subjectText.getText().toString().length() <= 0) {
                subjectText.requestFocus();
            } else {
            	
            	if(bodyEditor!=null)
            		bodyEditor.setPendingSave(true);
            	
                registerIdleHandler();
            }
        } else {
            toField.requestFocus();
        }
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupCompose<");
        
    }
    
    private void setupEditDraft(Cursor cursor) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupEditDraft>");
    	        
        String dSubjectContent = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));
        subjectText.setText(dSubjectContent);
        
        
        String dToRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
        boolean hasRecipient = false;
        if (dToRecipient != null && dToRecipient.length() > 0) {
            hasRecipient = true;
        }
        setReceiversFromString(dToRecipient, 0);


        String dCCRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if (dCCRecipient != null && dCCRecipient.length() > 0) {
        	hasRecipient = true;
        }
        setReceiversFromString(dCCRecipient, 1);
        
        String dBCCRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_bcc"));
        if (dBCCRecipient != null && dBCCRecipient.length() > 0) {
        	hasRecipient = true;
        }
        setReceiversFromString(dBCCRecipient, 2);

        ArrayList<ReceiverList> ccreceiverList = getReceiversForBlock(1);
        ArrayList<ReceiverList> bccreceiverList = getReceiversForBlock(2);
        
    	if((ccreceiverList!= null && ccreceiverList.size()>0) 
        		|| (bccreceiverList!= null && bccreceiverList.size()>0)){
            showCcIfNeeded();
    	}
        String recipient = null;
        if (cursor != null) {
            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_toString"));
            if(recipient != null && toField != null)
            	toField.setText(recipient);
            
            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_ccString"));
            if(recipient != null){
            	initCcBccBlock(); 
            	if(ccField != null)
            		ccField.setText(recipient);
            }

            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_bccString"));
            if(recipient != null){
            	initCcBccBlock(); 
            	if(bccField != null)
            		bccField.setText(recipient);
            }

        }
        		
		if (bodyMimeType.contains("text/html")) {
			String _body = translateCidToUri(bccAddresses, relatedInfos);
			bodyEditor.insertLink(_body);
			if(!"".equals(bodyTail)) {
				if (!loadReplyText(bodyMimeType)) return;
			} else if(quotedArea != null){
				quotedArea.setComposeQuotedAreaVisibility(false);
            }
        } else {
			bodyEditor.insertLink(bccAddresses);
	        if (!"".equals(ccAddresses)) {
	            if (!loadReplyText(bodyMimeType)) return;
	        } else if(quotedArea != null){
				quotedArea.setComposeQuotedAreaVisibility(false);
	        }
        }
        
        if(hasRecipient){ 
            if(bodyEditText != null
         		   && bodyEditor.getSelectionStart() == 8){
            	Looper.myQueue().addIdleHandler(new FocusIdleHandler(this));
            }else{
            	
            	if(bodyEditor!=null)
            		bodyEditor.setPendingSave(true);
            	
            	registerIdleHandler();
            }
        }else{
        	if(toField != null){
    			toField.requestFocus();
    			ImeUtil.setSoftInputVisible(appContext, toField, true);
        	}
        }
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupEditDraft<");
        
    }
    
    
	private void handleMailToScheme(Intent intent, Uri uri){

        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSchemeOfMailTo>");

		final String action = intent.getAction();
		if(Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)){

	        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "action>ACTION_SENDTO");

	        CharSequence subjectExtra = intent.getCharSequenceExtra("subject");
	        if(subjectExtra == null) subjectExtra = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            if(subjectExtra != null) subjectText.setText(subjectExtra);

            CharSequence body = intent.getCharSequenceExtra("body");			
			String type = intent.getType();
			CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			CharSequence html_text = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
			if ((text != null && html_text == null) && type == null)  {
				// text, use plain text
				type = "text/plain";
			}
			
			if(body == null){
				// if both text and html-text exist, html-text has higher piority
				if (!"text/plain".equalsIgnoreCase(type)) {
					text = html_text != null ? html_text : text;
				} else {
					text = text != null ? text : body;
				}				
			}
			else{
				text = body;
			}
			if (text != null) {
				if (text instanceof Spanned) {
					bodyEditor.setTitle2(Html.toHtml((Spanned) text));
				} else {
					if ("text/html".equalsIgnoreCase(type))
						bodyEditor.setTitle2(text.toString());
					else {
						String _body = text.toString();
						bodyEditor.setTitle2(buildSignatureDiv(_body));							
					}						
				}
			}					
			
			if(intent.hasExtra(Intent.EXTRA_STREAM)){
				Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if(attachment == null){
					String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
					if(stream != null){
						attachment = Uri.parse(stream);
					}
				}			
				if(attachment != null){
					addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
				}			
			}
					
		}
		
		String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		if(to != null){
			String toStr = joinNames(to);
			setReceiverAddresses(toStr, false, false, 0, null);
		}
		
		String path = uri.getEncodedSchemeSpecificPart();
		if (path != null) {
			parseMailto(path);
			attachmentPaths = intent.getStringArrayListExtra("attachment");
			addAttachmentsFromPaths(attachmentPaths, intent, false, 753);
		}
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSchemeOfMailTo<");
	}
    
    private void handleSendMultiple(String action, Intent intent) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSendMutiple>");
    	boolean isMultiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
    	String type = intent.getType();
    	if(!isMultiple && intent.hasExtra(Intent.EXTRA_STREAM)
				&& (type== null || !type.equals("text/x-vcard"))){
			Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(attachment == null){
				String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
				if(stream != null){
					attachment = Uri.parse(stream);
				}
			}
			if(attachment == null)
				return;
			
			addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
    	}else if (intent.getByteArrayExtra("result")!= null) {
			if(type.equals("text/x-vcalendar")){
                if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "text/x-vcalendar>");

				byte[] vcs = intent.getByteArrayExtra("result");
				String vcalString = new String(vcs);
				String fileName = intent.getStringExtra("title");
				fileName = sanitizeFileName(fileName);
				if(DebugFlags.featureFlagB){
					Logger.debug("ComposeActivity", "vcs, fileName>" + fileName);
				}
				
				if(fileName != null && !fileName.equals(""))
					fileName = fileName+ ".vcs";
				else
					fileName = "vcs" + ".vcs";

				if(DebugFlags.featureFlagB){
					Logger.debug("ComposeActivity", "got vCalendar>" + fileName);
				}
					
				try {
					String fileurl = saveVcardAsPart(vcalString, fileName);
					String uuid = UUID.randomUUID().toString();
					addMedia(0L, type, fileurl, fileName, uuid + fileName, null, false, null,null,null,-1);
					setAttachSwitch(attachmentCount, attachmentsFull);
				} catch (Exception e) {
					Logger.error("ComposeActivity", "attach vcard fail>", e);
				}
				
			}else if (type.equals("text/x-vcard")) {
				String fileName;
				int vcard_count = intent.getIntExtra("result_num", 1);
				vcard_count = vcard_count > 0 ? vcard_count : 0; 
				Logger.debug("ComposeActivity", "attach vcard count>" + vcard_count);
				for(int i = 0; i < vcard_count ; i++){
					byte[] vc;
					if (i == 0) {
						 vc = intent.getByteArrayExtra("result");
						 fileName = intent.getStringExtra("name");
					}else{						 
						 vc = intent.getByteArrayExtra("result"+i);
						 fileName = intent.getStringExtra("name"+i);
					}
					
					if(fileName == null || fileName.length() == 0){
						fileName = "Unnamed" + attachmentCount;
					}
					
					fileName = fileName + "_" + i + ".vcf";

					if(DebugFlags.featureFlagB){
						Logger.debug("ComposeActivity", "got vCard>" + fileName + " count= " + i);
					}
						
					try {
						String fileurl = saveByteAsFile(vc, fileName);
						String uuid = UUID.randomUUID().toString();
						addMedia(0L, type, fileurl, fileName, uuid + fileName, null, false, null,null,null,-1);
						setAttachSwitch(attachmentCount, attachmentsFull);
					} catch (Exception e) {
						Logger.error("ComposeActivity", "attach vcard fail>", e);
					}
				}				
			}
    	}else if(!TextUtils.isEmpty(type) && type.equals("text/x-vcard")) {
        	Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(attachment == null){
				String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
				if(stream != null){
					attachment = Uri.parse(stream);
				}
			}
			if(attachment == null)
				return;
			
			addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
    	}
    	
    	String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		String toStr = joinNames(to);
		setReceiverAddresses(toStr, false, false, 0, null);
 	
		String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
		String ccStr = joinNames(cc);
		setReceiverAddresses(ccStr, false, false, 1, null);


		String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
		String bccStr = joinNames(bcc);
		ComposeActivity.this.setReceiverAddresses(bccStr, false, false, 2, null);

		
		String body = intent.getType();
		CharSequence txt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		CharSequence txtHtml = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
		
		if ((txt != null && txtHtml == null) && body == null)		
			body = "text/plain";

		CharSequence content = null;
		if ("text/plain".equalsIgnoreCase(body))
			content = body != null ? txt : content;		
		else
			content = txtHtml != null ? txtHtml : txt;		
		
		if ( content != null) {
			if (content instanceof Spanned) {
				bodyEditor.setTitle2(Html.toHtml((Spanned) content));
			} else {
				if ("text/html"
						.equalsIgnoreCase(body))
					bodyEditor.setTitle2(content.toString());
				else {
					String _body = content.toString();
					bodyEditor.setTitle2(buildSignatureDiv(_body));
				}
			}
		}
		
		CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT); 
			
		if(title != null) {

            MailUtils.logValue("ComposeActivity", "actionSendMutiple, subject", title.toString());
			subjectText.setText(title);
		}	
					
		if(isMultiple){
			ArrayList<Parcelable> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (imageUris != null) {
				int len = imageUris.size();
				if(DebugFlags.debugLog) Logger.debug("ComposeActivity","list : "+ len);
				Uri ur[] = new Uri[len];
				for(int i = 0; i < len;i++) {

					ur[i] = (Uri) imageUris.get(i);
				}
				addMultipleAttachments(intent, ur, false, 753);
			}
		}
		
		attachmentPaths = intent.getStringArrayListExtra("multiple_files");
		addAttachmentsFromPaths(attachmentPaths, intent, false, 753);
		CharSequence extraString = intent.getCharSequenceExtra("extra.SRCAPP");
		CharSequence customSubject = null;
		if(extraString != null && extraString.toString().equals("appsharing")){
			customSubject = intent.getCharSequenceExtra("com.htc.appsharing.intent.extra.SUBJECT_FOR_MAIL");
			if(customSubject != null){
				String itemName = customSubject.toString();
				itemName = account.getName() + itemName;
				MailUtils.logValue("ComposeActivity", "actionSendMutiple, extraString", customSubject.toString());
				MailUtils.logValue("ComposeActivity", "actionSendMutiple, subject", itemName);
				subjectText.setText(itemName);
			}
		}
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSendMutiple<");
		
    }

    private String replyAddress;
    private String replyName;
    int composeMode;
    MailActionBarExt actionBarExt;
    private SeparatorCursorAdapter separatorAdapter;
    String command;
    ReceiverList mCcRecips;
    private int currentIndex;
    private boolean isLoadComplete;
    SmartCommandHelper smartCommandHelper;
    View focusView;

    class SuppressibleTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // A change flagged as suppressed skips one markChanged call; the flag is always reset
            // afterwards, so only that single edit is skipped.
            if (!isSuppressSave) {
                markChanged();
            }
            isSuppressSave = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private void handleIncomingIntent(Intent intent) {
        if (DebugFlags.debugLog) Logger.d("ComposeActivity", "actionSendNote>");
        bodyEditor.setSelection(8);
        CharSequence su = intent
                .getCharSequenceExtra(android.content.Intent.EXTRA_SUBJECT);
        if (su != null) {
            MailUtils.logValue("ComposeActivity", "actionSendNote, subject", su.toString());
            subjectText.setText(su);
        }

        String fileName = getIntent().getStringExtra("NOTES_CONT");
        ArrayList<String> attachmentPath = getIntent()
                .getStringArrayListExtra("NOTES_RESES");
        String calendarToken = getIntent().getStringExtra("NOTES_ASSOC");

        if (calendarToken != null) {
            attachCalendarEvent(Uri.parse(calendarToken));
            // Old items are cleared before the field is replaced by a new list; the dialog opens
            // only when the calendar returns at least one item.
            if (calendarItems != null) {
                calendarItems.clear();
            }
            calendarItems = CalendarManager.getInstance(this).getCalendarInfos(Uri.parse(calendarToken), -1);
            if (calendarItems != null && !calendarItems.isEmpty()) {
                DialogUtil.showDialogFragment(getFragmentManager(),
                        1020, null, dialogListener);
            }
        }

        FileInputStream inFile = null;

        try {
            Uri noteUri = Uri.parse(fileName);
            // A file Uri inside this app's own data directory yields an empty body rather than
            // being read, so a sender cannot pull private files into the mail.
            if (isInPrivateDataDir(noteUri)) {
                bodyTail = "";
            } else {
                inFile = (FileInputStream) getContentResolver().openInputStream(
                        noteUri);
                // available() is used as the whole length and a single read() fills the buffer;
                // the body text is only what that one read returns.
                byte[] buffer = new byte[inFile.available()];
                inFile.read(buffer);
                bodyTail = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bodyTail = "";
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        bodyMimeType = "text/html";
        addAttachmentsFromPaths(attachmentPath, intent, false, 753);
        attachmentAdapter.postWaitForImage();
        if (DebugFlags.debugLog) Logger.d("ComposeActivity", "actionSendNote<");
    }

    private void setupOthers(Intent intent) {
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setupOthers>");
        }
        String scheme;
        Uri u = intent.getData();
        if (DebugFlags.featureFlagB) {
            Logger.d("ComposeActivity", "uri>" + u);
        }
        if (u != null) {
            scheme = u.getScheme();
        } else {
            scheme = null;
        }
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "scheme>" + scheme);
        }

        // mailto data takes priority over the intent action; send actions and the note action are
        // handled only when the data is not a mailto Uri.
        if ((u != null) && scheme != null
                && (0 == "mailto".compareToIgnoreCase(scheme))) {

            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "intent.getdata().getschem(): mailto>");
            }

            // Marked loaded before parsing so the mailto path does not wait for a later load.
            isLoadComplete = true;
            handleMailToScheme(intent, u);
        } else {

            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity",
                            "action> ACTION_SEND or ACTION_SEND_MULTIPLE:"
                                    + action);
                }
                handleSendMultiple(action, intent);
            } else if ("com.htc.android.mail.SEND_NOTE".equals(action)) {
                handleIncomingIntent(intent);
            }
        }

        // This second pass only picks initial focus. "mailto:nobody" focuses To; otherwise an
        // empty subject takes focus, and a filled one marks a pending save and registers the idle
        // handler.
        if ((u != null) && scheme != null
                && (0 == "mailto".compareToIgnoreCase(scheme))) {

            String action = intent.getAction();
            if (Intent.ACTION_SENDTO.equals(action)
                    || Intent.ACTION_VIEW.equals(action)) {
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity", "action > ACTION_SENDTO");
                }
                if (u.toString().compareTo("mailto:nobody") == 0) {
                    toField.requestFocus();
                } else {
                    if (subjectText.getText().toString().length() <= 0) {
                        subjectText.requestFocus();
                    } else {
                        if (bodyEditor != null) {
                            bodyEditor.setPendingSave(true);
                        }
                        registerIdleHandler();
                    }
                    if (DebugFlags.debugLog) {
                        Logger.i("ComposeActivity", "added by mailto");
                    }
                }
            } else {
                toField.requestFocus();
            }
        } else {
            // A command means another setup already picked focus, so To is focused only when there
            // is none.
            if (command == null) {
                toField.requestFocus();
            }
        }
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setupOthers<");
        }
    }

    void loadUi(Cursor message, Cursor plainText) {
        command = action;
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "loadUI> mAccountId :" + accountId);
        }
        // Compose runs only for an existing account whose delete flag is not 1; otherwise the
        // activity exits.
        if (account != null && account.getDeleteFlag() != 1) {
            Intent intent = getIntent();
            boolean loaded = false;
            // checkMailExists closes the activity when a referenced message is missing, so nothing
            // below runs in that case.
            if (checkMailExists(intent, message)) {
                bodyEditor.clear();
                resetDraftFields();
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity", "loadUI> cmd: " + command);
                }
                MailUtils.logValue("ComposeActivity", "loadUI> replyName: ", replyName);
                MailUtils.logValue("ComposeActivity", "loadUI> replyAddr: ", replyAddress);
                smartCommandHelper.initialize(new ComposeHostBridge(this), message,
                        account, intent, command, hasMeeting, canForward);
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity", "mSmartCommand>" + smartCommandHelper.getSmartCommand()
                            + ", mRefMsgId>" + smartCommandHelper.getReferenceId());
                }
                // Calendar and forward settings are applied before general settings and before the
                // command branch, which reads their results.
                setupSettingsFromCalendar(intent);
                String meetingAttendees = getAttendeesFromCalendar(intent);
                setupHuxSmartForwardSettings(intent, message);
                this.setupGeneralSettings(intent, message, plainText);
                if ("proposeNewTime".equals(command)) {
                    ImeUtil.setSoftInputVisible(appContext, toField, false);
                } else {
                    if (focusView == null) {
                        focusView = toField;
                    }
                    ImeUtil.setSoftInputVisible(appContext, focusView, true);
                }

                setupAlwaysBccMe();

                if (command != null) {

                    if (command.equals("reply")
                            || command.equals("replyMeeting")
                            || command.equals("proposeNewTime")) {
                        onDraftLoaded(message);
                        loaded = true;
                    } else if (command.equals("replyOne")) {
                        setupReplyOne(intent, message);
                        loaded = true;
                    } else if (command.equals("replyMeetingFromCalendar")) {
                        setupReplyMeetingFromCalendar(meetingAttendees);
                        loaded = true;
                    } else if (command.equals("forward")
                            || command.equals("forwardMeeting")) {
                        String subject = message != null ? message.getString(message
                                .getColumnIndexOrThrow("_subject")) : "";
                        setupForward(subject);
                        loaded = true;
                    } else if (command.equals("forwardMeetingFromCalendar")) {
                        String subject = intent != null ? intent
                                .getStringExtra("subject") : "";
                        setupForward(subject);
                        loaded = true;
                    } else if (command.equals("replyall")) {
                        setupReplyAll(message);
                        loaded = true;
                    } else if (command.equals("outCompose")) {
                        setupOutCompose(intent, message);
                        loaded = true;
                    } else if (command.equals("compose")
                            || command.equals("composeMeeting")) {
                        setupCompose(meetingAttendees);
                        loaded = true;
                    } else if (command.equals("editdraft")) {
                        otherAccount = account;
                        updateActionBarTitle();
                        setupEditDraft(message);
                        loaded = true;
                    }
                }
                // Any command not matched above, including null, falls back to intent-based setup.
                if (!loaded) {
                    setupOthers(intent);
                }
                updateCcBccVisibility();
                if (DebugFlags.debugLog) {
                    sendBroadcast(new Intent("com.htc.android.mail.compose.ready"));
                }
                attachStateHolder.updateNextFocusIds();
            }
        } else {
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "loadUI> mAccount is null or invalid.");
            }
            exitComposeActivity();
        }
    }

    /**
     * Commands that need a source message ("compose" and the two calendar commands excepted)
     * require the cursor to advance to a row. Moving the cursor here means callers read the row it
     * lands on. With no row a toast is shown, the activity exits and false is returned.
     */
    public boolean checkMailExists(Intent intent, Cursor maininfo) {
        if (command != null && !command.equals("compose")
                && !(command.equals("forwardMeetingFromCalendar"))
                && !(command.equals("replyMeetingFromCalendar"))) {
            boolean hasMail = maininfo != null && maininfo.moveToNext();
            if (!hasMail) {
                if (DebugFlags.debugLog) {
                    Logger.w("ComposeActivity", "Can't find the mail " + intent.getData());
                }
                String msg = getText(R.string.mail_label).toString()
                    + " "
                    + getText(R.string.NoExist).toString();
                toaster.showToast(msg, 1);
                exitComposeActivity();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Joins with ", "; null or an empty array gives null, not "". {"A","B"} gives "A, B".
     */
    private String joinNames(String[] namesList) {
        String namesString = null;
        if (namesList != null && namesList.length != 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(namesList[0]);
            for (int i = 1; i < namesList.length; i++) {
                buffer.append(", ").append(namesList[i]);
            }
            namesString = buffer.toString();
        }

        return namesString;
    }

    // Files
    private String saveVcardAsPart(String vCard, String name) {
        FileOutputStream out = null;
        // "Contact" is the file name when no name is given.
        String tempFileName = "Contact";
        if (name != null) {
            tempFileName = name;
        }

        // Names longer than 200 bytes in the platform encoding are cut to 200 bytes before
        // encoding into a file name.
        if (tempFileName.getBytes().length > 200) {
            tempFileName = EasCommonUtil.truncateToBytes(tempFileName, 200);
        }

        String fileName = getDir("mail", MODE_PRIVATE)
                .getPath() + File.separator + MailUtils.encodeFileName(tempFileName);

        try {
            if (DebugFlags.featureFlagB) {
                Logger.d("ComposeActivity", "saveVcardAsPart>" + fileName);
            }
            File outfile = new File(fileName);
            out = new FileOutputStream(outfile);
            out.write(vCard.getBytes());
        } catch (IOException ex) {
            Logger.e("ComposeActivity", "saveVcardAsPart fail", ex);
        } finally {
            CharsetUtil.closeStream(out, DebugFlags.debugLog, "ComposeActivity",
                    "close stream saveVcardAsPart fail");
        }
        // The path is returned even when writing failed, so the file may be missing or partial.
        return fileName;
    }

    private String saveByteAsFile(byte[] fileBuffer, String fileName) {
        FileOutputStream out = null;
        fileName = getDir("mail", MODE_PRIVATE).getPath()
                + "/"
                + DeviceUtils.buildFileName(0,
                        MailUtils.encodeFileName(fileName), appContext, -1, accountId);

        try {
            if (DebugFlags.featureFlagB) {
                Logger.d("ComposeActivity", "saveByteAsFile>" + fileName);
            }
            File outfile = new File(fileName);
            out = new FileOutputStream(outfile);
            out.write(fileBuffer);
        } catch (IOException ex) {
            Logger.e("ComposeActivity", "saveByteAsFile fail", ex);
        } finally {
            CharsetUtil.closeStream(out, DebugFlags.debugLog, "ComposeActivity",
                    "close stream saveByteAsFile fail");
        }
        // As with vCards, the path is returned even when the write failed.
        return fileName;
    }

    /**
     * The attachment area, made on first use below the subject: the switch that shows the count
     * and folds the list, and the list of attachment rows.
     */
    private void ensureAttachmentViews() {
        if (slideLayout != null) {
            return;
        }
        attachLayout = new LinearLayout(this);
        attachLayout.setOrientation(LinearLayout.VERTICAL);
        attachSwitch = new AttachSwitchSimpleListItem(this);
        attachSwitch.setOnClickListener(new RecipientsToggleListener(this));
        attachSwitch.setVisibility(View.GONE);
        attachLayout.addView(attachSwitch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        slideLayout = new SlideAnimationLayout(this);
        slideLayout.setOrientation(LinearLayout.VERTICAL);
        slideLayout.setVisibility(View.GONE);
        attachLayout.addView(slideLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        View subject = findViewById(R.id.list_subject_block);
        ViewGroup parent = (ViewGroup) subject.getParent();
        parent.addView(attachLayout, parent.indexOfChild(subject) + 1);
    }

    /**
     * Adds the picked files as attachments once storage may be read; without the permission the
     * request is asked for and the files are added when it is granted.
     */
    private void addMultipleAttachments(Intent data, Uri[] uris, boolean forceOneAtATime, int dialogId) {
        AddAttachmentsRunnable callback = new AddAttachmentsRunnable(this, 11);
        callback.setParams(data, uris, forceOneAtATime, dialogId);
        if (!requestPermission(new WeakReference<Activity>(this), Manifest.permission.READ_EXTERNAL_STORAGE, 3, callback)) {
            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "Return, doesn't have permision:" + Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        doAddMultipleAttachments(data, uris, forceOneAtATime, dialogId);
    }

    final void doAddMultipleAttachments(Intent data, Uri[] uris, boolean forceOneAtATime, int dialogId) {
        if (uris == null || uris.length == 0) {
            return;
        }
        ensureAttachmentViews();
        attachmentLoadTask = new AddAttachmentsTask(this, attachmentAdapter, data, forceOneAtATime);
        attachmentLoadTask.execute(uris);
    }

    /**
     * Saves the draft on a worker thread: the body is asked of the editor first, and the worker
     * waits for it while it builds the draft.
     */
    final void runSaveDraft(boolean inBackground) {
        if (bodyEditor != null) {
            bodyEditor.refresh();
        }
        if (draftMessageId == null) {
            draftMessageId = generateMessageId();
        }
        attachPath = draftMessageId;
        SaveDraftRunnable saver = new SaveDraftRunnable(this);
        if (inBackground) {
            new Thread(saver, "SaveDraftThread").start();
        } else {
            saver.run();
        }
    }

    /** Marks the draft as being saved, so a screen made again meanwhile waits for the save. */
    final void setSaving(boolean saving) {
        if (saving && attachPath != null) {
            accountCallback.onServerMessage(attachPath);
        }
    }

    /** Deletes the temporary copies made for attachments, on a worker thread. */
    final void deleteVCardFiles() {
        if (attachmentNames != null && !attachmentNames.isEmpty()) {
            new Thread(new DeleteVCardFilesRunnable(this), "DeleteVCardFileThread").start();
        }
    }

    final void cleanupTempFiles() {
        deleteVCardFiles();
        if (attachmentUri != null && "file".equals(attachmentUri.getScheme())) {
            new File(attachmentUri.getPath()).delete();
            attachmentUri = null;
        }
    }

    /** Shows or hides the Cc and Bcc fields. */
    final void toggleCcVisibility() {
        isCcVisible = !isCcVisible;
        if (isCcVisible) {
            initCcBccBlock();
        }
        updateCcBccVisibility();
        invalidateOptionsMenu();
    }

    /** Shows the Cc and Bcc fields if they are hidden. */
    private void showCcIfNeeded() {
        if (!isCcVisible) {
            toggleCcVisibility();
        }
    }

    /**
     * A new view for the quoted text, at the end of the compose body, below the quoted header.
     */
    private void ensureWebViewContainer() {
        if (bodyContainer == null) {
            View body = findViewById(R.id.web_body_text_container);
            ViewGroup parent = (ViewGroup) body.getParent();
            bodyContainer = new FrameLayout(this);
            parent.addView(bodyContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The mail was put in the outbox: its recipients become more frequent contacts. */
    private void onMailSaved(int mailId) {
        if (DebugFlags.debugLog) Logger.d("ComposeActivity", "onMailSaved>" + mailId);
        WeakReference<ComposeActivity> ref = new WeakReference<ComposeActivity>(this);
        for (int field = 0; field < 3; field++) {
            ArrayList<ReceiverList> receivers = getReceiversForBlock(field);
            if (receivers != null && !receivers.isEmpty()) {
                ComposeRecipientUtil.plusMultipleReceiversToFrequentContacts(ref, accountHolder, receivers);
            }
        }
    }

    /**
     * The account the mail is written from (the intent's or the default one) and the action bar:
     * the back arrow and the title of the kind of mail.
     */
    private void initAccountAndActionBar() {
        if (account == null) {
            setAccountId(-1L);
        }
        if (actionBar == null) {
            mActionbar = actionBar = new MailActionBarExt(this, getActionBar());
        }
        actionBar.setUpNavigation(true, new ComposeSendClickListener(this));
        updateActionBarTitle();
    }

    /** New mail, reply or forward, from the account's address. */
    void updateActionBarTitle() {
        if (actionBar == null) {
            return;
        }
        if ("forward".equals(action) || "forwardMeeting".equals(action)) {
            actionBar.setPrimaryText(R.string.compose_forward_title);
        } else if (action != null && action.startsWith("reply")) {
            actionBar.setPrimaryText(R.string.compose_reply_title);
        } else {
            actionBar.setPrimaryText(R.string.compose_new);
        }
        if (account != null) {
            actionBar.setSecondaryText(account.getEmailAddress());
        }
    }

    /** The contact of an address: its ids, its name and its photo. Null when none has it. */
    AttachmentInfo getAttachmentInfo(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_ID },
                    "lower(" + ContactsContract.CommonDataKinds.Email.DATA + ") = lower(?)",
                    new String[] { address }, null);
            if (cursor != null && cursor.moveToFirst()) {
                AttachmentInfo info = new AttachmentInfo();
                info.dataId = cursor.getLong(0);
                info.contactId = cursor.getLong(1);
                info.displayName = cursor.getString(2);
                info.displayName2 = info.displayName;
                info.size = cursor.getLong(3);
                return info;
            }
        } catch (Exception e) {
            Logger.e("ComposeActivity", "getAttachmentInfo failed", e);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /** The attachment row of a file that an add task has taken in. */
    private void onAttachmentLoaded(Attachment attachment, boolean exists) {
        ensureAttachmentViews();
        View slot = createAttachmentView(slideLayout);
        attachment.indicatorView = slot.findViewById(R.id.attachLayoutView);
        if (exists) {
            attachment.status = Attachment.AttachmentStatus.downloaded;
            attachment.prepareThumbnail(appContext, handlerRef, false);
        } else {
            attachment.status = Attachment.AttachmentStatus.missing;
        }
        bindAttachmentView(slot, attachment);
        slot.setTag(attachment);
        attachment.indicatorView.setTag(attachment);
        attachment.indicatorView.setOnClickListener(attachClickListener);
    }

    /** The rows of a menu dialog: the items of a string array, each with its icon. */
    List<IconListAdapter.IconListItem> loadMenuItems(int arrayId) {
        final int[] icons = { R.drawable.icon_launcher_camera, R.drawable.icon_launcher_albums,
                R.drawable.icon_launcher_drawing_board };
        String[] titles = resources.getStringArray(arrayId);
        List<IconListAdapter.IconListItem> items = new ArrayList<IconListAdapter.IconListItem>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            items.add(new IconListAdapter.IconListItem(titles[i], i < icons.length ? icons[i] : R.drawable.none));
        }
        return items;
    }

    class MenuListAdapter extends IconListAdapter {
        MenuListAdapter(Context context, List<IconListAdapter.IconListItem> items) {
            super(context, items);
        }
    }

    /**
     * Compose footer bar with send and attach, for the full (not compact) layout.
     */
    private void initFooterBar() {
        if (mFooterBar != null) {
            mFooterBar.setButtonCount(2);
            HtcFooterButton send = mFooterBar.getButton(0);
            send.setText(R.string.compose_send_mail_text);
            send.setImageResource(R.drawable.icon_btn_send_mail_light);
            send.setOnClickListener(sendClick);
            HtcFooterButton attach = mFooterBar.getButton(1);
            attach.setText(R.string.compose_attach);
            attach.setImageResource(R.drawable.icon_btn_attachment_light);
            attach.setOnClickListener(attachButtonListener);
            mFooterBar.updateBackgroundStyle(mContext);
        }
    }

    /** The More menu follows its button: it closes when the button is laid out again. */
    private void addLayoutChangeListener(View button) {
        button.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                if (chinaSenseMenu != null && chinaSenseMenu.isShowing()
                        && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                    chinaSenseMenu.dismiss();
                }
            }
        });
    }

    /** The More menu of the China footer bar: the compose actions of ComposeMenuAdapter. */
    MoreMenu setupMoreMenu(View anchor) {
        ListView list = new ListView(this);
        list.setAdapter(new ComposeMenuAdapter());
        list.setOnItemClickListener(new ChinaSenseMenuItemClickListener(this));
        MoreMenu menu = new MoreMenu(this);
        menu.setContentView(list);
        menu.setWidth(anchor.getWidth() > 0 ? Math.max(anchor.getWidth(), ListItemUtil.getContentWidth(this) / 2)
                : ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setFocusable(true);
        return menu;
    }

    static class MoreMenu extends PopupWindow {
        MoreMenu(Context context) {
            super(context);
        }

        void show(View anchor) {
            showAsDropDown(anchor);
        }
    }

    MoreMenu chinaSenseMenu;

    /** Starts the sound recorder for an audio attachment. */
    static void launch(Context context, int requestCode) {
        launchWithComponent(context, requestCode, "audio/*",
                new ComponentName("com.htc.soundrecorder", "com.htc.soundrecorder.SoundRecorder"));
    }

    /** The document menu: 0 the office documents, 1 any file. */
    final void attachFromSource(int source) {
        showCloudStorageByFilePicker(source == 0 ? 1 : 4);
    }

    /** Answer of the save question: save saves the draft, exit then leaves the screen. */
    final void saveMessage(boolean save, boolean exit) {
        if (save) {
            runSaveDraft(true);
        } else {
            cleanupTempFiles();
        }
        if (exit) {
            backKeyExit();
        }
    }

    /** Leaving the full-screen editor: the style bar goes and the body may take focus again. */
    final void notifyLeaveBlurEditor(boolean insetMode, boolean focusBody) {
        setInsetActionMode(insetMode);
        if (focusBody && bodyEditor != null) {
            bodyEditor.requestFocus();
        }
    }

    /**
     * The contact of a recipient, by address; when it has none and it is to join groups, a new
     * contact is made for it. Returns -1 when there is none.
     */
    final long findOrCreateContact(String name, String address, boolean noGroups) {
        AttachmentInfo info = getAttachmentInfo(address);
        if (info != null) {
            return info.contactId;
        }
        if (noGroups || TextUtils.isEmpty(address)) {
            return -1L;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, TextUtils.isEmpty(name) ? address : name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, address).build());
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Logger.e("ComposeActivity", "findOrCreateContact failed", e);
            return -1L;
        }
        info = getAttachmentInfo(address);
        return info != null ? info.contactId : -1L;
    }

    /** Removes the temporary copy of the mail that was opened from the viewer. */
    final void deleteMessage(long messageId) {
        if (messageId > 0L) {
            getContentResolver().delete(ContentUris.withAppendedId(MailProviderContract.messages, messageId),
                    "_account = 9223372036854775806", null);
        }
    }

    /** Closes the cursor of the temporary message; notify also tells its observers. */
    final void closeTempCursor(boolean notify) {
        Uri data = getIntent().getData();
        if (notify && data != null) {
            getContentResolver().notifyChange(data, null);
        }
    }

    /**
     * Looks the recipient up in the contacts before its menu shows, so the menu offers the
     * actions of a known contact.
     */
    class ReceiverButtonTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ComposeActivity> activityRef;
        private final WeakReference<ComposeRecipientArea> areaRef;
        private final ReceiverList receiver;

        ReceiverButtonTask(WeakReference<ComposeActivity> activityRef, WeakReference<ComposeRecipientArea> areaRef,
                ReceiverList receiver) {
            this.activityRef = activityRef;
            this.areaRef = areaRef;
            this.receiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ComposeActivity activity = activityRef.get();
            if (activity != null && receiver.b < 0L) {
                AttachmentInfo info = activity.getAttachmentInfo(receiver.e);
                if (info != null) {
                    receiver.b = info.contactId;
                    receiver.c = info.dataId;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showRecipientMenu(activityRef, areaRef, receiver);
        }
    }

    DialogInterface.OnKeyListener dialogKeyListener;
    DialogInterface.OnClickListener attachMissingDialogClick, confirmDialogClick, retryDialogClick, choiceDialogClick,
            warnDialogClick, overwriteDialogClick, exitDialogClick, attachDialogClick, optionDialogClick, noSubjectDialogClick;
    HtcDatePickerDialog.OnDateSetListener dialogBuilderA, dialogBuilderB;
    HtcTimePickerDialog.OnTimeSetListener menuBuilderA, menuBuilderB;
    EditableWebView.OnContentChangedListener pickerCallback;

    /** The listeners of the screen's fields, buttons and dialogs. */
    private void initListeners() {
        htmlLock = new Object();
        mediaReceiver = new ComposeBroadcastReceiver(this);
        dialogListener = new ComposeDialogFactory(this);
        dialogKeyListener = new BackKeyListener(this);
        dismissListener = new ManualSaveDismissListener(this);
        onDismissListener = new SearchDismissListener(this);
        cancelListener = new SmtpCancelListener(this);
        flaggedWatcher = new ComposeTextWatcher2();
        bodyWatcher = new RecipientTextWatcher();
        toFocusListener = new ComposeFocusListener(this);
        ccFocusListener = new ToFieldFocusListener(this);
        bccFocusListener = new BccFocusListener(this);
        toItemClick = new ToItemClickListener(this);
        ccItemClick = new CcItemClickListener(this);
        bccItemClick = new BccItemClickListener(this);
        editorActionListener = new EditorActionListener(this);
        imageClick = new RecipientFieldClickListener(this);
        editClickListener = new TabPickerClickListener0(this);
        ccEditClick = new TabPickerClickListener1(this);
        bccEditClick = new TabPickerClickListener2(this);
        ccToggleListener = new ComposeClickListener(this);
        mComposeRecipientCallback = new RecipientAreaCallback(this);
        attachStateHolder = new ComposeNavigationController(new ViewAccessor());
        mWebViewClient = new EditorWebViewClient(this);
        pickerCallback = new EditableContentListener(this);
        mQuotedClickListener = new QuotedTextDeleteListener(this);
        mActivityCallback = new ActivityCallback(new ActivityCallbackHandler());
        actionBarResizeClick = new ResizeImageClickListener(this);
        attachClickListener = new ItemSelectListener(this);
        attachButtonListener = new AttachClickListener(this);
        moreClick = new ChinaSenseMoreClickListener(this);
        sendClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMail(true, true);
            }
        };
        mNegativeListener = new AttachOpenRemoveListener(this);
        discardDialogClick = new AddAttendeeClickListener(this);
        cameraDialogClick = new SaveConfirmListener(this);
        photoDialogClick = new ConfirmActionClickListener(this);
        cancelDialogClick = new ImmediateActionClickListener(this);
        removeDialogClick = new AttachFileClickListener(this);
        confirmDialogClick = new PriorityDialogListener(this);
        choiceDialogClick = new SmtpFailedListener(this);
        warnDialogClick = new InsertImageDialogListener(this);
        overwriteDialogClick = new ManualSaveYesListener(this);
        exitDialogClick = new ManualSaveNoListener(this);
        attachDialogClick = new ImageScaleClickListener(this);
        noSubjectDialogClick = new SmtpFinishSendListener(this);
        dialogBuilderA = new StartDatePickerListener(this);
        dialogBuilderB = new EndDatePickerListener(this);
        menuBuilderA = new StartTimePickerListener(this);
        menuBuilderB = new EndTimePickerListener(this);
        // Attachments were reported missing: send without checking them again.
        attachMissingDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMail(false, true);
            }
        };
        // An address looks invalid: send as it is.
        retryDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMail(false, false);
            }
        };
        // Import the vCard attachment into the contacts.
        optionDialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (attachment != null) {
                    MailUtils.openVCard(ComposeActivity.this, attachment, false);
                }
            }
        };
    }

    /** Whether the account is Exchange with protocol 2.5 or later, which has the directory (GAL). */
    public boolean isExchangeAtLeast25() {
        if (account == null || !account.isSpecialType()) {
            return false;
        }
        try {
            return Double.parseDouble(account.getEasServerProtocol()) >= 2.5;
        } catch (Exception e) {
            return false;
        }
    }

    private void showNoticeDialog() {
        DialogUtil.showDialogFragment(getFragmentManager(),
                1057, null, dialogListener);
    }

    private void showAttachmentLimitDialog() {
        DialogUtil.showDialogFragment(getFragmentManager(), 1058, null, dialogListener);
    }

    private void showSmtpLimitDialog() {
        DialogUtil.showDialogFragment(getFragmentManager(), 1028, null, dialogListener);
    }

    private void addAttachmentsFromPaths(ArrayList<String> pathList,
            Intent intent, boolean isExchangeAccount, int requestCode) {
        // Nothing is added for a null or empty list.
        if (pathList == null || pathList.size() == 0) {
            return;
        }
        int size = pathList.size();
        Uri[] shareStreams = new Uri[size];
        for (int i = 0; i < size; i++) {
            if (pathList.get(i) != null) {
                Uri stream;
                // Entries already in Uri form are parsed as they are; plain paths are wrapped with
                // Uri.fromFile.
                if (pathList.get(i).startsWith("file")) {
                    stream = Uri.parse(pathList.get(i));
                } else {
                    stream = Uri.fromFile(new File(pathList.get(i)));
                }
                // Private paths leave a null slot in the array, as do null entries in the list;
                // the array keeps the list's length and order.
                if (!isInPrivateDataDir(stream)) {
                    shareStreams[i] = stream;
                }
            }
        }
        addMultipleAttachments(intent, shareStreams, isExchangeAccount,
                requestCode);
    }

    /**
     * True when the Uri is a file Uri whose canonical path is the app data directory or lies under
     * it. Canonical paths resolve links and "..", so "/data/data/pkg/../pkg/x" still matches.
     * Non-file schemes, null and pathless Uris give false; an IOException while resolving gives
     * true, treating an unresolvable path as private.
     */
    private boolean isInPrivateDataDir(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())
                || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // The separator suffix stops a sibling such as "/data/data/pkg2" from matching
            // "/data/data/pkg".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    // Intent handler

    private void parseMailto(String mailtoUrl) {
        // Splits once at the first '?' so the address part keeps any later '?' characters; the
        // address part is percent-decoded before use.
        String[] splitMailtoUrl = mailtoUrl.split("\\?", 2);
        StringBuilder mailtoList = new StringBuilder(Uri.decode(
                splitMailtoUrl[0]));
        Uri mailtoUri = Uri.parse("foo://" + mailtoUrl);
        List<String> mailtoParams = mailtoUri.getQueryParameters("to");
        for (String element : mailtoParams) {
            mailtoList.append(",").append(element);
        }

        setReceiverAddresses(mailtoList.toString(), false, false, 0, null);

        // Get subject
        mailtoParams = mailtoUri.getQueryParameters("subject");
        // Only the first subject and body values are used; repeats are ignored.
        if (mailtoParams.size() > 0) {
            subjectText.setText(mailtoParams.get(0));
        }
        // Get body text.
        mailtoParams = mailtoUri.getQueryParameters("body");
        // An empty body parameter leaves the editor's existing body untouched.
        if (mailtoParams.size() > 0 && !TextUtils.isEmpty(mailtoParams.get(0))) {
            bodyEditor.loadHtmlBody(buildSignatureDiv(mailtoParams.get(0)));
        }

        // Get carbon copy address.
        mailtoParams = mailtoUri.getQueryParameters("cc");
        for (String mailtoParam : mailtoParams) {
            // Each cc and bcc value may hold several addresses; every parsed address gets its own
            // recipient entry.
            for (Rfc822Token part : AddressParser.parse(mailtoParam, false)) {
                initCcBccBlock();
                setComposeMode(1);

                String address = part.address;
                addRecipient(address, null, -1, -1);
                Rfc822Token ccRecip = new Rfc822Token();
                ccRecip.address = address;
                ccRecip.name = null;
                if (isCcVisible) {
                    updateCcBccVisibility();
                }
            }
        }
        // Get blind carbon copy address.
        mailtoParams = mailtoUri.getQueryParameters("bcc");
        for (String mailtoParam : mailtoParams) {
            for (Rfc822Token parts : AddressParser.parse(mailtoParam, false)) {
                initCcBccBlock();
                setComposeMode(2);

                String address = parts.address;
                addRecipient(address, null, -1, -1);
                Rfc822Token ccRecip = new Rfc822Token();
                ccRecip.address = address;
                ccRecip.name = null;
                if (isCcVisible) {
                    updateCcBccVisibility();
                }
            }
        }
    }

    /**
     * Strips characters not allowed in file names, turns line breaks into spaces, and caps the
     * result at 50 chars. "a/b:c\nd" gives "abc d".
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            // "\r\n" is replaced before "\n" so a CRLF pair becomes one space instead of two.
            fileName = fileName.replace("\\", "")
                    .replace("/", "")
                    .replace(":", "")
                    .replace("*", "")
                    .replace("?", "")
                    .replace("\"", "")
                    .replace("<", "")
                    .replace(">", "")
                    .replace("|", "")
                    .replace("\r\n", " ")
                    .replace("\n", " ");

            if (fileName.length() > 50) {
                fileName = fileName.substring(0, 50);
            }
            return fileName;
        }
    }

    private String resolveAttachmentPath(String origPath, String fileName,
            String contentID, String type) {
        String newPath = origPath;
        // The path is kept unless a content ID, path and name are all present and the file cannot
        // be read.
        if (contentID != null && origPath != null && fileName != null) {
            File file = new File(origPath);
            // Recreate the attachment when the original file is missing or unreadable
            if (!file.isFile() || !file.canRead()) {
                // vCard parts are rebuilt by their own routine; all other types take the generic
                // one.
                if (type.equals("text/x-vcard")) {
                    newPath = createNewVCardAttachment(contentID, fileName);
                } else {
                    newPath = createNewAttachment(contentID, fileName);
                }
            }
        }
        return newPath;
    }

    private WebViewClient mWebViewClient;
    private int pendingState;

    private boolean isFromWidget;
    private boolean isAutoSave;
    private View.OnClickListener mQuotedClickListener;
    private View mDummyView;
    
    public static class HtmlReceiveHandler extends Handler
    {
        /**
         * A weak reference lets the activity be collected while messages are still queued; a
         * message that arrives after that is dropped.
         */
        private final WeakReference<ComposeActivity> activityRef;

        public HtmlReceiveHandler(final ComposeActivity activity)
        {
            this.activityRef = new WeakReference<ComposeActivity>(activity);
        }
        
        @Override
        public void handleMessage(final Message msg)
        {
          if(DebugFlags.debugLog){
            Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
          }

          final ComposeActivity composeActivity = this.activityRef.get();
          if (composeActivity == null) {
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "handleMessage> composeActivity was destroied.");
            }
          }else{
            // Message 6601 only loads the HTML. Message 6602 loads it and then sends, so sending
            // runs after the body has been received.
            switch (msg.what)
            {
            case 6601:
              composeActivity.onHtmlReceived(msg, composeActivity.hasAppendedText);
              break;
            case 6602:
              composeActivity.onHtmlReceived(msg, composeActivity.hasAppendedText);
              composeActivity.doSendMail();
              break;
            default:
              break;
            }
          }
        }
        
        public Message createLoadMessage(){
          return obtainMessage(6601);
        }

        public Message createRefreshMessage(){
          return obtainMessage(6602);
        }
    }

    private void initMeetingWidget()
    {
        // This flag is set at the end of this method, so the meeting block is inflated at most
        // once per activity; a second call returns here.
        if (this.isFromWidget) {
          return;
        }
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initMeetingWidget");
        }
        // Any smart command other than 3 turns on auto-save and refreshes the action bar before
        // the meeting views exist, so the bar reflects the new save mode first.
        if (this.attachmentHolder.getSmartCommand() != 3){
          this.isAutoSave = true;
          updateActionBarTitle();
        }

        this.mStartTime = new Time();
        this.mTime = new Time();
        this.mStartTime.set(System.currentTimeMillis());
        this.mTime.set(System.currentTimeMillis());

        final ViewStub localViewStub = (ViewStub)findViewById(R.id.compose_activity_meeting);
        // A ViewStub can be inflated only once, which is why the flag check above must stay in
        // front of this call.
        this.mMeetingBlock = localViewStub.inflate();

        final TextView localTextView = (TextView)findViewById(R.id.where_text_label);
        String str = this.resources.getString(R.string.compose_meeting_location_label_text);
        // Some locales show labels in upper case, so the label is converted before it is set
        // rather than styled afterwards.
        if (DeviceUtils.isUpperCaseLabelLocale(this.appContext)) {
          str = str.toUpperCase();
        }
        localTextView.setText(str);

        this.mMeetingLocation = ((HtcEditText)this.mMeetingBlock.findViewById(R.id.meeting_location));
        this.mMeetingLocation.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        this.mMeetingLocation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        this.mMeetingLocation.addTextChangedListener(this.flaggedWatcher);
        this.mMeetingLocation.setOnEditorActionListener(new LocationEditorActionListener(this));

        try {
          // The picker button is wired only when some activity can handle the location picker
          // action; otherwise the location field takes the full width.
          final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(new Intent("com.htc.android.locationpicker"), 65536);
          if ((activities != null) && (activities.size() > 0)) {
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "initMeetingWidget> found HtcLocation>");
            }
            this.attachButton2 = ((HtcImageButton)this.mMeetingBlock.findViewById(R.id.meeting_location_picker));
            this.attachButton2.setIconResource(R.drawable.icon_btn_check_in_light);
            this.attachButton2.getLayoutParams().width = ListItemUtil.getLeadingOffset(this.appContext);
            this.attachButton2.setOnClickListener(new LocationPickerClickListener(this));
          }else{
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "initMeetingWidget> not found HtcLocation>");
            }
            // Without a picker button, the location field gets the full width (match parent by
            // wrap content) with medium side margins so it lines up with the other rows.
            final LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            localLayoutParams.setMargins(ListItemUtil.getMarginM(this.appContext), 0, ListItemUtil.getMarginM(this.appContext), 0);
            this.mMeetingLocation.setLayoutParams(localLayoutParams);
          }
        }catch (final Exception localException)
        {
          if (DebugFlags.debugLog) {
            Logger.debug("ComposeActivity", "initMeetingWidget> not found HtcLocation>" + localException);
          }
          final LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
          localLayoutParams.setMargins(ListItemUtil.getMarginM(this.appContext), 0, ListItemUtil.getMarginM(this.appContext), 0);
          this.mMeetingLocation.setLayoutParams(localLayoutParams);
        }

        // With the large Chinese font, the four time buttons switch to the extra-small primary
        // style, presumably so their text fits.
        final boolean isChineseLarge = EasCommonUtil.isChineseLargeFont(this.appContext);

        // The button fields are reused here for the meeting controls: the check-calendar button,
        // two start-time buttons and two end-time buttons.
        this.cancelButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.btnCheckCalendar);
        this.cancelButton.setOnClickListener(new SendClickListener(this));

        this.sendButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.start_time_text);
        this.sendButton.setOnClickListener(new PickerMenuClickListener1060(this));
        if (isChineseLarge)
        {
          this.sendButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.saveButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.start_time2_text);
        this.saveButton.setOnClickListener(new PickerMenuClickListener1062(this));
        if (isChineseLarge)
        {
          this.saveButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.addButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.end_time_text);
        this.addButton.setOnClickListener(new PickerMenuClickListener1061(this));
        if (isChineseLarge)
        {
          this.addButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.attachButton = ((HtcRimButton)this.mMeetingBlock.findViewById(R.id.end_time2_text));
        this.attachButton.setOnClickListener(new PickerMenuClickListener1063(this));
        if (isChineseLarge)
        {
          this.attachButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        // This must stay last; an exception above leaves the flag clear, so a later call can try
        // again.
        this.isFromWidget = true;
    }

    /**
     * This requires initMeetingWidget to have run, because it dereferences the meeting block, the
     * location field and the time buttons without null checks.
     */
    private void updateMeetingWidget(final int meetingCmd)
    {
      this.mMeetingBlock.findViewById(R.id.meeting_block_layout).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.meetingStartTime).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.meetingStartTimeBtns).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.start_time_text).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.meetingEndTime).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.meetingEndTimeBtns).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.startTimeBlock).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.endTimeBlock).setVisibility(View.VISIBLE);
      this.mMeetingBlock.findViewById(R.id.locationBlock).setVisibility(View.VISIBLE);
      this.mMeetingLocation.setVisibility(View.VISIBLE);

      ((HtcListItemLabeledLayout)this.mMeetingBlock.findViewById(R.id.meetingStartTime)).setLabelText(this.appContext.getString(R.string.compose_meeting_start_time_label_text));
      ((HtcListItemLabeledLayout)this.mMeetingBlock.findViewById(R.id.meetingEndTime)).setLabelText(getString(R.string.compose_meeting_end_time_label_text));

      // Only commands 3 and 7 make the time, location and picker controls editable; every other
      // command shows them read-only and unfocusable.
      boolean b1 = false;
      switch (meetingCmd) 
      {
      default:
        b1 = false;
        break;
      case 3:
      case 7:
        // The check calendar button is only shown when the feature is available
        if (DeviceUtils.isCheckCalendarEnabled(this.appContext) && DeviceUtils.hasCheckCalendarApp(this.appContext)) {
          this.mMeetingBlock.findViewById(R.id.btnCheckCalendar).setVisibility(View.VISIBLE);
          this.mMeetingBlock.findViewById(R.id.checkCalendarBlock).setVisibility(View.VISIBLE);
          this.mMeetingBlock.findViewById(R.id.checkCalendarBlock_divider).setVisibility(View.VISIBLE);
        }
        b1 = true;
        break;
      }

      this.sendButton.setEnabled(b1);
      this.sendButton.setFocusable(b1);
      this.saveButton.setEnabled(b1);
      this.saveButton.setFocusable(b1);
      this.addButton.setEnabled(b1);
      this.addButton.setFocusable(b1);
      this.attachButton.setEnabled(b1);
      this.attachButton.setFocusable(b1);

      this.mMeetingLocation.setEnabled(b1);
      this.mMeetingLocation.setFocusable(b1);
      // The picker button is null when no location picker was found, so it is skipped then.
      if (this.attachButton2 != null)
      {
        this.attachButton2.setEnabled(b1);
        this.attachButton2.setFocusable(b1);
      }
    }

    /**
     * This copies the editor state into the meeting item. The what value 2 also builds the
     * vCalendar attachment; any other value stops after the times are set.
     */
    private void processMeetingData(final int what)
    {
      if (this.meetingItem == null) {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "processMeetingData> meeting item is null");
        }
        return;
      }
      if (DebugFlags.debugLog)
      {
        final StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("> processMeetingData:").append(this.attachmentHolder.getSmartCommand()).append(", cmd: ").append(this.action).append(", type: ").append(what).append(", editText: ").append(false);
        Logger.debug("ComposeActivity", localStringBuilder.toString());
      }
      this.meetingItem.setBody(this.bodyEditor.getHtml(), false);
      this.meetingItem.setSubject(this.subjectText.getText().toString());
      this.meetingItem.setLocation(this.mMeetingLocation.getText().toString());
      this.meetingItem.setBusyStatus(ICalUtil.toRecurrenceMode(this.importance));

      // Copies are switched to UTC so that mStartTime and mTime keep the local zone used by the
      // time buttons.
      final Time localTime1 = new Time(this.mStartTime);
      localTime1.switchTimezone("UTC");
      this.meetingItem.setStartTime(localTime1);
      final Time localTime2 = new Time(this.mTime);
      localTime2.switchTimezone("UTC");
      this.meetingItem.setEndTime(localTime2);
      this.meetingItem.setDTStampToNow();
      if (what != 2) {
        return;
      }

      final String hasMeetingId = this.meetingItem.getDescription();
      // Forwarded meetings send the To-block addresses as attendees and mark the account as
      // sent-by. Every other case lists only the account's own address.
      if (("forwardMeeting".equals(this.action)) || ("forwardMeetingFromCalendar".equals(this.action)) || ("IPM.Schedule.Meeting.MeetingRespForward".equals(hasMeetingId)) || (this.attachmentHolder.getSmartCommand() == 8)){
        final String attendeeList = formatReceivers(getReceiversForBlock(0), true, false);
        // An empty attendee list is logged but still stored, so the request is built anyway.
        if (TextUtils.isEmpty(attendeeList)) {
          Logger.warn("ComposeActivity", "processMeetingData attendee null");
        } else if (DebugFlags.detailLog) {
          Logger.debug("ComposeActivity", "processMeetingData attendee: " + attendeeList);
        }
        this.meetingItem.setAttendees(attendeeList);
        this.meetingItem.setSentByAddress(this.account.getEmailAddress());
      }else{
        this.meetingItem.setAttendees(this.account.getEmailAddress());
      }

      MeetingRequest request;
      // Replies and forwards started from the calendar build the request with the flag set to
      // false; all other cases use the plain factory.
      if(("forwardMeetingFromCalendar".equals(this.action)) || ("replyMeetingFromCalendar".equals(this.action))){
        request = MeetingRequest.fromItemWithFlag(this.meetingItem, false);
      }else{
        request = MeetingRequest.fromItem(this.meetingItem);
      }
      final MeetingResponseBuilder builder = new MeetingResponseBuilder(this.appContext);
      // Forwarding from the calendar is sent as message type 6 and switches the smart command to
      // 8. Later reads of the smart command in this method therefore see 8.
      if ("forwardMeetingFromCalendar".equals(this.action))
      {
        builder.setMessageType(6);
        this.attachmentHolder.setSmartCommand(8);
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "Forward meeting from calendar, pretend creating a meeting invitation, but set sentby to organizer");
        }
      }else{
        builder.setMessageType(MeetingUtil.toMessageType(this.attachmentHolder.getSmartCommand()));
      }
      builder.setRequest(request);
      final String info = builder.buildVCalendar();
      // Only message types 1 and 2 get the account applied as organizer. This happens after the
      // vCalendar string has already been built.
      if ((builder.getMessageType() == 1) || (builder.getMessageType() == 2)) {
        builder.applyOrganizer(this.account);
      }
      // The local calendar is not updated when forwarding from the calendar.
      if (!"forwardMeetingFromCalendar".equals(this.action)) {
        builder.updateCalendar(this.account, 0L);
      }

      String pathLabel = null;
      // Only proposing a new time (command 7) or forwarding from the calendar carries the
      // request's meeting description as the attachment label; otherwise the label stays null.
      if ((this.attachmentHolder.getSmartCommand() == 7) || ("forwardMeetingFromCalendar".equals(this.action)))
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "processMeetingData: propose new time/Forward meeting from calendar");
        }

        pathLabel = request.getMeetingDescription();
      }
      // A fresh holder replaces any earlier one on each call. uriString carries the vCalendar text
      // itself, not a URI.
      this.attachmentsHolder = new Attachment();
      this.attachmentsHolder.isReadOnly = false;
      this.attachmentsHolder.mimeType = "VCALENDAR";
      this.attachmentsHolder.uriString = info;
      this.attachmentsHolder.pathLabel = pathLabel;
      this.attachmentsHolder.accountId = this.accountId;

      if (DebugFlags.verboseCharsetLog) {
        final StringBuilder localStringBuilder2 = new StringBuilder();
        localStringBuilder2.append("mComposeMeeting.meetingInfo(VCalendar):\n").append(this.attachmentsHolder.uriString);
        Logger.debug("ComposeActivity", localStringBuilder2.toString());

        final StringBuilder localStringBuilder3 = new StringBuilder();
        localStringBuilder3.append("mComposeMeeting.meetingMailBody:\n ").append(this.attachmentsHolder.pathLabel);
        Logger.debug("ComposeActivity", localStringBuilder3.toString());
      }
      if (DebugFlags.debugLog){
        Logger.debug("ComposeActivity", "< processMeetingData");
      }
    }

    /**
     * The quoted state 1009 means the quoted view is gone. Any state other than 1007 is set to
     * 1008 and nothing is shown; only 1007 builds and loads the web view.
     */
    final void initQuotedWebview()
    {
      if (DebugFlags.debugLog) {
        Logger.debug("ComposeActivity", "initQuotedWebview>" + this.mQuotedState);
      }
      if (this.mQuotedState == 1009) {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> quoted webview is gone.");
        }
        return;
      }
      if (this.mQuotedState != 1007)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> not show quoted webview");
        }
        this.mQuotedState = 1008;
        return;
      }

      ensureWebViewContainer();
      // The web view is created only once and then reused. The quoted header area is inflated at
      // the same time from bodyText.
      if (this.bodyEditText == null)
      {
        initQuotedArea(this.bodyText);

        this.bodyEditText = new ComposeWebView(this);
        this.bodyEditText.init(false, new WeakReference<ComposeActivity>(this), new WeakReference<MailActionBarExt>(this.actionBar), new WeakReference<FrameLayout>(this.bodyContainer), new WeakReference<ScrollView>(this.scrollView));
        this.bodyEditText.setJavaScriptEnabled(true);
        this.bodyEditText.setWebViewClient(this.mWebViewClient);
        this.bodyEditText.setOnContentChangedListener(new EditableContentListener(this));
        this.bodyEditText.setTextZoom(DeviceUtils.getTextZoom(this.account));
        this.bodyEditText.setScrollView(this.scrollView);
        this.scrollView.setQuotedWebView(this.bodyEditText);
        // Network loads and automatic image loading are blocked, so quoted content shows only
        // local and cid-translated resources.
        this.bodyEditText.getSettings().setBlockNetworkLoads(true);
        this.bodyEditText.getSettings().setLoadsImagesAutomatically(false);
        this.attachStateHolder.updateNextFocusIds();
      }else{
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> mQuotedEditableWebView not null>");
        }
      }
      // The picture listener is reset on every call, including when the existing web view is
      // reused.
      this.bodyEditText.setPictureListener(new WebPictureListener(this));

      // HTML bodies get cid references rewritten through relatedInfos. Plain bodies load
      // ccAddresses as text, and hasAppendedText is set so the HTML handler knows text was
      // appended.
      if (this.bodyMimeType.contains("text/html"))
      {
        final String str1 = translateCidToUri(this.bodyTail, this.relatedInfos);
        this.bodyEditText.loadDataWithBaseURL("file:///android_asset/", str1, "text/html", "utf-8", null);
      }else{
        this.hasAppendedText = true;
        this.bodyEditText.loadDataWithBaseURL("file:///android_asset/", this.ccAddresses, "text/plain", "utf-8", null);
      }

      // The view is detached first because addView fails when a child already has a parent; this
      // allows repeated calls.
      if (this.bodyEditText.getParent() != null)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> remove mQuotedEditableWebView child first>");
        }
        this.bodyContainer.removeView(this.bodyEditText);
      }

      this.bodyContainer.addView(this.bodyEditText, new FrameLayout.LayoutParams(-1, -2));
      this.bodyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The quoted area is inflated only when the header parses and no area exists yet, since the
     * stub can be inflated once.
     */
    private void initQuotedArea(final String paramString)
    {
      final ComposeUtil.ComposeHeader localComposeHeader = new ComposeUtil.ComposeHeader();
      if ((localComposeHeader.parseHeader(paramString)) && (this.quotedArea == null)) {
        this.mComposeQuotedArea = this.quotedArea = ((ComposeQuotedArea)((ViewStub)findViewById(R.id.compose_activity_quoted_area_layout)).inflate());
        this.quotedArea.bindQuotedInfo(localComposeHeader, this.flaggedWatcher, this.mQuotedClickListener, this.attachStateHolder);
      }
    }

    /**
     * A negative draft mailbox id falls back to the account value before the move task starts.
     * With no account, nothing is moved, but the state is still set to 1004 and the activity
     * exits.
     */
    final void deleteDraft()
    {
      final RequestController controller = RequestController.getInstance(this);
      if (this.account != null)
      {
        if (this.draftMailboxId < 0L){
          this.draftMailboxId = this.account.getLastUpdateTime();
        }
        final BatchMoveTask task = new BatchMoveTask();
        task.addMessage(this.account.getAccountId(), this.draftMailboxId, this.draftId, null);
        task.execute(this, controller);
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "Try delete id : " + this.draftId);
        }
      }
      this.composeState = 1004;
      exitComposeActivity();
    }

    /**
     * The order matters: the view is detached, released and destroyed, then nulled, so that
     * initQuotedWebview builds a new one.
     */
    private void releaseWebView()
    {
      if (this.bodyEditText != null)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "release webiview");
        }
        this.bodyContainer.removeView(this.bodyEditText);
        this.bodyEditText.release();
        this.bodyEditText.destroy();
        this.bodyEditText = null;
      }
    }

    private void attachForwardedMessage(final Cursor paramCursor)
    {
      ensureAttachmentViews();
      // A compose holds at most 100 attachments; the limit is checked before any view is touched.
      if (this.attachmentCount + 1 > 100) {
        showNoticeDialog();
        return;
      }
      final View attachmentParent = findAttachmentParent(this.slideLayout);

      final View indicatorView = attachmentParent.findViewById(R.id.attachLayoutView);
      final Attachment attachment = new Attachment();
      attachment.indicatorView = indicatorView;
      // The cursor must supply the _subject, _messagesize, _mailboxId and _uid columns;
      // getColumnIndexOrThrow throws when one is missing.
      attachment.fileName = new String("Fwd: " + paramCursor.getString(paramCursor.getColumnIndexOrThrow("_subject")) + ".msg");
      attachment.mimeType = "message/rfc822";
      if (DebugFlags.debugLog) {
        Logger.debug("ComposeActivity", "MIME> " + attachment.mimeType);
      }
      attachment.accountId = this.accountId;
      attachment.partName = UUID.randomUUID().toString();
      attachment.fileSize = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("_messagesize"));
      // The message size is stored as both the file size and the actual size. The actual size is
      // added to lastSavedTime below, so that field accumulates the forwarded bytes.
      attachment.actualSize = attachment.fileSize;
      attachment.sizeText = Formatter.formatFileSize(this.appContext, attachment.fileSize);
      attachment.status = Attachment.AttachmentStatus.downloaded;
      attachment.defaultFlags = AttachmentType.MESSAGE;

      final long mailboxId = paramCursor.getLong(paramCursor.getColumnIndexOrThrow("_mailboxId"));
      final Mailbox mailbox = this.account.getMailboxById(mailboxId);
      // When the source mailbox is not found, nothing is attached and the count stays unchanged;
      // the only feedback is a debug log.
      if(mailbox != null){
        final String uid = paramCursor.getString(paramCursor.getColumnIndexOrThrow("_uid"));
        // The storage path has the form /<undecoded mailbox name>/;UID=<uid>/. For example,
        // mailbox INBOX with uid 42 gives "/INBOX/;UID=42/".
        attachment.storageType = new StringBuilder().append("/").append(mailbox.getUndecodeName()).append("/").append(";UID=").append(uid).append("/").toString();
        attachment.isReadOnly = true;

        bindAttachmentView(attachmentParent, attachment);
        ++this.attachmentCount;
        this.lastSavedTime += attachment.actualSize;
        this.attachmentsFull = true;
        setAttachSwitch(this.attachmentCount, this.attachmentsFull);
        attachmentParent.setTag(attachment);
        indicatorView.setTag(attachment);
        ((AttachmentSimpleListItem) indicatorView)
          .setAttachIndicatorIconImageSource(R.drawable.icon_category_other);
        indicatorView.setOnClickListener(this.attachClickListener);
        markChanged();
      }else{
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "mailbox is null");
        }
      }
    }

    /**
     * A null URI, a failed loader or a null event string all return silently. Write failures are
     * only logged as warnings.
     */
    private void attachCalendarEvent(final Uri vCalUri)
    {
      if (vCalUri != null)
      {
        final com.htc.lib1.HtcCalendarFramework.util.calendar.c.b_2 eventLoader = com.htc.lib1.HtcCalendarFramework.util.calendar.d.a(this).a(vCalUri);
        if (eventLoader != null){
          final String str = eventLoader.b();
          if (str != null)
          {
            final String title = eventLoader.a();
            // An empty or null title falls back to the name "unknown", so the file becomes
            // "unknown.vcs".
            String filename = "unknown";
            if ((title != null) && (!title.equals(""))){
              filename = title;
            }
            filename += ".vcs";
            try
            {
              final String vCalendarPath = saveVcardAsPart(str, filename);
              // The part name gets a random UUID prefix, so attaching the same event twice yields
              // distinct parts.
              addMedia(0L, "text/x-vcalendar", vCalendarPath, filename, UUID.randomUUID().toString() + filename, null, false, null, null, null, -1);
              setAttachSwitch(this.attachmentCount, this.attachmentsFull);
            }catch (final Exception localIOException){
              Logger.warn("ComposeActivity", "ioe>" + localIOException);
            }
          }
        }
      }
    }

    /**
     * Each recipient block is added only when it exists, so the manage-recipient screen may
     * receive any subset of the to, cc and bcc extras.
     */
    final Intent createRecipientIntent()
    {
      final Intent intent = new Intent();

      intent.setClass(this.appContext, ManageRecipientActivity.class);
      if (this.toBlock != null) {
        intent.putExtra("arg_to", this.toBlock.getComposeRecipientArea().getReceivers());
      }
      if (this.ccBlock != null) {
        intent.putExtra("arg_cc", this.ccBlock.getComposeRecipientArea().getReceivers());
      }
      if (this.bccBlock != null) {
        intent.putExtra("arg_bcc", this.bccBlock.getComposeRecipientArea().getReceivers());
      }
      return intent;
    }
    private DialogUtil.AppDialogFragment mHelper;
    private FrameLayout mContentView;
    MailActionBarExt mActionbar;
    private boolean mInsetActionMode;
    private int mMarginTop;
    private int mMarginBottom;
    private int mMarginLeft;
    private int mMarginRight;
    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mIconSize;
    private int mIconGap;
    boolean mIsDraftLoaded;
    private boolean mIsBodyLoaded;
    private boolean mIsSent;
    HtcAutoCompleteTextView mCc;
    HtcAutoCompleteTextView mBcc;
    HtcImageButton addBccButton;
    private Boolean mPendingScroll;
    private View mBccRow;
    int mScrollOffset;
    public boolean mIsDestroyed;
    boolean mRecipientsValidated;
    boolean mIsValidatingRecipients;
    private ActivityCallback mActivityCallback;
    private int mAttachmentSizeLimit;
    private int mAccountTypeCount;
    View mComposeView;
    private View.OnClickListener actionBarResizeClick;
    private AdapterView.OnItemClickListener mItemClickListener;
    private View.OnClickListener mToEditClick;
    private View.OnClickListener sendClick;
    private View.OnClickListener ccEditClick;
    private View.OnClickListener bccEditClick;
    private View.OnClickListener attachButtonListener;
    private View.OnClickListener moreClick;

    class RecipientInfo {
        String name;
        String address;
        long id;
        long contactId;
        long photoId;

        private RecipientInfo() {}
    }

    class AttachmentRequest {
        public Uri[] uris = null;
        public Intent intent = null;
        public boolean handled = false;

        private AttachmentRequest() {}
    }

    /**
     * compose footer bar, send/attach/more, it's for china project
     */
    private void initChinaFooterBar() {
        if (mFooterBar != null) {
            if (DebugFlags.verboseCharsetLog) {
                Logger.d("ComposeActivity", "initChinaFooterBar>");
            }
            mFooterBar.disableDivider();
            mFooterBar.setButtonCount(3);

            HtcFooterButton button1 = mFooterBar.getButton(0);
            HtcFooterButton button2 = mFooterBar.getButton(1);
            HtcFooterButton button3 = mFooterBar.getButton(2);
            button1.setText(R.string.compose_send_mail_text);
            button1.setImageResource(R.drawable.icon_btn_send_mail_light);
            button1.setOnClickListener(sendClick);
            button2.setText(R.string.compose_attach);
            button2.setImageResource(R.drawable.icon_btn_attachment_light);
            button2.setOnClickListener(attachButtonListener);
            button3.setText(R.string.more);
            button3.setImageResource(R.drawable.icon_btn_menu_light);
            button3.setOnClickListener(moreClick);
            addLayoutChangeListener(button3);
            mFooterBar.updateBackgroundStyle(mContext);
        }
    }

    /**
     * set compose footerbar for china or global
     */
    private void setupFooterBar() {
        if (DebugFlags.verboseCharsetLog) {
            Logger.d("ComposeActivity", "setupFooterBar>" + isCompactFooter);
        }
        if (mFooterBar == null) {
            mFooterBar = (MailFooterBar) findViewById(R.id.composeFooterBar);
        }
        if (DeviceUtils.isChinaRegion()) {
            // The buttons are created only once. Later calls change which buttons are visible.
            if (mFooterBar.getButtonCount() <= 0) {
                initChinaFooterBar();
            }
            if (mFooterBar != null) {
                HtcFooterButton button1 = mFooterBar.getButton(0);
                HtcFooterButton button2 = mFooterBar.getButton(1);
                HtcFooterButton button3 = mFooterBar.getButton(2);
                // In compact mode Send is hidden and More is shown. In full mode Send and Attach
                // are shown and More is hidden.
                if (isCompactFooter) {
                    button1.setVisibility(View.GONE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.VISIBLE);
                } else {
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.GONE);
                }
                mFooterBar.updateBackgroundStyle(mContext);
            }
        } else {
            // Outside China the compact layout hides the whole footer, and the full layout creates
            // its buttons the first time.
            if (isCompactFooter) {
                if (mFooterBar != null && mFooterBar.getVisibility() == View.VISIBLE) {
                    mFooterBar.setVisibility(View.GONE);
                }
            } else {
                if (mFooterBar.getButtonCount() <= 0) {
                    initFooterBar();
                }
                if (mFooterBar != null && mFooterBar.getVisibility() == View.GONE) {
                    mFooterBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Only the modes 0, 1 and 2 are accepted
    void setComposeMode(int mode) {
        // Any other mode value is ignored, and the previous mode is kept.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.mode = mode;
        }
    }

    private int getComposeMode() {
        return mode;
    }

    final void revalidateRecipients() {
        // These flags stay in the "validating" state until the validation calls report back. Any
        // earlier result is discarded.
        mIsValidatingRecipients = true;
        mRecipientsValidated = false;
        // One weak reference is shared by all three validations, so none of them keeps the
        // activity alive.
        WeakReference reference = new WeakReference<>(this);
        if (toBlock != null) {
            ComposeRecipientUtil.updateContactData(reference, toBlock, toBlock.getComposeRecipientArea().getReceivers(), accountHolder, false);
        }
        if (ccBlock != null) {
            ComposeRecipientUtil.updateContactData(reference, ccBlock, ccBlock.getComposeRecipientArea().getReceivers(), accountHolder, false);
        }
        if (bccBlock != null) {
            ComposeRecipientUtil.updateContactData(reference, bccBlock, bccBlock.getComposeRecipientArea().getReceivers(), accountHolder, false);
        }
    }

    /**
     * Field 0 is To, 1 is Cc and 2 is Bcc. Returns null for any other field, or when that block
     * has not been created yet.
     */
    ArrayList<ReceiverList> getReceiversForBlock(int field) {
        ArrayList<ReceiverList> list = null;
        switch (field) {
            case 0:
                if (toBlock != null) {
                    list = toBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            case 1:
                if (ccBlock != null) {
                    list = ccBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            case 2:
                if (bccBlock != null) {
                    list = bccBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            default:
                break;
        }
        return list;
    }

    private boolean setAccountId(long accountId) {
        long id = getIntent().getLongExtra("accountID", -1L);
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setAccountId>" + id + ", " + accountId);
        }
        // The notification is cleared for the account held before this call, because this.accountId is
        // only replaced further down.
        if (hasNotification) {
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "setAccountId> clear notification");
            }
            NewMailNotification.clearNotification(mContext, this.accountId);
        }
        // An explicit accountId wins unless it is -1 or Long.MAX_VALUE - 1; either of those falls
        // back to the "accountID" intent extra.
        if (accountId != -1L && accountId != 9223372036854775806L) {
            id = accountId;
        }
        // Neither -1 nor Long.MAX_VALUE names a real account, so both resolve to the provider's
        // default account.
        if (id == -1L || id == Long.MAX_VALUE) {
            id = MailProviderUtil.getDefaultAccountId(mContext);
        }
        boolean changed;
        // Returns false when the id is unchanged, so repeating a call with the same account posts
        // no second AccountChangedRunnable.
        if (id == this.accountId) {
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "setAccountId> accountId is the same as this.accountId");
            }
            changed = false;
        } else {
            Account account = AccountPool.AccountLookup.getAccountById(mContext, id);
            // An account with status 1, or one that cannot be found, is rejected and the current
            // account stays in place.
            if (account != null && account.getAccountStatus() != 1) {
                if (account.isExchange()) {
                    mAccountTypeCount = AccountPool.AccountLookup.getAccountCount(this, 4);
                }
                this.accountId = id;
                this.account = account;
                // The change is posted to the handler instead of handled here, so listeners run
                // after this.accountId and this.account both hold the new values.
                attachmentAdapter.post(new AccountChangedRunnable(this));
                changed = true;
            } else {
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity", "setAccountId> account is null or invalid.");
                }
                changed = false;
            }
        }
        return changed;
    }

    // Large bodies are stored compressed when compression succeeds
    private void putBodyText(ContentValues values, String text) {
        // The threshold is 409600 characters (400 * 1024). Text at or above it goes to
        // "_compressed_text", and text below it goes to "_text".
        if (text != null && text.length() >= 409600) {
            byte[] compressed = GzipUtil.gzipCompress(text);
            // When compression returns null the plain text is stored, so a large body is never
            // lost. A null text is stored under "_text".
            if (compressed != null) {
                values.put("_compressed_text", compressed);
            } else {
                values.put("_text", text);
            }
        } else {
            values.put("_text", text);
        }
    }

    private int getAttachmentSizeLimit(Context ctx) {
        int attachmentSizeLimit;
        if (null == ctx) {
            // Without a context the limit is 20 * 1024 * 1024 = 20971520 bytes, and nothing is
            // cached.
            attachmentSizeLimit = 20 * 1024 * 1024;
        } else {
            // Zero means not yet loaded. The device limit is read once and cached on the first
            // call that has a context.
            if (mAttachmentSizeLimit == 0) {
                mAttachmentSizeLimit = DeviceUtils.getMaxAttachmentSize(ctx);
            }
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "mAttachmentSizeLimit:" + mAttachmentSizeLimit);
            }
            attachmentSizeLimit = mAttachmentSizeLimit;
        }
        return attachmentSizeLimit;
    }

    /**
     * set compose recipient cc and bcc layout and listeners
     * 
     * @return return true if it will do ccbcc block inflate
     */
    private boolean initCcBccBlock(){
    	// The Cc/Bcc stub can be inflated only once, so a non-null row means both blocks already
    	// exist and nothing is done.
    	if (mBccRow != null){
    		return false;
    	}else{
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "initComposeRecipientCcBccBlock>");
        }
        mBccRow = ((ViewStub) findViewById(R.id.compose_recipient_cc_bcc_block)).inflate();
        ccBlock = (RecipientBlock) mBccRow.findViewById(R.id.recipient_block_cc);
        ccBlock.a(this, null, true, true);
        ccBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
        ComposeRecipientArea crCc = ccBlock.getComposeRecipientArea();
        // The tag records which field this area is; moveRecipient reads it back to find the source
        // field.
        crCc.setTag(Integer.valueOf(1));
        crCc.setShowAllPreviewLinesNum(1);
        mCc = ccField = setupRecipientInput(ccBlock);
        attachButton3 = ccBlock.getPickerButton();
        attachButton3.setOnClickListener(imageClick);
        attachButton3.setContentDescription(mContext.getString(R.string.compose_add_to_contact));
        crCc.a(mContext.getString(R.string.edit), true, ccEditClick);
        crCc.setComposeRecipientCallBack(mComposeRecipientCallback);
        bccBlock = (RecipientBlock) mBccRow.findViewById(R.id.recipient_block_bcc);
        bccBlock.a(this, null, true, true);
        bccBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
        ComposeRecipientArea crBcc = bccBlock.getComposeRecipientArea();
        crBcc.setTag(Integer.valueOf(2));
        crBcc.setShowAllPreviewLinesNum(1);
        mBcc = bccField = setupRecipientInput(bccBlock);
        addBccButton = bccBlock.getPickerButton();
        addBccButton.setOnClickListener(imageClick);
        addBccButton.setContentDescription(mContext.getString(R.string.compose_add_to_contact));
        crBcc.a(mContext.getString(R.string.edit), true, bccEditClick);
        crBcc.setComposeRecipientCallBack(mComposeRecipientCallback);
        return true;
       }
    }

    public void doImageEditing(String cachedImageContentUri, String cachedFilePath, Rect rect, int imageEditImageExtraDataCallbackId) {
        if (DebugFlags.debugLog) Logger.d("ComposeActivity", "doImageEditing>" + cachedFilePath + ", " + rect + ", " + imageEditImageExtraDataCallbackId);
        if (DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "doImageEditing> sensitive: " + cachedImageContentUri);
        
        this.cachedFilePath = cachedFilePath;
        attachTask = new AttachmentResolveTask(handlerRef, cachedImageContentUri, cachedFilePath, rect, imageEditImageExtraDataCallbackId);
        AddAttachmentsRunnable cb = new AddAttachmentsRunnable(this, 15);
        
        // When permission is still missing the task is not run here. The callback is passed to the
        // permission request for later use.
        if (!requestPermission(new WeakReference<Activity>(this), 
        		"android.permission.READ_EXTERNAL_STORAGE", 
        		3, 
        		cb))
        {
        	if(DebugFlags.debugLog) Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
           	return;
        }

        attachTask.execute(new Void[0]);
    }
   
	private void insertImageUri(final String uri) {
		// This flag records whether the image is edited inline, using the same condition
		// resizeImage uses to choose the overlay path.
		inlineEditing = canSaveDraft() || !hasContent() && hasUnsavedChanges();
        launchDrawing(Uri.parse(uri), 31);
    }
    
    private void pickImage() {
		inlineEditing = canSaveDraft() || !hasContent() && hasUnsavedChanges();
        launchAlbumPicker(false, "image/*", 32);
    }

    private void viewImage(final String path) {
        final Uri uri = Uri.fromFile(new File(path));
        if (DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "viewImageEvent>" + path + ", " + uri);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/");
        intent.putExtra("viewSingleImage", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchActivityForResult(intent, 33);
    }
    
    void insertPendingImage(final String contentPath, final String path, final Rect srcRect) {
        if(contentPath == null || srcRect == null) return;
        if(DebugFlags.debugLog) Logger.d("ComposeActivity", "resizeImageEvent>" + path + ", " + srcRect);
        if(DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "resizeImageEvent> path: " + contentPath);
        
        if (resizeView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.resizeViewStub);
            resizeView = (ComposeResizeView) viewStub.inflate();
            resizeView.setOnResizeListener(new ResizeListener());
        }
        
        // One path shows the image overlay in the body editor. The other binds the resize view
        // over the plain text body and grows the container by one body text height so the overlay
        // has space.
        if (canSaveDraft() || !hasContent() && hasUnsavedChanges()) {
            bodyEditor.setSpellCheck(false);
            bodyEditor.showImageOverlay(resizeView, contentPath, path, srcRect);
            inlineEditing = true;
        } 
        else {
            // Taking focus away from the text body keeps typing from reaching it while the resize
            // view is shown.
            bodyEditText.setFocusable(false);
        	bodyContainer.setMinimumHeight(bodyContainer.getBottom()+ComposeUtil.getBodyTextHeight(mContext));
            resizeView.bindResizeView(srcRect, bodyEditText, scrollView, bodyContainer, path, contentPath);
            inlineEditing = false;
        }
        resizeView.setVisibility(View.VISIBLE);
        isSaveEnabled = true;

        if (mActionbar != null) {
            // The action bar is rebuilt into resize mode. The back listener returns from the
            // resize view.
            mActionbar.actionBarView.removeAllViews();
            mActionbar.initAnimations();
            mActionbar.setPrimaryText(R.string.action_bar_resize_image);
            mActionbar.setSecondaryText(R.string.action_bar_resize_image_hint);
            mActionbar.setBackUpListener(actionBarResizeClick);
            invalidateOptionsMenu();
        }
    }
    
    void updateResizeView(boolean isSave){
        // Dismissal happens only while the resize view is on screen; when it was never inflated
        // this call does nothing.
        if (resizeView != null && resizeView.isShown()) {
            resizeView.dismiss(isSave);
        }
    }

    public void setInsetActionMode(boolean insetMode) {
        this.mInsetActionMode = insetMode;
        if (overlapLayout != null) {
            overlapLayout.setInsetActionMode(insetMode);
            overlapLayout.refreshLayout();
        }
        showStyleBar();
    }
    
	final boolean canSaveDraft() {
		return isComposerEmpty() && bodyEditor.isReadOnly();
	}
    
    final boolean hasContent()
    {
        return bodyEditText != null && bodyEditText.getVisibility() == View.VISIBLE && bodyEditText.hasFocus();
    }

    private int getActionBarHeight() {
        // Returns 0 while the action bar or its view does not exist.
        return mActionbar != null && mActionbar.actionBarView != null?mActionbar.actionBarView.getHeight():0;
    }

    final void flushPendingLayout() {
        // Set where the body container was grown (setBodyFocus, resizeImageEvent).
        if (isSaveEnabled && bodyEditor != null) {
            bodyEditor.setScrollY(ComposeUtil.getBodyTextHeight(mContext));
            // The flag is cleared so that the deferred scroll runs only once.
            isSaveEnabled = false;
        }
    }

    private void toggleSaveService(boolean save) {
        Intent intent = new Intent(this, ComposeSaveAlertWindowService.class);
        // The callback is passed to the service, which can then call back into this activity.
        intent.putExtra("compose_activity_callback", mActivityCallback);
        if (save) {
            mContext.startService(intent);
        } else {
            mContext.stopService(intent);
        }
    }

    private void showRecipientMenu(final WeakReference<ComposeActivity> ref, final WeakReference<ComposeRecipientArea> recipientArea, final ReceiverList receiver) {
        ComposeActivity activity = ref.get();
        // The dialog is not shown once the activity is finishing or destroyed, because a fragment
        // transaction then could fail.
        if (activity == null || activity.isFinishing() || activity.mIsDestroyed) {
            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "showRecipientMenu return finish>");
            return;
        }

        if (receiver != null) {
            dialogClickListener = new RecipientActionListener(this, receiver, recipientArea, ref, activity);
            CharSequence[] items = ComposeRecipientUtil.getRecipientMenuOptions(ref, recipientArea, receiver);
            Bundle arguments = new Bundle();
            arguments.putParcelable("recipientMenuReceiver", receiver);
            arguments.putCharSequenceArray("recipientMenuOptions", items);
            // The receiver and its menu items travel in the arguments bundle so the dialog
            // fragment can rebuild them on its own.
            mHelper = DialogUtil.showDialogFragment(getFragmentManager(), 1059, arguments, dialogListener);
        }
    }

    void moveRecipient(final WeakReference<ComposeActivity> ref, final WeakReference<ComposeRecipientArea> recipientArea, final int option, final ReceiverList receiver) {
        if (receiver != null){
            ComposeRecipientArea mRecipientArea = recipientArea.get();
            if (mRecipientArea != null) {
                // tags: 0 = To, 1 = Cc, 2 = Bcc; options: 0 and 1 pick one of the other two fields
                int mDirection = (Integer) mRecipientArea.getTag();
                // Unknown tags or options are only logged. The recipient stays where it is.
                if(mDirection!=0&&mDirection!=1&&mDirection!=2){
                    if (DebugFlags.debugLog){
                        Logger.d("ComposeActivity", "mRecipientArea not existed");
                    }
                } else if (option!=0 && option!=1){
                    if (DebugFlags.debugLog) {
                        Logger.d("ComposeActivity", "moveRecipent option not existed");
                    }
                } else {
                    int mOpDirection = -1;
                    // moving out of To may need the Cc/Bcc rows to be shown first
                    boolean needOpencc = mDirection==0;
                    // Map of (source, option) to target: To goes to Cc with 0 and Bcc with 1; Cc
                    // goes to To with 0 and Bcc with 1; Bcc goes to To with 0 and Cc with 1.
                    switch (mDirection) {
                        case 0:
                            if (option==1) {
                                mOpDirection=2;
                            } else if (option==0) {
                                mOpDirection=1;
                            }
                            break;
                        case 1:
                            if (option==0){
                                mOpDirection=0;
                            } 
                            if (option==1){
                                mOpDirection=2;
                            }
                            break;
                        case 2:
                            if (option==0){
                                mOpDirection=0;
                            } 
                            if (option==1){
                                mOpDirection=1;
                            }
                            break;
                        default:
                            break;
                    }

                    if (mOpDirection>=0) {
                        ComposeActivity activity = ref.get();
                        if (activity == null || activity.isFinishing() || activity.mIsDestroyed) {
                            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "moveRecipientEvent return finish>");
                            return;
                        }
                        // The Cc/Bcc rows have to exist before the move, because ccBlock and
                        // bccBlock are dereferenced below.
                        if(needOpencc && !isCcVisible){
                            toggleCcVisibility();
                        }
                        // The recipient is removed from its old field before it is added to the
                        // new one, so it never sits in two fields at once.
                        ComposeRecipientUtil.removeRecipient(recipientArea, receiver, false);
                        switch (mOpDirection) {
                            case 0:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(toBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            case 1:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            case 2:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private void initStyleBar(){
        if (mStyleBar == null) {
            mStyleBar = (ComposeStyleBar)((ViewStub) findViewById(R.id.compose_activity_style_bar_in_top)).inflate();
            mStyleBar.initialize(true, new StyleBarListener());
        }
    }

    private void initDummyView(){
        if (mDummyView == null) {
            mDummyView = ((ViewStub) findViewById(R.id.compose_activity_dummy_view)).inflate();
            // The height is fixed to the tab bar height when the view is first inflated.
            mDummyView.getLayoutParams().height = ListItemUtil.getFixedTabBarHeight(mContext);
        }
    }

    public FrameLayout getFullScreenWebView(){
        if (mContentView == null) {
            mContentView = (FrameLayout) ((ViewStub) findViewById(R.id.fullScreenWebView)).inflate();
        }
        return mContentView;
    }

    private void showStyleBar(){
        if (mInsetActionMode) {
            initStyleBar();
            if (mStyleBar != null) {
                mStyleBar.setVisibility(true);
            }
            initDummyView();
            if (mDummyView != null) {
                // The dummy view, with the height of a fixed tab bar, is shown only with a compact
                // footer.
                if (isCompactFooter) {
                    mDummyView.setVisibility(View.VISIBLE);
                } else {
                    mDummyView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mStyleBar != null) {
                mStyleBar.setVisibility(false);
            }
            if (mDummyView != null) {
                mDummyView.setVisibility(View.GONE);
            }
        }
    }

    public void setCurrentTab(int mode) {
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setStyleBarMenuMode> mode: " + mode);
        }
        if (isFinishing() || mIsDestroyed) {
            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "setStyleBarMenuMode> ComposeActivity is finishing.");
            return;
        }

        // Mode 2 is forced whenever neither canSaveDraft nor hasContent holds, whatever mode was
        // asked for.
        if (!canSaveDraft() && !hasContent()) {
            mode = 2;
        }

        if (mStyleBar != null) {
            mStyleBar.setStyleBarMenuMode(mode);
        }
    }
    
    public void setComposeEnabled(boolean enable) {
        mComposeEnabled = enable;
    }
    
    public boolean hasUnsavedChanges() {
        return mComposeEnabled;
    }
    
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}
    private ToastUtil mToast;
    private HtcRimButton mSend_icon;
    private HtcRimButton mActionButton;
    private int mGPSIndex;
    private int dummyHeight;
    private boolean mInitFlag;
    private boolean mAutoSwitch;
    HtcAutoCompleteTextView mBCCEditText;
    HtcImageButton mAttachmentMore;
    private Boolean mSave;
    boolean mCcVisible;
    private ComposeQuotedArea mComposeQuotedArea;
    int mSelectionActionMode;
    boolean mInitailized;

    class ContactEntry {
        String displayName;
        String address;
        long contactId;
        long dataId;
        long rawContactId;

        private ContactEntry() {}
    }

    // Re-runs an action that was waiting for a permission grant
    static class AddAttachmentsRunnable extends PermissionUtils.ActionRunnable {
        private Intent mData;
        private Uri[] mUris;
        private boolean mForceOneAtATime;
        private int mDialogId;
        private int mAction = -1;
        private WeakReference<ComposeActivity> mActivityRef;

        public AddAttachmentsRunnable(ComposeActivity activity, int action) {
            mActivityRef = new WeakReference<ComposeActivity>(activity);
            mAction = action;
        }

        /**
         * Only action 11 reads these values; set them before run() or it receives nulls and
         * defaults.
         */
        public void setParams(Intent data, Uri[] uris, boolean forceOneAtATime,
                int dialogId) {
            mData = data;
            mUris = uris;
            mForceOneAtATime = forceOneAtATime;
            mDialogId = dialogId;
        }

        @Override
        public void run() {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "ActionAddMultipleAttachmentsRunnable starts");
            }
            if (mActivityRef == null) {
                 if (DebugFlags.debugLog) {
                     Logger.debug("ComposeActivity", "mWeakActivity is null");
                 }
                 return;
            }

            ComposeActivity activity = mActivityRef.get();
            // The activity is held weakly, so it may be gone or closing by the time permission is
            // granted; in that case the action is dropped.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                 if (DebugFlags.debugLog) {
                     Logger.debug("ComposeActivity", "target is null");
                 }
                 return;
            }

            // Action codes: 11 adds attachments with the stored parameters, 12 runs the attachment
            // action, 13 sends, 14 shows dialog 1029, 15 starts the attach task. -1 and unknown
            // codes do nothing.
            switch (mAction) {
                case -1: {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ComposeActivity", "ActionPendingPermissionRunnable> action default");
                    }
                    break;
                }
                case 11: {
                    activity.doAddMultipleAttachments(mData, mUris, mForceOneAtATime, mDialogId);
                    break;
                }
                case 12: {
                    activity.handleAttachmentAction();
                    break;
                }
                case 13: {
                    activity.sendMail(true, true);
                    break;
                }
                case 14: {
                    DialogUtil.showDialogFragment(activity.getFragmentManager(), 1029, null, activity.dialogListener);
                    break;
                }
                case 15: {
                    // An AsyncTask can execute only once, so running this action twice on the same
                    // attachTask throws.
                    activity.attachTask.execute(new Void[0]);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Exposes compose views to helpers. The getter names do not match the fields they return, for
     * example getToView returns the subject field, so callers must go by the field returned.
     */
    public class ViewAccessor {

        public ComposeEditorListener getComposeEditor() {
            return bodyEditor;
        }

        public View getToView() {
            return subjectText;
        }

        public View getAttachSwitchView() {
            return attachSwitch;
        }

        public View getSubjectView() {
            return mMeetingLocation;
        }

        public View getBodyView() {
            return bodyEditText;
        }

        public View getQuotedFromView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedFrom();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedFromView: mComposeQuotedArea == null");
            }
            return view;
        }

        public View getQuotedSubjectView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedSubject();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedSubjectView: mComposeQuotedArea == null");
            }
            return view;
        }

        public View getQuotedDateView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedDate();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedFromView: mComposeQuotedArea == null");
            }
            return view;
        }

    }

    /**
     * Reads the contact row returned by the contact picker off the main thread and adds its
     * address as a recipient. A progress dialog is scheduled after 300 ms so fast lookups do not
     * flash it.
     */
    private class GoogleContactPickerTask extends AsyncTask<Void, Void, Void>{
        String mDisplayName, mAddress, mLabel;
        long mContactId = -1;
        Uri mDataUri;
        private WeakReference<Handler> mHandlerRef;
        private WeakReference<ComposeActivity> mActivityRef;

        public GoogleContactPickerTask(Uri data, final WeakReference<Handler> weakHandler, ComposeActivity activity) {
            mDataUri = data;
            mHandlerRef = weakHandler;
            mActivityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "GoogleContactPickerTask> onPreExecute");
            }
            ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                hanlder.showProgressDialogDelayed(300);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "GoogleContactPickerTask> doInBackground");
            }
            if (mDataUri != null) {
                Cursor contactCursor = null;
                try {
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    contactCursor = cr.query(mDataUri,
                            null,
                            null,
                            null,
                            null);
                    // Only the first row of the picked data URI is read; an empty cursor leaves
                    // mContactId at -1, and onPostExecute then adds no recipient.
                    if (contactCursor.moveToFirst()) {
                        mContactId = contactCursor.getLong(contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));

                        mDisplayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        mAddress = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        mLabel = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        if (DebugFlags.verboseCharsetLog) {
                            Logger.debug("ComposeActivity", "GoogleContactPickerTask>" + mContactId + "," + mDisplayName + "," + mAddress + "," + mLabel);
                        }
                    }
                } finally {
                    // The cursor is closed even if a column lookup throws, so a failed read does
                    // not leak it.
                    if (contactCursor != null && !contactCursor.isClosed()) {
                        contactCursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "GoogleContactPickerTask> onPostExecute");
            }
            // Everything here depends on the handler; if it has been collected, the picked address
            // is dropped along with the dialog dismissal.
            final ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                 hanlder.dismissProgressDialog();
                 final ComposeActivity activity = mActivityRef.get();
                 // The progress dialog is dismissed before this check, so it closes even when the
                 // activity has gone away.
                 if (activity == null || activity.isFinishing() || activity.cancelled) {
                      if (DebugFlags.debugLog) {
                           Logger.debug("ComposeActivity", "GoogleContactPickerTask> ComposeActivity is null or finishing");
                      }
                      return;
                 }
                 if (mContactId != -1) {
                      int composeMode;
                      // A pending cursor position, when set, is used as the compose mode once and
                      // then cleared to -1, so later picks fall back to getComposeMode().
                      if (activity.mPendingCursorPosition > -1) {
                          composeMode = activity.mPendingCursorPosition;
                          activity.mPendingCursorPosition = -1; // reset
                      } else {
                          composeMode = activity.getComposeMode();
                      }
                      activity.setReceiverAddresses(mAddress, false, false, composeMode, null);

                      activity.markChanged();
                 }
            }
        }

        @Override
        protected void onCancelled() {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "GoogleContactPickerTask> onCancelled");
            }
            ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                 hanlder.dismissProgressDialog();
            }
        }

    }

    /**
     * Resolves a recipient address to its contact ids on a background thread, writes them into the
     * receiver, then opens the recipient menu. Only the first matching email row is used.
     */
    class ContactLookupTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<ComposeActivity> mActivityRef;
        private WeakReference<ComposeRecipientArea> mAreaRef;
        private ReceiverList mReceiver;

        public ContactLookupTask(WeakReference<ComposeActivity> activityRef,
                WeakReference<ComposeRecipientArea> areaRef, ReceiverList receiver) {
            mActivityRef = activityRef;
            mAreaRef = areaRef;
            mReceiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... param) {
            // The activity is checked before touching the content resolver; a finished or
            // cancelled compose skips both queries and leaves the receiver unchanged.
            final ComposeActivity activity = mActivityRef.get();
            if (activity == null || activity.isFinishing() || activity.cancelled) {
                return null;
            }

            if (mReceiver == null) {
                return null;
            }

            Cursor contactCursor = null;
            Cursor rawContactCursor = null;
            boolean isNonUploadingAccount = true;
            int contactId = -1;
            int aggregationId = -1;
            int aggregationType = -1;

            try {
                contactCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    CONTACT_PROJECTION,
                    ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                    new String[] {mReceiver.e}, null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    String contactIdString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
                    String aggregationIdString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    String aggregationTypeString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE));

                    // contactId and aggregationId are parsed before the type, so a bad type string
                    // still leaves both ids set, while a bad id string leaves the later values at
                    // -1.
                    try {
                        contactId = Integer.parseInt(contactIdString);
                        aggregationId = Integer.parseInt(aggregationIdString);

                        // The `!= ""` test compares references, not contents, so an empty type
                        // string still reaches parseInt; the NumberFormatException handler then
                        // resets aggregationType to -1. A null type skips the parse and leaves
                        // aggregationType at -1.
                        if (aggregationTypeString != "" && aggregationTypeString != null)
                            aggregationType = Integer.parseInt(aggregationTypeString);
                    } catch (NumberFormatException exp) {
                        aggregationType = -1;
                        Logger.debug("ComposeActivity", "NumberFormatException occurs in getContactId()");
                    }
                }

                ArrayList<String> nonUploadingAccountList = SyncAdapterAccounts.getNonUploadingAccountTypes();

                // When no email row matched, aggregationId is still -1, so this query asks for
                // contact id "-1" and the loop finds no rows.
                String[] selectionArgs = new String[] {Integer.toString(aggregationId)};
                String[] projection = new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE};

                rawContactCursor = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, ContactsContract.RawContacts.CONTACT_ID + " = ?", selectionArgs, null);

                if (rawContactCursor != null) {
                    while (rawContactCursor.moveToNext()) {
                        String accountType = rawContactCursor.getString(0);

                        // The flag starts true and turns false as soon as any raw contact of the
                        // aggregate belongs to a listed account type; the loop stops at the first
                        // match.
                        if (nonUploadingAccountList.contains(accountType)){
                            isNonUploadingAccount = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugFlags.debugLog) Logger.warn("ComposeActivity","showRecipientDialogTask.doInBackground() Exception: " + e.getMessage());
                isNonUploadingAccount = true;
            } finally {
                if (contactCursor != null) contactCursor.close();
                if (rawContactCursor != null) rawContactCursor.close();
            }

            // Both ids must be non-negative for the lookup to count; otherwise the receiver is
            // reset to -1 ids and flagged true, the same state used when no matching contact row
            // exists.
            if (aggregationId >= 0 && contactId >= 0) {
                mReceiver.b = aggregationId;
                mReceiver.c = contactId;
                mReceiver.d = aggregationType;
                mReceiver.j = isNonUploadingAccount;
            } else {
                mReceiver.b = -1;
                mReceiver.c = -1;
                mReceiver.d = -1;
                mReceiver.j = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The menu is only shown while the activity is alive and not cancelled, because the
            // lookup ran off the main thread and the screen may have closed meanwhile.
            final ComposeActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.cancelled) {
                ComposeActivity.this.showRecipientMenu(mActivityRef, mAreaRef, mReceiver);
            }
        }
    }

    private class StyleBarListener implements ComposeStyleBar.StyleBarListener {
        @Override
        public void onFontSizeChanged(int sizeId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onFontSizeClick> " + sizeId);
            }
            // Size ids outside 0 to 3 leave selActionId at -1, which is still passed to the
            // editor.
            int selActionId = -1;
            switch (sizeId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_LARGEST.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_LARGE.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_MEDIUM.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_SMALL.getId();
                    break;
                default:
                    break;
            }
            // When a draft can be saved the id goes to the editor listener, which handles every
            // formatting action through setFontSize; otherwise it is applied directly to the body
            // only if there is content.
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onTextColorChanged(int colorId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onFontColorClick> " + colorId);
            }
            int selActionId = -1;
            switch (colorId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_RED.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_GREEN.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_BLUE.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_YELLOW.getId();
                    break;
                case 4:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_BLACK.getId();
                    break;
                case 5:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_GRAY.getId();
                    break;
                case 6:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_WHITE.getId();
                    break;
                default:
                    break;
            }
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onFontSizeClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_BOLD.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onTextColorClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_UNDERLINE.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onFontStyleClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_ITALIC.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onAlignmentClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_LEFT.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onHighlightColorClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_JUSTIFY.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onPopupDismissed() {
        }

        public void onAlignRightClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_RIGHT.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onFontStyleChanged(int colorId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onHighlightColorClick> " + colorId);
            }
            int selActionId = -1;
            switch (colorId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_RED.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_GREEN.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_BLUE.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_YELLOW.getId();
                    break;
                case 4:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_NONE.getId();
                    break;
                default:
                    break;
            }
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onResizeImageClicked() {
            // Image resize is refused in multi-window mode with a toast, and no formatting is
            // applied.
            if (((Activity) mContext).isInMultiWindowMode()) {
                mToast.showToast(getText(R.string.split_screen_not_work_msg), 0);
            } else {
                final int selActionId = SelActionModeCallback.ActionItem.IMAGE_RESIZE.getId();
                if (canSaveDraft()) {
                    bodyEditor.setFontSize(selActionId);
                } else if (hasContent()) {
                    bodyEditText.applyFormatting(selActionId);
                }
            }
        }

        @Override
        public void onRedrawImageClicked() {
            final int selActionId = SelActionModeCallback.ActionItem.IMAGE_DRAW.getId();
            if (canSaveDraft()) {
                bodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                bodyEditText.applyFormatting(selActionId);
            }
        }
    }

    private class ResizeListener implements ComposeResizeView.OnResizeListener {
        @Override
        public void onResize(boolean changed) {
            // Only a real size change marks the draft changed and adjusts the smart command; the
            // rest runs on every resize callback.
            if (changed) {
                markChanged();
                hasAppendedText = true;
                attachmentHolder.adjustSmartCommand();
            }
            hasPendingSave = false;
            initAccountAndActionBar();
            showStyleBar();
            invalidateOptionsMenu();
            if (overlapLayout != null)
                overlapLayout.refreshLayout();
            // Inline editing scrolls the editor to the body text height; otherwise the body view
            // takes focus and its container's minimum height is reset to 0.
            if (inlineEditing) {
                bodyEditor.setComposeMode(true);
                bodyEditor.isDirty();
                bodyEditor.setScrollY(ComposeUtil.getBodyTextHeight(mContext));
            } else {
                bodyEditText.setFocusableInTouchMode(true);
                bodyEditText.requestFocus();
                bodyContainer.setMinimumHeight(0);
            }

            // The static caches are cleared after each resize so a later resize does not reuse
            // stale path, URL or bounds values.
            cachedFilePath = null;
            cachedUrl = null;
            mPendingBounds = null;
        }
    }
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
                    if( relInfo != null && relInfo.getFilePath() != null) {
                        long relInfoId = relInfo.getPartId();
                        if( id == relInfoId) {
                            inline = true;
                            sourceUri = relInfo.getUri();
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

	/**
	 * Resolves each picked image URI to a file path, rotates it upright per EXIF, and scales its
	 * display size to fit the compose body. Results are appended to names, widths and heights at
	 * the same index, so the three lists always stay parallel.
	 */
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
		protected Void doInBackground(Void... args) {
			if (DebugFlags.debugLog)
				Logger.log("ComposeActivity", "InsertImageTask> doInBackground");
			Cursor cursor = null;
			InputStream stream = null;
			String mPath = null;
			if (uris == null || uris.size() == 0) {
				return null;
			}
			try {
				int size = uris.size();
				for (int i = 0; i < size; i++) {
					Uri src = uris.get(i);
					if (src == null) {
						continue;
					}
					if (src != null && src.toString().startsWith("file://")) {
						mPath = Uri.decode(src.toString().substring(7));
					} else if (src != null && src.toString().startsWith("content://")) {
						mPath = null;
						// try to get the temp file path
						cursor = getContentResolver().query(src, null, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								// The "_data" column holds the backing file path when the provider
								// exposes one; getColumnIndex returns -1 when it does not.
								final int contentIdx = cursor.getColumnIndex("_data");
								if (contentIdx != -1) {
									mPath = cursor.getString(contentIdx);
								}
							}
						}
						// With no usable path from the provider, the content is copied into a new
						// attachment file so EXIF and later insertion have a real path.
						if (mPath == null) {
							// create a new attachment
							mPath = createNewAttachment(src.toString(), src.getLastPathSegment());
						}
					} else {
						if(DebugFlags.errorLog){
							Logger.log("ComposeActivity", "InsertImageTask: parsing file path error, src ="+src);
						}
						// Only file and content URIs are handled; any other scheme is logged and
						// skipped.
						continue;
					}
					stream = getContentResolver().openInputStream(src);
					if (stream == null) {
						if(DebugFlags.errorLog){
							Logger.log("ComposeActivity", "InsertImageTask: get null input, src = "+src);
						}
						// A missing stream ends the whole batch, not just this URI; entries
						// already added for earlier URIs stay in the lists.
						return null;
					}
					Bitmap bmp = BitmapFactory.decodeStream(stream, null, null);
					if (bmp == null) {
						if(DebugFlags.errorLog){
							Logger.log("ComposeActivity", "InsertImageTask: get null bmp, src = "+src);
						}
						// A stream that does not decode as a bitmap also ends the whole batch.
						return null;
					}
					// check exif orientation
					int rotate = ImageUtils.getExifRotation(mPath);
					// A rotated copy is written to a temp file and mPath is switched to it, so the
					// inserted image shows upright without relying on the EXIF tag.
					if (rotate > 0) {
						String fname = DeviceUtils.buildFileName(account.getEnableSdSave(), Uri.parse(mPath)
								.getLastPathSegment(), appContext, AttachmentType.TEMP, accountId);
						String dstFilePath = StorageControl.getStoragePath(appContext, account.getEnableSdSave(),
								null, fname, AttachmentType.TEMP, accountId);
						if (dstFilePath == null) {
							if (DebugFlags.debugLog)
								Logger.log("ComposeActivity", "InsertImageTask: dstFilePath == null");
							// Without a temp destination this image is skipped and nothing is
							// added for it, so later images still line up in the parallel lists.
							continue;
						}
						bmp = ImageUtils.rotateBitmap(bmp, rotate);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFilePath));
						try {
							// JPEG quality 90 is used for the rotated copy, whatever the source
							// format was.
							bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
							bos.flush();
						} catch (Exception e) {
							if (DebugFlags.debugLog){
								Logger.log("ComposeActivity", "InsertImageTask: save rotate image error!");
							}
							e.printStackTrace();
						} finally {
							CharsetUtil.closeStream(bos, DebugFlags.debugLog, "ComposeActivity", "close stream catch io exception");
						}
						mPath = dstFilePath;
					}
					if (mPath != null) {
						int mHeight = bmp.getHeight(), mWidth = bmp.getWidth();
						int maxWidth = ComposeUtil.getBodyWidth(appContext);
						int maxHeight = ComposeUtil.getInsertImageHeight(appContext, getActionBarHeight());
						if (DebugFlags.debugLog)
							Log.i("ComposeActivity", "mPath" + mPath + ", mHeight: " + mHeight + ", mWidth: " + mWidth
									+ ", limitHeight:" + maxHeight + ", limitWidth:" + maxWidth);
						// Width is clamped first and height second, keeping the aspect ratio. For
						// example, 2000x1500 with maxWidth 1000 gives ratio 0.5 and 1000x750; with
						// maxHeight 600, the second step gives ratio 0.8 and 800x600. A limit of
						// zero or less disables that step.
						if (maxWidth > 0 && mWidth > maxWidth) {
							float ratio = (float) maxWidth / (float) mWidth;
							mHeight = (int) ((float) mHeight * ratio);
							mWidth = maxWidth;
							if (DebugFlags.debugLog)
								Log.i("ComposeActivity", "based on min width to resize: height = " + mHeight + ", width = "
										+ mWidth + ", ratio = " + ratio);
						}
						if (maxHeight > 0 && mHeight > maxHeight) {
							float ratio = (float) maxHeight / (float) mHeight;
							mWidth = (int) ((float) mWidth * ratio);
							mHeight = maxHeight;
							if (DebugFlags.debugLog)
								Log.i("ComposeActivity", "based on min height to resize: height = " + mHeight + ", width = "
										+ mWidth + ", ratio = " + ratio);
						}
						// Only entries with a resolved path are added, so every name has a
						// matching width and height.
						names.add(mPath);
						widths.add(mWidth);
						heights.add(mHeight);
					}
				}
			} catch (FileNotFoundException e) {
				Logger.log("ComposeActivity", "InsertImageTask> file not found exception");
				e.printStackTrace();
			} catch (Exception e) {
				Logger.log("ComposeActivity", "InsertImageTask> unexpected exception");
				e.printStackTrace();
			} finally {
			    if (cursor != null) {
                    closeCursor(cursor);
                }
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						Logger.log("ComposeActivity", "InsertImageTask> io exception when close InputStream");
						e.printStackTrace();
					} catch (Exception e) {
						Logger.log("ComposeActivity", "InsertImageTask> unexpected exception when close InputStream");
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> onPostExecute");
			// The handler is held weakly so a pending task does not keep it alive. If it has been
			// collected, the results are dropped silently.
			if (handlerRef != null) {
				//get the handler from async task
				ComposeHandler handler = (ComposeHandler) handlerRef.get();
				if (handler == null) {
					if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> handler is null");
				} else {
					// null or 0
					if (names == null || names.size() == 0) {
						if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> return path is null");
					} else {
						int count = names.size();
						for (int i = 0; i < count; i++) {
							String name = names.get(i);
							int height = heights.get(i);
							int width = widths.get(i);

							// Only entries with a name and positive dimensions are posted. Others
							// are logged and skipped, and later entries are still handled.
							if (name != null
									&& height > 0
									&& width > 0) {
								// Post deliver InsertImage job
								handler.postInsertImage(name, height, width);
							} else {
								if (DebugFlags.debugLog) {
									Logger.debug("ComposeActivity", "InsertImageTask> insert image fail."+ name + ", " + height + ", " + width);
								}
							}
						}
					}
				}
			}
		}
    }

	private InsertImageTask insertImageTask = null;
	private int requestCode;
	HtcAutoCompleteTextView autoCompleteText;
	int layoutState;

	private class LoadAccountListTask extends AsyncTask<Boolean, Void, MatrixCursor> {

		private WeakReference<Handler> handlerRef;

		public LoadAccountListTask(WeakReference<Handler> handlerRef) {
			this.handlerRef = handlerRef;
		}

		@Override
		protected MatrixCursor doInBackground(Boolean... params) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask> doInBackground");
			// params[0] must be supplied; an empty call throws. It is unboxed, so a null value
			// throws too.
			boolean isOutgoing = params[0];
			return com.htc.android.mail.util.AccountListCursorUtil.getAccountListCursorWithoutFolder(getApplicationContext(),
					false, isOutgoing, false, false);
		}

		@Override
		protected void onPostExecute(MatrixCursor cur) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask> onPostExecute");
			if (handlerRef != null) {
				ComposeHandler handler = (ComposeHandler) (handlerRef.get());
				// The cursor is posted only while the handler is still reachable. Otherwise it is
				// not handed on.
				if (handler != null) {
					handler.postAccountList(cur);
				}
			}
		}

		@Override
		protected void onCancelled(MatrixCursor cur) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask,onCancelled");
		}

	}

	private class ContactPickerTask extends AsyncTask<Void, Integer, Integer> {
		private com.htc.lib1.cc.app.HtcProgressDialog pendingDialog = null;
		private WeakReference<Handler> handlerRef = null;
		private int resultEmpty = 0, resultReady = 1;
		private ArrayList<Integer> contactIds;
		private ArrayList<String> names = null;
		private ArrayList<String> addresses = null;
		private String receivers = "";
		private ArrayList<Long> photoIds = null;
		private ArrayList<Bundle> bundles = null;

		private ArrayList<String> queriedNames = null;
		private ArrayList<String> queriedAddresses = null;
		private ArrayList<Long> queriedPhotoIds = null;

		public ContactPickerTask(Handler handler, ArrayList<Integer> contactIds, ArrayList<String> names, ArrayList<String> addresses, ArrayList<Long> photoIds, ArrayList<Bundle> bundles) {
			this.handlerRef = new WeakReference<Handler>(handler);
			this.contactIds = contactIds;
			this.names = names;
			this.addresses = addresses;
			this.photoIds = photoIds;
			this.bundles = bundles;
		}

		@Override
		protected void onPreExecute() {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onPreExecute");
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				// The progress dialog is requested with a 300 ms delay. onPostExecute always
				// dismisses it, including on an empty result.
				handler.showProgressDialogDelayed(300);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> doInBackground");
			// A null contactIds skips every source, bundles and names included, and yields
			// resultEmpty.
			if (contactIds != null) {
				int count = contactIds.size();
				if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask contact count>" + count);

				queriedNames = new ArrayList<String>();
				queriedAddresses = new ArrayList<String>();
				queriedPhotoIds = new ArrayList<Long>();
				queryContactDetails(count);

				// Receivers are built in a fixed order: bundle entries, then queried contacts,
				// then external names. photoIds gets one entry per receiver in that same order, so
				// the two stay index-matched. This appends to the photoIds list passed in, which
				// must therefore be non-null and mutable whenever any receiver is added.
				if (bundles != null && bundles.size() > 0 ) {
					int size = bundles.size();
					for (int i = 0; i < size; i++) {
						Bundle b = bundles.get(i);
						String name = b.getString(Contacts.DISPLAY_NAME);
						String address = b.getString(CommonDataKinds.Email.DATA);
						Long photo_id = b.getLong(Contacts.PHOTO_ID);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						photoIds.add(photo_id);
					}//end for
				}//end if
				if(queriedNames != null && queriedNames.size() > 0 ) {
					// This compares references, not contents. The check is false only while
					// receivers is still the initial "" literal, i.e. before anything was
					// appended. That is enough to decide whether a separating comma is needed.
					if (receivers != null && receivers != "") {
						receivers += ",";
					}
					int size = queriedNames.size();

					for (int i = 0; i < size; i++) {
						String name = queriedNames.get(i);
						String address = queriedAddresses.get(i);
						Long photo_id = queriedPhotoIds.get(i);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						photoIds.add(photo_id);
					}//end for
				}//end if

				if (names !=null && names.size() > 0 ) {
					if (receivers != null && receivers != "") {
						receivers += ",";
					}
					int size = names.size();
					// Names and addresses are read by the same index, so addresses must be at
					// least as long as names.
					for (int i = 0; i < size; i++) {
						String name = names.get(i);
						String address = addresses.get(i);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						//it is from external
						photoIds.add(-1L);
					}//end for
				}//end if

				// resultReady is returned only when at least one receiver was appended. Otherwise
				// onPostExecute just dismisses the dialog.
				if((receivers != null) && (receivers != ""))
					return resultReady;
				else
					return resultEmpty;
			}
			return resultEmpty;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onPostExecute");
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				handler.dismissProgressDialog();
				if (result == resultReady)
					handler.postInsertAttachments(receivers,  photoIds);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onCancelled");
		}

		// Queries the picked contacts in batches of 200 ids each
		private void queryContactDetails(int count) {
			Cursor c = null;
			StringBuilder lookupKey = null;
			int batchCount = 0;
			int leftCount = 0;
			int i=0, j1=0, k=0, m=0;
			int PEOPLES_COUNT = 200;
			// Batches cover ids in chunks of 200 so one selection never holds an unbounded IN
			// list. With count 450, batchCount is 3 and the batches cover ids 0-199, 200-399 and
			// 400-449. With count 400, batchCount is also 3, and the last batch is empty (m = k =
			// 400).
			batchCount = count / PEOPLES_COUNT + 1;
			leftCount =  count % PEOPLES_COUNT;
			for (i=0; i<batchCount; i++){
				// Several batches: the last batch runs to count and every other batch spans
				// exactly 200 ids. One batch (count under 200): k is leftCount, which equals count
				// here.
				if (batchCount > 1) {
					if (i == batchCount -1) {
						j1 = PEOPLES_COUNT * i;
						k = count;
					} else {
						j1 = PEOPLES_COUNT * i;
						k = PEOPLES_COUNT * (i + 1);
					}
					m = PEOPLES_COUNT * i;
				} else {
					j1 = 0;
					k = leftCount;
					m = 0;
				}
				// An empty batch still builds "_id IN ()". The catch below absorbs whatever the
				// query does with it, so the loop carries on.
				lookupKey = new StringBuilder();
				lookupKey.append(ContactsContract.CommonDataKinds.Email._ID);
				lookupKey.append(" IN ");
				lookupKey.append("(");
				for(int n = m; n< k; n++) {
					lookupKey.append(contactIds.get(n));
					if(n != (k -1)) {
						lookupKey.append(",");
					}
				}
				lookupKey.append(")");
				try {
					// Rows are matched by the Email data row _id, not by contact id. Each matching
					// row adds one entry to all three queried lists, so their indexes stay
					// aligned.
					c = getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							CONTACT_PROJECTION, lookupKey.toString(), null, null);
					if(c!=null && c.getCount() != 0) {
						while(c.moveToNext()) {
							String display_name = c.getString(c
									.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
							String address = c.getString(c
									.getColumnIndexOrThrow(CommonDataKinds.Email.ADDRESS));
							String id_string = c.getString(c
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
							long photo_id = c.getLong(c
									.getColumnIndexOrThrow(Contacts.PHOTO_ID));
							// The parsed id is never used. A malformed contact id is only logged,
							// and the row is still added.
							try {
								long longId = Integer.parseInt(id_string);
							} catch (NumberFormatException e) {
								Logger.error("ComposeActivity", "batchQueryInsertContactsFromHTCContact> get NumberFormatException exception in inputContactList()>"+ e);
							}
							if (queriedNames != null) {
								queriedNames.add(display_name);
							}
							if (queriedAddresses != null) {
								queriedAddresses.add(address);
							}
							if (queriedPhotoIds != null) {
								queriedPhotoIds.add(photo_id);
							}
						}//end while
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						closeCursor(c);
					}
				}
			}//end for
		}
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
                mimeType = checker.isSupported() ? MailUtils.getMimeType(filename, "") : "";
                if (mimeType == null || "".equals(mimeType)) {
                    mimeType = MailUtils.guessMimeType(filename, "");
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
    
                    String compressFullPath = StorageControl.getStoragePath(appContext,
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

		public AddAttachmentsTask(ComposeActivity composeActivity, Handler handler, Intent intent, boolean isImage) {
			this.activityRef = new WeakReference<ComposeActivity>(composeActivity);
			this.intent = intent;
			this.updateUi = isImage;
			this.handlerRef = new WeakReference<Handler>(handler);
		}

		public AddAttachmentsTask(ComposeActivity composeActivity, Handler handler, Intent intent, boolean isImage, float ratio) {
			this.activityRef = new WeakReference<ComposeActivity>(composeActivity);
			this.intent = intent;
			this.updateUi = isImage;
			this.handlerRef = new WeakReference<Handler>(handler);
			scaleRatio = ratio;
		}

		@Override
		protected void onPreExecute() {
			final ComposeActivity composeActivity = activityRef.get();
			// If the activity is gone, finishing or cancelled, no progress dialog is shown.
			if (composeActivity == null || composeActivity.isFinishing() || composeActivity.cancelled) {
				return;
			}
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				handler.showProgressDialogDelayed(300);
			}
		}
		/**
		 * Only the first attachment in the array is used; any others are ignored. A null or empty
		 * array does nothing.
		 */
		@Override
		protected void onProgressUpdate(Attachment... value) {
            if (value == null || value.length == 0)
                return;
    			ComposeActivity activity = this.activityRef.get();
    			if (activity!=null && !activity.isFinishing() && !activity.cancelled) {
                    Attachment attachment = value[0];
                    // The second argument is true only for an attachment whose fileSize is
                    // non-zero.
                    onAttachmentLoaded(attachment, attachment.fileSize != 0);
    				attachmentsFull = true;
                    setAttachSwitch(attachmentCount, attachmentsFull);
    			}
		}
		/**
		 * The progress dialog is dismissed before any limit dialog is shown, so the two never
		 * stack. RESULT_FAILED and any other non-zero code fall through to a silent return with no
		 * dialog.
		 */
		@Override
		protected void onPostExecute(Integer value){
			if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask,onPostExecute"); 
			ComposeActivity activity = this.activityRef.get();
			// Nothing is done if the activity is gone, finishing or cancelled. In that case the
			// progress dialog is also left to the activity's teardown.
			if(activity!=null && !activity.isFinishing() && !activity.cancelled){
			ComposeHandler adapter = (ComposeHandler)handlerRef.get();
			if(adapter!=null)
				adapter.dismissProgressDialog();
			if(value!=RESULT_OK){
				if (value==RESULT_TOO_LARGE) {
					showAttachmentLimitDialog();
					return;
				}

				if (value==RESULT_SMTP_LIMIT) {
					showSmtpLimitDialog();
					return;
				}
				return;
			} 
			}
		}
		
		@Override
		protected void onCancelled(Integer value) {
			if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask,onCancelled");
			return;
		}

    }

	private class ComposeMenuAdapter extends BaseAdapter {

		/**
		 * The label order fixes the menu positions that getView tests: 0 insert image, 1 discard,
		 * 3 show cc.
		 */
		private String[] menuLabels = new String[0];

		public ComposeMenuAdapter() {
			ArrayList<String> labels = new ArrayList<String>();
			labels.add(appContext.getString(R.string.insert_image));
			labels.add(appContext.getString(R.string.compose_discard));
			labels.add(appContext.getString(R.string.compose_save_as_draft));
			labels.add(appContext.getString(R.string.compose_show_cc));
			labels.add(appContext.getString(R.string.set_priority));
			labels.add(appContext.getString(R.string.clear_frequent_contacts));
			menuLabels = labels.toArray(new String[labels.size()]);
		}

		@Override
		public int getCount() {
			return menuLabels.length;
		}

		@Override
		public Object getItem(int position) { return menuLabels[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.common_list_item_image_text_dark, parent, false);
			}

			HtcListItemColorIcon icon = (HtcListItemColorIcon) view.findViewById(R.id.icon);
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}

			HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
			if (text != null) {
				// text
				text.setPrimaryText(menuLabels[position]);
				text.setSecondaryTextVisibility(View.GONE);

				// Insert image is disabled only when a draft cannot be saved and there is no
				// content either.
				if (position == 0) {
					if (!canSaveDraft() && !hasContent()) {
						view.setEnabled(false);
					} else {
						view.setEnabled(true);
					}
				} else if (position == 1) {
					if (action != null) {
						// When editing a draft, the discard entry is relabelled as delete.
						if ("editdraft".equals(action)) {
							text.setPrimaryText(appContext.getString(R.string.Delete));
						}
					}
				} else if (position == 3) {
					// The Cc entry toggles its label so it always offers the opposite of the
					// current state.
					if(isCcVisible) {
						text.setPrimaryText(appContext.getString(R.string.compose_hide_cc));
					}
				}
			}

			return view;
		}
	}

    class ActivityResultData {
        public Uri[]    attachmentUris = null;
        public Intent   resultIntent = null;
        public boolean    dirty = false;

        private ActivityResultData() {}
    }

	public static class ComposeSaveService extends Service {
		@Override
		public IBinder onBind(Intent arg0) {
			// Binding is not supported; the service is only started.
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onCreate()");
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onStartCommand : " + intent + ", " + flags + ", " + startId);
			// The high bit pattern ORed with the pid gives a notification id per process.
			int uid = 0x30000000 | android.os.Process.myPid();
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "uid>" + uid);
			com.htc.android.mail.util.ThemeUtil.initTheme(this);
			int color = com.htc.android.mail.util.ThemeUtil.getDefaultBackgroundColor(this);

			// The service runs in the foreground with a saving-draft notification while the save
			// is in progress.
			this.startForeground(uid, BaseNotification.newNotificationBuilder(this)
					.setColor(color)
					.setSmallIcon(R.drawable.stat_notify_running_services)
					.setContentTitle(getResources().getString(R.string.htc_mail_app))
					.setContentText(getResources().getString(R.string.notification_saving_draft))
					.setWhen(System.currentTimeMillis())
					.build());
			// START_NOT_STICKY means the system does not restart the service if it is killed.
			return Service.START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onDestroy()");
		}

	}
    HtcAutoCompleteTextView toEditText;
    ArrayList<String> attachmentNames;
	private int calendarIndex;
	boolean isModified;
	DialogInterface.OnClickListener mClickListener;
	DialogInterface.OnClickListener mPositiveListener;
	DialogInterface.OnClickListener mNegativeListener;

	private long mLastFetchId;
	private ArrayList<Long> attachmentIds;
	private Attachment mlinkfile;
	private DialogInterface.OnCancelListener cancelListener;

	/**
	 * Marshals callbacks, which may arrive on worker threads, onto this handler's thread as
	 * messages, so all UI work happens in handleMessage. Because it holds the activity only
	 * weakly, queued messages do not keep the activity alive.
	 */
	static class ComposeHandler extends MailRequestHandler implements Attachment.AttachmentListener {
		private final WeakReference<ComposeActivity> activityRef;
		private Context context;
		
		public ComposeHandler(Context context, ComposeActivity activity) {
			super(context);
			this.activityRef = new WeakReference<ComposeActivity>(activity);
			this.context = context;
		}

		@Override
		public void setAttachmentIndicatorIcon(long uid, View attachmentIcon) {
			// msg.obj must be an AttachmentSimpleListItem whose tag is the Attachment, because the
			// bind case casts it to both types.
			obtainMessage(MESSAGE_BIND_ATTACHMENT, attachmentIcon).sendToTarget();
		}

		@Override
		public void onFetchMessageComplete(long id, int flag) {
			if (DebugFlags.debugLog)Logger.info("ComposeActivity", "fetchDone: "+id);
			Message msg = obtainMessage(MESSAGE_FETCH_DONE);
			// The id is boxed because handleMessage unboxes msg.obj as a Long. The flag travels in
			// arg1 and selects the follow-up action.
			msg.obj = new Long(id);
            msg.arg1 = flag;
			msg.sendToTarget();
		}

		
	    private class DraftSaveResult {
			public String draftId;
	        public long timestamp;

		}

		@Override
		public void onSaveDraftComplete(String draftId, long timestamp) {
			DraftSaveResult o = new DraftSaveResult();
			o.draftId = draftId;
			o.timestamp = timestamp;
			
			Message msg = obtainMessage(MESSAGE_SAVE_DRAFT_COMPLETE);
				msg.obj = o;
				msg.sendToTarget();
		}


		@Override
		public void showError(int entriesResId, Bundle entries) {
			Attachment.showOpenFailure(entriesResId,entries,this);
			
		}

		@Override
		public void playMedia(Attachment attachment, int position) {
			Message msg = obtainMessage(MESSAGE_RECEIVE_ATTACHMENT);
			msg.arg1 = position;
			msg.obj = attachment;
			msg.sendToTarget();
			
		}

		@Override
		public void openAttachment(Attachment attachment, int position) {
			new Attachment.SaveToExternalTask(context, attachment, position, new WeakReference<Handler>(this)).execute();
			   
		}

		@Override
		public void showToast(int messageId, int duration) {
            Message msg = obtainMessage(MESSAGE_TOAST);
            msg.arg1 = messageId;
            msg.arg2 = duration;
            msg.sendToTarget();
		}

		private static class InsertAttachmentData {
	        public String path = null;
	        public ArrayList<Long> ids = null;
	        public InsertAttachmentData(String path, ArrayList<Long> ids) {
	               this.path = path;
	               this.ids = ids;
	        }
		 }


        /**
         * The dialog appears only if no finish message cancels the queued start within the
         * timeout, so short operations never flash a dialog.
         */
        public void showWebViewDialogDelayed(int timeout) {
            sendMessageDelayed(obtainMessage(MESSAGE_WEBVIEW_DIALOG_START), timeout);         
        }
        
        public void dismissWebViewDialog() {
            obtainMessage(MESSAGE_WEBVIEW_DIALOG_FINISH).sendToTarget();
        }
		 
		/**
		 * This uses the same delayed-start pattern as the web view dialog. Pairs with
		 * dismissProgressDialog, which removes a still-queued start.
		 */
		public void showProgressDialogDelayed(int timeout) {
			sendMessageDelayed(obtainMessage(MESSAGE_PROGRESS_DIALOG_START), timeout);			
		}
		
		public void dismissProgressDialog() {
			obtainMessage(MESSAGE_PROGRESS_DIALOG_FINISH).sendToTarget();
		}
		
		public void showSaveDialog() {
			obtainMessage(MESSAGE_SAVE_DIALOG).sendToTarget();
		}
		
		public void showDiscardDialog() {
			obtainMessage(MESSAGE_DISCARD_DIALOG).sendToTarget();
		}

		/**
		 * Debounced: a new request replaces any queued refresh, so rapid calls give one keyboard
		 * show, timeout ms after the last call.
		 */
		public void refreshBodyDelayed(int timeout) {
			if (hasMessages(MESSAGE_REFRESH_BODY)) { 
				removeMessages(MESSAGE_REFRESH_BODY);
			}
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH_BODY), timeout);
		}
		public void postUpdateQuoted(String quotedText) {
			Message msg = obtainMessage(MESSAGE_UPDATE_QUOTED);
			msg.obj = quotedText;
			msg.sendToTarget();
		}
		
		public void postUpdateBody(String quotedText) {
			Message msg = obtainMessage(MESSAGE_UPDATE_BODY);
			msg.obj = quotedText;
			msg.sendToTarget();
		}
		 
		public void postWaitForImage() {			
			obtainMessage(MESSAGE_WAIT_FOR_IMAGE).sendToTarget();
		}

		/** The content changed: the menu, whose items depend on it, is made again. */
		public void notifyChanged() {
			post(new Runnable() {
				@Override
				public void run() {
					ComposeActivity activity = activityRef.get();
					if (activity != null && !activity.isFinishing()) {
						activity.invalidateOptionsMenu();
					}
				}
			});
		}

		public boolean isTimeoutPending() {
			return hasMessages(MESSAGE_TIMEOUT);
		}
		
		/**
		 * Replaces any queued timeout, so at most one MESSAGE_TIMEOUT is ever queued.
		 * isTimeoutPending only checks whether it is still in the queue.
		 */
		public void startTimeout() {
			if (hasMessages(MESSAGE_TIMEOUT)) {
				removeMessages(MESSAGE_TIMEOUT);							
			}
			sendMessageDelayed(obtainMessage(MESSAGE_TIMEOUT), Long.MAX_VALUE);
		}
		
		public void cancelTimeout() {
			if (hasMessages(MESSAGE_TIMEOUT)) {
				removeMessages(MESSAGE_TIMEOUT);
			}
		}
		public void postAddReceiver(com.htc.lib1.cc.widget.recipientblock.ReceiverList contact) {
			Message msg = obtainMessage(MESSAGE_ADD_RECEIVER);
			msg.obj = contact;
			msg.sendToTarget();
		}
		
		public void postAddReceivers(ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> contacts) {			 
			Message msg = obtainMessage(MESSAGE_ADD_RECEIVERS);
			msg.obj = contacts;
			msg.sendToTarget();
		}

		public void postAccountList(MatrixCursor c) {			 
			Message msg = obtainMessage(MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE);
			msg.obj = c;
			msg.sendToTarget();
		}

		public void postInsertImage(String path, int height, int width) {			 
			Message msg = obtainMessage(MESSAGE_INSERT_IMAGE);
			msg.obj = path;
			msg.arg1 = height;
			msg.arg2 = width;
			msg.sendToTarget();
		}
		
		private static class ImageEditData {
			public String path = null;
			public String editedPath = null;
			public Rect bounds = null;
			public int editAction = 0;
			public ImageEditData(String path, String outputPath, Rect bound, int action) {
				this.path = path;
				this.editedPath = outputPath;
				this.bounds = bound;
				this.editAction = action;
			}
		}
		
		public void postImageEdit(String path, String outputPath, Rect bound, int action) {			 
			Message msg = obtainMessage(MESSAGE_IMAGE_EDITING_COMPLETE);
			msg.obj = new ImageEditData(path, outputPath, bound, action);
			msg.sendToTarget();
		}
		
        /**
         * Debounced by 10 ms: repeated calls collapse into one plain-text request.
         */
        public void postInsertBodyMessage() {
            if (hasMessages(MESSAGE_GETPLAINTEXT)) {
                removeMessages(MESSAGE_GETPLAINTEXT);
            }
            Message m = obtainMessage(MESSAGE_GETPLAINTEXT);                
            sendMessageDelayed(m, 10);
        }

		public void postInsertAttachments(String attachments, ArrayList<Long> ids) {			 
			Message msg = obtainMessage(MESSAGE_INSERT_ATTACHMENT);
			msg.obj = new InsertAttachmentData(attachments, ids);
			msg.sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			// The base handler sees every message first; the cases below run only while the
			// activity is alive, not finishing and not cancelled.
			super.handleMessage(msg);
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
			ComposeActivity activity = this.activityRef.get();
			if (activity!=null) {
    			if (!activity.isFinishing() && !activity.cancelled) {
    				Bundle bundle = null;
    				switch (msg.what) {
                    case MESSAGE_FETCH_DONE:
                            long messageId =((Long)msg.obj).longValue();
                            // Every completed fetch id is recorded, but only the one matching
                            // mLastFetchId triggers the follow-up. Earlier completions just
                            // accumulate here.
                            if (activity.attachmentIds ==null) {
                                activity.attachmentIds =new ArrayList<Long>();
                            }
                            activity.attachmentIds.add(Long.valueOf(messageId));
                            if (messageId==activity.mLastFetchId) {                                    
                                int mode = msg.arg1;
                                DialogUtil.dismissDialogs(activity.getFragmentManager());                                   
                                // Mode 1 starts the contact load once; a task already created is
                                // not started again. Any other mode leaves the compose screen.
                                if (mode == 1) { 
                                    if (activity.contactCursorTask == null) {
                                        activity.contactCursorTask = new LoadDataTask(activity);
                                        activity.contactCursorTask.execute();
                                    }
                                } else {
                                    activity.exitComposeActivity();
                                }
                            }
                        break;
    				case MESSAGE_RECEIVE_ATTACHMENT:
    					DeviceUtils.playMedia((Attachment) msg.obj, activity, msg.arg1, activity.attachmentAdapter, false);
    					break;
    				case MESSAGE_TOAST:
    					Toast.makeText(activity, msg.arg1, msg.arg2).show();
    					break;
    				case MESSAGE_BIND_ATTACHMENT:
    					if (msg.obj != null && ((View)msg.obj).getTag() != null) {
    						Attachment attachment = (Attachment)((View)msg.obj).getTag();
                            AttachmentSimpleListItem attachItem = (((AttachmentSimpleListItem)msg.obj));
                            attachItem.bindAttachment(attachment,activity.handlerRef, true);
    					}
    					break;
                    case MESSAGE_PROGRESS_DIALOG_START:  
                        bundle = new Bundle();
                        bundle.putString("message", activity.getString(R.string.wait_progressing));
					    DialogUtil.showDialogFragment(activity.getFragmentManager(), 2027,
                        bundle, null, false);
    					// Allows up to two dismissal retries if a finish message arrives after
    					// this dialog was shown.
    					retryCount = 2;
    					break;
					case MESSAGE_PROGRESS_DIALOG_FINISH:
						// If the delayed start is still queued, the dialog was never shown;
						// dropping the start is enough.
						if(hasMessages(MESSAGE_PROGRESS_DIALOG_START)) {
							if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove message successfully.");
							removeMessages(MESSAGE_PROGRESS_DIALOG_START);
							retryCount = 0;
							break;
						}
						
						if (DialogUtil.dismissDialogs(activity.getFragmentManager())) {
							if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove dialog successfully.");
							retryCount = 0;
							break;
						}
						if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove dialog fail, retry count:" + retryCount);
						// Retries at RETRY_TIME_OUT (300 ms) intervals while retryCount is above
						// zero. With the count of 2 set at start, that is at most 3 dismiss
						// attempts, about 600 ms apart in total.
						if (retryCount == 0) break;
						sendMessageDelayed(obtainMessage(MESSAGE_PROGRESS_DIALOG_FINISH), RETRY_TIME_OUT);
						retryCount--;

						break;

                    case MESSAGE_WEBVIEW_DIALOG_START:
                        if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_START");                                             
	                    DialogUtil.AppDialogFragment dialogFragment = DialogUtil.showDialogFragment(activity.getFragmentManager(), 1022,
	                            null, activity.dialogListener);
	                    if(dialogFragment != null) {
	                    	dialogFragment.setResumeCallback(new WebviewDialogResumeCallback(this)); 
	                    }

				        break;
                    case MESSAGE_WEBVIEW_DIALOG_FINISH:
                        if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH");                                             
                        if(hasMessages(MESSAGE_WEBVIEW_DIALOG_START)) {
                            if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH removeMessages");                                             
                            removeMessages(MESSAGE_WEBVIEW_DIALOG_START);
                        } else {
                            if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH removeDialogFragment");
                            DialogUtil.dismissDialogs(activity.getFragmentManager());
                        }
                        // Drops any duplicate finish still queued, so one dialog cycle gives a
                        // single focus and reset pass.
                        removeMessages(MESSAGE_WEBVIEW_DIALOG_FINISH);
                        if (activity.bodyEditText != null) {
                        	activity.bodyEditText.requestFocus();
                        	activity.bodyEditText.requestEditorFocus();
                        }
                        // Clears the flag set by MESSAGE_WAIT_FOR_IMAGE once the web view dialog
                        // is done.
                        activity.isModified = false; 

				        break;

					case MESSAGE_REFRESH_BODY:						
						activity.bodyEditor.showKeyboard();
						break;

					case MESSAGE_SAVE_DIALOG:
						DialogUtil.showDialogFragment(activity.getFragmentManager(), 1013,
	                             null,
	                             activity.dialogListener
	                            );
						break;
					case MESSAGE_DISCARD_DIALOG:
						DialogUtil.showDialogFragment(activity.getFragmentManager(), 1028, null, activity.dialogListener,
	                    		activity.cancelListener, null);
						break;

					case MESSAGE_UPDATE_BODY:
					// Body and quoted updates share this path; which editor gets the text depends
					// only on inlineEditing, not on the message type.
					case MESSAGE_UPDATE_QUOTED:						
						if (msg.obj == null && DebugFlags.debugLog) Logger.debug("ComposeActivity", "mUIHandler> obj is null, " + msg.what);
						String quotedText = (String) msg.obj;
						if(inlineEditing)
							activity.bodyEditor.replaceText(cachedFilePath, quotedText);
						else
						    activity.bodyEditText.replaceText(cachedFilePath, quotedText);
						activity.hasAppendedText = true;
						activity.markChanged(); 
                        activity.attachmentHolder.adjustSmartCommand();
                        if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "mUIHandler success>"+inlineEditing+","+ quotedText + ", " + msg.what);
						break;
                    case MESSAGE_WAIT_FOR_IMAGE:
                        if ("text/html".equalsIgnoreCase(activity.bodyMimeType)) {
                            activity.hasAppendedText = true;
                            activity.isModified = true;
                            // A 300 ms delay before showing the web view dialog, only for HTML
                            // bodies.
                            showWebViewDialogDelayed(300);
                        }

						break;
					case MESSAGE_ADD_RECEIVER:
						com.htc.lib1.cc.widget.recipientblock.ReceiverList r = (com.htc.lib1.cc.widget.recipientblock.ReceiverList) msg.obj;	
	                    activity.addRecipient(r.e,r.f,r.b,r.c);
						break;
					case MESSAGE_ADD_RECEIVERS:
						ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> receivers = (ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList>) msg.obj;	
                        activity.addRecipients(activity.getComposeMode(), receivers);
						break;

					case MESSAGE_INSERT_ATTACHMENT:
						InsertAttachmentData attachmentData = (InsertAttachmentData)msg.obj;
						int thisMode;
						// A pending position of -1 or less means none. A stored position is used
						// once and then cleared, so the next insert falls back to the compose
						// mode.
						if (activity.mPendingCursorPosition>-1) {
							thisMode = activity.mPendingCursorPosition;
							activity.mPendingCursorPosition = -1;
						} else {
							thisMode = activity.getComposeMode();
						}
						// Only modes 0, 1 and 2 set addresses. Any other value changes nothing
						// here, yet the message is still marked changed below.
						switch (thisMode) {
						    case 0:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 0, attachmentData.ids);
	                            break;
	                        case 1:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 1, attachmentData.ids);
	                            break;
	                        case 2:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 2, attachmentData.ids);
	                            break;							
						}
						activity.markChanged();
						break;
					case MESSAGE_GETPLAINTEXT:
                        if (hasMessages(MESSAGE_SHOW_DIALOG_GETPLAINTEXT)) {
                            removeMessages(MESSAGE_SHOW_DIALOG_GETPLAINTEXT); 
                        }
                        Message m = obtainMessage(MESSAGE_SHOW_DIALOG_GETPLAINTEXT);                
				        if (activity.canSaveDraft()) {
				            activity.bodyEditor.postMessage(m);
				        } else if (activity.hasContent()) {
				            activity.bodyEditText.getPlainTextAsync(m);
				        }
				        break;
                    case MESSAGE_SHOW_DIALOG_GETPLAINTEXT:
                        if (activity.canSaveDraft()) {
                            activity.bodyEditor.dispatchMessage(msg);
                        } else if (activity.hasContent()) {
                            activity.adjustQuotedCursor(msg);
                        }
                        break;
                    case MESSAGE_ENABLE_QUOTED_AREA:
                        Boolean enabled = (Boolean) msg.obj;
                        if (activity.canSaveDraft()) {
                            activity.bodyEditor.setVisible(enabled.booleanValue());
                        } else if (activity.hasContent()) {
                            activity.setQuotedAreaEnabled(enabled.booleanValue());
                        }
                        break;
					case MESSAGE_IMAGE_EDITING_COMPLETE:						
						ImageEditData imageEditingData = (ImageEditData)msg.obj;
						// The values are kept in static fields so they outlive this message. When
						// isDirtyFlag is set, resizing waits and input is disabled meanwhile.
						if(imageEditingData.editAction == 7401) {
							cachedUrl = imageEditingData.path;
							cachedFilePath = imageEditingData.editedPath;
							mPendingBounds = imageEditingData.bounds;
                            if (!activity.isDirtyFlag.booleanValue()) {
                                activity.insertPendingImage(cachedUrl, cachedFilePath, mPendingBounds);
                            } else {
                                if (activity.canSaveDraft()) {
                                    activity.bodyEditor.setEditable(false);
                                } else if (activity.hasContent()) {
                                    ImeUtil.setSoftInputVisible(activity.appContext, activity.bodyEditText, false);
                                } 
                            }
						} else if(imageEditingData.editAction == 7402)
							activity.pickImage();
						else if(imageEditingData.editAction == 7403)
							activity.insertImageUri(imageEditingData.path);
						else if(imageEditingData.editAction == 7404)
						    activity.viewImage(imageEditingData.path);
						else if(imageEditingData.editAction == 7405)
						{
							activity.markChanged();
							activity.hasAppendedText = true;
	                        activity.attachmentHolder.adjustSmartCommand();
						}
						else 						
                            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "IMAGE_EDITING_COMPLETE> not work:"+imageEditingData.editAction);
						break;
					case MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE:
						MatrixCursor result = (MatrixCursor) msg.obj;
						// A null cursor is skipped and the adapter keeps its old cursor.
						if(result == null) {
							if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "LOAD_ACCOUNT_LIST_COMPLETE> cursor maybe null in sync process");
							break;
						}
						// A single-account cursor requests a refresh before the cursor swap.
						if (result.getCount() == 1)
						    activity.attachmentBar.requestRefresh();
						activity.attachmentBar.changeCursor(result);
						activity.attachmentBar.setDarkMode(true);
						if(activity.actionBar != null && activity.actionBar.titleView != null) {
				            activity.actionBar.titleView.setAdapter(activity.attachmentBar);
				            activity.actionBar.titleView.setOnItemClickListener(new AccountListItemClickListener(this, activity));
						} else {
						    if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "LOAD_ACCOUNT_LIST_COMPLETE> action bar or dropdron widget is null.");
						}
						break;
                    case MESSAGE_INSERT_IMAGE:
                        String imagePath, fileUri = null;
                        int width = 0, height = 0;
                        boolean discardInsert = false;
                        imagePath   = (String) msg.obj;
                        height      = msg.arg1;
                        width       = msg.arg2;
                        float fCurrentScale = 1;
                        if (activity.bodyEditor == null) {
                            if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> mBodyTextHelper is null.");
                            break;
                        }
                        fCurrentScale = activity.bodyEditor.getScale();
                        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> fCurrentScale: "+fCurrentScale);
                        // The reported size is in scaled screen pixels and is converted back to
                        // content pixels. For example, 300x450 at scale 1.5 becomes 200x300. A
                        // scale of 0 or 1 is left as is, which also avoids dividing by zero.
                        if ((fCurrentScale != 1) && (fCurrentScale != 0)) { 
                            height = (int)(height / fCurrentScale);
                            width  = (int)(width / fCurrentScale);
                        }
                        if (DebugFlags.debugLog) Log.i("ComposeActivity", "INSERT_IMAGE_COMPLETE> height: "+height+", width: "+width);
                        // A zero dimension, including one that truncates to 0 after scaling,
                        // cancels the insert and shows dialog 2006 instead.
                        if ((width == 0 || height == 0)) {
                            discardInsert = true;                            
                        } 
                        if (discardInsert) {
                            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> discard insert image"+width+", "+height);
                            DialogUtil.showDialogFragment(activity.getFragmentManager(), 2006, null, activity.dialogListener);
                            break;
                        }
                        fileUri = Uri.fromFile(new File(imagePath)).toString();
                        // The image goes into the quoted area only when no draft can be saved and
                        // there is content or no unsaved change; otherwise it goes into the body
                        // editor. Either editor is made non-editable before the insert.
                        if (!activity.canSaveDraft() && (activity.hasContent() || !activity.hasUnsavedChanges())) {
                            activity.bodyEditText.setEditable(false);
                            activity.bodyEditText.insertImage(fileUri, width, height);
                            if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> insert image to quoted area, Path = "+imagePath+", fileUri = "+fileUri+", height: "+height+", width: "+width);
                        } else {
                            activity.bodyEditor.setVisible(false);
                            activity.bodyEditor.insertImageAt(fileUri, width, height);
                            if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> insert image to body, Path = "+imagePath+", fileUri = "+fileUri+", height: "+height+", width: "+width);
                        }
                        break;
    				}
    			}
    			else {
    				if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "ComposeActivity is finishing");
    			}
			}
		}

		private int retryCount = 0;
		private static final int RETRY_TIME_OUT = 300;


	/**
	 * These codes share one handleMessage switch and must stay distinct. The public ones are also
	 * sent from outside this class.
	 */
	private static final int MESSAGE_TOAST = 2054;
	private static final int MESSAGE_BIND_ATTACHMENT 	= 2027;
	private static final int MESSAGE_SAVE_DRAFT_COMPLETE = 2038;
	private static final int MESSAGE_FETCH_DONE			= 2039;
	private static final int MESSAGE_RECEIVE_ATTACHMENT = 2046;
	private static final int MESSAGE_PROGRESS_DIALOG_START = 9801;
	private static final int MESSAGE_PROGRESS_DIALOG_FINISH = 9802;
	private static final int MESSAGE_SAVE_DIALOG 		= 9806;
	private static final int MESSAGE_DISCARD_DIALOG		= 9807;
	private static final int MESSAGE_UPDATE_QUOTED   	= 9809;
	private static final int MESSAGE_UPDATE_BODY		= 9808;
	private static final int MESSAGE_REFRESH_BODY		= 9805;
	private static final int MESSAGE_ADD_RECEIVER		= 9812;
	private static final int MESSAGE_ADD_RECEIVERS		= 9813;
	private static final int MESSAGE_INSERT_IMAGE		= 9815;
	public static final int MESSAGE_INSERT_ATTACHMENT	= 9817;
	private static final int MESSAGE_TIMEOUT			= 9810;
	private static final int MESSAGE_WAIT_FOR_IMAGE = 9811;
	private static final int MESSAGE_IMAGE_EDITING_COMPLETE = 9816;
	public static final int MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE = 9814;
	private static final int MESSAGE_GETPLAINTEXT	= 9818;
	private static final int MESSAGE_SHOW_DIALOG_GETPLAINTEXT	= 9819;
    public static final int MESSAGE_WEBVIEW_DIALOG_START    = 9803;
    public static final int MESSAGE_WEBVIEW_DIALOG_FINISH   = 9804;
	private static final int MESSAGE_ENABLE_QUOTED_AREA = 9820;
	}
    private boolean isSuppressSave;
    HtcAutoCompleteTextView recipientField;
    

    DialogInterface.OnClickListener discardDialogClick;
	
	private DialogInterface.OnDismissListener onDismissListener;

	boolean isSigned;
    
    // Loads the source message and its parts for reply, forward or draft editing
    static class LoadDataTask extends AsyncTask<Void, Void, Cursor[]>
    {
    	private long messageId = -1;
    	private boolean notDone = false;
    	private WeakReference<ComposeActivity> activityRef;
    	
    	public LoadDataTask(ComposeActivity activity2) {
    		activityRef = new WeakReference<ComposeActivity>(activity2);
    	}

    	@Override
    	protected Cursor[] doInBackground(Void... params)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,doInBackground");
    		ComposeActivity activity = activityRef.get();
    		Cursor[] reVal = null;
    		
    		if(activity == null)
    		{
    			return reVal;
    		}
    		
    		reVal = new Cursor[2];
    		reVal[0] = null;
    		reVal[1] = null;
    		
	        if(activity.action == null)
	        {
	        	activity.setAccountId(-1);
	        }
	        else if(activity.action.equals("reply") || activity.action.equals("replyMeeting")
	        		|| activity.action.equals("forwardMeeting") || activity.action.equals("proposeNewTime")
	        		|| activity.action.equals("forward") || activity.action.equals("replyall")
	        		|| activity.action.equals("replyOne") || activity.action.equals("editdraft"))
	        {
	            Cursor messageCursor = null;
	            // attachPath, when set, is matched against the _messageid column; otherwise the
	            // intent's data URI addresses the source message directly.
	            if(activity.attachPath != null) {
	            	messageCursor = activity.getContentResolver().query(MailProviderContract.messagesUri, null,
	            			"_messageid = ?", new String[]{activity.attachPath},null);
	            }
	            else {
	            	Intent intent = activity.getIntent();
	            	Uri data = intent.getData();
	            	if(data != null) {
		                messageCursor = activity.getContentResolver()
		                        .query(data, null, null, null, null);
	            	}
	            }

	            if(messageCursor != null && messageCursor.moveToFirst()) {
	            	messageId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_id"));
		            long messageAccountId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_account"));
		            activity.fallbackId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_mailboxId"));
		            activity.mailboxId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_searchFromMailboxId"));
		            activity.draftUid = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_uid"));
	            	// A _done value of 0 marks a message whose content is not fully present yet.
	            	if(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_done")) == 0) {
	            		notDone = true;
	            	}
		            activity.setAccountId(messageAccountId);
	            }
	            else {
	            	activity.setAccountId(-1);
	            }

	            Cursor attachementCursor = null;
				// The parts query depends on activity.account, which setAccountId is expected to
				// have filled from the message row; with no account or no matched message
				// (messageId still -1) no attachment cursor is opened.
				if (activity.account != null && messageId != -1) { 
					Uri u = Uri.parse("content://mail/partsMsgId/" + messageId );	
					attachementCursor = activity.getContentResolver().query(u, MailProviderContract.attachmentSummaryColumns, null,
                                    null, null);
				}
	            // An unfinished message is never handed to the UI: both cursors are closed here
	            // and result slots stay null, so onPostExecute sees notDone and takes the reload
	            // or error path instead.
	            if(notDone) {
	            	if(messageCursor != null) {
	            		messageCursor.close();
	            	}
	            	if(attachementCursor != null) {
	            		attachementCursor.close();
	            	}
	            	//if is MAILBOX syncing, callback to load messages from server
					if(activity.account != null && activity.accountCallback.isMailboxSyncing(messageId)){
						activity.accountCallback.loadMessages(activity.accountId, messageId , activity.handlerRef);
					}
	            }
	            else {
		            // Cursors are rewound to before the first row so setupFromCursors can iterate
		            // them with moveToNext from the start; moveToFirst above left the message
		            // cursor on row one.
		            if(messageCursor != null) {
		            	messageCursor.moveToPosition(-1);
		            }
		            if(attachementCursor != null) {
		            	attachementCursor.moveToPosition(-1);
		            }

		            reVal[0] = messageCursor;
		            reVal[1] = attachementCursor;
	            }
	        }
	        else
	        	activity.setAccountId(-1);
    		
    		return reVal;
    	}
    	
    	@Override
    	protected void onPostExecute(Cursor[] result)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,onPostExecute");
    		
    		// A null result means the activity was gone when the background work started, so no
    		// cursors were opened and nothing needs closing.
    		if(result == null)
    			return;
    		ComposeActivity activity = activityRef.get();
    		
    		// Every early exit after this point must close the cursors, since ownership passed
    		// from doInBackground to this method.
    		if(activity == null) {
    			closeCursors(result);
    			return;
    		}
    		
    		if(activity.isFinishing()) {
    			closeCursors(result);
    			return;
    		}
    		
    		// Without a resolved account the screen cannot compose, so the activity finishes; the
    		// cursors still have to be closed because the background step handed them over open.
    		if(activity.account == null) {
    			Logger.log("ComposeActivity", "Account is not exist, finish");
    			activity.finish();
    			closeCursors(result);
    			return;
    		}
    		else if(activity.account.isSpecialType() && activity.isSaved) {
    			activity.isSigned = true;
                if (!"forward".equals(activity.action)) {
                    activity.bodyEditor.setPendingSave(true);
                }
    			DialogUtil.showDialogFragment(activity.getFragmentManager(), 1018, null, activity.dialogListener,
    					null, null, null, activity.onDismissListener, true);
    		}
    		
    		// Recorded before the notDone branch so the id of the last fetch is kept even when
    		// setup is skipped.
    		activity.mLastFetchId = messageId;

            if(notDone)
            {
            	// A reload is retried only when the fetched message id is already in
            	// attachmentIds; otherwise dialog 1005 is shown and contactCursorTask is cleared
            	// so no further load is pending.
            	if(activity.attachmentIds != null && activity.attachmentIds.contains(messageId))
            	{
            		activity.contactCursorTask = new LoadDataTask(activity);
            		activity.contactCursorTask.execute();
            	}
            	else
            	{
            		activity.contactCursorTask = null;
            		DialogUtil.showDialogFragment(activity.getFragmentManager(), 1005, null, activity.dialogListener);
            	}
        		return;
            }
            
            if (activity.account != null)
            	activity.accountHolder.setAccount(activity.account);
    		
	        // result[0] or result[1] may be null when no message matched or no account existed;
	        // setupFromCursors receives them as they are.
	        activity.loadUi(result[0],result[1]);

	        // Change tracking is switched on only after the fields are filled from the cursors, so
	        // loading the source message does not count as a user edit.
	        activity.changeTracking = true;
	        closeCursors(result);

	        activity.applyPendingResult();
    	}
    	
    	@Override
    	protected void onCancelled(Cursor[] result)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,onCancelled");
    	}
    	
    	/**
    	 * Cursors are closed on a separate thread so the close work does not run on the UI thread
    	 * that calls onPostExecute.
    	 */
    	private void closeCursors(final Cursor[] cursors)
    	{
    		if(cursors != null)
    		{
    			Thread t = new Thread(new Runnable() {
    				@Override
    				public void run() {
    					for (Cursor c : cursors) {
    						if (c != null && !c.isClosed()) c.close();
    					}
    				}
    			}, "clearResultThread");
    			t.start();
    		}
    	}
    }

    private boolean isPrepared = false;

	public class BodyWebEditor implements ComposeEditorListener {
		private ComposeWebView webView;
		private FrameLayout container;
		ScrollCallback scrollCallback;
		private boolean isLoadingBody = false;
		private boolean isBodyReady = true;
		Object bodyLock = new Object();

		public BodyWebEditor(int viewId) {
			container = (FrameLayout) findViewById(viewId);
			webView = new ComposeWebView(ComposeActivity.this);
			// Weak references let the WebView reach the activity and its views without keeping
			// them alive after the activity is gone.
			webView.init(true, new WeakReference<ComposeActivity>(ComposeActivity.this), new WeakReference<MailActionBarExt>(ComposeActivity.this.actionBar), new WeakReference<FrameLayout>(container), new WeakReference<ScrollView>(scrollView));
			webView.setJavaScriptEnabled(true);
			webView.setWebViewClient(webViewClient);
			webView.setOnContentChangedListener(editorCallback);
			clear();
			webView.setScrollView(scrollView);
			// The scroll view and WebView are linked both ways so scroll handling can reach the
			// editor.
			scrollView.setEditableWebView(webView);
			container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			container.setClickable(true);
			container.setOnClickListener(new BodyFrameClickListener(this, ComposeActivity.this));
			// Visibility 0 is View.VISIBLE, so the body container starts shown.
			setSelection(0);
		}

		@Override
		public void clear() {
			if (webView != null) {
				webView.setTextZoom(DeviceUtils.getTextZoom(account));
			}
		}

		@Override
		public int getFontSize() {
			return webView != null ? webView.getSettings().getTextZoom() : 0;
		}

		@Override
		public void setFontSize(int size) {
			if (webView != null) {
				webView.setActionBarVisibility(size);
			}
		}

		boolean contentChanged = false;
		int pendingRequests = 0;
		boolean editable = true;
		boolean inputBlocked = false;
		private boolean autoFocus = true;
		// Until the page has loaded, inserted text is buffered in pendingBody
		boolean pageLoaded = false;
		@Override
		public boolean isEmbeddedImage(String url) {
			// This reports true until text has been inserted or a link loaded, whatever url is
			// passed.
			return !contentChanged;
		}

		@Override
		public void setSelection(int visibility) {
			container.setVisibility(visibility);
		}

		@Override
		public int getSelectionStart() {
			return container.getVisibility();
		}

		@Override
		public void setEditable(boolean z1) {
			if (webView != null) {
				ImeUtil.setSoftInputVisible(appContext, webView, z1);
			}
		}

		@Override
		public void requestFocus() {
			if (webView != null) {
				webView.requestEditorFocus();
			}
		}

		@Override
		public boolean isDirty() {
			return webView == null ? false : webView.requestFocus();
		}

		@Override
		public void hideKeyboard() {
			if (webView != null) {
				webView.clearFocus();
			}
		}

		@Override
		public void setSpellCheck(boolean enabled) {
			if (webView != null) {
				webView.setFocusable(enabled);
			}
		}

		@Override
		public void setComposeMode(boolean enabled) {
			if (webView != null) {
				webView.setFocusableInTouchMode(enabled);
			}
		}

		@Override
		public void setHeight(int id) {
			if (webView != null) {
				webView.setNextFocusUpId(id);
			}
		}

		final void destroyWebView() {
			if (DebugFlags.debugLog)
				Logger.log("ComposeActivity", "WebView body destory");
			// The view is detached and released before destroy, and the field is nulled so every
			// null-guarded method becomes a no-op afterwards.
			container.removeView(webView);
			webView.release();
			webView.release2();
			webView.destroy();
			webView = null;
		}

		@Override
		public void refresh() {
			synchronized (bodyLock) {
				// Only one body fetch runs at a time: while isLoadingBody is set, further refresh
				// calls are ignored and reuse the pending result.
				if (!isLoadingBody) {
			    	Message msg = messageHandler.obtainMessage(200);
			    	if (webView != null) {
			    		webView.getHtmlAsync(msg);
			    	}
			    	// Each async request bumps pendingRequests; scrollToEnd counts them back down
			    	// and only destroys the WebView once none are outstanding.
			    	pendingRequests++;
			    	isLoadingBody = true;
			    	isBodyReady = false;
				}
			}
		}
 
		private String bodyText;

		@Override
		public String getHtml() {
			synchronized (bodyLock) {
				// getHtml blocks the calling thread until handleGetBodySignature sets isBodyReady
				// and notifies; calling it on the thread that runs messageHandler would wait
				// forever, because the reply could never be delivered.
				while (!isBodyReady) {
					try { 
						bodyLock.wait(); 
					} catch (InterruptedException ex) {  
						ex.printStackTrace();
					}
				}
				return bodyText;
			}
		}

		@Override
		public void loadUrl(String oldSignature) {
			synchronized (bodyLock) {
				final Bundle args = new Bundle();
				args.putString("oldSignature", oldSignature);
			    final Message msg = messageHandler.obtainMessage(202);
			    msg.setData(args);
			    if (webView != null) {
			    	webView.getHtmlAsync(msg);
			    }
			    pendingRequests++;
			}
		}

		@Override
		public void showKeyboard() {
			// showKeyboard reloads the body with the default signature.
			loadHtmlBody(defaultSignature);
		}

		@Override
		public void insertLink(String string) {
			loadHtmlBody(string);
			// contentChanged is set after the reload, so later isEmbeddedImage calls return false.
			contentChanged = true;
		}

		public void loadHtmlBody(String string) {
			if(webView != null) {
				final float ratio = getScale();
				// Line height is 1.4 times the WebView's default font size, e.g. 16 gives 22.4px.
				float flt = (float) (webView.getSettings().getDefaultFontSize() * 1.4);
				float bodyMarginRatio = ComposeUtil.getHeightRatio(appContext, ratio);
				float bodyMarginWidth = ComposeUtil.getWidthRatio(appContext, ratio);	
				float bodyMarginRight = ComposeUtil.getMarginRatio(appContext, ratio);
				float bodyMarginBottom = ComposeUtil.getPaddingRatio(appContext, ratio);

				final StringBuilder htmlBuilder = new StringBuilder();
				htmlBuilder.append("<html>\n");
				htmlBuilder.append("<head>\n");
				// A null Locale is passed so the float values are formatted without
				// locale-specific separators, which would break the CSS.
				htmlBuilder.append(String.format((java.util.Locale) null, "<style> body { line-height:%spx; margin-left:%spx; margin-top:%spx; margin-right:%spx; margin-bottom:%spx;}</style>\n", flt, bodyMarginRatio, bodyMarginWidth, bodyMarginRight, bodyMarginBottom));
				// Only the low 24 bits of the selection color are kept, giving a six-digit CSS hex
				// color without alpha.
				htmlBuilder.append(String.format((java.util.Locale) null, "<style> ::selection { background:%s;}</style>\n", String.format("#%06X", 0xffffff & ListItemUtil.getTextSelectionColor(ComposeActivity.this))));
				htmlBuilder.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=0, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\">\n");
				htmlBuilder.append("</head>\n");
				htmlBuilder.append("<body contentEditable='true' dir='auto'>\n");			
				htmlBuilder.append(string);		
				htmlBuilder.append("</body>\n");
				htmlBuilder.append("</html>\n");

				final String mailContent = htmlBuilder.toString();
				DeviceUtils.logDebug("ComposeActivity", "loadMailFormatData> mailContent: ", mailContent);

				ComposeUtil.logWithTimestamp("loadURL");
				// The asset base URL lets relative references in the body resolve against the
				// app's bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", mailContent, "text/html", "utf-8", null);
			}
		}

		String pendingBody = "";
		@Override
		public void setTitle2(String string) {
			if(webView != null) {
				// Before the page has loaded, text is appended to pendingBody instead of the
				// WebView; once isLoadComplete is set, a string equal to pendingBody, ignoring
				// case, is not appended again.
				if (!pageLoaded) {
					if (isLoadComplete && string.equalsIgnoreCase(pendingBody)) {
					} else
						pendingBody += string;
					return;
				} 
				// The null check comes after the pendingBody branch, so a null passed before page
				// load is appended as the text "null".
				if (string == null) {
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity", "insertText> empty string!");
					return;
				}
				// Skip text that is empty once line breaks are removed
				String stripped = string.replace("\r", "");
				if (!stripped.isEmpty()) {
					stripped = stripped.replace("\n", "");
				}
				if (stripped.isEmpty()) {
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity", "insertText> empty string after removal!");
					return;
				}
				// The unmodified string is inserted; stripping line breaks only decides whether
				// anything is inserted.
				webView.insertText(string);
				contentChanged = true;
			}
		}

		@Override
		public void scrollToEnd() {
			synchronized (bodyLock) {
				// The WebView is torn down only when no async replies are still expected, so a
				// late reply never arrives for a destroyed view.
				if (pendingRequests > 0)
					pendingRequests--;
				else
					destroyWebView();
			}
		}

		void handleGetBodySignature(Message msg) {
			bodyText = (String)msg.obj;
			if (DebugFlags.debugLog)
				Logger.log("ComposeActivity", "handleGetBodyText>");
			if (DebugFlags.verboseCharsetLog)
				Logger.log("ComposeActivity", "get_body_text_string:" + bodyText); 
			// isBodyReady must be set before notifyAll so the waiting getHtml loop sees it and
			// returns; this runs with bodyLock held by the caller, as notifyAll requires.
			isBodyReady = true;
			isLoadingBody = false;
			bodyLock.notifyAll();
		}

		@Override
		public void dispatchMessage(Message msg) {
			try {
				if(webView != null) {
					// arg1 and arg2 carry the cursor position in page units; multiplying by the
					// WebView scale turns them into pixels, e.g. 100 at scale 1.5 gives 150.
					int yOffset = (int) (msg.arg1 * getScale());
					int xOffset = (int) (msg.arg2 * getScale());
					overlapLayout.getRect();
					int attachLayoutHeight = 0;
					int mMeetingBlockHeight = 0;
				    int styleBarHeight = 0;
				    int extraHeight = 0;
					int widthSpec = View.MeasureSpec.makeMeasureSpec(ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
					int nonSpecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				    View childView = findViewById(R.id.compose_recipient_block);
				    
				    int VHeight = 0;
				    if (childView != null) {
				    	childView.measure(widthSpec, nonSpecified);
				    	VHeight = childView.getMeasuredHeight();
				    }
					if(attachLayout != null) {
						attachLayout.measure(widthSpec, nonSpecified);
						attachLayoutHeight = attachLayout.getMeasuredHeight();
					}
					if(mMeetingBlock != null) {
						mMeetingBlock.measure(widthSpec, nonSpecified);
						mMeetingBlockHeight = mMeetingBlock.getMeasuredHeight();
					}
					if(mStyleBar != null && mStyleBar.getVisibility() == View.VISIBLE) {
						mStyleBar.measure(widthSpec, nonSpecified);
						styleBarHeight = mStyleBar.getMeasuredHeight();
					}
					if(isCompactFooter && mFooterBar != null && mFooterBar.getVisibility() == View.VISIBLE) {
						mFooterBar.measure(widthSpec, nonSpecified);
						extraHeight = mFooterBar.getMeasuredHeight();
					}
					int extraComposerMargin = ListItemUtil.getComposeExtraComposerMargin(appContext);
					// composerOffset is the height of everything stacked above the body, so adding
					// yOffset gives the cursor's position inside the scroll view.
					int composerOffset = attachLayoutHeight + VHeight + mMeetingBlockHeight;	
			        // Visible height is the display height minus attachmentCount3, the style bar,
			        // a visible compact footer and a fixed margin; e.g. 1920 - (800 + 100 + 0 +
			        // 20) = 1000.
			        int visibleAreaHeight = appContext.getResources().getDisplayMetrics().heightPixels - ( attachmentCount3 + styleBarHeight + extraHeight + extraComposerMargin);
					int nonVisibleAreaHeight = ListItemUtil.getStatusBarHeight(appContext) + ListItemUtil.getTranslucentHeight(appContext);
					int visibleArea = composerOffset + yOffset;
					int screenWidth = isCompactFooter ? ListItemUtil.getContentWidth(appContext) : ListItemUtil.getScreenWidth(appContext);
					int lowerBound = scrollView.getScrollY();
					// The cursor is left alone while it lies strictly between the current scroll
					// position and the bottom of the visible area, with the status and translucent
					// bars taken off.
					int upperBound = scrollView.getScrollY() + visibleAreaHeight - nonVisibleAreaHeight;
					if(!isCompactFooter && isDirtyFlag )
					    upperBound = upperBound + ListItemUtil.getTranslucentHeight(appContext);
					// endLocation scrolls so the cursor sits at the bottom of the visible area;
					// e.g. bars 100, offset 400, cursor 1500, visible 1000 give 1000.
					int endLocation = nonVisibleAreaHeight + composerOffset + yOffset - visibleAreaHeight;
					if(!isCompactFooter && isDirtyFlag  )
				        endLocation = endLocation - ListItemUtil.getTranslucentHeight(appContext);
					if (DebugFlags.debugLog)
						Logger.log("ComposeActivity","adjustCursorPostion> AB+SB: " + nonVisibleAreaHeight + ", offsetTop: " + composerOffset + ", CartsPos: " + yOffset + ", visibleAreaHeight: " + visibleAreaHeight + ", device Height: " + appContext.getResources().getDisplayMetrics().heightPixels
  + ", IME+NB: " + attachmentCount3 + ", scrollY: " + scrollView.getScrollY() + ", styleBarHeight: " + styleBarHeight + ", visibleArea: " + visibleArea + ", lowerBound: " + lowerBound + ", upperBound: " + upperBound + ", scrollMove: " + endLocation + ", cusorLeftOffset:" + xOffset);
					if(lowerBound < visibleArea && visibleArea < upperBound) {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip vertical scroll because in visible area");
					}else if(yOffset == 0) {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip vertical scroll because JS cannot capture cursor position");
					}else {
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Do vertical scroll!");
						scrollView.smoothScrollTo(0, endLocation);
					}
					// A horizontal scroll is done only when xOffset falls outside (0,
					// screenWidth), which includes an offset of exactly zero.
					if(0 < xOffset && xOffset < screenWidth)
					{
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Skip horizontal scroll!");
					}
					else
					{
						if (DebugFlags.debugLog)
							Logger.log("ComposeActivity", "adjustCursorPostion> Do horizontal scroll!");
						webView.scrollBy(xOffset, 0);
					}
				} 
			} catch (Exception e) {
				if (DebugFlags.debugLog)
					e.printStackTrace();
			}
		}

		void handleSignatureMessage(Message msg) {
			StringBuffer mailContent = new StringBuffer((String)msg.obj);

			String oldSignature = msg.getData().getString("oldSignature");
			// The signature is rebuilt only when hasSignature is true; a getUseSignature value
			// other than 1 clears it, and reloading the body replaces the whole current content.
			if (ComposeActivity.this.hasSignature()) {
				if (account.getUseSignature() == 1) {
					if (account.getSignature() != null) {
						// Two empty auto-direction lines are placed above the signature so typing
						// starts above it.
						defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" + buildSignatureDiv(account.getSignature());
					} else {
						// A null account signature falls back to the device default signature.
						defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" + buildSignatureDiv(DeviceUtils.getDefaultSignature(ComposeActivity.this));
					}
				} else {
					defaultSignature = "";
				}
				loadHtmlBody(defaultSignature);
			}
		}

		public void attachPictureListener() {
			if (webView != null) {
				webView.setPictureListener(new NewPictureListener(this));
			}
		}

		@Override
		public void setPendingSave(boolean isBlocked) {
			inputBlocked = isBlocked;
		}

		@Override
		public boolean hasSelection() {
			return inputBlocked;
		}

		@Override
		public void insertImageAt(String uri, int imgWidth,int imgHeight) {
			if (webView != null) {
				webView.insertImage(uri, imgWidth, imgHeight);    
			}
		}

		@Override
		public void replaceText(String oldText, String newText) {
			if (webView != null) {
				webView.replaceText(oldText, newText);
			}
		}

		@Override
		public void showImageOverlay(ComposeResizeView resizeView, String filename,String uri, Rect rect) {
			if (webView != null) {
				// The container's minimum height is extended below its bottom so the resize
				// overlay has room to scroll into view.
				setScrollY(container.getBottom() + ComposeUtil.getBodyWidth(appContext));
				resizeView.bindResizeView(rect, webView, scrollView, container, uri, filename);
			}
		}

		@Override
		public void setScrollY(int scrollyHeight) {
			container.setMinimumHeight(scrollyHeight);
		}

		@Override
		public boolean isReadOnly() {
			return webView == null ? false : webView.hasFocus();
		}

		@Override
		public float getScale() {
			// Returns 0 with no WebView, so offsets scaled by it in dispatchMessage become 0.
			return webView == null? 0: webView.getScale();
		}

		@Override
		public void onPause2() {
			if(webView != null)
				webView.onPause();
		}
 
		@Override
		public String[] getAllUris() {
			return webView == null ? null : webView.getImageLinks();
		}

		@Override
		public void postMessage(Message msg) {
			if (webView != null) {
				webView.getPlainTextAsync(msg);
			}
		}

		@Override
		public int getCursorOffset() {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
			int nonSpecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			container.measure(widthSpec, nonSpecified);
			return container.getMeasuredHeight();
		}

		@Override
		public void setVisible(boolean z1) {
			if(webView != null)
				webView.setEditable(z1);
		}

		@Override
		public boolean isLoading() {
			return webView == null ? false : webView.getHasFocus();
		}

		@Override
		public void setShowToolbar(boolean isFullScreen) {
			 if(webView != null)
				 webView.setFullScreenMode(appContext, isFullScreen);
		}

		private WebViewClient webViewClient = new BodyWebViewClient(this);
		EditableWebView.OnContentChangedListener editorCallback = new WebViewLoadedCallback(this);
		final ComposeActivity activity = ComposeActivity.this;
		private Handler messageHandler = new MessageHandler(this);
	}

    private class InsertRecipientTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Handler> handlerRef;
        private ReceiverList receiver;

        public InsertRecipientTask(long groupId, String displayName,
                String address, long contactId, long dataId,
                WeakReference<Handler> handler) {
            handlerRef = handler;
            receiver = new ReceiverList(groupId, address, displayName, dataId, contactId);
        }
 
        @Override
        protected Void doInBackground(Void... params) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, doInBackground");
            // A contact id of -1 marks a recipient not yet matched; the lookup runs off the main
            // thread and fills in the contact and data ids when found.
            if(receiver.b == -1 ) {
                 final AttachmentInfo attachVo = getAttachmentInfo(receiver.e);
                   
                   if(attachVo != null) {
                       receiver.b = attachVo.contactId;
                       receiver.c = attachVo.dataId;
                   }
               }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, onPostExecute");
            // The handler is held weakly so a finished task does not keep the activity alive; if
            // it has been collected, the result is dropped.
            if(handlerRef != null) {
                final Handler h = handlerRef.get();   
                if(h != null) {
                    ((ComposeHandler)h).postAddReceiver(receiver);
                }   
            }
        }

        @Override
        protected void onCancelled(Void result) {
        	if (DebugFlags.debugLog)
    			Logger.log("ComposeActivity", "InsertInputTextRecipientTask, onCancelled");
        }
    }
       
    DialogInterface.OnClickListener cameraDialogClick, photoDialogClick, cancelDialogClick, removeDialogClick;
	
	/**
	 * Looks up contacts for the given recipient items off the UI thread, then hands the built
	 * receivers to the compose handler.
	 */
	private class InsertKeyEventRecipientTask extends AsyncTask<Void,Void, Void> {
		private WeakReference<Handler> handlerRef;
		private ArrayList<ReceiverList> receivers;
		private ArrayList<Rfc822Token> items;

		public InsertKeyEventRecipientTask(final ArrayList<Rfc822Token> items,
				final WeakReference<Handler> handler) {
			// Held weakly so a pending task does not keep the handler alive. If it has been
			// collected, the result is dropped.
			this.handlerRef = handler;
			this.receivers = new ArrayList<ReceiverList>();
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, doInBackground");
			}
			// A null or empty items list skips the contact query entirely, and an empty receivers
			// list is posted.
			if (this.items != null && this.items.size() > 0) {
				final ArrayList<ReceiverList> contactList = this.queryContactsForItems();
				final int listSize = this.items.size();
				final int contactSize = (contactList != null) ? contactList.size() : 0;

				for (int i = 0; i < listSize; i++) {
					// Null entries are skipped, so receivers can be shorter than items.
					if (this.items.get(i) != null) {
						// Each item starts with -1 ids and keeps them when no contact address
						// matches.
						final ReceiverList receiver = new ReceiverList(
								-1L,
								this.items.get(i).name,
								this.items.get(i).address,
								-1L,
								-1L);
						for (int j = 0; j < contactSize; j++) {
							// The first contact with a case-insensitively equal address wins. Its
							// b, c and f are copied onto the receiver.
							if (this.items.get(i).address
									.compareToIgnoreCase(contactList.get(j).e) == 0) {
								receiver.b = contactList.get(j).b;
								receiver.c = contactList.get(j).c;
								receiver.f = contactList.get(j).f;
								break;
							}
						}
						this.receivers.add(receiver);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, onPostExecute");
			}
			if (this.handlerRef != null) {
				// The handler behind the reference must be a ComposeHandler, or this cast throws
				// on the UI thread.
				final ComposeHandler handler = (ComposeHandler) this.handlerRef.get();
				if (handler != null) {
					handler.postAddReceivers(this.receivers);
				}
			}
		}

		@Override
		protected void onCancelled(Void params) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "InsertKeyEventRecipientTask, onCancelled");
			}
		}

		// Looks up the contact data of the items' addresses, 200 addresses per query step.
		private ArrayList<ReceiverList> queryContactsForItems() {
			Cursor cur = null;
			ArrayList<String> addressList = new ArrayList<String>();
			final int listSize = this.items.size();
			final ArrayList<ReceiverList> queryReceivers = new ArrayList<ReceiverList>();
			final int loopCount = (listSize / 200) + 1;
			final int eachLimit = listSize % 200;
			// Batches cover items in slices of 200. For 450 items: loopCount = 3, ranges 0–200,
			// 200–400, 400–450. For 150 items: loopCount = 1, range 0–150 from eachLimit. For
			// exactly 200 items: loopCount = 2, and the second range is 200–200, so it adds
			// nothing.
			for (int i = 0, start = 0, end = 0; i < loopCount; i++) {
				if (loopCount > 1) {
					start = (i * 200);
					end = ((i == (loopCount - 1)) ? listSize : ((i + 1) * 200));
				} else {
					start = 0;
					end = eachLimit;
				}

				for (int j = start; j < end; j++) {
					addressList.add(this.items.get(j).address);
				}
				final String[] addressArr = addressList.toArray(new String[addressList.size()]);
				// The same addressArr is passed as selection arguments, so the IN list must carry
				// one placeholder per address for the arguments to line up.
				final String selection = this.buildLookupSelection(addressArr);
				try {
					cur = ComposeActivity.this.getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							CONTACT_PROJECTION,
							selection,
							addressArr,
							null);
					if ((cur != null) && (cur.getCount() != 0)) {
						while (cur.moveToNext()) {
							final String name = cur.getString(cur
									.getColumnIndexOrThrow("display_name"));
							final String address = cur.getString(cur
									.getColumnIndexOrThrow("data1"));
							final String contactId = cur.getString(cur
									.getColumnIndexOrThrow("contact_id"));
							final long photoId = cur.getLong(cur
									.getColumnIndexOrThrow("photo_id"));
							final long dataId = cur.getLong(cur
									.getColumnIndexOrThrow("_id"));
							// Stays -1 when contact_id is not a number that parses as an int. The
							// receiver is still added with that id.
							long id = -1;
							try {
								id = Integer.parseInt(contactId);
							} catch (final NumberFormatException ex) {
								Logger.warn(
										"ComposeActivity",
										"batchQueryInsertContacts> get NumberFormatException exception in inputContactList()>"
												+ ex);
							}

							// The parsed contact id fills both the first and the last argument.
							// The data row _id goes in between.
							final ReceiverList receiver = new ReceiverList(id, name, address,
									dataId, id);
							queryReceivers.add(receiver);
						}
					}
				} catch (final Exception ex) {
					ex.printStackTrace();
				} finally {
					// Closed in finally so each batch's cursor is released even when reading a row
					// throws.
					if (cur != null) {
						ComposeActivity.this.closeCursor(cur);
					}
				}
			}
			return queryReceivers;
		}

		private String buildLookupSelection(String[] addrList) {
			final StringBuffer selection = new StringBuffer();
			// The stored address is lower-cased before the IN match. The later pairing in
			// doInBackground also ignores case.
			selection.append("lower(").append("data1").append(") IN (");
			selection.append(DeviceUtils.toSqlList(addrList)).append(")");
			return selection.toString();
		}
	}

	class RecipientAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public RecipientAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row only when no recycled view is given. Icons are chosen by row position.
         */
        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = ComposeActivity.RecipientAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Positions 0 and 1 set an icon. Other positions leave the icon view
                	// untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive.
	 */
	public static class PickMailHandler extends Handler {
		private final WeakReference<ComposeActivity> activityRef;

		public PickMailHandler(ComposeActivity activity) {
			this.activityRef = new WeakReference<ComposeActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (DebugFlags.debugLog) {
				Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
			}
			final ComposeActivity activity = this.activityRef.get();
			if (activity != null) {
				// Messages arriving after the activity is finishing or cancelled are ignored.
				if (activity.isFinishing() || activity.cancelled) {
					if (DebugFlags.debugLog) {
						Logger.debug("ComposeActivity", "ComposeActivity is finishing");
					}
					return;
				}

				switch (msg.what) {
				case 1:
					if (DebugFlags.debugLog) {
						Logger.debug("ComposeActivity", "pickMail>ACTION_GET_CONTENT  03261142");
					}
					new Intent();
					Intent getContact = new Intent(Intent.ACTION_GET_CONTENT);
					getContact.setPackage("com.htc.contacts");
					getContact.putExtra("Protocol", 4);
					getContact.setType("vnd.android.cursor.dir/email_v2");

					// For what 1, msg.obj must be a non-null ArrayList of Bundles. Any other type
					// fails at the cast or the toArray call.
					ArrayList<Bundle> frequencyContacts = (ArrayList<Bundle>) msg.obj;
					Bundle[] saveParcels = new Bundle[frequencyContacts.size()];
					frequencyContacts.toArray(saveParcels);
					getContact.putExtra("frequency_contact_data", saveParcels);

					// The query extra is only added when htmlText is set.
					if (activity.htmlText != null) {
						getContact.putExtra("query", activity.htmlText);
					}

					Intent pickContact = new Intent(Intent.ACTION_PICK);
					pickContact.setType("vnd.android.cursor.dir/email_v2");

					// Both intents go to startContactPicker together with the request codes 17 and
					// 35.
					activity.startActivityForResultWithErrorHandler(getContact, pickContact, 17, 35);
					break;

				default:
					Logger.debug("ComposeActivity", "handleMessage(" + msg.what + ")");
					break;
				}
			}
		}
	}

	class AudioMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public AudioMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = AudioMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Position 0 shows the voice recorder icon, 1 the music icon, and other rows
                	// are left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_voice_recorder);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_music);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	class VideoMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public VideoMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = VideoMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Position 0 shows the camcorder icon, 1 the video icon, and other rows are
                	// left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_camcorder);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_video);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	class DocumentMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public DocumentMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = DocumentMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Every document source shows the document icon.
                	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                }
            }
            return contentView;
        }
    }
	
	class PictureMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public PictureMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = PictureMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// Positions 0 to 2 map to camera, albums and drawing board. Later rows are
                	// left untouched.
                	switch (position) {
                    case 0:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_camera);
                        break;
                    case 1:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
                        break;
                    case 2:
                    	mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_drawing_board);
                        break;
                    default:
                    	break;
                	}
                }
            }
            return contentView;
        }
    }
	
	/**
	 * Rows are matched against the activity's index fields, not fixed positions, so the menu order
	 * can vary.
	 */
	class AttachMenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public AttachMenuAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.common_list_item_image_text,
                										parent,
                										false);
            }

            final String item = AttachMenuAdapter.this.getItem(position);
            if (contentView != null && contentView instanceof ViewGroup) {
            	
            	final HtcListItemColorIcon mColorIcon = 
            			(HtcListItemColorIcon)contentView.findViewById(R.id.icon);
                final HtcListItem2LineText item2line =
                			(HtcListItem2LineText)contentView.findViewById(R.id.text);
                if (item2line != null) {
                    item2line.setPrimaryText(item);
                    item2line.setSecondaryTextVisibility(View.GONE);
                }
                if (mColorIcon != null) {
                	// The position fields must be assigned before the list is shown. If two fields
                	// hold the same position, the earlier branch wins.
                	if (position == albumsIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_albums);
                	} else if (position == videoIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_video);
                	} else if (position == chinaFooterTop) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_music);
                	} else if (position == appShareIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_share);
                	} else if (position == gpsIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_gps);
                	} else if (position == documentIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_document);
                	} else if (position == attachmentCount2) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_people);
                	} else if (position == calendarIndex) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_calendar);
                	} else if (position == dummyHeight) {
                		mColorIcon.setColorIconImageResource(R.drawable.icon_launcher_folder);
                	}
                }
            }
            return contentView;
        }
    }

	private int albumsIndex;

	private int chinaFooterTop;
	
    String htmlText;

}
