/*
 * Turns text edits in the compose screen into a change mark on the activity, except when an edit
 * has been flagged to be skipped. The watcher reads and then clears the activity's shared
 * mIsSuppressSave flag, so setting it before changing text suppresses only the next
 * afterTextChanged callback.
 */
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

	/**
	 * Inner (non-static) class, so it needs an enclosing ComposeActivity instance to reach
	 * markChanged and mIsSuppressSave.
	 */
	class ComposeTextWatcher2 implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (mIsSuppressSave == false) {
				markChanged();
			}
			// Cleared unconditionally so a skip request lasts one callback; later user edits mark
			// changes again.
			mIsSuppressSave = false;
		}

		/**
		 * Left empty; only the completed edit matters here.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
