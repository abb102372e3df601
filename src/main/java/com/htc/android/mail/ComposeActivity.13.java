package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.SmtpServer;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ComposeActivity extends MailActivity
{

	ToAddressAdapter toAdapter;
	CcAddressAdapter ccAdapter;
	BccAddressAdapter bccAdapter;
	
    
	class ComposeTextWatcher2 implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s){			
			if(!isSuppressSave)
				markChanged();
			
			isSuppressSave = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){	
		}
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){
		}
	}
}
