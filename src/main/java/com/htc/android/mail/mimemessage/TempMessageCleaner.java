package com.htc.android.mail.mimemessage;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.util.SharedPreferencesUtil;

/**
 * Lowers the shared reference count for the imported message and deletes the row when this viewer
 * held the last reference.
 */
class TempMessageCleaner implements Runnable {

	private final MimeViewer viewer;
	
	TempMessageCleaner(MimeViewer that) {
		this.viewer = that;
	}

	@Override
	public void run() {
		// check if other instance of EML viewer is opening and reading this temp messsage
		int result = -1;
		try {
			int tempMsgReference = SharedPreferencesUtil.getTempMessageCount(viewer.getApplicationContext(), viewer.importedUri.toString());
			if(tempMsgReference > 0) {
				SharedPreferencesUtil.setTempMessageCount(viewer.getApplicationContext(), viewer.importedUri.toString(),  tempMsgReference-1);
			}
			
			// we get reference count of this message is 0, the message can be deleted
			if((tempMsgReference-1) == 0) {
				result = viewer.getApplicationContext().getContentResolver().delete(viewer.importedUri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(MailSettings.debugLog)
				Logger.debug("MimeViewer", "onDestroy: delete temp mMessageUri:"+viewer.importedUri+", result = "+ result);
		}
	}
}
