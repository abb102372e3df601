/*
 * Shows the recipient summary and a secondary line for a message on the read screen, using an
 * inflated layout with two text views. setRecipients builds one styled string from the To and Cc
 * texts, giving only the labels the info_primary_m appearance, and falls back to a fully styled
 * "to me" or Bcc phrase when both are empty. setSecondaryText sets the other line, optionally
 * uppercased.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ReadScreenUtil;

public class ReadRecipientBar extends RelativeLayout
{
    private Context context;
    private TextView secondaryTextView;
    private TextView primaryTextView;
    
    public ReadRecipientBar(Context context)
    {
        super(context);
        this.context = context;
        initView();
    }

    public ReadRecipientBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.specific_read_recipient_bar, this);
        this.setBackgroundResource(R.drawable.separator_bg_selector_light);
        this.setMinimumHeight((Integer)com.htc.lib1.cc.widget.bg.a(context, "HtcListItemHeight"));
        
        primaryTextView = (TextView) findViewById(R.id.primary_text);
        secondaryTextView = (TextView) findViewById(R.id.secondary_text);
        // The secondary line is truncated at its end when it does not fit.
        secondaryTextView.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    public void setSecondaryText(CharSequence text, boolean isToUpper)
    {
        // A null text leaves the current secondary line unchanged.
        if (text != null) {
            String secondaryText = isToUpper ? text.toString().toUpperCase() : text.toString();
            secondaryTextView.setText(secondaryText);
        }
    }
    
    public void setRecipients(Account account, ReadScreenUtil.MessageData item) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        
        boolean hasToText = false;
        // hasToText ends up meaning that any recipient text was added; it decides the two-space
        // separator before Cc and whether the fallback below is used.
        if (!TextUtils.isEmpty(item.recipientData.toText)) {
	        String To = context.getResources().getString(R.string.mail_to);
	        stringBuilder.append(To + " " + item.recipientData.toText);
	        stringBuilder.setSpan(new TextAppearanceSpan(
	                    getContext(), R.style.info_primary_m),
	                    0, To.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	hasToText = true;
        }
        
        if (!TextUtils.isEmpty(item.recipientData.ccText)) {
        	String cc = context.getResources().getString(R.string.mail_cc);
        	
        	if (hasToText == true) {
	        	int begin = stringBuilder.length();
		        // The span skips the two separator spaces: after "To a@b" (6 characters) the Cc
		        // label spans from 8 to 8 plus the label length.
		        stringBuilder.append("  " + cc + " " + item.recipientData.ccText);
			    stringBuilder.setSpan(new TextAppearanceSpan(
			            getContext(), R.style.info_primary_m),
			            begin + 2, begin + 2 + cc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	} else {
        		stringBuilder.append(cc + " " + item.recipientData.ccText);
        		stringBuilder.setSpan(new TextAppearanceSpan(
			            getContext(), R.style.info_primary_m),
			            0, cc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		hasToText = true;
        	}
        }
        
        // Without an account or a matching mailbox the "to me" text is used; mailbox type
        // 2147483645 selects the Bcc recipients text instead. The whole fallback string is then
        // styled.
        if (hasToText == false) {
        	if (account == null) {
        		stringBuilder.append(context.getText(R.string.to_me));
        	} else {
	            Mailbox mailbox = account.getMailboxById(item.mailboxId);
	            if (mailbox == null) {
	                stringBuilder.append(context.getText(R.string.to_me));
	            } else if (mailbox.getType() == 2147483645) {
	            	stringBuilder.append(context.getText(R.string.to_Bcc_recipients));
	            } else {
	            	stringBuilder.append(context.getText(R.string.to_me));
	            }
        	}
            stringBuilder.setSpan(new TextAppearanceSpan(
                    getContext(), R.style.info_primary_m),
                    0, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        primaryTextView.setText(stringBuilder);
    }

}
