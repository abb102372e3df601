// Stand-in for the resource table of the device maker's widget library (com.htc.lib1.cc.CcResources): each name hands on
// to a resource of this program (res/values/stubs.xml, names starting with cc_ / Cc) or to a public framework resource
// that does the same job.
package com.htc.lib1.cc;

import com.htc.android.mail.R;

public final class CcResources {

    private CcResources() {
    }

    /** Theme attributes naming the widgets' default styles. */
    public static final class AttrRes {
        public static final int footerButtonStyle = R.attr.cc_footerButtonStyle;
        public static final int htcFlagButtonStyle = R.attr.cc_htcFlagButtonStyle;
        public static final int htcListItemStyle = R.attr.cc_htcListItemStyle;

        private AttrRes() {
        }
    }

    public static final class ColorRes {
        public static final int dark_primaryfont_color = android.R.color.primary_text_dark;
        public static final int tabfont_color = android.R.color.tab_indicator_text;

        private ColorRes() {
        }
    }

    public static final class DimenRes {
        public static final int htc_list_item_left_indent_space = R.dimen.cc_htc_list_item_left_indent_space;
        public static final int htc_list_item_vertical_divider_width = R.dimen.cc_htc_list_item_vertical_divider_width;
        public static final int leading = R.dimen.cc_leading;
        public static final int margin_l = R.dimen.cc_margin_l;
        public static final int margin_m = R.dimen.cc_margin_m;
        public static final int margin_s = R.dimen.cc_margin_s;
        public static final int margin_xs = R.dimen.cc_margin_xs;
        public static final int popup_window_max_height = R.dimen.cc_popup_window_max_height;
        public static final int popup_window_max_width = R.dimen.cc_popup_window_max_width;
        public static final int spacing = R.dimen.cc_spacing;
        public static final int tabbar_height = R.dimen.cc_tabbar_height;

        private DimenRes() {
        }
    }

    public static final class DrawableRes {
        public static final int common_popupmenu_top = android.R.drawable.dialog_holo_light_frame;
        public static final int common_rearrange_rest = android.R.drawable.ic_menu_sort_by_size;
        public static final int list_selector_dark = android.R.drawable.list_selector_background;
        public static final int list_selector_light = android.R.drawable.list_selector_background;

        private DrawableRes() {
        }
    }

    public static final class FractionRes {
        public static final int listitem_automotive_bottom_margin_percent = R.fraction.cc_listitem_automotive_bottom_margin_percent;
        public static final int listitem_automotive_midlle_margin_percent = R.fraction.cc_listitem_automotive_midlle_margin_percent;
        public static final int listitem_automotive_top_margin_percent = R.fraction.cc_listitem_automotive_top_margin_percent;
        public static final int listitem_bottom_margin_percent = R.fraction.cc_listitem_bottom_margin_percent;
        public static final int listitem_midlle_margin_percent = R.fraction.cc_listitem_midlle_margin_percent;
        public static final int listitem_popupmenu_bottom_margin_percent = R.fraction.cc_listitem_popupmenu_bottom_margin_percent;
        public static final int listitem_popupmenu_midlle_margin_percent = R.fraction.cc_listitem_popupmenu_midlle_margin_percent;
        public static final int listitem_popupmenu_top_margin_percent = R.fraction.cc_listitem_popupmenu_top_margin_percent;
        public static final int listitem_top_margin_percent = R.fraction.cc_listitem_top_margin_percent;

        private FractionRes() {
        }
    }

