package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ComposeActivity extends MailActivity {
    WeakReference<Handler> handlerRef;
    String draftMessageId;
    MeetingItem meetingItem;
    long accountId;
    boolean isCcVisible;

    Time mStartTime;
    Time mTime;

    int composeState;

    private boolean changeTracking;
    private boolean composeEnabled = true;
    private boolean isSaved;
    private long lastSavedTime;
    private Uri attachmentUri = null;
    private boolean attachmentsFromServer;
    private View.OnClickListener attachClickListener;
    private int attachmentSize;
    private ComposeResizeView resizeView;
    private boolean activityReady;
    private int editRecipientArea;
    private AttachmentResolveTask attachTask;

    boolean backPressed;
    private ToastUtil toaster;

    Account account;
    Context appContext;
    EmailAddressAdapter accountHolder;
    AddressAdapter addressPicker;
    int mode;

    ComposeHandler attachmentAdapter;
    SlideAnimationLayout slideLayout;
    int attachmentCount;
    boolean attachmentsFull;
    SmartCommandHelper attachmentHolder;
    HtcAutoCompleteTextView bccField;
    HtcAutoCompleteTextView ccField;
    ReceiverList receiverList;
    public DialogUtil.Callbacks.DialogHook dialogListener;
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
            else if(hasChangesToSave())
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
                   attachment.contentUri =   contentUri;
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
    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if(!isSuppressSave)
                markChanged();

            isSuppressSave = false;

        }
        @Override
        public void beforeTextChanged(CharSequence c, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {
        }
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
        if ((hasAccountChanged() || hasSettingsChanged()) && Activity.RESULT_OK == resultCode) {
            setForceUpdate(true);
        }

        // Results that arrive before the activity is ready are kept for later handling
        if(activityReady)
            handleActivityResult(requestCode, resultCode, data);
        else
        {
            ComposeLaunchState.hasPendingResult = true;
            ComposeLaunchState.pendingRequestCode = requestCode;
            ComposeLaunchState.pendingResultCode = resultCode;
            ComposeLaunchState.pendingData = data;
        }
    }
  
  private static class ComposeLaunchState {
      public static boolean hasPendingResult = false;
      public static int pendingRequestCode = -1;
      public static int pendingResultCode = -1;
      public static Intent pendingData = null;
  }
  
    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT
    }
    private static boolean enabled = true;

    class AttachmentInfo {
        String displayName;
        String displayName2;
        long dataId;
        long contactId;
        long size;

        private AttachmentInfo() {
        }
    }
  

}
