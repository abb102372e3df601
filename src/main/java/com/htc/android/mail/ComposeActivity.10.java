/*
 * Declares ComposeActivity as a subclass of MailActivity that adds one field holding a
 * FromAddressAdapter.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeModeController;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.RelatedInfoHelper;
import com.htc.android.mail.compose.SaveMailData;
import com.htc.android.mail.server.SmtpServer;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.RecipientCommonUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends MailActivity {
    /**
     * With no access modifier this field is package-private, so any class in com.htc.android.mail
     * can read or replace it directly. It has no initializer, so it holds null until some code
     * assigns it. Callers must not use it before that happens.
     */
    FromAddressAdapter fromAdapter;
}