    /** Default styles and text appearances; 0 is no default style. */
    public static final class StyleRes {
        public static final int FooterBarButtonStyle = android.R.style.Widget_Material_Button_Borderless;
        public static final int HtcCompoundButton_HtcFlagButton = android.R.style.Widget_Material_CompoundButton_Star;
        public static final int fixed_b_button_primary_m = android.R.style.TextAppearance_Material_Button;
        public static final int fixed_label_off_m = android.R.style.TextAppearance_Material_Small;
        public static final int fixed_label_on_m = android.R.style.TextAppearance_Material_Small_Inverse;
        public static final int fixed_list_body_xs = android.R.style.TextAppearance_Material_Small;
        public static final int fixed_separator_secondary_m = android.R.style.TextAppearance_Material_Medium;
        public static final int fixed_separator_secondary_xs = android.R.style.TextAppearance_Material_Small;
        public static final int htcListItem = 0;
        public static final int htcListItem_Dark = 0;
        public static final int htcListItem_Dark_MediumHeight = 0;
        public static final int htcListItem_Dark_Popupmenu = 0;
        public static final int htcListItem_MediumHeight = 0;
        public static final int list_primary_m = android.R.style.TextAppearance_Material_Medium;
        public static final int list_secondary_m = android.R.style.TextAppearance_Material_Small;
        public static final int notification_info_m = android.R.style.TextAppearance_Material_Notification_Info;

        private StyleRes() {
        }
    }

    public static final class StyleableRes {
        public static final int[] HtcFooterButton = R.styleable.CcHtcFooterButton;
        public static final int HtcFooterButton_android_listSelector = R.styleable.CcHtcFooterButton_android_listSelector;
        public static final int HtcFooterButton_android_singleLine = R.styleable.CcHtcFooterButton_android_singleLine;
        public static final int HtcFooterButton_android_src = R.styleable.CcHtcFooterButton_android_src;
        public static final int HtcFooterButton_android_textAppearanceLarge = R.styleable.CcHtcFooterButton_android_textAppearanceLarge;
        public static final int HtcFooterButton_android_textAppearanceLargeInverse = R.styleable.CcHtcFooterButton_android_textAppearanceLargeInverse;
        public static final int HtcFooterButton_android_textAppearanceSmall = R.styleable.CcHtcFooterButton_android_textAppearanceSmall;
        public static final int HtcFooterButton_android_textAppearanceSmallInverse = R.styleable.CcHtcFooterButton_android_textAppearanceSmallInverse;
        public static final int HtcFooterButton_backgroundMode = R.styleable.CcHtcFooterButton_cc_backgroundMode;
        public static final int HtcFooterButton_footer_display_mode = R.styleable.CcHtcFooterButton_cc_footer_display_mode;
        public static final int[] HtcListItem = R.styleable.CcHtcListItem;
        public static final int HtcListItem_android_divider = R.styleable.CcHtcListItem_android_divider;
        public static final int[] HtcListItemAppearance = R.styleable.CcHtcListItemAppearance;
        public static final int HtcListItemAppearance_android_textAppearance = R.styleable.CcHtcListItemAppearance_android_textAppearance;
        public static final int HtcListItemAppearance_android_textAppearanceLarge = R.styleable.CcHtcListItemAppearance_android_textAppearanceLarge;
        public static final int[] HtcListItemMode = R.styleable.CcHtcListItemMode;
        public static final int HtcListItemMode_itemMode = R.styleable.CcHtcListItemMode_cc_itemMode;
        public static final int HtcListItemMode_textMode = R.styleable.CcHtcListItemMode_cc_textMode;
        public static final int[] ThemeColor = R.styleable.CcThemeColor;
        public static final int ThemeColor_category_color = R.styleable.CcThemeColor_cc_category_color;
        public static final int ThemeColor_light_category_color = R.styleable.CcThemeColor_cc_light_category_color;
        public static final int ThemeColor_multiply_color = R.styleable.CcThemeColor_cc_multiply_color;
        public static final int[] View = R.styleable.CcView;
        public static final int View_android_paddingLeft = R.styleable.CcView_android_paddingLeft;
        public static final int View_android_paddingRight = R.styleable.CcView_android_paddingRight;

        private StyleableRes() {
        }
    }

    /** The row of a resolver list: an icon and a label (android.R.id.icon, android.R.id.text1). */
    public static final class layout {
        public static final int adapteritem_resolveinfo = android.R.layout.activity_list_item;

        private layout() {
        }
    }
}
