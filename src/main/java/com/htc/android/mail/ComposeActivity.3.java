package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.widget.AttachmentItemView;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
	static Rect mPendingBounds = null;

	HtcAutoCompleteTextView mToView;
	ComposeEditorListener mBodyView;
	SmartCommandHelper mAttachmentsView;

	private ComposeQuotedArea mQuotedArea;

	EmailAddressAdapter mAddressAdapter;
	Attachment mSelectedAtt;

	private long mMailboxId;
	private long mFallbackId;
	private boolean mIsReadOnly;
	private boolean mIsSaved;

	private String mBodyMimeType;

	private String draftUid;

	long mAccountId;

	private int mMode;
	Account mAccount;
	private ContactLoaderHandler mContactLoader; // Frequent Contact Loader
	int mFlags; // draft flags
	static private String imageWidthKey = "image_width";
	boolean canForward;
	boolean hasAppendedText;
	Context mAppContext;
	WeakReference<Handler> mHandlerRef;
	ComposeFocusListener addressPicker;
	com.htc.lib1.cc.widget.recipientblock.ReceiverList mReceiverList;

	class ComposeTextWatcher2 implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// A suppressed edit is not marked as changed, and the flag clears after one edit so
			// the next edit counts again.
			if (mIsSuppressSave == false) {
				markChanged();
			}
			mIsSuppressSave = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private String bodyTail;
	// Joins the body, the quoted header and the tail with separator markers
	private String buildMessageBody(ArrayList<RelatedInfo> inlineIds) {
		final String body = mBodyView.getHtml();
		// Read-only drafts have their draft fields reset after the body html is captured, so the
		// html above is from before the reset.
		if (mIsReadOnly) {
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
		if (hasAppendedText == true || "text/html".equals(mBodyMimeType)) {
			if (mIsReadOnly == false) {
				String divider = "";
				if (mQuotedArea != null) {
					divider = mQuotedArea.getReplyForwardHeader("text/html");
				}
				// When the body selection starts at offset 8, only the converted tail is kept and
				// the typed body and quoted header are dropped.
				if (mBodyView.getSelectionStart() == 8) {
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
				if (mQuotedArea != null) {
					divider = mQuotedArea.getReplyForwardHeader("text/html");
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
			if (mQuotedArea != null) {
				divider = mQuotedArea.getReplyForwardHeader("text/html");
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
				partPath = resolvePartFile(filepath, filename, attachment.description, mime);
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
				if (mIsSaved)
					isImageData = DeviceUtils.buildDownloadPath(mMailboxId, draftUid, attachment.contentLocation);
				else
					isImageData = DeviceUtils.buildDownloadPath(mFallbackId, draftUid, attachment.contentLocation);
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
		if (mAccount.isSpecialType()) {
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
		if (mAccount != null) {
			isImageData = mAccount.getEnableSdSave();
		}
		// The storage choice comes from the account's SD save setting, or 0 when there is no
		// account.
		String attachmentName = DeviceUtils.buildAttachmentPath(isImageData, filename, this.getApplicationContext(), AttachmentType.TEMP, mAccountId);
		String tempDir = DeviceUtils.buildTempPath(mAppContext, mAccountId, "mail/TMP/files"); // temp path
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
		if (mAccount != null) {
			isImageData = mAccount.getEnableSdSave();
		}
		String attachmentName = DeviceUtils.buildAttachmentPath(isImageData, filename, this.getApplicationContext(), AttachmentType.TEMP, mAccountId);
		String tempDir = DeviceUtils.buildTempPath(mAppContext, mAccountId, "mail/TMP/files"); // temp path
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
		mAddressAdapter.loadFrequentContacts(mContactLoader);
	}
	
	/**
	 * Binds through the attachment's own indicator view, which must be an
	 * AttachmentSimpleListItem; viewToBind is not used.
	 */
	private void bindAttachmentView(final View viewToBind, final Attachment attachment) {
		AttachmentSimpleListItem listItem = (AttachmentSimpleListItem) attachment.indicatorView;
		listItem.bindAttachment(attachment, mHandlerRef, true);
	}
	
	/**
	 * The new item is indented and added to the drag layout before it is returned to the caller.
	 */
	private View createAttachmentView(final SlideAnimationLayout dragLayout) {
		final AttachmentItemView attachmentItemView = new AttachmentItemView(mAppContext);
		attachmentItemView.setLeftIndent(true);
		dragLayout.addIndirectChildView(attachmentItemView);
		return attachmentItemView;
	}
}
