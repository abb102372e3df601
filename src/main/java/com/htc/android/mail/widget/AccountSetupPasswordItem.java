/*
 * Password field with a show-password check box beneath it. The layout is inflated into this
 * vertical LinearLayout, and listeners are attached to the check box and to its whole row. The
 * field's input type is then set from the check box's initial state. setPasswordVisible switches
 * the field between plain and masked password input.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.htc.android.mail.R;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcCheckBox;

public class AccountSetupPasswordItem extends LinearLayout {

    public HtcAutoCompleteTextView passwordField;
    HtcCheckBox showPasswordCheckBox;

    private LinearLayout showPasswordItem;
    private Context context;
    /**
     * Both listeners are created from field initializers, which run before the constructor body,
     * so initView can attach them.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new PasswordVisibilityChangeListener(this);
    private View.OnClickListener clickListener = new PasswordVisibilityClickListener(this);

    public AccountSetupPasswordItem(Context context) {
        super(context);
        this.context = context;

        initView();
    }

    public AccountSetupPasswordItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.specific_account_setup_showpwd, this);
        this.setOrientation(LinearLayout.VERTICAL);

        passwordField = (HtcAutoCompleteTextView) findViewById(R.id.password);

        showPasswordCheckBox = (HtcCheckBox) findViewById(R.id.show_pwd);
        showPasswordCheckBox.setOnCheckedChangeListener(checkedListener);

        showPasswordItem = (LinearLayout) findViewById(R.id.show_pwd_listitem);
        showPasswordItem.setOnClickListener(clickListener);

        // Brings the field in line with whatever checked state the layout gives the check box.
        setPasswordVisible(showPasswordCheckBox.isChecked());
    }

    final void setPasswordVisible(boolean visible) {
        // The typeface is saved and restored because setInputType with a password variation can
        // replace it, which would change the font on each toggle.
        final Typeface typeface = passwordField.getTypeface();

        if (visible) {
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        passwordField.setTypeface(typeface);
    }

}
