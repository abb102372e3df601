/*
 * Frame that inflates one attachment list item, draws a light list selector over it and takes
 * every touch itself. Its click listener then replays the click on the inner item, so the item's
 * own click handling still runs.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.android.mail.R;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;

public class AttachmentItemView extends FrameLayout {
    private Context context;
    AttachmentSimpleListItem attachItem;

    public AttachmentItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added to this frame, and the lookup below must find
        // an AttachmentSimpleListItem or the cast fails.
        View v = inflater.inflate(R.layout.specific_attach_list_item, this, true);
        attachItem = (AttachmentSimpleListItem) v.findViewById(R.id.attachLayoutView);
        attachItem.setFocusable(true);
        setForeground(context.getResources().getDrawable(ListItemUtil.getListSelectorLight()));
        setClickable(true);
        setOnClickListener(new AttachmentItemClickListener(this));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true steals every touch from the children, so the frame, not the inner item,
        // receives the touch and its click.
        return true;
    }

    public void setLeftIndent(boolean isLeftIndent) {
        attachItem.setLeftIndent(isLeftIndent);
    }
}
