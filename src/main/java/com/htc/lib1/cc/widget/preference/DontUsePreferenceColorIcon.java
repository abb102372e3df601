/*
 * A colored-icon list item that applies the theme on creation and gives its second child the
 * framework icon id. Every constructor runs the superclass constructor, then the two ThemeHelper
 * calls, then init.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.htc.lib1.cc.util.ThemeHelper;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;

/**
 * Please DO NOT use this widget in your application.
 */
@Deprecated
public class DontUsePreferenceColorIcon extends HtcListItemColorIcon {
    // Gives the icon view the framework id that preference code looks up.
    private void init() {
		// The icon is taken from child index 1. If that child does not exist, no id is changed.
		ImageView icon = (ImageView) getChildAt(1);
        if (icon != null)
        	icon.setId(android.R.id.icon);
    }
    public DontUsePreferenceColorIcon(Context context) {
        super(context);
        ThemeHelper.initTheme(context);
        ThemeHelper.applyTheme(context);
        init();
        
    }

    public DontUsePreferenceColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeHelper.initTheme(context);
        ThemeHelper.applyTheme(context);
        init();
    }

    public DontUsePreferenceColorIcon(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        ThemeHelper.initTheme(context);
        ThemeHelper.applyTheme(context);
        init();
    }


}
