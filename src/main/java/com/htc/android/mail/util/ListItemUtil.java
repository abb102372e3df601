/*
 * Lazily loads the mail list's layout metrics, text paints, indicator bitmaps, drawables and
 * colors from resources, and keeps each one in a static field so later calls reuse it. Each cached
 * value comes from the Context of the first call, and later Contexts are ignored until a reset.
 * Three resets each drop a separate group so the next getter reloads it: clearCaches drops the
 * font-dependent paints and item metrics, resetDrawableCache drops images and dimensions, and
 * resetColors drops colors. The class also builds recipient, subject and sender spans from cursor
 * rows and highlights the search keyword when the static flags set by setHighlightParams allow it.
 * Geometry helpers and a small BitFlags packer round it out.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.htc.android.mail.Account;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.ResourceIds;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.lib1.cc.util.CcEventHub;
import com.htc.lib1.popup.widget.ReflectUtil;

import java.util.ArrayList;

public class ListItemUtil {
	/**
	 * Integer.MIN_VALUE marks a dimension that has not been loaded yet. Each getter's negative or
	 * non-positive test sees it as unset, and resetDrawableCache restores this value.
	 */
	private static int	listItemHeight		= Integer.MIN_VALUE;
	private static int	leading				= Integer.MIN_VALUE;
	private static int	marginL				= Integer.MIN_VALUE;
	private static int	marginM				= Integer.MIN_VALUE;
	private static int	marginM2			= Integer.MIN_VALUE;
	private static int	marginM3			= Integer.MIN_VALUE;
	private static int	marginS				= Integer.MIN_VALUE;
	private static int	marginXs			= Integer.MIN_VALUE;
	private static int	marginXs2			= Integer.MIN_VALUE;
	private static int	marginXxs			= Integer.MIN_VALUE;
	private static int	spacing2			= Integer.MIN_VALUE;
	private static int	spacing3			= Integer.MIN_VALUE;
	private static int	fixedLandscapeFooterWidth	= Integer.MIN_VALUE;
	private static int	fixedTabBarHeight	= Integer.MIN_VALUE;
	private static int	translucentHeight	= Integer.MIN_VALUE;
	private static int	statusBarHeight		= Integer.MIN_VALUE;
	private static int	navigationBarHeight		= Integer.MIN_VALUE;
	private static int  portraitHeight = Integer.MIN_VALUE;
	private static int  screenWidth = Integer.MIN_VALUE;
	private static int  portraitWidth = Integer.MIN_VALUE;
	private static int  landscapeWidth = Integer.MIN_VALUE;
	private static int  pureDividerHeight = Integer.MIN_VALUE;
	private static int  composeExtraComposerMargin = Integer.MIN_VALUE;
	private static int  composeAttachmentBarMaxMargin = Integer.MIN_VALUE;
	private static Bitmap replyIndicator;
	private static Bitmap forwardIndicator;
	private static Bitmap calendarIndicator;
	private static Bitmap cancelIndicator;
	private static Bitmap highPriorityIndicator;
	private static Bitmap lowPriorityIndicator;
	private static Bitmap flagRest;
	private static Bitmap flagOn;
	private static Bitmap attachmentIndicator;
	private static Bitmap attachmentLoadedIndicator;
	private static TextPaint primaryPaint;
	private static TextPaint separatorPrimaryPaint;
	private static TextPaint listPrimaryBoldPaint;
	private static TextPaint listPrimaryPaint;
	private static TextPaint listPrimaryXsPaint;
	private static TextPaint listSecondaryPaint;
	private static TextPaint listTertiaryPaint;
	private static TextPaint listQuaternaryPaint;
	private static TextPaint fixedListPrimaryPaint;
	private static TextPaint fixedListTertiaryPaint;
	private static TextPaint summaryPaint;
	private static TextPaint footerPaint;
	private static TextPaint fixedListSecondaryPaint;
	private static TextPaint fixedListQuaternaryPaint;
	private static TextPaint notificationInfoPaint;
	private static TextPaint mail01Paint;
	private static TextPaint mail02Paint;
	private static TextPaint mail03Paint;
	private static TextPaint mail05Paint;
	private static TextPaint mail07Paint;
	private static TextPaint mail08Paint;
	private static Drawable expandDrawable;
	private static Drawable collapseDrawable;
	private static Drawable tabDrawable;
	private static Drawable footerDrawable;
	private static Drawable headerDrawable;
	private static Drawable selectorDrawable;
	private static Drawable dividerDrawable;
	private static Drawable listViewDrawableSecond;
	private static Drawable listViewDrawableFirst;
	/**
	 * For the color fields, zero means "not fetched yet". The color getters reload a color while
	 * it is still zero, and resetColors sets these fields back to zero.
	 */
	private static int cachedColorReset = 0;
	private static int highlightBackgroundColor = 0;
	private static int textSelectionColor = 0;
	private static int accentColor = 0;
	private static int backgroundColor = 0;
	/**
	 * These three arrays are indexed by the number of preview lines, 0 to 5, so all have length
	 * six. A zero entry means not yet computed; computeListItemMetrics fills one index in all
	 * three arrays at once, and clearCaches zeroes them.
	 */
	private static int[] lineHeights = new int[] {0, 0, 0, 0, 0, 0};
	private static int[] paddingTops = new int[] {0, 0, 0, 0, 0, 0};
	private static int[] checkBoxPaddingTops = new int[] {0, 0, 0, 0, 0, 0};
	private static int defaultListItemHeight = 0;
	/**
	 * Depends on the fixed-list-secondary paint, so clearCaches resets it whenever it drops the
	 * paints.
	 */
	private static float	maxDateTextWidth	= 0f;
	private static int  portraitContentWidth = Integer.MIN_VALUE;
	private static int  landscapeContentWidth = Integer.MIN_VALUE;

	/**
	 * Reads the height through reflection from a field named "HtcListItemHeight" on the context
	 * and unboxes it as Integer. The check is < 0, so a stored 0 counts as loaded and is not
	 * fetched again.
	 */
	public static int getResourceListItemHeight(Context context) {
		if (listItemHeight < 0) 
			 listItemHeight = (Integer) ReflectUtil.getFieldValue(context, "HtcListItemHeight");
		return listItemHeight;
	}

	/**
	 * Reads index 0 of the Translucent styleable with a default of 0. It recycles the TypedArray
	 * straight away, and the < 0 test means a 0 result is cached too.
	 */
	public static int getTranslucentHeight(Context context) {
		if (translucentHeight < 0) {
			TypedArray a = context.obtainStyledAttributes(ResourceIds.Styleable.Translucent);
			translucentHeight = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}
		return translucentHeight;

	}
	/**
	 * Looks up the platform's status_bar_height dimen by name. If getIdentifier finds no such
	 * resource (returns 0), it computes 25dp by hand.
	 */
	public static int getStatusBarHeight(Context context) {
		if (statusBarHeight < 0) {
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
				statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
			else {
				// Fall back to 25dp
				final float density = context.getResources().getDisplayMetrics().density;
				// The + 0.5f rounds to the nearest pixel before truncation. For example, density
				// 1.5 gives 37.5 + 0.5 = 38, and density 2.0 gives 50.5, which truncates to 50.
				statusBarHeight = (int)(density*25 + 0.5f);
			}
		}
		return statusBarHeight;
	}	
	/**
	 * Uses the same by-name lookup as the status bar, but with no dp fallback: a device without
	 * the dimen gets 0, and that 0 is cached.
	 */
	public static int getNavigationBarHeight(Context context) {
		if (navigationBarHeight < 0) {
			int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
						
			if (resourceId>0)
				navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
			else
				navigationBarHeight = 0;
		}
		return navigationBarHeight;
	}	
	/**
	 * The test is <= 0 here and in the margin getters below. So both the MIN_VALUE sentinel and a
	 * resolved 0 trigger another resource read.
	 */
	public static int getFixedTabBarHeight(Context context){
		if(fixedTabBarHeight <=0 ) {
			fixedTabBarHeight = context.getResources().getDimensionPixelSize(R.dimen.common_fixed_tab_bar_height);
		}		
		return fixedTabBarHeight;
	}
	
	
	public static int getFixedLandscapeFooterWidth(Context context){
		if(fixedLandscapeFooterWidth<=0){
			fixedLandscapeFooterWidth = context.getResources().getDimensionPixelSize(R.dimen.common_fixed_landscape_footer_width);
		}
		return fixedLandscapeFooterWidth;
	}
	public static int getLeading(Context context) {
		if (leading < 0) {
			leading = context.getResources().getDimensionPixelSize(R.dimen.leading);
		}
		return leading;
	}

	public static int getMarginL(Context context) {
		if (marginL <= 0) {
			marginL = context.getResources().getDimensionPixelSize(R.dimen.margin_l);
		}
		return marginL;
	}

	public static int getMarginM(Context context) {
		if (marginM <= 0) {
			marginM = context.getResources().getDimensionPixelSize(R.dimen.margin_m);
		}
		return marginM;
	}

	public static int getMarginM2(Context context) {
		if (marginM2 <= 0) {
			marginM2 = context.getResources().getDimensionPixelSize(R.dimen.margin_m_2);
		}
		return marginM2;
	}

	public static int getMarginM3(Context context) {
		if (marginM3 <= 0) {
			marginM3 = context.getResources().getDimensionPixelSize(R.dimen.margin_m_3);
		}
		return marginM3;
	}

	public static int getMarginS(Context context) {
		if (marginS <= 0) {
			marginS = context.getResources().getDimensionPixelSize(R.dimen.margin_s);
		}
		return marginS;
	}

	public static int getMarginXs(Context context) {
		if (marginXs <= 0) {
			marginXs = context.getResources().getDimensionPixelSize(R.dimen.margin_xs);
		}
		return marginXs;
	}

	public static int getMarginXs2(Context context) {
		if (marginXs2 <= 0) {
			marginXs2 = context.getResources().getDimensionPixelSize(R.dimen.margin_xs_2);
		}
		return marginXs2;
	}

	public static int getSpacing2(Context context) {
		if (spacing2 <= 0) {
			spacing2 = context.getResources().getDimensionPixelSize(R.dimen.spacing_2);
		}
		return spacing2;
	}

	/**
	 * Builds the paint once from a text style that DeviceUtils scales by the current font scale.
	 * It copies the color, size and typeface and turns on anti-aliasing. The paint is shared by
	 * all callers, so changing it affects every user until clearCaches drops it.
	 */
	public static TextPaint getSeparatorPrimaryPaint(Context context) {
		if (separatorPrimaryPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.separator_primary_m);
			separatorPrimaryPaint = new TextPaint();
			separatorPrimaryPaint.setColor(textStyle.color);
			separatorPrimaryPaint.setAntiAlias(true);
			separatorPrimaryPaint.setTextSize(textStyle.textSize);
			separatorPrimaryPaint.setTypeface(textStyle.typeface);
		}
		return separatorPrimaryPaint;
	}

	public static TextPaint getListSecondaryPaint(Context context) {
		if (listSecondaryPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.list_secondary_m);
			listSecondaryPaint = new TextPaint();
			listSecondaryPaint.setColor(textStyle.color);
			listSecondaryPaint.setAntiAlias(true);
			listSecondaryPaint.setTextSize(textStyle.textSize);
			listSecondaryPaint.setTypeface(textStyle.typeface);
		}
		return listSecondaryPaint;
	}
	
	public static TextPaint getListPrimaryXsPaint(Context context) {
		if (listPrimaryXsPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.list_primary_xs);
			listPrimaryXsPaint = new TextPaint();
			listPrimaryXsPaint.setColor(textStyle.color);
			listPrimaryXsPaint.setAntiAlias(true);
			listPrimaryXsPaint.setTextSize(textStyle.textSize);
			listPrimaryXsPaint.setTypeface(textStyle.typeface);
		}
		return listPrimaryXsPaint;
	}
	
	public static TextPaint getListPrimaryPaint(Context context) {
		if (listPrimaryPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.list_primary_m);
			listPrimaryPaint = new TextPaint();
			listPrimaryPaint.setColor(textStyle.color);
			listPrimaryPaint.setAntiAlias(true);
			listPrimaryPaint.setTextSize(textStyle.textSize);
			listPrimaryPaint.setTypeface(textStyle.typeface);
		}
		return listPrimaryPaint;
	}
	
	/**
	 * Same pattern as the other list paints, but it takes the bold variant of the scaled style.
	 * computeListItemMetrics uses its font metrics as the bold first line height.
	 */
	public static TextPaint getListPrimaryBoldPaint(Context context) {
		if (listPrimaryBoldPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledBoldTextStyle(context, DeviceUtils.getFontScale(context), R.style.list_primary_m_bold);
			listPrimaryBoldPaint = new TextPaint();
			listPrimaryBoldPaint.setColor(textStyle.color);
			listPrimaryBoldPaint.setAntiAlias(true);
			listPrimaryBoldPaint.setTextSize(textStyle.textSize);
			listPrimaryBoldPaint.setTypeface(textStyle.typeface);
		}
		return listPrimaryBoldPaint;
	}
	
	public static TextPaint getFixedListSecondaryPaint(Context context) {
		if (fixedListSecondaryPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.fixed_list_secondary);
			fixedListSecondaryPaint = new TextPaint();
			fixedListSecondaryPaint.setColor(textStyle.color);
			fixedListSecondaryPaint.setAntiAlias(true);
			fixedListSecondaryPaint.setTextSize(textStyle.textSize);
			fixedListSecondaryPaint.setTypeface(textStyle.typeface);
		}
		return fixedListSecondaryPaint;
	}
	
	public static TextPaint getNotificationInfoPaint(Context context) {
		if (notificationInfoPaint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getScaledTextStyle(context, DeviceUtils.getFontScale(context), R.style.notification_info_m);
			notificationInfoPaint = new TextPaint();
			notificationInfoPaint.setColor(textStyle.color);
			notificationInfoPaint.setAntiAlias(true);
			notificationInfoPaint.setTextSize(textStyle.textSize);
			notificationInfoPaint.setTypeface(textStyle.typeface);
		}
		return notificationInfoPaint;
	}
	
	/**
	 * Unlike the list paints, the mail paints come from getTextStyle or getBoldTextStyle, which
	 * take no font-scale argument.
	 */
	public static TextPaint getMail01Paint(Context context) {
		if (mail01Paint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getBoldTextStyle(context, R.style.mail_01);
			mail01Paint = new TextPaint();
			mail01Paint.setColor(textStyle.color);
			mail01Paint.setAntiAlias(true);
			mail01Paint.setTextSize(textStyle.textSize);
			mail01Paint.setTypeface(textStyle.typeface);
		}
		return mail01Paint;
	}
	
	public static TextPaint getMail02Paint(Context context) {
		if (mail02Paint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getTextStyle(context, R.style.mail_02);
			mail02Paint = new TextPaint();
			mail02Paint.setColor(textStyle.color);
			mail02Paint.setAntiAlias(true);
			mail02Paint.setTextSize(textStyle.textSize);
			mail02Paint.setTypeface(textStyle.typeface);
		}
		return mail02Paint;
	}
	
	public static TextPaint getMail03Paint(Context context) {
		if (mail03Paint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getBoldTextStyle(context, R.style.mail_03);
			mail03Paint = new TextPaint();
			mail03Paint.setColor(textStyle.color);
			mail03Paint.setAntiAlias(true);
			mail03Paint.setTextSize(textStyle.textSize);
			mail03Paint.setTypeface(textStyle.typeface);
		}
		return mail03Paint;
	}
	
	public static TextPaint getMail07Paint(Context context) {
		if (mail07Paint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getTextStyle(context, R.style.mail_07);
			mail07Paint = new TextPaint();
			mail07Paint.setColor(textStyle.color);
			mail07Paint.setAntiAlias(true);
			mail07Paint.setTextSize(textStyle.textSize);
			mail07Paint.setTypeface(textStyle.typeface);
		}
		return mail07Paint;
	}
	
	public static TextPaint getMail08Paint(Context context) {
		if (mail08Paint == null) {
			DeviceUtils.TextStyle textStyle = DeviceUtils.getTextStyle(context, R.style.mail_08);
			mail08Paint = new TextPaint();
			mail08Paint.setColor(textStyle.color);
			mail08Paint.setAntiAlias(true);
			mail08Paint.setTextSize(textStyle.textSize);
			mail08Paint.setTypeface(textStyle.typeface);
		}
		return mail08Paint;
	}
	
	/**
	 * Each indicator bitmap is decoded once with BitmapFactory and then shared. resetDrawableCache
	 * clears it, so the next call decodes it again from the new resources.
	 */
	public static Bitmap getCancelIndicator(Context context) {
		if (cancelIndicator == null)
			cancelIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_mail_cancel_s);
		return cancelIndicator;
	}

	public static Bitmap getCalendarIndicator(Context context) {
		if (calendarIndicator == null)
			calendarIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_mail_calendar_s);
		return calendarIndicator;
	}
	
	public static Bitmap getHighPriorityIndicator(Context context) {
		if (highPriorityIndicator == null)
			highPriorityIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_highpriority_s);
		return highPriorityIndicator;
	}
	
	public static Bitmap getLowPriorityIndicator(Context context) {
		if (lowPriorityIndicator == null)
			lowPriorityIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_lowpriority_s);
		return lowPriorityIndicator;
	}
	
	public static Bitmap getFlagRest(Context context) {
		if (flagRest == null)
			flagRest = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.common_flag_rest);
		return flagRest;
	}
	
	public static Bitmap getFlagOn(Context context) {
		if (flagOn == null)
			flagOn = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.common_flag_on);
		return flagOn;
	}
	
	public static Bitmap getAttachmentIndicator(Context context) {
		if (attachmentIndicator == null)
			attachmentIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_mail_attachment_s);
		return attachmentIndicator;
	}	
	
	public static Bitmap getAttachmentLoadedIndicator(Context context) {
		if (attachmentLoadedIndicator == null)
			attachmentLoadedIndicator = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_indicator_mail_attachment_loaded_s);
		return attachmentLoadedIndicator;
	}	
	
	public static Drawable getExpandDrawable(Context context) {
		if (expandDrawable == null)
			expandDrawable = context.getResources().getDrawable(R.drawable.common_expand);
		return expandDrawable;
	}

	public static Drawable getCollapseDrawable(Context context) {
		if (collapseDrawable == null)
			collapseDrawable = context.getResources().getDrawable(R.drawable.common_collapse);
		return collapseDrawable;
	}		

	/**
	 * Reads the MailListView styleable as applied by the HtcListView style. Index 0 of that array
	 * gives the first drawable, and getListViewDrawableSecond reads index 1 of the same array.
	 */
	public static Drawable getListViewDrawableFirst(Context context) {
		if (listViewDrawableFirst == null) {
			TypedArray a = context.obtainStyledAttributes(R.style.HtcListView, ResourceIds.Styleable.MailListView);
			listViewDrawableFirst = a.getDrawable(0);
			a.recycle();
		}
		return listViewDrawableFirst;
	}		
	
	public static Drawable getListViewDrawableSecond(Context context) {
		if (listViewDrawableSecond == null) {
			TypedArray a = context.obtainStyledAttributes(R.style.HtcListView, ResourceIds.Styleable.MailListView);
			listViewDrawableSecond = a.getDrawable(1);
			a.recycle();
		}
		return listViewDrawableSecond;
	}		
	
	public static Bitmap getForwardIndicator(Context context) {
		if (forwardIndicator == null)
			forwardIndicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_indicator_forward_s);
		return forwardIndicator;
	}

	public static Bitmap getReplyIndicator(Context context) {
		if (replyIndicator == null)
			replyIndicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_indicator_reply_s);
		return replyIndicator;
	}

	/**
	 * Measures the string resource max_date_text with the fixed-list-secondary paint. This gives
	 * callers a width that fits any date label measured the same way.
	 */
	public static float getMaxDateTextWidth(Context context) {
		if (maxDateTextWidth <= 0) {
			String MAX_DATE_TEXT = context.getString(R.string.max_date_text);
			maxDateTextWidth = getFixedListSecondaryPaint(context).measureText(MAX_DATE_TEXT, 0, MAX_DATE_TEXT.length());
		}
		return maxDateTextWidth;
	}
	
	/**
	 * Takes heightPixels when the device is not in portrait, so the cached value is the
	 * portrait-orientation width. Because the value is cached, rotating later does not change it.
	 */
	public static int getPortraitWidth(Context context) {
		if(portraitWidth <=0){
			if(DeviceUtils.isPortrait(context))
				portraitWidth = context.getResources().getDisplayMetrics().widthPixels;
			else {
				portraitWidth = context.getResources().getDisplayMetrics().heightPixels;
			}
		}
		return portraitWidth;
	}
	
	/**
	 * The mirror of getPortraitWidth. It caches the long side as seen in portrait, taking
	 * widthPixels when the first call happens in landscape.
	 */
	public static int getPortraitHeight(Context context) {
		if(portraitHeight <=0){
			if(DeviceUtils.isPortrait(context))
				portraitHeight = context.getResources().getDisplayMetrics().heightPixels;
			else {
				portraitHeight = context.getResources().getDisplayMetrics().widthPixels;
			}
		}
		return portraitHeight;
	}
	
	/**
	 * Uses exactly the same orientation rule as getPortraitWidth, but stores the result in its own
	 * field. resetDrawableCache clears both fields.
	 */
	public static int getScreenWidth(Context context) {
		if(screenWidth <=0) {
			if(DeviceUtils.isPortrait(context))
				screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			else {
				screenWidth = context.getResources().getDisplayMetrics().heightPixels;
			}
		}
		return screenWidth;
	}
	
	/**
	 * getDimension returns a float, and the (int) cast truncates it. For example, 1.5px becomes 1.
	 */
	public static int getPureDividerHeight(Context context){
		if(pureDividerHeight <= 0) {
			pureDividerHeight = (int) context.getResources().getDimension(R.dimen.pure_divider_height);
		}
		return pureDividerHeight;
	}
	
	
	public static int getComposeExtraComposerMargin(Context context){
		if(composeExtraComposerMargin <= 0) {
			composeExtraComposerMargin = (int) context.getResources().getDimension(R.dimen.compose_extra_composer_margin);
		}
		return composeExtraComposerMargin;
	}
	
	/**
	 * Subtracts the previous-button icon's intrinsic width and three medium margins from the
	 * portrait height. For example, 1920 − 48 − 3×24 = 1800.
	 */
	public static int getLandscapeContentWidth(Context context) {
		if(landscapeContentWidth <= 0){
			landscapeContentWidth = getPortraitHeight(context) - context.getResources().getDrawable(R.drawable.icon_btn_previous_dark).getIntrinsicWidth() - getMarginM(context)*3;
		}
		return landscapeContentWidth;
	}
	
	public static int getPortraitContentWidth(Context context) {
		if(portraitContentWidth <= 0){
		    // For example, with screen width 1080, icon 48, margin 24 and portrait height 1920:
		    // 1080 − 48 − 48 − (int)(282.24) = 702.
		    portraitContentWidth = getScreenWidth(context) - context.getResources().getDrawable(R.drawable.icon_btn_previous_dark).getIntrinsicWidth() - getMarginM(context) *2 - (int) (0.147 * getPortraitHeight(context));
		}
		return portraitContentWidth;
	}
	
	/**
	 * Content width for the current orientation.
	 */
	public static int getContentWidth(Context context) {
		return DeviceUtils.isPortrait(context) ? getPortraitContentWidth(context) : getLandscapeContentWidth(context);
	}

	public static int getCommonListItemBackground() {
		return R.drawable.common_list_item_background;
	}
	
	public static int getSectionDividerTop() {
		return R.drawable.section_divider_top;
	}
	
	public static int getListSelectorLight() {
		return R.drawable.list_selector_light;
	}
	
	public static int getListSelectorDark() {
		return R.drawable.list_selector_dark;
	}
	
	/**
	 * The color comes from CcEventHub's common color table. It is cached until resetColors.
	 */
	public static int getHighlightBackgroundColor(Context context) {
		if (highlightBackgroundColor == 0) {
			highlightBackgroundColor = CcEventHub.getCommonColor(context, 10);
		}
		return highlightBackgroundColor;
	}

	/**
	 * Tries the theme's TextSelection attribute first. If that gives 0, it falls back to a
	 * CcEventHub common color and logs the fallback in debug builds.
	 */
	public static int getTextSelectionColor(Context context) {
		if (textSelectionColor == 0) {
			TypedArray a = context.obtainStyledAttributes(ResourceIds.Styleable.TextSelection);
			textSelectionColor = a.getColor(0, 0);
			a.recycle();
			if (textSelectionColor == 0) {
				textSelectionColor = CcEventHub.getCommonColor(context, 1);
				if (DebugFlags.DEBUG)
					Logger.log("ListItemUtil", "can't get TextSelectionColor "
							 + String.format("#%X", textSelectionColor));
			}
		}
		return textSelectionColor;
	}

	public static int getAccentColor(Context context) {
		if (accentColor == 0) {
			accentColor = CcEventHub.getCommonColor(context, 6);
		}
		return accentColor;
	}

	public static int getBackgroundColor(Context context) {
		if (backgroundColor == 0) {
			backgroundColor = context.getResources().getColor(R.color.ap_background_color);
		}
		return backgroundColor;
	}
	
	/**
	 * Scales the cached portrait height. For example, (int)(1920 × 0.147) = (int)282.24 = 282.
	 */
	public static int getLeadingOffset(Context context) {
		return (int) (getPortraitHeight(context) * 0.147);
	}
	
	public static int getSecondaryOffset(Context context){
		// For example, with portrait height 1920: (int)(1920 × 0.166) = (int)318.72 = 318.
		return (int) (getPortraitHeight(context) * 0.166);
	}

	/**
	 * At font scale 1.0 or below, this uses the theme's list item height from
	 * getResourceListItemHeight. Above 1.0, it uses the computed height for zero preview lines, so
	 * enlarged text gets a taller row.
	 */
	public static int getDefaultListItemHeight(Context context) {
		if (defaultListItemHeight == 0) {
			if (DeviceUtils.getFontScale(context) <= 1.0f)
				defaultListItemHeight = getResourceListItemHeight(context);
			else
				defaultListItemHeight = getListItemHeight2(context, 0);
		}
		return defaultListItemHeight;
	}

	/**
	 * Derives one row's height and paddings from three line heights, each measured as bottom − top
	 * of the font metrics. The inputs are the bold primary line, the mail_02 line and the
	 * secondary line. It then stores the results at index previewLinesNum in the three arrays. The
	 * caller must keep previewLinesNum within 0 to 5, because the arrays have length six.
	 */
	public static void computeListItemMetrics(Context context, int previewLinesNum) {
		int bPrimaryHeight    = getListPrimaryBoldPaint(context).getFontMetricsInt().bottom - getListPrimaryBoldPaint(context).getFontMetricsInt().top;
		int primaryHeight     = getMail02Paint(context).getFontMetricsInt().bottom - getMail02Paint(context).getFontMetricsInt().top;
		int secondaryHeight   = getListSecondaryPaint(context).getFontMetricsInt().bottom - getListSecondaryPaint(context).getFontMetricsInt().top;

		switch (previewLinesNum) {
		case 0:
		case 1:
			// With zero or one preview line, each preview line adds a full secondary height. For
			// example, with bold = 40, primary = 30, secondary = 25 and one line: round(12.0) + 40
			// + 30 + 25 + round(14.4) = 121. The padding is then (121 − 95) / 2 = 13.
			lineHeights[previewLinesNum] = (int) (Math.round(bPrimaryHeight*0.30) + bPrimaryHeight + primaryHeight + previewLinesNum*secondaryHeight + Math.round(primaryHeight*0.48));
			paddingTops[previewLinesNum] = Math.round((lineHeights[previewLinesNum] - (primaryHeight + bPrimaryHeight + previewLinesNum*secondaryHeight))/2);
			break;
		default:
			// From the second preview line on, each extra line adds 0.85 of a secondary height.
			// For example, with 3 lines and the same inputs: 12 + 40 + 30 + 25 + round(42.5) = 43,
			// plus 14, gives 164. The padding is then (164 − 138) / 2 = 13.
			lineHeights[previewLinesNum] = (int) (Math.round(bPrimaryHeight*0.30) + bPrimaryHeight + primaryHeight + secondaryHeight + Math.round((previewLinesNum-1)*secondaryHeight*0.85) + Math.round(primaryHeight*0.48));	
			paddingTops[previewLinesNum] = Math.round((lineHeights[previewLinesNum] - (primaryHeight + bPrimaryHeight + secondaryHeight + Math.round((previewLinesNum-1)*secondaryHeight*0.85)))/2);
			break;
		}

		// Original padding + Round[Bold line height * 0.06]
		checkBoxPaddingTops[previewLinesNum] = (int) (paddingTops[previewLinesNum] + Math.round(bPrimaryHeight*0.06));
	}

	/**
	 * Returns the list item height for the given number of preview lines.
	 */
	public static int getListItemHeight2(Context context, int previewLinesNum) {
		// num: 0-5
		if (previewLinesNum > 5 || previewLinesNum < 0) {
			// Out-of-range counts return 0 instead of indexing past the six-slot arrays. They log
			// only in debug builds.
			if (DebugFlags.DEBUG)
				Logger.log("ListItemUtil", "getListItemHeight() => wrong previeLinesNUm");
			return 0;
		}
		// A stored zero means not computed, so the first call for a count measures the paints.
		// Later calls return the cached value until clearCaches.
		if (lineHeights[previewLinesNum] != 0)
			return lineHeights[previewLinesNum];

		// The same call fills the matching paddingTops and checkBoxPaddingTops entries. Whichever
		// of the three getters runs first computes all three values.
		computeListItemMetrics(context, previewLinesNum);

		return lineHeights[previewLinesNum];
	}

	/**
	 * Returns the list item top padding for the given number of preview lines.
	 */
	public static int getListItemPaddingTop2(Context context, int previewLinesNum) {
		// num: 0-5
		if (previewLinesNum > 5 || previewLinesNum < 0) {
			// Same range rule and cache-then-compute order as getListItemHeight2, but it reads
			// paddingTops.
			if (DebugFlags.DEBUG)
				Logger.log("ListItemUtil", "getListItemPaddingTop() => wrong previeLinesNUm");
			return 0;
		}
		if (paddingTops[previewLinesNum] != 0)
			return paddingTops[previewLinesNum];

		computeListItemMetrics(context, previewLinesNum);

		return paddingTops[previewLinesNum];
	}

	public static int getCheckBoxPaddingTop2(Context context, int previewLinesNum) {
		// num: 0-5
		if (previewLinesNum > 5 || previewLinesNum < 0) {
			// Same range rule as the other two getters. For the example of one preview line with
			// bold height 40, it returns 13 + round(2.4) = 15.
			if (DebugFlags.DEBUG)
				Logger.log("ListItemUtil", "getCheckBoxPaddingTop() => wrong previeLinesNUm");
			return 0;
		}
		if (checkBoxPaddingTops[previewLinesNum] != 0)
			return checkBoxPaddingTops[previewLinesNum];

		computeListItemMetrics(context, previewLinesNum);

		return checkBoxPaddingTops[previewLinesNum];
	}


	/**
	 * Only zeroes the color fields. The next getHighlightBackgroundColor, getTextSelectionColor,
	 * getAccentColor or getBackgroundColor call fetches its color again.
	 */
	public static void resetColors() {
		cachedColorReset = 0;
		highlightBackgroundColor = 0;
		textSelectionColor = 0;
		accentColor = 0;
		backgroundColor = 0;
	}
	
	/**
	 * Drops everything that depends on font size or scale: the per-line metrics, the default item
	 * height, every paint and the measured date width. It also has DeviceUtils clear its text
	 * styles. Dimensions and bitmaps survive; resetDrawableCache clears those.
	 */
	public static void clearCaches(Context context) {
		for (int i = 0; i < lineHeights.length; i++) {
			lineHeights[i] = 0;
			paddingTops[i] = 0;
			checkBoxPaddingTops[i] = 0;
		}
		defaultListItemHeight = 0;
		listPrimaryXsPaint = null;
		listPrimaryPaint = null;
		listPrimaryBoldPaint = null;
		listSecondaryPaint = null;
		listTertiaryPaint = null;
		listQuaternaryPaint = null;
		fixedListPrimaryPaint = null;
		fixedListTertiaryPaint = null;
		summaryPaint = null;
		footerPaint = null;
		fixedListSecondaryPaint = null;
		fixedListQuaternaryPaint = null;
		notificationInfoPaint = null;
		primaryPaint = null;
		separatorPrimaryPaint = null;
		mail01Paint = null;
		mail02Paint = null;
		mail03Paint = null;
		mail05Paint = null;
		mail07Paint = null;
		mail08Paint = null;
		maxDateTextWidth = 0.0f;
		DeviceUtils.clearTextStyles(context);
	}

	/**
	 * Nulls every cached bitmap and drawable and puts every dimension back to the MIN_VALUE
	 * sentinel. It then has DeviceUtils clear its own drawables. Paints, metrics and colors are
	 * not touched here.
	 */
	public static void resetDrawableCache(Context context) {
		replyIndicator = null;
		forwardIndicator = null;
		calendarIndicator = null;
		cancelIndicator = null;
		highPriorityIndicator = null;
		lowPriorityIndicator = null;
		flagRest = null;
		flagOn = null;
		attachmentIndicator = null;
		attachmentLoadedIndicator = null;
		expandDrawable = null;
		collapseDrawable = null;
		tabDrawable = null;
		footerDrawable = null;
		headerDrawable = null;
		selectorDrawable = null;
		dividerDrawable = null;
		listViewDrawableSecond = null;
		listViewDrawableFirst = null;
		listItemHeight	= Integer.MIN_VALUE;
		leading			= Integer.MIN_VALUE;
		marginL			= Integer.MIN_VALUE;
		marginM			= Integer.MIN_VALUE;
		marginM2		= Integer.MIN_VALUE;
		marginM3		= Integer.MIN_VALUE;
		marginS			= Integer.MIN_VALUE;
		marginXs		= Integer.MIN_VALUE;
		marginXs2		= Integer.MIN_VALUE;
		marginXxs		= Integer.MIN_VALUE;
		spacing2		= Integer.MIN_VALUE;
		spacing3		= Integer.MIN_VALUE;
		fixedLandscapeFooterWidth	= Integer.MIN_VALUE;
		fixedTabBarHeight	= Integer.MIN_VALUE;
		translucentHeight	= Integer.MIN_VALUE;
		statusBarHeight		= Integer.MIN_VALUE;
		navigationBarHeight		= Integer.MIN_VALUE;
		portraitHeight = Integer.MIN_VALUE;
		screenWidth = Integer.MIN_VALUE;
		portraitWidth = Integer.MIN_VALUE;
		landscapeWidth = Integer.MIN_VALUE;
		pureDividerHeight = Integer.MIN_VALUE;
		composeExtraComposerMargin = Integer.MIN_VALUE;
		composeAttachmentBarMaxMargin = Integer.MIN_VALUE;
		portraitContentWidth = landscapeContentWidth = Integer.MIN_VALUE;
		DeviceUtils.clearDrawables(context);
	}

	/**
	 * Returns true only when the point lies inside the outer rectangle (el, et, er, eb) but
	 * outside the inner one (l, t, r, b). For example, with outer 0,0,100,100 and inner
	 * 20,20,80,80: (10,50) gives true, while (50,50) and (20,50) give false.
	 */
	public static boolean isPointInRectExcluding(int x, int y, int l, int t,
			int r, int b, int el, int et, int er, int eb) {
		if (!isPointInRect(x, y, el, et, er, eb))
			return false;
		if (isPointInRect(x, y, l, t, r, b))
			return false;
		return true;
	}
	
	public static boolean isPointInRect(int x, int y, int l, int t, int r,
			int b) {
		// All four edges are inclusive, so a point exactly on r or b counts as inside.
		return (x >= l) && (x <= r) && (y >= t) && (y <= b);
	}
	
	/**
	 * Returns null when neither list yields anything, and callers rely on that null to mean "no
	 * recipients".
	 */
	public static StringBuilder buildAddressList(String toAddress, String ccAddress) {
        StringBuilder sbToCc = null;
        if (toAddress != null)
        	toAddress = toAddress.trim();
        if (ccAddress != null)
        	ccAddress = ccAddress.trim();
		sbToCc = new StringBuilder();
		// The parsed tokens come only from the To field. The Cc text is appended as-is after
		// trimming, without being parsed.
		ArrayList<Rfc822Token> ret = AddressParser.parse(toAddress, false);
		boolean isFirstPerson = true;
		if (toAddress != null && !toAddress.equalsIgnoreCase("") && ret.size() > 0) {
			for (int k = 0; k < ret.size(); k++) {
				// Each token contributes its display name if it has one and its address otherwise.
				// Every token after index 0 is preceded by ", ". For example, if the parser yields
				// name "Ann" for the first token and only address "b@y" for the second, with Cc
				// "c@z", the result is "Ann, b@y, c@z".
				if (!ret.get(k).name.equals("")) {
					if(k == 0) {
						sbToCc.append(ret.get(k).name);
					}else {
						sbToCc.append(", "+ ret.get(k).name);
					}
				} else if(!ret.get(k).address.equals(""))  {
					if(k == 0) {
						sbToCc.append(ret.get(k).address);
					}else {
						sbToCc.append(", "+ ret.get(k).address);
					}
				}
			}
			// isFirstPerson becomes false as soon as either branch contributes, so a null result
			// means both inputs were null or empty, or To parsed to no tokens and Cc was empty.
			isFirstPerson = false;
			if(ccAddress != null && !ccAddress.equalsIgnoreCase("")) {
				sbToCc.append(", " + ccAddress);
			}
		} else if (ccAddress != null && !ccAddress.equals("")) {
			sbToCc.append(ccAddress);
			isFirstPerson = false;
		}
		if (isFirstPerson) {
			sbToCc = null;
		}
		
		return sbToCc;
	}
	/**
	 * Only conversation modes 0 to 20 index the DeviceUtils.accountColors table. The entry is then
	 * mapped through EasCommon.getAccountColor. If that mapping returns null, or the account is
	 * null or out of range, the caller's color comes back unchanged.
	 */
	public static int getAccountColor(Account account , int color){
		if (account != null && (account.getConversationMode() >= 0)
				&& (account.getConversationMode() <= 20)) {
			int accountColor = DeviceUtils.accountColors[account.getSignatureMode()][account.getConversationMode()];
			Integer acountColor = EasCommon.getAccountColor(accountColor);
			if (acountColor != null && color != acountColor) {
				color = acountColor;
			}
		}
		return color;
	}

	/**
	 * Folders other than the inbox show the combined To/Cc and Sent To/Cc lists. The inbox shows
	 * the sender's display name instead. Highlighting happens only when forSearch is set and the
	 * matching static flag allows it. Otherwise, or when the keyword is not found, the plain text
	 * is wrapped in a SpannableString.
	 */
	public static SpannableString buildRecipientsSpan(Context context, Cursor c, boolean inboxFolder, int toAddressColumn, int bccAddressColumn, int sentAddressColumn, int sentCcAddressColumn, int displaynameColumn, boolean forSearch, String newText) {
		String mRecipientText = null;
		SpannableString highlightString = null;
		if (!inboxFolder) {
			String mToColumn = c.getString(toAddressColumn);
			String mCcColumn = c.getString(bccAddressColumn);
			String mSentToColumn = c.getString(sentAddressColumn);
			String mSentCcColumn = c.getString(sentCcAddressColumn);
			StringBuilder sbToCc = buildAddressList(mToColumn, mCcColumn);
			StringBuilder sbSentToCc = buildAddressList(mSentToColumn, mSentCcColumn);
			
			// When both lists are null, the no_recipient string is shown and never highlighted.
			if (sbToCc == null && sbSentToCc == null) {
				mRecipientText = context.getResources().getString(R.string.no_recipient);
			} else {
				if (sbToCc != null) {
					if (sbSentToCc != null) {
						// The sent list is appended after the To/Cc list, with ", " between them,
						// so both show in one line.
						sbToCc.append(", ").append(sbSentToCc);
					}
					mRecipientText = sbToCc.toString();
				} else {
					mRecipientText = sbSentToCc.toString();
				}
				// This highlights only when the static search flags allow it. The flags are set
				// through setHighlightParams.
				if (forSearch && isSearchRecipients)
					highlightString = highlightKeyword(context, mRecipientText, newText);
			}
		} else {
			// A null display name becomes the empty string, so the SpannableString below always
			// gets non-null text.
			String mInboxSender = c.getString(displaynameColumn);
			if (mInboxSender == null)
				mInboxSender = "";
			mRecipientText = mInboxSender;
			if (forSearch && isSearchSenders)
				highlightString = highlightKeyword(context, mRecipientText, newText);
		}
		return highlightString == null ? new SpannableString(mRecipientText) : highlightString;
	}
	/**
	 * An empty or null subject is replaced by the no_subject string before anything else.
	 */
	public static SpannableString buildSubjectSpan(Context context, Cursor c, int subjectColumn, int flagsColumn, boolean forSearch, String newText, boolean enableForward) {
		String subjectDisplayText = null;
		SpannableString highlightString = null;
		String mSubjectColumn = c.getString(subjectColumn);
		if (TextUtils.isEmpty(mSubjectColumn))
			mSubjectColumn = context.getString(R.string.no_subject);
		subjectDisplayText = mSubjectColumn;

		String mFlagColumn = c.getString(flagsColumn);
		// When the flags column is non-null and enableForward is true, its text is put in front of
		// the subject. Search highlighting then runs over the combined string, so a match in the
		// prefix is highlighted too.
		if (null != mFlagColumn && enableForward) {
			subjectDisplayText = new StringBuilder(mFlagColumn).append(subjectDisplayText).toString();
		}
		if (forSearch && isSearchSubject) {
			if (!TextUtils.isEmpty(newText))
				highlightString = highlightKeyword(context, subjectDisplayText, newText);
		}

		return highlightString == null ? new SpannableString(subjectDisplayText) : highlightString;
	}

	/**
	 * Shows the formatted file size when isSizeField is true, and otherwise the date column
	 * formatted with DeviceUtils.dateFormat. Only the column that is chosen is read from the
	 * cursor.
	 */
	public static String getSizeOrDateText(Context context, Cursor c, boolean isSizeField, int sizeColumn, int dateColumn) {
		return isSizeField ? Formatter.formatFileSize(context, c.getInt(sizeColumn)) : DateFormatter.format(context, c.getLong(dateColumn), DeviceUtils.dateFormat).toString();
	}

	/**
	 * A null sender becomes the empty string. Highlighting needs forSearch, the display-name flag
	 * and a non-empty keyword.
	 */
	public static SpannableString buildSenderSpan(Context context, Cursor c, int sendername, String newText, boolean forSearch) {
		String mSenderName = c.getString(sendername);
		mSenderName = (mSenderName == null) ? "" : mSenderName;
		SpannableString highlight = null;
		if (forSearch && isSearchDisplayNames) {
			if (!TextUtils.isEmpty(newText))
				highlight = highlightKeyword(context, mSenderName, newText);
		}
		
		return highlight == null ? new SpannableString(mSenderName) : highlight;
	}

	/**
	 * Returns null when there is no match, and every caller falls back to an unhighlighted
	 * SpannableString.
	 */
	public static SpannableString highlightKeyword(Context context, String srouce, String newText) {
		SpannableString highlight = null;
		// Only the source is lower-cased, so the keyword must already be lower case to match
		// case-insensitively. Only the first occurrence gets the background and black foreground
		// spans.
		int start = srouce.toLowerCase().indexOf(newText);
		if (start >= 0) {
			int end = start + newText.length();
			highlight = new SpannableString(srouce);
			highlight.setSpan(new BackgroundColorSpan(getTextSelectionColor(context)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			highlight.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return highlight;
	}

	/**
	 * Sets the static flags that every later build*Span call reads. Call it before building spans
	 * for a search, because the flags stay set until the next call.
	 */
	public static void setHighlightParams(boolean isSearchRecipients, boolean isSearchSenders, boolean isSearchSubject, boolean isSearchDisplayNames) {
		ListItemUtil.isSearchRecipients = isSearchRecipients;
		ListItemUtil.isSearchSenders = isSearchSenders;
		ListItemUtil.isSearchSubject = isSearchSubject;
		ListItemUtil.isSearchDisplayNames = isSearchDisplayNames;
	}
	
	
	/**
	 * This sums the positions of each view and each of its ancestors. It stops at the first parent
	 * that is not a View, such as the root ViewParent.
	 */
	public static int getAbsoluteX(View view) {
		int value = 0;
		while (view != null) {
			value = (int) view.getX() + value;
			ViewParent parent = view.getParent();
			view = (parent instanceof View) ? (View) parent : null;
		}
		return value;
	}
	
	/**
	 * Does the same ancestor walk as getAbsoluteX, summing getY. Each level's float is cut to an
	 * int before it is added, so fractional offsets are dropped at every step.
	 */
	public static int getAbsoluteY(View view) {
		int value = 0;
		while (view != null) {
			value = (int) view.getY() + value;
			ViewParent parent = view.getParent();
			view = (parent instanceof View) ? (View) parent : null;
		}
		return value;
	}
	
	/**
	 * A null view gives 0. Otherwise the layout params are cast to MarginLayoutParams even when
	 * includeMargin is false, so the view's params must be of that type.
	 */
	public static int getViewWidth(View view, boolean includeMargin) {
		int valueX = 0;
		if (view != null) {
			ViewGroup.MarginLayoutParams mlpContainer = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			valueX = view.getWidth() + (includeMargin ? mlpContainer.leftMargin + mlpContainer.rightMargin : 0);
		}
		return valueX;
	}
	
	public static int getViewHeight(View view, boolean includeMargin) {
		int valueY = 0;
		if (view != null) {
			ViewGroup.MarginLayoutParams mlpContainer = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			valueY = view.getHeight() + (includeMargin ? mlpContainer.topMargin + mlpContainer.bottomMargin : 0);
		}
		return valueY;
	}
	
	/**
	 * Showing the divider sets its background and forces its height to the pure divider height.
	 * The view must already have layout params.
	 */
	public static View applyDivider(Context context, View v, boolean showDivider) {
		if(showDivider) {
			v.setBackgroundResource(R.drawable.common_list_divider);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = getPureDividerHeight(context);
			v.setLayoutParams(lp);
		} else {
			// Hiding the divider only clears the background and leaves the height that was set
			// before.
			v.setBackground(null);
		}
		return v;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable){
		Bitmap bitmap; 
		if(drawable==null)
			return null;
		if(drawable instanceof BitmapDrawable){
			// A BitmapDrawable hands back its own backing bitmap, so the caller must not recycle
			// it while the drawable is still in use.
			return ((BitmapDrawable)drawable).getBitmap();
		}
		// Any other drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size.
		// Bitmap.createBitmap throws when that width or height is not positive.
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), Config.ARGB_8888); 
		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight()); 
		drawable.draw(canvas);
		return bitmap;
		
	}
	
    /**
     * Packs up to six boolean flags into bits 0 to 5 of an int. Example: addFlag2(addFlag0(0))
     * gives 5. Bit 0 marks grouped mode, 1 a group item, 2 a group child, 3 an expanded group,
     * 4 an inline expand button and 5 tight mode.
     */
    public static class BitFlags {

        /**
         * Flags only accumulate: each addFlagN ORs in one bit and can be repeated with no change,
         * and no method clears a bit.
         */
        public static int getNoFlags() {
            return 0;
        }

        public static int addFlag0(int flags) {
            return flags | (1 << 0);
        }

        public static boolean isGroupedMode(int flags) {
            // Each is… test shifts the wanted bit down to position 0 and masks it. For example,
            // isGroupChild(5) gives (5 >> 2) & 1 = 1, which is true.
            return ((flags >> 0) & 1) == 1;
        }

        public static int addFlag1(int flags) {
            return flags | (1 << 1);
        }

        public static boolean isGroupItem(int flags) {
            return ((flags >> 1) & 1) == 1;
        } 
        
        public static int addFlag2(int flags) {
            return flags | (1 << 2);
        }

        public static boolean isGroupChild(int flags) {
            return ((flags >> 2) & 1) == 1;
        }
        
        public static int addFlag3(int flags) {
            return flags | (1 << 3);
        }

        public static boolean isExpandedGroup(int flags) {
            return ((flags >> 3) & 1) == 1;
        }      
        
        public static int addFlag4(int flags) {
            return flags | (1 << 4);
        }

        public static boolean isInlineExpandButton(int flags) {
            return ((flags >> 4) & 1) == 1;
        }  
        
        public static int addFlag5(int flags) {
            return flags | (1 << 5);
        }

        public static boolean isTightMode(int flags) {
            return ((flags >> 5) & 1) == 1;
        }        
    }
    	
	
	/**
	 * These flags default to false and are shared by every caller. setHighlightParams writes them,
	 * and the span builders read them to decide which field gets search highlighting.
	 */
	public static boolean isSearchRecipients = false;
	public static boolean isSearchSenders = false;
	public static boolean isSearchSubject = false;
	public static boolean isSearchDisplayNames = false;
}
