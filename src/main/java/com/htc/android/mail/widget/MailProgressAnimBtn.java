/*
 * A white, non-focusable frame around a single button whose label can be swapped for a running
 * loading animation. showLoading clears the text and starts the downloading animation drawable as
 * the button icon; hideLoading stops it, removes the icon and optionally sets a final label. While
 * the animation runs, setText calls are ignored. Hiding the view stops loading, and each
 * visibility change is reported to an optional ReadOverlayListener.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcRimButton;

public class MailProgressAnimBtn extends FrameLayout {

    private Context context;
    private HtcRimButton button;
    /**
     * Shared by all instances and read from the rest-state button drawable only on the first
     * construction, while it is still 0.
     */
    private static int buttonHeight = 0;
    private AnimationDrawable loadingAnimation;
    private ContentBuilder.ReadOverlayListener stateListener;
    private String stateListenerTag;

    public MailProgressAnimBtn(Context context) {
        super(context);
        initView(context);
    }

    public MailProgressAnimBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Resources below are read through the application context, while inflation uses this
        // view's own context.
        this.context = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.specific_mail_progress_anim_btn, this, true);
        setBackgroundColor(this.context.getResources().getColor(android.R.color.white));
        button = (HtcRimButton) findViewById(R.id.relatedAttachBtn);
        if (buttonHeight == 0) {
            buttonHeight = this.context.getResources().getDrawable(R.drawable.common_button_rest).getIntrinsicHeight();
        }
        button.setHeight(buttonHeight);
        button.setFocusable(false);
        setFocusable(false);
        this.setPadding(ListItemUtil.getMarginL(this.context), ListItemUtil.getMarginM(this.context), 
                ListItemUtil.getMarginL(this.context), ListItemUtil.getMarginL(this.context));
    }

    public void setStateListener(ContentBuilder.ReadOverlayListener stateListener, String tag) {
        this.stateListener = stateListener;
        stateListenerTag = tag;
    }

    public void setText(int resId) {
        // A label set while the animation runs is dropped, not queued; callers pass the final
        // label to hideLoading instead.
        if (!isLoading()) {
            button.setText(resId);
        }
    }

    public void setText(CharSequence text) {
        if (!isLoading()) {
            button.setText(text);
        }
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void showLoading() {
        button.setText(null);

        // The drawable is loaded once and reused; later calls start it only when it is not already
        // running.
        if(loadingAnimation == null) {
            loadingAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.attach_downloading);
        }
        button.setIconDrawable(loadingAnimation);
        if(loadingAnimation != null && !loadingAnimation.isRunning()) {
            loadingAnimation.start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (MailSettings.verboseCharsetLog) {
            Logger.debug("MailProgressAnimBtn", "setVisibility: " + visibility + ", height: " + getHeight() + ", measureHeight: " + getMeasuredHeight());
        }
        super.setVisibility(visibility);
        // Any non-visible state, whether INVISIBLE or GONE, stops loading and keeps the current
        // label.
        if (visibility != View.VISIBLE) {
            hideLoading(null);
        }
        if(stateListener != null) {
            // Reported after the change, with the measured height from the last layout pass.
            stateListener.onVisibilityChanged(stateListenerTag, visibility, getMeasuredHeight());
        }
    }

    public void hideLoading(CharSequence endText) {
        if(null != endText) {
            button.setText(endText);
        }
        if(loadingAnimation != null) {
            loadingAnimation.stop();
        }
        button.setIconDrawable(null);
    }

    public boolean isLoading() {
        // False until showLoading has run at least once.
        return loadingAnimation != null ? loadingAnimation.isRunning() : false;
    }
}
