/*
 * Renders one attachment row with a leading icon or thumbnail, a name whose extension stays
 * readable, and a size line that becomes a percent with a progress bar while downloading.
 * bindAttachment decides whether a thumbnail can be shown and calls updateAttachment.
 * updateAttachment picks the icon, fits the name into the width from computeTextWidth and fills
 * the size text. That width starts from a primary text width that TextWidthCache measures once per
 * font scale and shares across all rows. setLeftIndent narrows it further.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.android.mail.Attachment;
import com.htc.android.mail.Attachment.AttachmentStatus;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ListResult;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemTileImage;
import com.htc.lib1.popup.widget.HtcProgressBar;
import com.htc.lib1.popup.widget.as;

import java.lang.ref.WeakReference;

public class AttachmentSimpleListItem extends HtcListItem {

    private Resources resources;
    private as textItem;
    private KeyEventDispatcher keyHandler;
    private IconItemHolder iconHolder;
    private HtcProgressBar progressBar;
    /**
     * Set by setLeftIndent and read by computeTextWidth, which then takes off an extra margin
     * pair.
     */
    private boolean leftIndent = false;
    private Context context;

    public AttachmentSimpleListItem(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AttachmentSimpleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        resources = context.getResources();
        keyHandler = new KeyEventDispatcher(this);
        setFirstComponentTopMarginFixed(true);
        textItem = new as(context);
        addView(textItem);
        iconHolder = new IconItemHolder(context, this);
        progressBar = (HtcProgressBar) textItem.getProgressBar();
        setFirstComponentAlign(true);
        setFocusable(false);
    }

    /**
     * Each show method calls a getter only for its effect: the chosen view is created if needed
     * and becomes the only visible view in the icon slot.
     */
    public void showPrimaryIcon() {
        if (iconHolder != null)
            iconHolder.getPrimaryIcon();
    }

    public void showSecondaryIcon() {
        if (iconHolder != null)
            iconHolder.getSecondaryIcon();
    }

    public void showTileImage() {
        if (iconHolder != null)
            iconHolder.getTileImage();
    }

    /**
     * True only for a non-null attachment that is downloaded and already has a thumbnail; null
     * gives false.
     */
    public static boolean isDownloaded(Attachment attach) {
        return attach != null && attach.status == AttachmentStatus.downloaded
                && attach.thumbnail != null;
    }

    public void bindAttachment(Attachment attach, WeakReference<Handler> mHandlerRef,
            boolean useRightFooterWhenLandscape) {
        // A downloaded attachment without a thumbnail gets dirReady false, so applyIcon falls back
        // to a media-type icon or asks for a thumbnail.
        updateAttachment(attach, mHandlerRef, isDownloaded(attach), useRightFooterWhenLandscape);
    }

    /*
     * Updates the icon, name and size text of the attachment item. attach -- the attachment shown
     * mHandlerRef -- passed on when the thumbnail has to be prepared dirReady -- whether the
     * thumbnail can be shown useRightFooterWhenLandscape -- leave room for the landscape footer
     */
    public void updateAttachment(Attachment attach, WeakReference<Handler> mHandlerRef,
            boolean dirReady, boolean useRightFooterWhenLandscape) {
        // set the image and string
        if (textItem == null) {
            return;
        }
        // Width of the primary text view in a reference layout, cached per font scale;
        // computeTextWidth subtracts it from the screen width.
        int textItemWidth = TextWidthCache.measurePrimaryWidth(context, DeviceUtils.getFontScale(context));

        if (attach.status == AttachmentStatus.downloaded) {
            applyIcon(context, mHandlerRef, attach, dirReady);
        } else {
            setFirstComponentAlign(true);
            HtcListItemColorIcon hlcIcon = iconHolder.getSecondaryIcon();
            // This generic icon is set first and then replaced for the downloading, unDownloaded
            // and missing statuses; any other status keeps it.
            hlcIcon.setColorIconImageResource(R.drawable.icon_btn_downloading_light);
            if (attach.status == AttachmentStatus.downloading) {
                hlcIcon.setColorIconImageResource(R.drawable.attach_downloading);
                // The cast needs attach_downloading to be an animation drawable; starting only
                // when not running avoids restarting it on every rebind.
                AnimationDrawable anim = (AnimationDrawable) hlcIcon.getColorIconDrawable();
                if (!anim.isRunning()) {
                    anim.start();
                }
            } else if (attach.status == AttachmentStatus.unDownloaded) {
                hlcIcon.setColorIconImageResource(R.drawable.icon_btn_download_light);
            } else if (attach.status == AttachmentStatus.missing) {
                hlcIcon.setColorIconImageResource(R.drawable.icon_btn_download_failed_light);
            }
        }

        String attachFileName = attach.fileName;
        // With no dot the whole file name is shown as is; a leading dot gives an empty base name.
        int extIndex = attachFileName.lastIndexOf(".");
        if (extIndex >= 0) {
            String attachNameText = attachFileName.substring(0, extIndex);
            String attachExtText = attachFileName.substring(extIndex + 1);
            // Extensions over eight characters are cut to five plus an ellipsis, so "document1"
            // becomes "docum...".
            if (attachExtText != null && attachExtText.length() > 8) {
                attachExtText = attachExtText.substring(0, 5) + "...";
            }
            int availableWidth = computeTextWidth(textItemWidth, useRightFooterWhenLandscape);
            // Only the base name is ellipsized, into the available width minus the measured width
            // of " (ext)", so the suffix is kept whole after it; with 640 px available and a 90 px
            // suffix the name gets 550 px.
            StringBuilder nameExtBuilder = new StringBuilder(TextUtils.ellipsize(
                    attachNameText,
                    ListItemUtil.getListPrimaryPaint(context),
                    (float) availableWidth
                            - ListItemUtil.getListPrimaryPaint(context).measureText(
                                    " (" + attachExtText + ")"), TextUtils.TruncateAt.END))
                    .append(" (" + attachExtText + ")");
            textItem.setPrimaryText(nameExtBuilder);
        } else {
            textItem.setPrimaryText(attach.fileName);
        }

        // The formatted size is stored on the attachment, so later binds of the same object reuse
        // it.
        if (attach.sizeText == null) {
            if (DebugFlags.debugLog) {
                Logger.debug("AttachmentSimpleListItem", "attachSizeFormatText is null");
            }
            attach.sizeText = Formatter.formatFileSize(context, attach.fileSize);
        }
        // While downloading, thumbnailSize is read as the percent done: 42 sets the bar to 42 and
        // text such as "42% 1.2 MB"; a negative value falls back to the plain size.
        if (attach.status == AttachmentStatus.downloading && attach.thumbnailSize >= 0) {
            if (progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(attach.thumbnailSize);
            textItem.setSecondaryText(Integer.toString(attach.thumbnailSize) + "% "
                    + attach.sizeText);
        } else {
            if (progressBar.getVisibility() != View.GONE)
                progressBar.setVisibility(View.GONE);

            textItem.setSecondaryText(attach.sizeText);
        }

    }
    /**
     * Puts the given image resource into the primary icon, hiding whichever icon or tile image the
     * slot showed before.
     */
    public void setAttachIndicatorIconImageSource(int attachImageSource){
        setFirstComponentAlign(true);
        iconHolder.getPrimaryIcon().setColorIconImageResource(attachImageSource);
    }
    private void applyIcon(Context context, WeakReference<Handler> mHandlerRef, Attachment attach,
            boolean dirReady) {
        // dirReady shows the thumbnail as a tile image with first-component alignment off.
        // Otherwise a mediaType other than -1 is used as the primary icon's drawable resource.
        // With neither, prepareThumbnail is started with the handler reference and the row keeps
        // its current icon.
        if (dirReady) {
            setFirstComponentAlign(false);
            iconHolder.getTileImage().setTileImageDrawable(attach.thumbnail);
        } else if (attach.mediaType != -1) {
            setFirstComponentAlign(true);
            iconHolder.getPrimaryIcon().setColorIconImageResource(attach.mediaType);
        }else {
            attach.prepareThumbnail(context, mHandlerRef, Boolean.TRUE);
        }
    }

    // Purpose:compute the width to show the name and extension of the attachment
    private int computeTextWidth(int itemWidth, boolean loggingFooter) {
        // Screen width minus the cached primary text width and a left margin, for example 1080 -
        // 400 - 40 = 640 px, before the indent and landscape-footer deductions below.
        int availableWidth = resources.getDisplayMetrics().widthPixels - itemWidth
                - ListItemUtil.getMarginL(context);
        if (leftIndent) {
            availableWidth -= (ListItemUtil.getMarginL(context) + ListItemUtil.getMarginM3(context));
        }
        if (loggingFooter && DeviceUtils.isLandscape(resources)) {

            availableWidth -= ListItemUtil.getFixedLandscapeFooterWidth(context);
        }
        return availableWidth;
    }

    /**
     * One static cache for all rows, keyed by font scale times 100 truncated to a long, so 1.0
     * gives 100 and 1.5 gives 150; entries are never removed.
     */
    private static class TextWidthCache {
        private static ListResult<Integer> cache = new ListResult<Integer>();
        public static int measurePrimaryWidth(Context context, float fontScale) {
            long key = (long) (100f * fontScale);
            if (cache.get(key) == null) {
                // A throwaway row holding a tile image and a text item is measured unconstrained,
                // so the primary text view's width can be read without a real row.
                HtcListItem wrapperItem = new HtcListItem(context);
                HtcListItemTileImage tmp1 = new HtcListItemTileImage(context);
                as tmp2 = new as(context);
                wrapperItem.addView(tmp1);
                wrapperItem.addView(tmp2);
                int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                wrapperItem.measure(widthSpec, heightSpec);
                wrapperItem.layout(0, 0, widthSpec, heightSpec);
                cache.put(key, ListItemUtil
                        .getViewWidth(tmp2.getPrimaryTextView(), false));
            }
            return cache.get(key).intValue();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
        super.onDraw(canvas);
        if (isFocused())
            ComposeNavigationController.drawFocusIndicator(context, canvas);
    }

    @Override
    public void setLeftIndent(boolean shift) {
        super.setLeftIndent(shift);
        // getLayoutParams must already return margin layout params here, so this has to run after
        // the row has layout params; only the left margin is replaced.
        MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
        mlp.setMargins(ListItemUtil.getMarginL(context), mlp.topMargin,
                mlp.rightMargin, mlp.bottomMargin);
        setLayoutParams(mlp);
        leftIndent = true;
    }
}
