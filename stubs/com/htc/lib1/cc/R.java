// Stand-in for the resource class of the device maker's widget library (com.htc.lib1.cc.R): the names hand on to the
// resources behind CcResources (res/values/stubs.xml) or to public framework resources.
package com.htc.lib1.cc;

public final class R {

    private R() {
    }

    public static final class dimen {
        public static final int htc_list_item_left_indent_space = CcResources.DimenRes.htc_list_item_left_indent_space;
        public static final int htc_list_item_vertical_divider_width = CcResources.DimenRes.htc_list_item_vertical_divider_width;
        public static final int leading = CcResources.DimenRes.leading;
        public static final int list_primary_m = com.htc.android.mail.R.dimen.cc_list_primary_m;
        public static final int list_secondary_m = com.htc.android.mail.R.dimen.cc_list_secondary_m;
        public static final int margin_l = CcResources.DimenRes.margin_l;
        public static final int margin_m = CcResources.DimenRes.margin_m;
        public static final int margin_s = CcResources.DimenRes.margin_s;
        public static final int margin_xs = CcResources.DimenRes.margin_xs;
        public static final int spacing = CcResources.DimenRes.spacing;

        private dimen() {
        }
    }

    public static final class fraction {
        public static final int listitem_automotive_bottom_margin_percent = CcResources.FractionRes.listitem_automotive_bottom_margin_percent;
        public static final int listitem_automotive_top_margin_percent = CcResources.FractionRes.listitem_automotive_top_margin_percent;
        public static final int listitem_bottom_margin_percent = CcResources.FractionRes.listitem_bottom_margin_percent;
        public static final int listitem_popupmenu_bottom_margin_percent = CcResources.FractionRes.listitem_popupmenu_bottom_margin_percent;
        public static final int listitem_popupmenu_top_margin_percent = CcResources.FractionRes.listitem_popupmenu_top_margin_percent;
        public static final int listitem_top_margin_percent = CcResources.FractionRes.listitem_top_margin_percent;

        private fraction() {
        }
    }

    public static final class style {
        public static final int list_primary_m = CcResources.StyleRes.list_primary_m;
        public static final int list_secondary_m = CcResources.StyleRes.list_secondary_m;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] HtcListItemAppearance = com.htc.android.mail.R.styleable.CcHtcListItemAppearance;
        public static final int HtcListItemAppearance_android_textAppearance = com.htc.android.mail.R.styleable.CcHtcListItemAppearance_android_textAppearance;
        public static final int HtcListItemAppearance_android_textAppearanceLarge = com.htc.android.mail.R.styleable.CcHtcListItemAppearance_android_textAppearanceLarge;
        public static final int HtcListItemAppearance_android_textColorPrimaryInverse = com.htc.android.mail.R.styleable.CcHtcListItemAppearance_android_textColorPrimaryInverse;
        public static final int HtcListItemAppearance_android_textColorSecondaryInverse = com.htc.android.mail.R.styleable.CcHtcListItemAppearance_android_textColorSecondaryInverse;

        private styleable() {
        }
    }
}
