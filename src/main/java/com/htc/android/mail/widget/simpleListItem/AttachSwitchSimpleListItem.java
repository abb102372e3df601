/*
 * Shows a single-line list row whose text joins an attach label, a singular or plural attachment
 * word and the count, with an expand or collapse icon at the row's end. init builds the text item,
 * then uses an ImageItemHolder to add an image view after it. updateAttachLabel fills both. Key
 * and touch events go first to a KeyEventDispatcher. When that dispatcher has a listener,
 * PrimaryTextHelper also pads the text.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.htc.android.mail.R;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;

public class AttachSwitchSimpleListItem extends HtcListItem {
    private HtcListItem2LineText textItem;
    private KeyEventDispatcher keyHandler;
    private ImageView icon;
    private Context context;

    public AttachSwitchSimpleListItem(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AttachSwitchSimpleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        keyHandler = new KeyEventDispatcher(this);
        textItem = new HtcListItem2LineText(context);
        // Only the primary line is used, so the second line is hidden; the check skips the call
        // when it is already gone.
        if (textItem.getSecondaryTextVisibility() != View.GONE) {
            textItem.setSecondaryTextVisibility(View.GONE);
        }
        addView(textItem);
        // ImageItemHolder's slot type is not 0, so the image view is appended after the text item;
        // with last-component alignment it sits at the row's end.
        ImageItemHolder holder = new ImageItemHolder(context, this);
        icon = holder.getImageView();
        setFocusable(true);
        setLastComponentAlign(true);
        setBackgroundResource(ListItemUtil.getListSelectorLight());
    }

    /**
     * allCollapsed picks both the label string and the icon; attachCount picks label1 for exactly
     * one and label2 for any other count, zero included.
     */
    public void updateAttachLabel(boolean allCollapsed, int attachCount) {
        String attachLable;
        String value;
        if (allCollapsed) {
                attachLable = this.context.getString(R.string.HideAll);
                icon.setImageDrawable(ListItemUtil.getExpandDrawable(context));
        } else {
                attachLable = this.context.getString(R.string.attach_view_lable);
                icon.setImageDrawable(ListItemUtil.getCollapseDrawable(context));
        }
        if (attachCount == 1) {
                value = this.context.getText(R.string.compose_attachment_switch_label1).toString();
        } else {
                value = this.context.getText(R.string.compose_attachment_switch_label2).toString();
        }

        // Only a locale string equal to ko_KR, ignoring case, puts the count word before the
        // label; with three attachments every other locale gets label, word, then " (3)".
        if (getResources().getConfiguration().locale.toString().equalsIgnoreCase("ko_KR")) {
        PrimaryTextHelper.setPrimaryText(hasListener(), textItem, value + " " + attachLable  + " (" +attachCount +")");
        } else {
            PrimaryTextHelper.setPrimaryText(hasListener(), textItem, attachLable + " " + value  + " (" +attachCount +")");
        }
    }

    public boolean hasListener() {
        return keyHandler.hasListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener sees the event before the base class handles it, and the return value is
        // always the base class's.
        keyHandler.dispatchKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyHandler.dispatchKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        keyHandler.dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The indicator is drawn after super, so it lies over the row's own drawing, and only
        // while the row is focused.
        super.onDraw(canvas);
        if (isFocused())
            ComposeNavigationController.drawFocusIndicator(context, canvas);
    }
}
