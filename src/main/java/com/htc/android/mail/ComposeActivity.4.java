package com.htc.android.mail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
	int mAttachmentCount; // number of attachments added so far
	private long mAttachmentTotalSize; // summed size of the attached files
	Context mContext;
	WeakReference<Handler> mHandlerRef;
	long mAccountId;
	boolean mAttachmentsFull;
	HtcAutoCompleteTextView mBccView;
	private View.OnClickListener mAttachClickListener;
	private ToastUtil mToaster;
	private SeparatorCursorAdapter mAttachmentAdapter;
	private AttachmentResolveTask mValidateTask;
	SlideAnimationLayout mSlideLayout;
	private int mBodyTextStart;
	EmailAddressAdapter mAccountHolder;
	int mMode;
	private Uri attachmentUri = null;

	private boolean isInAppDataDir(String filePath) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = new File(filePath).getCanonicalPath();
			// The separator is appended so a sibling directory whose name only starts with the
			// data dir path (e.g. "/data/app1" beside "/data/app") is not taken as inside it.
			// Canonical paths resolve ".." and symlinks before the compare.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as inside the data dir, so the caller
			// rejects it.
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

		if (DebugFlags.debugLog) Logger.log("ComposeActivity", "setMedia>" + mAttachmentCount + "," + requestCode + "," + resultCode + "," + intent);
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
						if (mAttachmentCount + 1 > 100) {
							showAttachmentLimitReached();
							return;
						}
						File file = new File(filePath);
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "addFile1>" + mAttachmentTotalSize + "," + file.length() + "," + getMaxAttachmentSize(getApplicationContext()));
						// A zero-length file is reported as corrupted rather than attached; this
						// also covers a path that does not exist, since File.length() returns 0
						// for it.
						if (file.length() == 0L) {
							mToaster.showToast(getText(R.string.file_attach_corrupted), Toast.LENGTH_SHORT);
							return;
						}
						// A max size of 0 or less means no size limit. Otherwise the running total
						// plus this file must stay within it, e.g. 8 MB attached + 3 MB new
						// against a 10 MB limit is refused.
						if (getMaxAttachmentSize(getApplicationContext()) > 0 && mAttachmentTotalSize + file.length() > getMaxAttachmentSize(getApplicationContext())) {
							mToaster.showToast(getText(R.string.text_attachment_size_exceed), Toast.LENGTH_SHORT);
							return;
						}
						prepareAttachmentArea();
						View view = inflateAttachmentView(mSlideLayout);
						String name = file.getName();
						AttachmentInfo attachment = new AttachmentInfo();
						attachment.source = requestCode;
						attachment.filePath = filePath;
						attachment.fileName = name;
						attachment.attachView = view.findViewById(R.id.attachLayoutView);
						attachment.accountId = mAccountId;
						String mimeType = intent.getType();
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mimeType ori>" + mimeType);
						// fall back to the file extension when the intent gives no usable type
						if (null == mimeType || !FileUtil.isValidMimeType(mimeType)) {
							String extension = FileUtil.getFileExtension(filePath);
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mimeType>" + extension + "," + mimeType);
							if (null == mimeType) {
								mimeType = "application/octet-stream";
							}
						}
						attachment.mimeType = mimeType;
						if (DebugFlags.debugLog) Logger.log("ComposeActivity", "MIME> " + mimeType);
						attachment.uuid = UUID.randomUUID().toString();
						attachment.size = file.length();
						attachment.sizeText = Formatter.formatFileSize(mContext, attachment.size);
						attachment.attachSize = file.length();
						attachment.downloadState = AttachmentInfo.DownloadState.downloaded;
						attachment.origin = AttachmentOrigin.LOCAL;
						attachment.inline = false;
						bindAttachmentView(view, attachment);
						// Count and total size are updated only after every check has passed, so a
						// rejected file leaves both unchanged.
						mAttachmentCount++;
						mAttachmentTotalSize += attachment.attachSize;
						mAttachmentsFull = true;
						updateAttachmentState(mAttachmentCount, mAttachmentsFull);
						view.setTag(attachment);
						attachment.attachView.setTag(attachment);
						attachment.attachView.setOnClickListener(mAttachClickListener);
						attachment.load(mContext, mHandlerRef, Boolean.valueOf(false));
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
						addFileAttachments(resultList, intent, true, resultCode2);
						insertTextIntoBody(textAppend.toString());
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
			mToaster.showToast(getText(R.string.OutMemory_TryLater), Toast.LENGTH_SHORT);
			return;
		}
		if (DebugFlags.debugLog) Logger.log("ComposeActivity", "[ATS][com.htc.android.mail][attach_date][successful]");
	}
}
