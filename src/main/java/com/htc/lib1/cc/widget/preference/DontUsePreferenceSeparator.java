/*
 * A themed list separator whose first child text view gets the framework title id. Its five
 * constructors mirror the superclass ones, and each ends with the two ThemeHelper calls followed
 * by init.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.lib1.cc.util.ThemeHelper;
import com.htc.lib1.cc.widget.HtcListItemSeparator;

/**
 * Please DO NOT use this widget in your application.
 */
 @Deprecated
public class DontUsePreferenceSeparator extends HtcListItemSeparator {
	// Gives the text view the framework id that preference code looks up.
	private void init(){
		// The text view is expected at child index 0. With no children, the null check leaves the
		// views as they are.
		TextView text = (TextView) getChildAt(0);
		if (text != null)
			text.setId(android.R.id.title);
	}
	public DontUsePreferenceSeparator(Context context) {
		super(context);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSeparator(Context context, int structure) {
		super(context, structure);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSeparator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	/**
	 * The structure and subStructure values go straight to the superclass unchanged.
	 */
	public DontUsePreferenceSeparator(Context context, int structure,
			int subStructure) {
		super(context, structure, subStructure);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}


}
