/*
 * Measures the read-screen header layout once for each pair of item width and font scale, and
 * caches the pixel positions, sizes and font metrics in HeaderMetrics. getHeaderMetrics inflates
 * the layout off-screen and wraps it in ReadItemHeaderViews to find the badge, texts, flag and
 * time stamp. It then runs measure and layout and copies the values out through ListItemUtil. A
 * later call with the same width and scale finds the cached entry and does not inflate again.
 * resetCoordinateCache empties the cache, so each key is measured again on its next request.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.Logger;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemQuickContactBadge;

public class ReadItemHeaderSpec
{
    //this TAG is used for debug only
    private static String TAG = "ReadItemHeaderSpec";

    /**
     * Static store of HeaderMetrics looked up by packCacheKey values; it lives as long as the
     * class and is emptied only by resetCoordinateCache.
     */
    private static ListResult<HeaderMetrics> cache = new ListResult<HeaderMetrics>();

    /**
     * For the texts, the time stamp and the flag, ReadItemHeader reads *Width and *Height as the
     * view's x and y in the header, and *MarginLeft and *MarginTop as its width and height.
     */
    public static class HeaderMetrics {
        public int itemHeight = 0;
        public int itemWidth  = 0;
        public int badgeWidth = 0;
        public int badgeHeight = 0;
        public int badgeLeft = 0;
        public int badgeTop = 0;
        public int primaryTextWidth = 0;
        public int primaryTextHeight = 0;
        public int primaryTextTop = 0;
        public int primaryTextAscent = 0;
        public int primaryTextDescent = 0;
        public int primaryTextMarginLeft = 0;
        public int primaryTextMarginTop = 0;
        public int secondaryTextWidth = 0;
        public int secondaryTextHeight = 0;
        public int secondaryTextTop = 0;
        public int secondaryTextAscent = 0;
        public int secondaryTextDescent = 0;
        public int secondaryTextMarginLeft = 0;
        public int secondaryTextMarginTop = 0;
        /**
         * The four flag fields have no initializer, but Java still starts them at 0 like the rest.
         */
        public int flagWidth;
        public int flagHeight;
        public int flagMarginLeft;
        public int flagMarginTop;
        public int timeStampWidth = 0;
        public int timeStampHeight = 0;
        public int timeStampAscent = 0;
        public int timeStampDescent = 0;
        public int timeStampMarginLeft = 0;
        public int timeStampMarginTop = 0;
    }

    /**
     * Looks up and holds the child views of one inflated header item; itemView is private, yet
     * getHeaderMetrics can read it because it belongs to the enclosing class.
     */
    public static class ReadItemHeaderViews {
        public HtcListItemQuickContactBadge contactBadge;
        public TextView timeStampView;
        public TextView primaryText;
        public TextView secondaryText;
        public View flagView;
        private View itemView;
        private Context context;

        public ReadItemHeaderViews(Context ctx, View item) {
            this.context = ctx;
            // Keeps the item view. If the view has no layout params, as with a view inflated with
            // a null parent, it gets margin params of MATCH_PARENT width and WRAP_CONTENT height.
            this.itemView = item;
            //----- set adapter layout params
            if( this.itemView.getLayoutParams()==null)
                this.itemView.setLayoutParams( new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

            this.contactBadge = (HtcListItemQuickContactBadge)this.itemView.findViewById(R.id.contactImage);
            // The layout must hold R.id.itemText as an HtcListItem2LineText: if the view is
            // missing, the next line throws NullPointerException, and a view of another type fails
            // the cast.
            HtcListItem2LineText item2LineText = (HtcListItem2LineText)this.itemView.findViewById(R.id.itemText);
            this.primaryText = item2LineText.getPrimaryTextView();
            this.secondaryText = item2LineText.getSecondaryTextView();
            this.flagView = this.itemView.findViewById(R.id.flag);
            this.timeStampView = (TextView)this.itemView.findViewById(R.id.timeStamp);
        }
    }

    // width goes to bits 16..31, font scale to bits 32..47
    private static long packCacheKey(long itemWidth, long fontscale) {
    	// Each value keeps only its low 16 bits, so widths of 0 and 65536 share a key, and bits
    	// 0..15 of the key are always zero. Example: width 1080 and scale 100 give 70778880 +
    	// 429496729600 = 429567508480.
    	return (0xffff0000L & (itemWidth << 16)) | (0xffff00000000L & (fontscale << 32));
    }

    public static HeaderMetrics getHeaderMetrics(Context context, int itemViewWidth,float fontscale) {
        HeaderMetrics metrics;
        // The font scale is multiplied by 100 and truncated, so scale 1.0 becomes 100 and scales
        // closer together than 0.01 can share one cached entry.
        metrics = cache.get(packCacheKey(itemViewWidth,(long)(100*fontscale)));
        if(metrics==null){
	        metrics = new HeaderMetrics();
	        //just put the default header metrics value for future using.
	        cache.put(packCacheKey(itemViewWidth,(long)(100*fontscale)), metrics);
	        LayoutInflater inflater = LayoutInflater.from(context);
	        // With a null parent the view is attached nowhere, so it is measured off-screen and is
	        // not kept after this call except through the numbers copied out.
	        View itemView = inflater.inflate(R.layout.specific_read_item_header, null);
	        ReadItemHeaderViews views = new ReadItemHeaderViews(context,itemView);
	
	        // Mearsure the height of layout
	        int width = View.MeasureSpec.makeMeasureSpec(itemViewWidth, View.MeasureSpec.EXACTLY);
	        // EXACTLY fixes the width at itemViewWidth, while an UNSPECIFIED height lets the
	        // layout report its natural height, which later becomes itemHeight.
	        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        views.itemView.measure(width, height);
	        // layout() must run after measure() so that the view positions read by ListItemUtil are
	        // set.
	        views.itemView .layout(0, 0, itemViewWidth, views.itemView.getMeasuredHeight());
	
	        // Calculate the text metrics
	        metrics.badgeWidth = ListItemUtil.getViewWidth(views.contactBadge, false);
	        metrics.badgeHeight = ListItemUtil.getViewHeight(views.contactBadge, false);
	        metrics.badgeLeft = ListItemUtil.getAbsoluteX(views.contactBadge);
	        metrics.badgeTop = ListItemUtil.getAbsoluteY(views.contactBadge);
	
	        metrics.primaryTextWidth = ListItemUtil.getAbsoluteX(views.primaryText);
	        metrics.primaryTextHeight = ListItemUtil.getAbsoluteY(views.primaryText);
	        // FontMetrics.top lies above the baseline and is negative, so floor rounds it away
	        // from zero; ascent is likewise negative and descent positive, each rounded to the
	        // nearest pixel.
	        metrics.primaryTextTop = (int) Math.floor(views.primaryText.getPaint().getFontMetrics().top);
	        metrics.primaryTextAscent = Math.round(views.primaryText.getPaint().ascent());
	        metrics.primaryTextDescent = Math.round(views.primaryText.getPaint().descent());
	        metrics.primaryTextMarginLeft = ListItemUtil.getViewWidth(views.primaryText, false);
	        metrics.primaryTextMarginTop = ListItemUtil.getViewHeight(views.primaryText, false);
	
	        metrics.secondaryTextWidth = ListItemUtil.getAbsoluteX(views.secondaryText);
	        metrics.secondaryTextHeight = ListItemUtil.getAbsoluteY(views.secondaryText);
	        metrics.secondaryTextTop = (int) Math.floor(views.secondaryText.getPaint().getFontMetrics().top);
	        metrics.secondaryTextAscent = Math.round(views.secondaryText.getPaint().ascent());
	        metrics.secondaryTextDescent = Math.round(views.secondaryText.getPaint().descent());
	        metrics.secondaryTextMarginLeft = ListItemUtil.getViewWidth(views.secondaryText, false);
	        metrics.secondaryTextMarginTop = ListItemUtil.getViewHeight(views.secondaryText, false);
	
	        metrics.timeStampWidth = ListItemUtil.getAbsoluteX(views.timeStampView);
	        metrics.timeStampHeight = ListItemUtil.getAbsoluteY(views.timeStampView);
	        metrics.timeStampAscent = Math.round(views.timeStampView.getPaint().ascent());
	        metrics.timeStampDescent = Math.round(views.timeStampView.getPaint().descent());
	        metrics.timeStampMarginLeft = ListItemUtil.getViewWidth(views.timeStampView, false);
	        metrics.timeStampMarginTop = ListItemUtil.getViewHeight(views.timeStampView, false);
	
	        metrics.flagWidth = ListItemUtil.getAbsoluteX(views.flagView);
	        metrics.flagHeight = ListItemUtil.getAbsoluteY(views.flagView);
	        metrics.flagMarginLeft = ListItemUtil.getViewWidth(views.flagView, false);
	        metrics.flagMarginTop = ListItemUtil.getViewHeight(views.flagView, false);
	
	        metrics.itemHeight = views.itemView.getMeasuredHeight();
	        // itemWidth echoes the requested width rather than a measured value.
	        metrics.itemWidth = itemViewWidth;
        }
        return metrics;
    }

    /**
     * Drops every cached entry, so the next getHeaderMetrics call for any width and scale inflates
     * and measures again; HeaderMetrics objects already handed out are not touched.
     */
    public static void resetCoordinateCache() {
        Logger.debug(TAG, "jdoe, resetCoordinateCache>");
        cache.clear();
    }

};
