/*
 * Computes and caches pixel layout metrics for list items: shared margin dimensions loaded once
 * from resources, side paddings derived from the shortest screen side, and per-mode item heights,
 * margins and text baselines measured from each mode's text appearances. Static helpers keep
 * process-wide caches, while getInstance keeps one manager per Context in a weak map. Each manager
 * fills a mode's metrics lazily: the first getter that finds that mode dirty calls loadMetrics.
 * loadMetrics picks the mode's style through obtainItemStyle, measures both text appearances with
 * measureText, and then sums margins and text heights into the item height.
 */
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.htc.lib1.cc.CcResources;
import com.htc.lib1.cc.util.text.TextStyleHelper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ListItemManager {
    
    private static final int LARGE_MARGIN_INDEX = 0;
    private static final int MEDIUM_MARGIN_INDEX = 1;
    private static final int SMALL_MARGIN_INDEX = 2;
    private static final int EXTRA_SMALL_MARGIN_INDEX = 3;
    private static final int SPACING_INDEX = 4;
    private static final int LEADING_INDEX = 5;
    
    /**
     * Indexed by the *_INDEX constants; filled once by loadDimensions and shared by every manager
     * and Context.
     */
    private static int dimensions[] = new int[6];
    private static boolean dimensionsLoaded = false;
    /**
     * One slot per mode 0–4; a zero entry means not computed yet, so getSidePadding computes it on
     * the next call.
     */
    private static int sidePaddings[] = new int[5];
    /**
     * Zero means not measured yet; once set from the first Context's display metrics, it is never
     * refreshed.
     */
    private static int shortestScreenSide = 0;
    private static int verticalDividerWidth = 0;
    private static int leftIndentSpace = 0;
    
    /**
     * Weak keys let a Context be collected together with its manager; lookups use Context
     * equality.
     */
    private static final WeakHashMap<Context, ListItemManager> managers = new WeakHashMap<Context, ListItemManager>();
    /**
     * Held weakly so the manager does not keep its Context alive; getContext returns null once the
     * Context is collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * One paint shared by all managers; measureText applies a style to it before each measurement.
     */
    private static TextPaint textPaint = new TextPaint();
    /**
     * The manager returned last by getInstance, reused on the fast path when the same themed
     * context asks again.
     */
    private static ListItemManager instance = null;
    
    /**
     * Per-mode arrays indexed by itemMode 0–4 and filled by loadMetrics.
     */
    private int[] itemHeights = new int[5];
    private int[] topMargins = new int[5];
    private int[] middleMargins = new int[5];
    private int[] bottomMargins = new int[5];
    private int[] primaryAscents = new int[5];
    private int[] secondaryAscents = new int[5];
    private int[] primaryTextHeights = new int[5];
    /**
     * dirty[mode] stays true until loadMetrics fills that mode; the constructor marks all five
     * modes dirty.
     */
    private boolean[] dirty = new boolean[5];
    /**
     * -1 means the theme mode has not been read yet.
     */
    private int themeMode = -1;
    
    private final static Object lock = new Object();
    
    private ListItemManager(Context context) {
    	contextRef = new WeakReference<Context>(context);
        for (int i = 0; i < dirty.length; i++) {
            dirty[i] = true;
        }
    }

    /**
     * Loads all shared dimensions on first use; index must be one of the *_INDEX constants.
     */
    private static int getDimension(int index, Context context) {
    	if (!dimensionsLoaded) {
			loadDimensions(context);
		}
        return dimensions[index];
    }

    /**
     * -1 defers to the context's manager and counts as light when its cached theme mode is 0; 0 is
     * light; any other value, such as 1, is dark.
     */
    public static boolean isLightTheme(Context context, int themeMode) {
		boolean result = true;
		switch (themeMode) {
		case -1:
			result = ListItemManager.getInstance(context).getThemeMode() == 0;
			break;

		case 0:
			result = true;
			break;
			
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * The caller must recycle the returned array. A positive style wins over everything else.
	 * Otherwise, mode 0 uses the light style for theme 0, the dark style for theme 1, and attrs
	 * with the default attribute and style for any other theme. Mode 2 picks light or dark medium
	 * height through isLightTheme, mode 4 uses the dark popup menu style, and the remaining modes
	 * read attrs with the defaults.
	 */
	static TypedArray obtainItemStyle(int itemMode, final int theme, int style, Context context, AttributeSet attrs) {
		final int[] attrsId = CcResources.StyleableRes.HtcListItemAppearance;
		TypedArray ta;
		if (style > 0) {
			ta = context.obtainStyledAttributes(style, attrsId);
		} else {
			switch (itemMode) {
			case 0:
				if (theme == 0) {
					ta = context.obtainStyledAttributes(CcResources.StyleRes.htcListItem, attrsId);
				} else if (theme == 1){
					ta = context.obtainStyledAttributes(CcResources.StyleRes.htcListItem_Dark, attrsId);
				} else {
					ta = context.obtainStyledAttributes(attrs, attrsId, CcResources.AttrRes.htcListItemStyle,
							CcResources.StyleRes.htcListItem);
				}
				break;

			case 2:
				if (isLightTheme(context, theme)) {
					ta = context.obtainStyledAttributes(CcResources.StyleRes.htcListItem_MediumHeight, attrsId);
				} else {
					ta = context.obtainStyledAttributes(CcResources.StyleRes.htcListItem_Dark_MediumHeight, attrsId);
				}
				break;
				
			case 4:
				ta = context.obtainStyledAttributes(CcResources.StyleRes.htcListItem_Dark_Popupmenu, attrsId);
				break;
				
			default:
				ta = context.obtainStyledAttributes(attrs, attrsId, CcResources.AttrRes.htcListItemStyle,
						CcResources.StyleRes.htcListItem);
				break;
			}
		}
		return ta;
	}
    
	/**
	 * Writes happen under lock, and the flag is set only after every value is written; readers
	 * check the flag without the lock, so two first callers may both load.
	 */
	private static void loadDimensions(final Context context) {
		synchronized (lock) {
			final Resources resources = context.getResources();
			dimensions[LARGE_MARGIN_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.margin_l);
			dimensions[MEDIUM_MARGIN_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.margin_m);
			dimensions[SMALL_MARGIN_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.margin_s);
			dimensions[EXTRA_SMALL_MARGIN_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.margin_xs);
			dimensions[SPACING_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.spacing);
			dimensions[LEADING_INDEX] = resources.getDimensionPixelOffset(CcResources.DimenRes.leading);
			
			verticalDividerWidth = resources.getDimensionPixelOffset(CcResources.DimenRes.htc_list_item_vertical_divider_width);
			leftIndentSpace = resources.getDimensionPixelOffset(CcResources.DimenRes.htc_list_item_left_indent_space);
			dimensionsLoaded = true;
		}
	}
	
	static int getVerticalDividerWidth(final Context context) {
		if (!dimensionsLoaded) {
			loadDimensions(context);
		}
		return verticalDividerWidth;
	}
	
	static int getDefaultMargin(Context context) {
		return getMarginMedium(context);
	}
	
	/**
	 * Taking the smaller of width and height keeps the result the same in either orientation; for
	 * example, 1920 by 1080 gives 1080.
	 */
	static int getShortestScreenSide(final Context context) {
		if (shortestScreenSide == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			metrics = context.getResources().getDisplayMetrics();
			final int shortSide = metrics.widthPixels;
			final int longSide = metrics.heightPixels;
			if (shortSide < longSide) {
				shortestScreenSide = shortSide;
			} else {
				shortestScreenSide = longSide;
			}
		}
		return shortestScreenSide;
	}
	
	/**
	 * mode indexes sidePaddings, so it must be 0–4. Example: a shortest side of 1080 in mode 0
	 * gives 1080 * 0.147 = 158.76, truncated to 158 and left as is because it is even; mode 3
	 * gives 216.
	 */
	static int getSidePadding(Context context, int mode) {
		if (!dimensionsLoaded) {
			loadDimensions(context);
		}
		if (sidePaddings[mode] == 0) {
			// a share of the shortest screen side, larger for mode 3
			float paddingPercent = 0.147f;
			if (mode == 3) {
				paddingPercent = 0.2f;
			}
			final int screenShort = getShortestScreenSide(context);
			final int tempSidePadding = (int) (screenShort * paddingPercent);
			sidePaddings[mode] = roundToOdd(tempSidePadding);
		}
		return sidePaddings[mode];
	}
    
    static boolean isOdd(final int number) {
    	return (number & 1) == 1;
    }
    
    /**
     * Odd inputs move up to the next even number, so 159 becomes 160; even inputs are returned
     * unchanged.
     */
    private static int roundToOdd(final int number) {
    	return isOdd(number) ? number + 1 : number;
    }
    
    /**
     * Disabled views are drawn at 40% opacity and enabled ones fully opaque.
     */
    static void setEnabledAlpha(final View view, final boolean isEnabled) {
        if (isEnabled) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.4f);
        }
    }
    
    static int getLeftIndentSpace(final Context context) {
    	if (!dimensionsLoaded) {
    		loadDimensions(context);
    	}
    	return leftIndentSpace;
    }
    
    static int getMarginLarge(final Context context) {
        return getDimension(LARGE_MARGIN_INDEX, context);
    }
    
    static int getMarginMedium(final Context context) {
        return getDimension(MEDIUM_MARGIN_INDEX, context);
    }
    
    static int getMarginSmall(final Context context) {
        return getDimension(SMALL_MARGIN_INDEX, context);
    }
    
    static int getMarginExtraSmall(final Context context) {
        return getDimension(EXTRA_SMALL_MARGIN_INDEX, context);
    }
    
    static int getSpacing(final Context context) {
        return getDimension(SPACING_INDEX, context);
    }

    /**
     * The fast path applies only when the context is a ContextThemeWrapper whose hash code equals
     * that of the cached manager's context. Otherwise the manager comes from the weak map, or a
     * new one is created and stored for that context. Synchronized because instance and the map
     * are shared.
     */
    public synchronized static ListItemManager getInstance(final Context context) {
        if ( context != null &&
                context instanceof ContextThemeWrapper &&
                instance != null &&
                instance.getContextHash() == context.hashCode()) {
            return instance;
        }
        
        instance = managers.get(context);
        if (instance == null) {
            instance = new ListItemManager(context);
            managers.put(context, instance);
        }
        return instance;
    }

    private Context getContext() {
        return (contextRef != null && contextRef.get() != null) ? contextRef.get() : null;
    }
    
    /**
     * -1 stands for a collected context when getInstance compares hashes.
     */
    private int getContextHash() {
        Context context = getContext();
        return (context == null) ? -1 : context.hashCode();
    }
    
    /**
     * Read from CcEventHub once per manager and cached, so later theme changes are not seen by
     * this manager.
     */
    int getThemeMode() {
        Context context = getContext();
        if (themeMode == -1) {
            themeMode = com.htc.lib1.cc.util.CcEventHub.getThemeMode(context);
        }
        return themeMode;
    }
    
	/**
	 * A mode outside 0–4, or a collected context, returns early with the dirty flag still set, so
	 * the next getter tries again.
	 */
	private void loadMetrics(int itemMode) {
		if (itemMode < 0 || itemMode >= 5) {
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("HtcListItemManager", "context has been released");
			return;
		}
		final Resources res = context.getResources();
		// Only the itemMode slot is filled, and only that slot is used in the height sum.
		int secondaryTextHeights[] = new int[5];
		// Theme 0 and style 0 are passed, so mode 0 always resolves the light style here.
		TypedArray a = obtainItemStyle(itemMode, 0, 0,
				context, null);
		int primaryStyleId = a.getResourceId(CcResources.StyleableRes.HtcListItemAppearance_android_textAppearance,
				CcResources.StyleRes.list_primary_m);
		int secondaryStyleId = a.getResourceId(CcResources.StyleableRes.HtcListItemAppearance_android_textAppearanceLarge,
				CcResources.StyleRes.list_secondary_m);
		a.recycle();
		
		// Text must be measured first because every margin below is a fraction of the primary text
		// height.
		measureText(context, primaryStyleId, primaryAscents, primaryTextHeights, itemMode);
		measureText(context, secondaryStyleId, secondaryAscents, secondaryTextHeights, itemMode);
		if (itemMode == 0) {
			// getFraction scales the primary text height, and +0.5 before the cast rounds to
			// nearest: 25% of 62 is 15.5, which becomes 16.
			topMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_top_margin_percent, primaryTextHeights[itemMode],
					1) + 0.5f);
			middleMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_midlle_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
			bottomMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_bottom_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
		} else if (itemMode == 4)  {
			topMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_popupmenu_top_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
			middleMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_popupmenu_midlle_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
			bottomMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_popupmenu_bottom_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
		} else if (itemMode == 3) {
			topMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_automotive_top_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
			middleMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_automotive_midlle_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
			bottomMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_automotive_bottom_margin_percent,
					primaryTextHeights[itemMode], 1) + 0.5f);
		} else if (itemMode == 2) {
            // Mode 2 reuses mode 0's fractions; mode 1 sets no margins, so they stay 0.
            topMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_top_margin_percent, 
                    primaryTextHeights[itemMode], 1) + 0.5f);
            middleMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_midlle_margin_percent, 
                    primaryTextHeights[itemMode], 1) + 0.5f);
            bottomMargins[itemMode] = (int) (res.getFraction(CcResources.FractionRes.listitem_bottom_margin_percent, 
                    primaryTextHeights[itemMode], 1) + 0.5f);
        }
		// Example: top 16, primary 62, middle 8, secondary 45 and bottom 12 add up to 143, which
		// is odd, so the height becomes 144 and the bottom margin 13.
		itemHeights[itemMode] = topMargins[itemMode] + middleMargins[itemMode] + bottomMargins[itemMode] + primaryTextHeights[itemMode]
				+ secondaryTextHeights[itemMode];
		
		// an odd item height is made even by growing the bottom margin
		if (isOdd(itemHeights[itemMode])) {
			itemHeights[itemMode]++;
			bottomMargins[itemMode]++;
		}
		// Cleared only after every value for the mode has been written.
		dirty[itemMode] = false;
	}

    /**
     * Every getter below refreshes a dirty mode first; itemMode must be 0–4, or indexing dirty
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getItemHeight(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return itemHeights[itemMode];
    }
    
    public int getTopMargin(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return topMargins[itemMode];
    }

    public int getMiddleMargin(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return middleMargins[itemMode];
    }
    
    public int getPrimaryBaseline(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        // The baseline sits the full primary ascent below the top margin. With a top margin of
        // 16 and an ascent of 45, that gives 16 + 45 = 61.
        return getTopMargin(itemMode) + primaryAscents[itemMode];
    }
    
    public int getBottomMargin(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return bottomMargins[itemMode];
    }
    
    /**
     * Computed with the same sum as getPrimaryBaseline, the top margin plus the primary ascent.
     */
    public int getPrimaryTextEnd(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return getTopMargin(itemMode) + primaryAscents[itemMode];
    }
    
    /**
     * Sits below the primary text block and the middle margin: 16 + 62 + 8 + an ascent of 36 gives
     * 122.
     */
    public int getSecondaryBaseline(final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return getTopMargin(itemMode) + primaryTextHeights[itemMode] + 
                getMiddleMargin(itemMode) + secondaryAscents[itemMode];
    }
    
    /**
     * Adds the shared medium margin, resolved from the passed context rather than from the
     * manager's own context.
     */
    public int getTotalItemHeight(final Context context, final int itemMode) {
        if (dirty[itemMode]) {
            loadMetrics(itemMode);
        }
        return getItemHeight(itemMode) + getMarginMedium(context);
    }
    
    /**
     * top is negative above the baseline, so metrics with top -48 and bottom 14 give a height of
     * 62 and an ascent of 48. The shared paint keeps the last applied style.
     */
    private void measureText(final Context context, final int attr, final int[]asc, final int[]heights, final int index) {
        TextPaint paint = textPaint;
        if (paint != null) {
        	TextStyleHelper.applyStyle(context, attr, paint, false);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            heights[index] = fm.bottom - fm.top;
            asc[index] = -fm.top;
        } else {
            heights[index] = 0;
            asc[index] = 0;
        }
    }

    /**
     * A single static array reused on every call, so each call overwrites the contents that
     * earlier callers received.
     */
    private static int[] itemModes = new int[2];
	public static int[] getItemModes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, com.htc.lib1.cc.CcResources.StyleableRes.HtcListItemMode, 
				com.htc.lib1.cc.CcResources.AttrRes.htcListItemStyle, CcResources.StyleRes.htcListItem);
		// itemMode defaults to 0 and textMode to -1 when attrs and the style do not set them.
		itemModes[0] = a.getInt(com.htc.lib1.cc.CcResources.StyleableRes.HtcListItemMode_itemMode,
				0);
		itemModes[1] = a.getInt(com.htc.lib1.cc.CcResources.StyleableRes.HtcListItemMode_textMode,
				-1);
		a.recycle();
		return itemModes;
	}
    
}
