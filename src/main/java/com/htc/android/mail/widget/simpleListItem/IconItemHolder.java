/*
 * Supplies the views that take turns in a list row's leading icon slot: a primary color icon, a
 * centered secondary color icon and a tile image. Each getter creates its view on first use and
 * passes it to setActiveView. That call adds the view to the wrapper or makes it visible while
 * hiding the others, so at most one of them shows at a time. Because the slot type is 0, new views
 * are inserted at the front of the wrapper.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemQuickContactBadge;
import com.htc.lib1.popup.widget.HtcListItemTileImage;

public class IconItemHolder extends ViewSlotHolder {

    public final static int SLOT_PRIMARY_ICON = 0;

    private HtcListItemColorIcon primaryIcon = null;
    private HtcListItemColorIcon secondaryIcon = null;
    private HtcListItemTileImage tileImage = null;
    private ImageView imageView = null;
    private HtcListItemQuickContactBadge quickContactBadge = null;
    private Context context;

    public IconItemHolder(Context context, ViewGroup wrapper) {
        super(wrapper);
        this.context = context;
    }

    @Override
    public int getSlotType() {
        return SLOT_PRIMARY_ICON;
    }

    public HtcListItemColorIcon getPrimaryIcon() {
        boolean justCreated = false;
        if (primaryIcon == null) {
            primaryIcon = new HtcListItemColorIcon(context);
            justCreated = true;
        }
        return (HtcListItemColorIcon) setActiveView(primaryIcon, justCreated);
    }

    public HtcListItemColorIcon getSecondaryIcon() {
        boolean justCreated = false;
        if (secondaryIcon == null) {
            secondaryIcon = new HtcListItemColorIcon(context);
            // Only the secondary icon centers its image without scaling.
            secondaryIcon.setScaleType(ImageView.ScaleType.CENTER);
            justCreated = true;
        }
        return (HtcListItemColorIcon) setActiveView(secondaryIcon, justCreated);
    }

    public HtcListItemTileImage getTileImage() {
        boolean justCreated = false;
        if (tileImage == null) {
            tileImage = new HtcListItemTileImage(context);
            justCreated = true;
        }
        return (HtcListItemTileImage) setActiveView(tileImage, justCreated);
    }

}
