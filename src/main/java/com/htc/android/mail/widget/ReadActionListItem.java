/*
 * A white action row with an icon, a primary text and an optional secondary text, switched between
 * one-line and two-line minimum heights. The setters fill the icon and texts for specific actions
 * such as attachments, tags, photos, image display and calendar conflicts. setVisibility reports
 * each requested visibility, with the current measured height, to an optional ReadOverlayListener
 * before applying it.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.util.ListItemUtil;

/**
 * The item layout of the read action view
 */
public class ReadActionListItem extends RelativeLayout {
	private static String logTag = ReadActionListItem.class.getSimpleName();
	private Context context;
	private ImageView icon;
	private TextView primaryText;
	private TextView secondaryText;
	private LinearLayout textContainer;
	private ContentBuilder.ReadOverlayListener sizeListener;
	private String sizeListenerTag;
	/**
	 * Constructor
	 * @param context
	 */
	public ReadActionListItem(final Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public ReadActionListItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * Initialize the read action view
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.specific_read_action_list_item, this);
		
		setBackgroundColor(Color.WHITE);
		// The row starts in one-line height; setTwoLineMode changes it later.
		setMinimumHeight(getItemHeight(context));

		icon = (ImageView) findViewById(R.id.img);
		primaryText = (TextView) findViewById(R.id.primarytext);
		secondaryText = (TextView) findViewById(R.id.secondary_text);
		textContainer = (LinearLayout) findViewById(R.id.text);
	}

	public void setSizeListener(final ContentBuilder.ReadOverlayListener sizeListener, final String tag) {
		this.sizeListener = sizeListener;
		this.sizeListenerTag = tag;
	}

	/**
	 * Set the action icon
	 * @param resId icon resource id
	 */
	public void setImageResource(final int resId) {
		if (icon != null) {
			icon.setImageResource(resId);
		}
	}
	
    public void setText(final int resId) {
        if(primaryText != null) {
            primaryText.setText(resId);
        }
    }
	
	public void setTagsIcon() {
		icon.setImageResource(R.drawable.icon_indicator_tags_light_s);
	}

	public void setPrimaryText(final CharSequence text) {
		primaryText.setText(text);
	}
	
	public void setAttachmentIcon() {
		icon.setImageResource(R.drawable.icon_indicator_attachment_s);
	}
	
	public void setAttachmentInfo(final CharSequence text, final boolean bAttachmentLoaded) {
		if (bAttachmentLoaded) {
			icon.setImageResource(R.drawable.icon_indicator_attachment_loaded_s);
		} else {
			icon.setImageResource(R.drawable.icon_indicator_attachment_s);
		}
		primaryText.setText(text);
	}
	
	public void setPhotoIcon() {
		icon.setImageResource(R.drawable.icon_indicator_photo_light_s);
	}
	
	/**
	 * True shows the displayImages string and false shows the cancel-download string, both in the
	 * primary text.
	 */
	public void setDisplayImagesText(final boolean bImagesLoaded) {
		if (bImagesLoaded) {
			setText(R.string.displayImages);
		} else {
			setText(R.string.common_va_cancel_download);
		}
	}
	
	/**
	 * Fills both text lines; the secondary line is made visible by setTwoLineMode(true).
	 */
	public void setCalendarConflict() {
		icon.setImageResource(R.drawable.icon_indicator_calendar_light_s);
		primaryText.setText(R.string.check_calendar);
		secondaryText.setText(R.string.meeting_conflict);
	}
	
	/**
	 * Set the item to be one line or two lines mode
	 * @param bTwoLine is two line mode or not
	 */
	public void setTwoLineMode(final boolean bTwoLine) {
		// Two-line mode raises the minimum height to the read_action_item_two_line dimension and
		// pads the text block with spacing2 on top and marginXs2 on the bottom; one-line mode
		// returns to getItemHeight.
		if (bTwoLine) {
			setMinimumHeight(getTwoLineHeight(context));
			// Padding is reset only when the bottom padding differs from the target, so repeated
			// calls do not reapply identical padding.
			if (textContainer.getPaddingBottom() != ListItemUtil.getMarginXs2(context)) {
				textContainer.setPadding(textContainer.getPaddingLeft(), ListItemUtil.getSpacing2(context), textContainer.getPaddingRight(), ListItemUtil.getMarginXs2(context));
			}
			// Visibility is changed only when it differs, so a repeated call makes no change.
			if (secondaryText.getVisibility() != View.VISIBLE) {
				secondaryText.setVisibility(View.VISIBLE);
			}
		} else {
			setMinimumHeight(getItemHeight(context));
			if (textContainer.getPaddingBottom() != ListItemUtil.getSpacing2(context)) {
				textContainer.setPadding(textContainer.getPaddingLeft(), ListItemUtil.getMarginXs(context), textContainer.getPaddingRight(), ListItemUtil.getMarginM(context));
			}
			if (secondaryText.getVisibility() != View.GONE) {
				secondaryText.setVisibility(View.GONE);
			}			
		}
	}

	@Override
	public void setVisibility(final int visibility) {
		if (MailSettings.verboseCharsetLog) {
			Logger.debug(logTag, "setVisibility: " + visibility + ", height: " + getHeight() + ", measureHeight: " + getMeasuredHeight());
		}
		if(sizeListener != null) {
			// Called before super.setVisibility, so the listener receives the new visibility but
			// the height measured in the previous state.
			sizeListener.onVisibilityChanged(sizeListenerTag, visibility, getMeasuredHeight());
		}
		super.setVisibility(visibility);
	}

	/**
	 * @param context
	 * @return height of the action item layout
	 */
	public static int getItemHeight(Context context) {
		// The one-line height comes from the shared list item height helper, not from a dimension
		// of this layout.
		return ListItemUtil.getResourceListItemHeight(context);
	}

	/**
	 * @param context
	 * @return two line height of the action item layout
	 */
	public static int getTwoLineHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.read_action_item_two_line);
	}
}
