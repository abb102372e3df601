package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
		StringListAdapter listAdapter;

		class ComposeTextWatcher2 implements TextWatcher {

			@Override
			public void afterTextChanged(Editable editable) {
				// Text changes mark the draft dirty unless isSuppressSave was set just before a
				// programmatic edit. The flag is cleared after every change, so it suppresses only
				// the next edit.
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
}
