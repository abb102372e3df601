/*
 * Declares instance state for the mail compose activity, which extends MailActivity: one private
 * helper reference and three adapter references with package-private access, so other classes in
 * com.htc.android.mail can read or set the adapters directly.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** compose email activity */
public class ComposeActivity extends MailActivity {
	/**
	 * Only this class can reach the helper; it holds null until assigned, so any call through it
	 * must come after that assignment.
	 */
	private ComposeHelper composeHelper;
	/**
	 * Package-private like the two adapters below, so same-package code can read or replace it;
	 * like them, it defaults to null.
	 */
	PriorityListAdapter priorityAdapter;
	OptionListAdapter optionAdapter;
	/**
	 * This is an instance field, so each activity instance keeps its own adapter, and a recreated
	 * activity starts again at null.
	 */
	AccountListAdapter accountAdapter;
}
