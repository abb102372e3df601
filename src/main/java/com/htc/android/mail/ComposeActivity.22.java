/*
 * Declares ComposeActivity as a subclass of MailActivity, holding a private enum whose three
 * values classify the outcome of a size check.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Gets its activity behaviour by extending MailActivity, so lifecycle handling and shared
 * mail-screen setup come from that base class.
 */
public class ComposeActivity extends MailActivity
 {


	/**
	 * Private, so only code inside ComposeActivity can produce or compare these values; besides
	 * OK, the two other constants tell apart exceeding a custom size from exceeding an SMTP limit.
	 */
	private enum SizeCheckResult {
		OK, LARGER_THAN_CUSTOM_SIZE, LARGER_THAN_SMTP_LIMIT;
	}
}
