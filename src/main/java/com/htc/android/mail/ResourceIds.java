package com.htc.android.mail;

/** The attribute sets the list helpers read from the theme (declared in res/values/attrs.xml). */
public final class ResourceIds {
    public static final class Styleable {
        /**
         * These are the same array objects as in R.styleable, not copies; index them with the
         * R.styleable constants.
         */
        public static final int[] Translucent = R.styleable.Translucent;
        public static final int[] MailListView = R.styleable.MailListView;
        public static final int[] TextSelection = R.styleable.TextSelection;
    }

    private ResourceIds() {
    }
}
