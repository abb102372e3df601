package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.CcEventHub;
import com.htc.lib1.cc.util.text.TextAppearance;

import java.util.Observer;

/**
 * cache List Item library attributes
 * Metrics for the list item's layout
 * 
 * @hide
 */
@Deprecated
final class ListItemMetrics {
    /**
     * Guards only the one-time base dimension load.
     */
    private static final Object lock = new Object();

    /** * Scratch paint for calculating font metrics */
    private static TextPaint textPaint = new TextPaint();

    
    /** Cached metrics that MUST be defined in the theme */
    private static int[] baseDimens = new int[6];

    /** Are dimens are loaded? */
    private static boolean dimensLoaded = false;

    /** * Computed height for different items */
    private static int[] itemHeights = new int[5];

    /** * Computed top line spacing for different items */
    private static int[] topMargins = new int[5];

    /** * Computed bottom line spacing for different items */
    private static int[] bottomMargins = new int[5];

    /** * Primary text heights for different items */
    static int[] primaryTextHeights = new int[5];

    /** * Secondary text heights for differet items */
    private static int[] secondaryTextHeights = new int[5];

    /** * Primary text ascents for differet items */
    private static int[] primaryAscents = new int[5];

    /** * Secondary text ascents for differet items */
    private static int[] secondaryAscents = new int[5];

    /** * Primary text line heights for differet items */
    private static int[] primaryLineHeights = new int[5];

    /** * Secondary text line heights for differet items */
    private static int[] secondaryLineHeights = new int[5];

    /**
     * Not read or written by any method in this class.
     */
    private static int[] spareHeights = new int[5];
    
    /** Have the item been setup(the item have valid view size) ? */
    private static boolean[] itemValid = new boolean[5];
    
    /**
     * Not read or written by any method in this class.
     */
    private static int spareCount = 0;

    /** * The divider width */
    private static int dividerWidth = 0;

    /** * The thin divider left indent width */
    private static int leftIndent = 0;

    /**
     * EventHub observer
     */
    private static Observer metricsObserver = new ListItemMetricsResetObserver();

    /**
     * Register the observer that resets the cached metrics
     */
    static {
        // Event 7 zeroes the cached primary heights so each mode is reloaded on next use.
        CcEventHub.addObserver(7, metricsObserver);
    }

    /**
     * Computes and caches line heights, margins and the item height for one mode; itemMode must be
     * 0 to 4, or the array accesses throw before the range check below.
     */
    static void loadItemMetrics(Context context, int itemMode) {
        Resources res = context.getResources();

        synchronized (lock) {
            /*
             * Load up cached metrics dimensions. 
             * All dimensions are REQUIRED to be in the theme! No exceptions, no fallbacks.
             */
            if (!dimensLoaded) {
                // The six base dimensions and both divider values are read once per process under
                // the lock and never reloaded, even after a reset event.
                baseDimens[0] = res.getDimensionPixelOffset(R.dimen.margin_l);
                baseDimens[1] = res.getDimensionPixelOffset(R.dimen.margin_m);
                baseDimens[2] = res.getDimensionPixelOffset(R.dimen.margin_s);
                baseDimens[3] = res.getDimensionPixelOffset(R.dimen.margin_xs);
                baseDimens[4] = res.getDimensionPixelOffset(R.dimen.spacing);
                baseDimens[5] = res.getDimensionPixelOffset(R.dimen.leading);
                /* Get the divider width */
                dividerWidth = res.getDimensionPixelOffset(R.dimen.htc_list_item_vertical_divider_width);
                /* Get the left idnet space */
                leftIndent = res.getDimensionPixelOffset(R.dimen.htc_list_item_left_indent_space);

                dimensLoaded = true;
            }
        }

        // Style and size lookups run outside the lock, so concurrent calls for the same mode may
        // overwrite each other's per-mode entries.
        TypedArray a = ListItemManager.obtainItemStyle(itemMode, 0, 0, context, null);
        int primaryStyleId = a.getResourceId(R.styleable.HtcListItemAppearance_android_textAppearance,
                R.style.list_primary_m);
        int secondaryStyleId = a.getResourceId(R.styleable.HtcListItemAppearance_android_textAppearanceLarge,
                R.style.list_secondary_m);
        // The color attributes actually carry dimension resource ids; they are read as pixel sizes
        // below, not as colors.
        int primaryColorId = a.getResourceId(R.styleable.HtcListItemAppearance_android_textColorPrimaryInverse,
                R.dimen.list_primary_m);
        int secondaryColorId = a.getResourceId(R.styleable.HtcListItemAppearance_android_textColorSecondaryInverse,
                R.dimen.list_secondary_m);
        a.recycle();

        /* Check if list item metrics are still valid */
        if (res.getDimensionPixelSize(primaryColorId) != primaryTextHeights[itemMode]) {
            itemValid[itemMode] = false;
        }

        /* If list item metrics have been initialized and in valid state, just returns to avoid re-entry */
        if (itemValid[itemMode]
                && (itemMode == 0
                        || itemMode == 4
                        || itemMode == 3
                        || itemMode == 2)) {
            return;
        }

        primaryTextHeights[itemMode] = res.getDimensionPixelSize(primaryColorId);
        secondaryTextHeights[itemMode] = res.getDimensionPixelSize(secondaryColorId);
        loadFontMetrics(context, primaryStyleId, primaryAscents, primaryLineHeights, itemMode);
        loadFontMetrics(context, secondaryStyleId, secondaryAscents, secondaryLineHeights, itemMode);

        // Mode 1 has no branch, so its margins keep whatever value they already hold (zero at
        // first).
        if (itemMode == 0) {
            // top margin.
            topMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_top_margin_percent,
                    primaryLineHeights[itemMode],
                    1) + 0.5f);

