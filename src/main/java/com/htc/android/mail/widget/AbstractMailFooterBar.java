/*
 * Footer bar that appends a requested number of buttons and exposes them by child index. Each
 * button is either inflated from a shared layout or created with the OK label. clearButtons
 * removes every child.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.htc.android.mail.R;
import com.htc.lib1.popup.widget.HtcFooter;
import com.htc.lib1.popup.widget.HtcFooterButton;

public class AbstractMailFooterBar extends HtcFooter {

    private Context context;

    /**
     * When true, addButtons inflates common_mail_footer_button instead of creating OK-labelled
     * buttons.
     */
    protected boolean customButtons = false;

    public AbstractMailFooterBar(final Context context) {
        super(context);
        this.context = context;
    }

    public AbstractMailFooterBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Appends i buttons after any already present; zero or a negative i adds none.
     */
    public void addButtons(int i) {
        HtcFooterButton button = null;
        if (customButtons) {
            for (int j = 0; j < i; j++) {
                // Inflated with no parent, so the layout root's own layout parameters are not
                // applied.
                button = (HtcFooterButton) LayoutInflater.from(context).inflate(R.layout.common_mail_footer_button, null);
                button.setEnabled(true);
                button.setFocusable(true);
                addView(button);
            }
            return;
        }
        for (int j = 0; j < i; j++) {
            button = new HtcFooterButton(getContext());
            button.setText(R.string.ok_button);
            button.setEnabled(true);
            button.setFocusable(true);
            addView(button);
        }
    }

    public void clearButtons() {
        this.removeAllViews();
    }

    /**
     * Casts the child at index i, so every child must be an HtcFooterButton; an index outside the
     * children gives null.
     */
    public HtcFooterButton getButton(int i) {
        return (HtcFooterButton) this.getChildAt(i);
    }

    public int getButtonCount() {
        return this.getChildCount();
    }

}
