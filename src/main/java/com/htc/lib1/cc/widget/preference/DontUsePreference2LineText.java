/*
 * A two-line list item that applies the theme on creation and gives its second and third children
 * the framework title and summary ids. Each constructor calls the superclass constructor, then the
 * two ThemeHelper calls, then init, in that order.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.lib1.cc.util.ThemeHelper;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

/**
 * Please DO NOT use this widget in your application.
 */
@Deprecated
public class DontUsePreference2LineText extends HtcListItem2LineText {
    // Gives the child views the framework ids that preference code looks up.
    private void init() {
        // Children are found by position: index 1 is the title and index 2 is the summary. A
        // missing child is skipped instead of failing.
        TextView title = (TextView) getChildAt(1);
        if (title != null)
        	title.setId(android.R.id.title);
        TextView summary = (TextView) getChildAt(2);
        if (summary != null)
        	summary.setId(android.R.id.summary);   
    }
	public DontUsePreference2LineText(Context context) {
		super(context);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreference2LineText(Context context, AttributeSet attrs) {
		super(context, attrs);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreference2LineText(Context context, int structure) {
		super(context, structure);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreference2LineText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

}
