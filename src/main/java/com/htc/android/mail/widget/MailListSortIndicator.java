/*
 * Shows a non-interactive section divider for the mail list sort bar, with left text, right text
 * and a right icon. The constructor inflates the layout into this view and caches the three child
 * views. Setters update them afterwards.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.mail.R;

public class MailListSortIndicator extends RelativeLayout {
    private Context context;
    private TextView leftText;
    private TextView rightText;
    private ImageView rightIcon;

    public MailListSortIndicator(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Must run before any setter, because the setters use the cached child views without null
     * checks.
     */
    private void initViews() {
        ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.specific_mail_list_sort_indicator, this);

        // Disabled so the divider row does not behave as a clickable list item.
        setEnabled(false);
        setBackgroundResource(R.drawable.section_divider_top);
        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.htc_list_item_separator_with_text_height));

        leftText = (TextView)findViewById(R.id.left_text);
        rightText = (TextView)findViewById(R.id.right_text);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
    }

    /**
     * A null text leaves the previous text in place. Uppercasing uses the default locale of
     * String.toUpperCase().
     */
    public void setLeftText(CharSequence text, boolean uppercase) {
        if (text != null) {
            String leftString = (uppercase) ? text.toString().toUpperCase() : text.toString();
            leftText.setText(leftString);
        }
    }

    /**
     * Same rules as setLeftText: null is ignored, and the default locale is used when uppercasing.
     */
    public void setRightText(CharSequence text, boolean uppercase) {
        if (text != null) {
            String rightString = (uppercase) ? text.toString().toUpperCase() : text.toString();
            rightText.setText(rightString);
        }
    }

    public void setRightIcon(int resId) {
        rightIcon.setImageResource(resId);
    }
}