            // bottom margin.
            bottomMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_bottom_margin_percent,
                    secondaryLineHeights[itemMode],
                    1) + 0.5f);
        } else if (itemMode == 4) {
            // top margin.
            topMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_popupmenu_top_margin_percent,
                    primaryLineHeights[itemMode],
                    1) + 0.5f);

            // bottom margin.
            bottomMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_popupmenu_bottom_margin_percent,
                    secondaryLineHeights[itemMode],
                    1) + 0.5f);
        } else if (itemMode == 3) {
            // top margin.
            topMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_automotive_top_margin_percent,
                    primaryLineHeights[itemMode],
                    1) + 0.5f);

            // bottom margin.
            bottomMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_automotive_bottom_margin_percent,
                    secondaryLineHeights[itemMode],
                    1) + 0.5f);
        } else if (itemMode == 2) {
            // top margin.
            topMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_top_margin_percent,
                    primaryLineHeights[itemMode],
                    1) + 0.5f);

            // bottom margin.
            bottomMargins[itemMode] = (int) (res.getFraction(
                    R.fraction.listitem_bottom_margin_percent,
                    secondaryLineHeights[itemMode],
                    1) + 0.5f);
        }

        // item height
        if (itemMode >= 0 && itemMode < 5) {
            // Worked example: margins 10 and 9 with line heights 40 and 30 give 89, which is odd,
            // so the height becomes 90 and the bottom margin 10.
            itemHeights[itemMode] = topMargins[itemMode]
                    + bottomMargins[itemMode]
                    + primaryLineHeights[itemMode]
                    + secondaryLineHeights[itemMode];

            /*
             * Make sure item height is even.
             */
            if (isOdd(itemHeights[itemMode])) {
                // Add one spare pixel on the item height and bottom margin.
                itemHeights[itemMode]++;
                // The spare pixel goes to the bottom margin so that the margins plus line heights
                // still add up to the item height.
                bottomMargins[itemMode]++;
            }

            /* Set item as a valid one */
            itemValid[itemMode] = true;
        }

    }

    /**
     * Returns -1 until loadItemMetrics has computed this mode.
     */
    static int getItemHeight(int itemMode){
        return (itemValid[itemMode]) ? itemHeights[itemMode] : -1;
    }

    /**
     * Writes the line height and ascent for one style into slot pos of the given arrays; textPaint
     * is shared scratch state, so callers rely on the lock-free single use.
     */
    static void loadFontMetrics(Context context, int style, int[] ascents, int[] lineHeights, int pos) {
        if (textPaint != null) {
            TextAppearance.apply(context, style, textPaint, false);
            Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();

            // LineHeights is recorded in fm.bottom-fm.top.
            lineHeights[pos] = fm.bottom - fm.top;

            // Ascents is gap from the baseline to the top
            ascents[pos] = -fm.top;
        } else {
            lineHeights[pos] = 0;
            ascents[pos] = 0;
        }
    }

    private static boolean isOdd(int i) {
        return (i & 1) == 1;
    }

}
