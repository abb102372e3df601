/*
 * Inflates a white row that shows a meeting's start time, end time and location, each as a styled
 * label followed by a space and the value. The labels are built once in initViews and copied into
 * a new SpannableStringBuilder on every set call, so repeated calls replace the value instead of
 * stacking it. The location is turned into link spans by ReadTextBuilder, using the inner
 * UrlClickHandler. That handler routes tel, mailto and geo links to an ActionPickerManager picker,
 * passing along the MessageData from setClickListener. Height changes are reported to an optional
 * ReadOverlayListener, together with the tag given in setSizeListener.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.ActionPickerManager;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.read.ReadTextBuilder;
import com.htc.android.mail.read.ReadURLSpan;
import com.htc.android.mail.util.AppBackgrounds.CallbackRegistrar;
import com.htc.android.mail.util.ReadScreenUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Thread view meeting detail layout
 */
public class MailMeetingDetailItem extends RelativeLayout {
	private Context context;
	private ContentBuilder.ReadOverlayListener sizeListener;
	private String sizeListenerTag;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView locationView;
	private SpannableString startTimeText;
	private SpannableString endTimeText;
	private SpannableString locationLabel;
	/**
	 * Cached spanned form of the last non-empty location; it is reused while the same string is
	 * set again and reset to null when the location is empty.
	 */
	private CharSequence locationText;
	/**
	 * Null until initUrlClickHandler runs; it is captured into the location spans when they are
	 * built, so spans cached before that call keep the old value.
	 */
	private UrlClickHandler urlClickHandler;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public MailMeetingDetailItem(final Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public MailMeetingDetailItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * Initialize the layout
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so the ids looked up below are children of this layout.
		inflater.inflate(R.layout.specific_mail_meeting_detail_item, this);

		setBackgroundColor(Color.WHITE);
		// Uses the same dimension resource that getMinimumItemHeight exposes to callers.
		setMinimumHeight(getMinimumItemHeight(context));

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the info_primary_m appearance from spreading to text
		// appended after the label, so only the label itself is styled.
		startTimeText = new SpannableString(context.getString(R.string.meeting_start_time));
		startTimeText.setSpan(new TextAppearanceSpan(getContext(), R.style.info_primary_m), 0, startTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		endTimeText = new SpannableString(context.getString(R.string.meeting_end_time));
		endTimeText.setSpan(new TextAppearanceSpan(getContext(), R.style.info_primary_m), 0, endTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		locationLabel = new SpannableString(context.getString(R.string.meeting_location));
		locationLabel.setSpan(new TextAppearanceSpan(getContext(), R.style.info_primary_m), 0, locationLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		startTimeView = (TextView) findViewById(R.id.meeting_start_time);
		endTimeView = (TextView) findViewById(R.id.meeting_end_time);
		locationView = (TextView) findViewById(R.id.meeting_location);
	}

	/**
	 * Handed to every action picker the URL handler opens; it stays null if setClickListener was
	 * never called.
	 */
	private ReadScreenUtil.MessageData clickListener;

	/**
	 * Set the message data passed on when a clicked url is handled
	 * 
	 * @param clickListener
	 */
	public void setClickListener(ReadScreenUtil.MessageData clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Set meeting start time
	 * 
	 * @param time
	 *            meeting start time
	 * @param bAllCapsMode
	 */
	public void setStartTime(final String time, final boolean bAllCapsMode) {
		// A fresh builder is copied from the label on each call, so for a label L and "9:00 am"
		// with caps mode on, the view shows "L 9:00 AM".
		final String startTime = bAllCapsMode ? time.toUpperCase() : time;
		final SpannableStringBuilder builder = new SpannableStringBuilder(startTimeText);
		startTimeView.setText(builder.append(" ").append(startTime));
	}

	/**
	 * Set meeting end time
	 * 
	 * @param time
	 *            meeting end time
	 * @param bAllCapsMode
	 */
	public void setEndTime(final String time, final boolean bAllCapsMode) {
		// Same composition as setStartTime, using the end-time label and view.
		final String endTime = bAllCapsMode ? time.toUpperCase() : time;
		final SpannableStringBuilder builder = new SpannableStringBuilder(endTimeText);
		endTimeView.setText(builder.append(" ").append(endTime));
	}

	/**
	 * Set meeting location
	 * 
	 * @param location
	 *            meeting location
	 */
	public void setLocationText(final String location) {
		// Empty or null input shows only the label and drops the cache, so the next non-empty
		// location is always rebuilt.
		if (TextUtils.isEmpty(location)) {
			locationView.setText(locationLabel);
			locationText = null;
		} else {
			// Spans are rebuilt only when the text differs from the cached one, so setting the
			// same location twice reuses the existing spans and handler.
			if (TextUtils.isEmpty(locationText) || !location.equals(locationText.toString())) {
				locationText = ReadTextBuilder.buildSpannedText(locationView, location, 15, urlClickHandler);
			}

			SpannableStringBuilder builder = new SpannableStringBuilder(locationLabel);
			locationView.setText(builder.append(" ").append(locationText));
		}
	}

	/**
	 * The tag is passed back unchanged with each height change reported from onSizeChanged.
	 */
	public void setSizeListener(final ContentBuilder.ReadOverlayListener sizeListener, final String tag) {
		this.sizeListener = sizeListener;
		this.sizeListenerTag = tag;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (MailSettings.verboseCharsetLog) {
			Logger.debug("MailMeetingDetailItem", "onSizeChanged, height: " + oldh + " -> " + h + ", width: " + oldw + " -> " + w);
		}
		// Only height changes are reported, so a width-only change such as 300x120 to 400x120
		// sends nothing; the value sent is getMeasuredHeight rather than h.
		if (sizeListener != null && h != oldh) {
			sizeListener.onVisibilityChanged(sizeListenerTag, getVisibility(), getMeasuredHeight());
		}
	}
	
	/**
	 * @param context  
	 * @return minimum height of the meeting detail item
	 */
	public static int getMinimumItemHeight(Context context) {
		// Static, so callers can know the row height before any instance exists.
		return context.getResources().getDimensionPixelSize(R.dimen.read_meeting_detail_item_height);
	}

	/**
	 * Must run before setLocationText for links in the location to use this handler, because the
	 * handler is bound into the spans when they are built.
	 */
	public void initUrlClickHandler(Activity activity, CallbackRegistrar callbackRegistrar) {
		urlClickHandler = new UrlClickHandler(activity, callbackRegistrar);
	}

	/**
	 * Url clicked on event handler
	 */
	private class UrlClickHandler implements ReadURLSpan.UrlClickInterceptor {
		private ActionPickerManager urlHandler;
		private Activity activity;

		public UrlClickHandler(Activity act, CallbackRegistrar callbackRegistrar) {
			activity = act;
			urlHandler = new ActionPickerManager(callbackRegistrar);
		}

		/**
		 * Handle clicked url
		 * 
		 * @return true if needs to handle
		 */
		@Override
		public boolean shouldOverrideUrl(String url) {
			String ref = null;
			boolean bFlag = false;

			if (TextUtils.isEmpty(url)) {
				if (MailSettings.debugLog) {
					Logger.debug("MailMeetingDetailItem", "handleClick url is empty");
				}
			} else {
				// The scheme is matched against a lower-cased copy so "TEL:" also matches, but the
				// reference is cut from the original url, so its case is kept.
				String tmpPart = url.toLowerCase();
				if (tmpPart.startsWith(WebView.SCHEME_TEL)) {
					if (MailSettings.debugLog) {
						Logger.debug("MailMeetingDetailItem", "startsWith(WebView.SCHEME_TEL)");
					}
					// For example, "tel:555" gives ref "555", which is passed with the full url to
					// the PHONE_NUMBER picker.
					ref = url.substring(WebView.SCHEME_TEL.length());
					urlHandler.showActionPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.PHONE_NUMBER, ref, url, clickListener);
					bFlag = true;
				} else if (tmpPart.startsWith(WebView.SCHEME_MAILTO)) {
					if (MailSettings.debugLog) {
						Logger.debug("MailMeetingDetailItem", "startsWith(WebView.SCHEME_MAILTO)");
					}
					ref = url.substring(WebView.SCHEME_MAILTO.length());
					urlHandler.showActionPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.EMAIL, ref, url, clickListener);
					bFlag = true;
				} else if (tmpPart.startsWith(WebView.SCHEME_GEO)) {
					if (MailSettings.debugLog) {
						Logger.debug("MailMeetingDetailItem", "startsWith(WebView.SCHEME_GEO)");
					}
					// The reference is URL-decoded as UTF-8; on any decoding exception, ref keeps
					// the undecoded text after the scheme and the picker still opens.
					ref = url.substring(WebView.SCHEME_GEO.length());
					try {
						ref = URLDecoder.decode(ref, "utf-8");
					} catch (UnsupportedEncodingException e) {
						if (MailSettings.debugLog) {
							Logger.error("MailMeetingDetailItem", "decode Geo URI UnsupportedEncodingException");
						}
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						if (MailSettings.debugLog) {
							Logger.error("MailMeetingDetailItem", "decode Geo URI IllegalArgumentException");
						}
						e.printStackTrace();
					} catch (Exception e) {
						if (MailSettings.debugLog) {
							Logger.error("MailMeetingDetailItem", "decode Geo URI exception");
						}
						e.printStackTrace();
					}
					// Unlike the tel and mailto branches, this picker receives neither the raw url
					// nor the click listener.
					urlHandler.showPicker(activity, com.htc.lib1.cc.widget.a.a_2.d.ADDRESS, ref);
					bFlag = true;
				}
			}
			// False for empty urls and for any scheme other than tel, mailto or geo.
			return bFlag;
		}
	}
}
