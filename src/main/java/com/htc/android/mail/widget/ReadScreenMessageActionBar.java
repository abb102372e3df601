/*
 * Action row under a message on the read screen, holding an indicator button from the inflated
 * layout, a collapse-icon "newer" button added in code, and a "show all" button. The bar keeps
 * itself visible only while the show-all or newer button is visible, through updateVisibility.
 * Every visibility change of the bar is reported to the ReadOverlayListener with the message ID
 * and measured height, once setCallback has supplied both.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcImageButton;

public class ReadScreenMessageActionBar extends LinearLayout
{
    public HtcImageButton indicatorButton;
    public HtcImageButton newerButton;
    public LinearLayout showAllButton;
    public TextView showAllText;
    Context context;
    private Context appContext;
    private ContentBuilder.ReadOverlayListener callback;
    private String messageId;

    public ReadScreenMessageActionBar(Context context)
    {
        super(context);
        initialize(context);
    }

    public ReadScreenMessageActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        appContext = context.getApplicationContext();
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.specific_read_screen_message_action_bar, this);
        this.setBackgroundColor(appContext.getResources().getColor(R.color.white));
        indicatorButton = (HtcImageButton) findViewById(R.id.indicatorBtn);
        // The newer button is built in code, appended after the inflated children and starts GONE,
        // so it shows only when a caller asks for it.
        newerButton     = new HtcImageButton(this.context);
        newerButton.setImageResource(R.drawable.common_collapse_small);
        newerButton.setFocusable(false);
        // Padding uses the shared margin sizes, with the top and bottom doubled.
        newerButton.setPadding(ListItemUtil.getMarginL(appContext), ListItemUtil.getMarginM(appContext) * 2, ListItemUtil.getMarginL(appContext), ListItemUtil.getMarginL(appContext) * 2);
        LinearLayout.LayoutParams param =   new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_VERTICAL;
        newerButton.setLayoutParams(param);
        this.addView(newerButton);
        newerButton.setVisibility(View.GONE);
        showAllText    = (TextView) findViewById(R.id.showAllText);
        showAllButton  = (LinearLayout) findViewById(R.id.showAllBtn);
        showAllButton.setFocusable(false);
        int showAllColor = showAllText.getCurrentTextColor();
        // The touch listener gets the text's initial color, read before any pressed-state change.
        showAllButton.setOnTouchListener(new ActionBarTouchListener(this, showAllColor));
    }

    public void setCallback(ContentBuilder.ReadOverlayListener callback, String messageId) {
        this.callback = callback;
        this.messageId = messageId;
    }
    
    public void setNewerButtonVisibility(int visibility)
    {
        // setVisibility is called only on a real change; the bar's own visibility is recomputed
        // either way.
        if (newerButton.getVisibility() != visibility) {
            newerButton.setVisibility(visibility);
        }
        updateVisibility();
    }
    
    public void setShowAllCount(int count){
        if (showAllButton.getVisibility() != View.VISIBLE) {
            showAllButton.setVisibility(View.VISIBLE);
        }
        showAllText.setText(count);
        updateVisibility();
    }
    
    public void hideShowAll(){
        // INVISIBLE keeps the button's space, and updateVisibility is not called here, so the bar
        // keeps its current visibility until the next update.
        if (showAllButton.getVisibility() != View.INVISIBLE) {
            showAllButton.setVisibility(View.INVISIBLE);
        }
    }
    
    public boolean isShowAllVisible(){
        return (showAllButton.getVisibility() == View.VISIBLE);
    }
    
    public void updateVisibility(){
        // The bar is VISIBLE while either button is VISIBLE and GONE otherwise; the checks skip
        // redundant setVisibility calls and the callback reports they would trigger.
        if (showAllButton.getVisibility() == View.VISIBLE ||
            newerButton.getVisibility() == View.VISIBLE) {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            if (getVisibility() != View.GONE) {
                setVisibility(GONE);
            }
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        if (MailSettings.verboseCharsetLog) {
            Logger.log("ReadScreenMessageActionBar", "setVisibility: " + visibility + ", height: " + getHeight() + ", measureHeight: " + getMeasuredHeight());
        }
        // Reports before the change is applied, so the height passed is the one measured for the
        // previous state; nothing is reported until setCallback has run.
        if (callback != null) {
            callback.onVisibilityChange(messageId, visibility, getMeasuredHeight());
        }
        super.setVisibility(visibility);
    }
}
