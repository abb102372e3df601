package com.htc.android.mail;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.util.StorageControl;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity{

    Account account;
    Context appContext;
    long accountId;
    int mode;
    ActivityResultData mSendState = new ActivityResultData();
    ArrayList<CalendarInfo> calendarItems;
    com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
    EmailAddressAdapter accountHolder;

    HtcAutoCompleteTextView bccField;
    boolean hasChanges;
    
    private enum SizeCheckResult{
    	/**
    	 * Within the size limits.
    	 */
        OK,
		/**
		 * Larger than the custom size limit.
		 */
        LARGER_THAN_CUSTOM_SIZE,
		/**
		 * Larger than the limit of the SMTP server.
		 */
        LARGER_THAN_SMTP_LIMIT
    }

	/**
	 * Resolves each picked image URI to a file path, rotates it upright per EXIF, and scales its
	 * display size to fit the compose body. Results are appended to names, widths and heights at
	 * the same index, so the three lists always stay parallel.
	 */
	private class InsertImageTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<Handler> handlerRef;
		private ArrayList<Uri> uris;
		private ArrayList<String> names;
		private ArrayList<Integer> widths;
		private ArrayList<Integer> heights;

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
                    closeCursor(ComposeActivity.this, cursor);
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
	}

}
