/*
 * Supplies one wrap-content ImageView for a list row through the ViewSlotHolder slot logic,
 * creating it on first request. Its slot type is 1, so the view is appended after the wrapper's
 * existing children rather than inserted at the front.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageItemHolder extends ViewSlotHolder {

    // Normal image
    public final static int SLOT_IMAGE_VIEW = 1;

    private ImageView imageView = null;
    private Context context;

    public ImageItemHolder(Context context, ViewGroup wrapper) {
        super(wrapper);
        this.context = context;
    }

    @Override
    public int getSlotType() {
        return SLOT_IMAGE_VIEW;
    }

    public ImageView getImageView() {
        boolean justCreated = false;
        if (imageView == null) {
            imageView = new ImageView(context);
            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            justCreated = true;
        }
        return (ImageView) setActiveView(imageView, justCreated);
    }
}
