/*
 * Shows a horizontally scrolling popup of formatting choices under a style-bar view, with one of
 * five menus picked by MenuType. showMenu builds a fresh adapter for the chosen menu and pairs it
 * with the matching click listener on a HorizontalAdapterLayout held inside a
 * HorizontalScrollView, then drops the window below the anchor view. The package-level click
 * listeners report the choice through styleBarListener and then call closeMenu, which records
 * CLOSE before dismissing. The status field gates opening: a show request succeeds only from
 * CLOSE, so after construction (status NONE) the popup opens only once setStatus(CLOSE) or
 * closeMenu has run.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ThemeColors;
import com.htc.lib1.popup.widget.BasePopupWindow;
import com.htc.lib1.popup.widget.HtcImageButton;

import java.util.ArrayList;

public class ComposeStyleBarPopupMenu extends BasePopupWindow {
	private final String tag = "ComposeStyleBarPopupMenu";
	/**
	 * Created by init and used by every adapter's getView to inflate rows, so it is null only
	 * until the constructor finishes.
	 */
	LayoutInflater inflater = null;
    /**
     * Package-visible so the item click listeners can report selections through it. It is set
     * once, from the constructor.
     */
    ComposeStyleBar.StyleBarListener styleBarListener;
    private Context context;
	/**
	 * Starts as NONE, which showMenu treats the same as OPEN. From NONE, the first show request
	 * closes the popup rather than opening it.
	 */
	private PopupState status = PopupState.NONE;
    /**
     * Records the menu most recently opened. Only the opening path of showMenu overwrites it.
     */
    private MenuType menuType = MenuType.FONT_SIZE;

	private HorizontalAdapterLayout     menuList;
    /**
     * One listener per menu type, created once per popup and each holding a back reference to it.
     * showMenu installs the matching one on menuList each time it opens.
     */
    private AdapterView.OnItemClickListener    fontSizeClickListener = new FontSizeItemClickListener(this);
    private AdapterView.OnItemClickListener    textColorClickListener = new TextColorItemClickListener(this);
    private AdapterView.OnItemClickListener    fontStyleClickListener = new FontStyleItemClickListener(this);
    private AdapterView.OnItemClickListener    alignmentClickListener = new AlignmentItemClickListener(this);
    private AdapterView.OnItemClickListener     highlightClickListener = new HighlightColorItemClickListener(this);

	/**
	 * OPEN is set by showMenu and CLOSE by closeMenu. NONE appears only as the initial value or
	 * through setStatus.
	 */
	public static enum PopupState {
		OPEN, CLOSE, NONE
	}
    
    /**
     * Each constant selects one adapter and click-listener pair in showMenu.
     */
    public static enum MenuType {
        FONT_SIZE,
        TEXT_COLOR,
        FONT_STYLE,
        TEXT_ALIGMENT,
        TEXT_HIGHLIGHT_COLOR
    }

	private HorizontalScrollView scrollView;

	/**
	 * The context supplies the inflater service, string resources and icon tinting. init must
	 * finish here because showMenu needs menuList and the inflater.
	 */
	public ComposeStyleBarPopupMenu(Context context, ComposeStyleBar.StyleBarListener styleBarListener) {
		super(context);
		this.context = context;
		this.styleBarListener = styleBarListener;
		init();
	}
	
	/**
	 * Builds the view tree as scroll view, then menuList. It registers a dismiss listener so that
	 * any dismissal, not only closeMenu, leaves status at CLOSE.
	 */
	private void init() {
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		scrollView = new HorizontalScrollView(context);
		menuList = new HorizontalAdapterLayout(context);
		scrollView.addView(menuList);
		setContentView(scrollView);
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setOnDismissListener(new StyleBarDismissListener(this));
		
	}

    
    /**
     * Sizes the window to its content on both axes. showMenu calls it right before showing so the
     * window fits whichever menu was just loaded.
     */
    private void setWrapContent() {
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
	/**
	 * Apart from closeMenu, this is the way out of the initial NONE state. setStatus(CLOSE) lets
	 * the next showMenu call open the popup.
	 */
	public void setStatus(PopupState status) {
		this.status = status;
	}

	public PopupState getStatus() {
		return this.status;
	}
    
    /**
     * Acts as a toggle: it opens only when view is non-null and status is CLOSE, and otherwise
     * (null view, status OPEN or NONE) it calls closeMenu. Example: status CLOSE with TEXT_COLOR
     * sets status to OPEN, installs a new seven-row TextColorAdapter with textColorClickListener,
     * and shows the window below view.
     */
    public void showMenu(View view, MenuType type) {
		if (MailSettings.isDebugLog)
			Logger.debug(tag, "setActivate> v: " + view + ", mStatus: "
					+ this.status);
		if ((view != null) && (this.status == PopupState.CLOSE)) {
			// Status becomes OPEN before showing, so a second call while open falls into the else
			// branch and closes the popup.
			this.status = PopupState.OPEN;
            this.menuType = type;
            if(menuType == MenuType.FONT_SIZE)
            {
                // A new adapter is built on every opening, replacing the one stored in the field.
                fontSizeAdapter = new FontSizeAdapter();
                this.menuList.setOnItemClickListener(fontSizeClickListener);
                this.menuList.setAdapter(fontSizeAdapter);
            }
            else if(menuType == MenuType.TEXT_COLOR)
            {
                textColorAdapter = new TextColorAdapter();
                this.menuList.setOnItemClickListener(textColorClickListener);
                this.menuList.setAdapter(textColorAdapter);
            }
            else if(menuType == MenuType.FONT_STYLE)
            {
                fontStyleAdapter = new FontStyleAdapter();
                this.menuList.setOnItemClickListener(fontStyleClickListener);
                this.menuList.setAdapter(fontStyleAdapter);
            }
            else if(menuType == MenuType.TEXT_ALIGMENT)
            {
                alignmentAdapter = new AlignmentAdapter();
                this.menuList.setOnItemClickListener(alignmentClickListener);
                this.menuList.setAdapter(alignmentAdapter);
            }
            else if(menuType == MenuType.TEXT_HIGHLIGHT_COLOR)
            {
                highlightAdapter = new HighlightColorAdapter();
                this.menuList.setOnItemClickListener(highlightClickListener);
                this.menuList.setAdapter(highlightAdapter);
            }
			// Wrap-content sizing is applied before showAsDropDown so the window is measured
			// against the rows just loaded.
			setWrapContent();
			showAsDropDown(view);
		} else {
			closeMenu();
		}
	}
    
    /**
     * Status is set before dismiss. It is called by each item listener after reporting, by
     * showMenu's else branch and by the dismiss listener.
     */
    public void closeMenu() {
		status = PopupState.CLOSE;
		dismiss();
	}
    
    /**
     * Each field holds the adapter built by the latest showMenu for that type, and stays null
     * until that type is first shown.
     */
    private FontSizeAdapter fontSizeAdapter;
    private TextColorAdapter textColorAdapter;
    private FontStyleAdapter fontStyleAdapter;
    private AlignmentAdapter alignmentAdapter;
    private HighlightColorAdapter highlightAdapter;
    
    /**
     * Four rows in the order largest, large, medium, small. The row position is what
     * FontSizeItemClickListener passes to onFontSizeChanged, so reordering changes what each row
     * reports.
     */
    private class FontSizeAdapter extends BaseAdapter {
        private String[] labels = {};

        public FontSizeAdapter()
        {
            ArrayList<String> items = new ArrayList<String>();
            items.add(context.getString(R.string.largest));
            items.add(context.getString(R.string.large));
            items.add(context.getString(R.string.medium));
            items.add(context.getString(R.string.small));
            
            labels = items.toArray(new String[items.size()]);
        }

        public int getCount() {
            return labels.length;
        }

        public Object getItem(int pos) {
            return labels[pos];
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses convertView when given and picks the icon by position 0 to 3. No content
         * description is set here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.specific_compose_activity_style_bar_image_item,
                        parent, false);
            }
            // If the inflated layout has no icon view, the row is returned unchanged.
            HtcImageButton item = (HtcImageButton) v.findViewById(R.id.icon);
            if (item != null) {
                if (position == 0) {
                    item.setIconResource(R.drawable.icon_btn_text_largest_dark_s);
                } else if (position == 1) {
                    item.setIconResource(R.drawable.icon_btn_text_format_dark_s);
                } else if (position == 2) {
                    item.setIconResource(R.drawable.icon_btn_text_medium_dark_s);
                } else if (position == 3) {
                    item.setIconResource(R.drawable.icon_btn_text_small_dark_s);
                }
            }
            return v;
        }
    }

    /**
     * Seven labels paired by index with seven colors. getView indexes both arrays by position, and
     * TextColorItemClickListener reports that position, so both must keep the same length and
     * order. Example: position 2 gives the blue label and COLOR_BLUE tint.
     */
    private class TextColorAdapter extends BaseAdapter 
    {
        private String[] labels = {};
        private int[] colors = { ThemeColors.COLOR_RED, ThemeColors.COLOR_GREEN, ThemeColors.COLOR_BLUE,
                ThemeColors.COLOR_YELLOW, ThemeColors.COLOR_BLACK, ThemeColors.COLOR_GRAY,
                ThemeColors.COLOR_WHITE};
            
            
        public TextColorAdapter() {
            ArrayList<String> items = new ArrayList<String>();
            items.add(context.getString(R.string.common_htc_editing_highlight_red));
            items.add(context.getString(R.string.common_htc_editing_highlight_green));
            items.add(context.getString(R.string.common_htc_editing_highlight_blue));
            items.add(context.getString(R.string.common_htc_editing_highlight_yellow));
            items.add(context.getString(R.string.black));
            items.add(context.getString(R.string.gray));
            items.add(context.getString(R.string.white));
            
            labels = items.toArray(new String[items.size()]);
        }

        public int getCount() {
            return labels.length;
        }

        public Object getItem(int pos) {
            return labels[pos];
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.specific_compose_activity_style_bar_image_item,
                        parent, false);
            }
            HtcImageButton item = (HtcImageButton) v.findViewById(R.id.icon);
            if (item != null) {
                // Builds a new tinted copy of the highlight-color icon on every bind, using
                // colors[position].
                final Drawable shape_slot_color = ThemeColors.tintDrawable(context, R.drawable.icon_btn_highlight_color_dark_s, colors[position]);
                item.setIconDrawable(shape_slot_color);
                item.setContentDescription(labels[position]);
            }

            return v;
        }

    }
 
    /**
     * Three rows in the order underline, boldface, italic. Each row's icon is chosen by position
     * and its content description comes from the matching label.
     */
    private class FontStyleAdapter extends BaseAdapter 
    {

        private String[] labels = {};

        public FontStyleAdapter()
        {
            ArrayList<String> items = new ArrayList<String>();
            items.add(context.getString(R.string.underline));
            items.add(context.getString(R.string.boldface));
            items.add(context.getString(R.string.italic));
            
            labels = items.toArray(new String[items.size()]);
        }
        
        public int getCount() 
        {
            return labels.length;
        }

        public Object getItem(int pos) 
        {
            return labels[pos];
        }

        public long getItemId(int pos) 
        {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.specific_compose_activity_style_bar_image_item,
                        parent, false);
            }

            HtcImageButton item = (HtcImageButton) v.findViewById(R.id.icon);
            if (item != null) {
                if (position == 0)
                    item.setIconResource(R.drawable.icon_btn_text_underline_dark_s);
                else if (position == 1)
                    item.setIconResource(R.drawable.icon_btn_text_boldface_dark_s);
                else if (position == 2)
                    item.setIconResource(R.drawable.icon_btn_text_italic_dark_s);

                // The row shows only an icon, so the label becomes its content description for
                // accessibility.
                item.setContentDescription(labels[position]);
            }
            return v;
        }

    }
    
    /**
     * Three rows in the order left, justify, right. Icons are chosen by position and labels become
     * content descriptions.
     */
    private class AlignmentAdapter extends BaseAdapter 
    {
        private String[] labels = {};

        public AlignmentAdapter()
        {
            ArrayList<String> items = new ArrayList<String>();
            items.add(context.getString(R.string.left));
            items.add(context.getString(R.string.justify));
            items.add(context.getString(R.string.right));
            
            labels = items.toArray(new String[items.size()]);
        }

        public int getCount() {
            return labels.length;
        }

        public Object getItem(int pos) {
            return labels[pos];
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.specific_compose_activity_style_bar_image_item,
                        parent, false);
            }

            HtcImageButton item = (HtcImageButton) v.findViewById(R.id.icon);
            if (item != null) {
                if (position == 0)
                    item.setIconResource(R.drawable.icon_btn_text_left_dark_s);
                else if (position == 1)
                    item.setIconResource(R.drawable.icon_btn_text_justify_dark_s);
                else if (position == 2)
                    item.setIconResource(R.drawable.icon_btn_text_right_dark_s);
                item.setContentDescription(labels[position]);
            }
            return v;
        }
    }
    
    /**
     * Five rows: red, green, blue and yellow, then a no-color row at position 4.
     */
    private class HighlightColorAdapter extends BaseAdapter 
    {
        private String[] labels = {};
        private int[] colors = {
                ThemeColors.COLOR_RED, ThemeColors.COLOR_GREEN,
                ThemeColors.COLOR_BLUE, ThemeColors.COLOR_YELLOW,
                ThemeColors.COLOR_BLACK
        };

        public HighlightColorAdapter() {
            ArrayList<String> items = new ArrayList<String>();
            items.add(context.getString(R.string.common_htc_editing_highlight_red));
            items.add(context.getString(R.string.common_htc_editing_highlight_green));
            items.add(context.getString(R.string.common_htc_editing_highlight_blue));
            items.add(context.getString(R.string.common_htc_editing_highlight_yellow));
            items.add(context.getString(R.string.highlight_nocolor));

            labels = items.toArray(new String[items.size()]);
        }

        public int getCount() {
            return labels.length;
        }

        public Object getItem(int pos) {
            return labels[pos];
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.specific_compose_activity_style_bar_image_item,
                        parent, false);
            }

            HtcImageButton item = (HtcImageButton) v.findViewById(R.id.icon);
            if (item != null) {
                // Position 4 shows the dedicated no-color icon instead of a tinted swatch.
                // Positions 0 to 3 are tinted from colors by the same index.
                if (position == 4) {
                    // no color
                	item.setIconResource(R.drawable.icon_btn_text_no_color_dark_s);
                } else {
                	final Drawable shape_slot_color = ThemeColors.tintDrawable(context, R.drawable.icon_btn_highlight_color_dark_s, colors[position]);
                	item.setIconDrawable(shape_slot_color);
                }
                item.setContentDescription(labels[position]);
            }

            return v;
        }
    }

}
