// Stand-in for the device maker's list row tile image (com.htc.lib1.popup.widget.HtcListItemTileImage): an ImageView
// that fills its square tile.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemTileImage extends ImageView {

    public HtcListItemTileImage(Context context) {
        this(context, null);
    }

    public HtcListItemTileImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setTileImageDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
