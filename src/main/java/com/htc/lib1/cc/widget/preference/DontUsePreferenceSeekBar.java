/*
 * A themed seek bar whose inner SeekBar, found by the library's own id, takes the platform's
 * seekbar id when the platform has one. Each constructor runs the superclass constructor, the two
 * ThemeHelper calls and then init.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.htc.lib1.cc.ResourceIds;
import com.htc.lib1.cc.util.ThemeHelper;
import com.htc.lib1.cc.widget.HtcSeekBar;

/**
 * Please DO NOT use this widget in your application.
 */
@Deprecated
public class DontUsePreferenceSeekBar extends HtcSeekBar {

    // Gives the seek bar the framework id, if the platform defines one.
    private void init() {
		SeekBar seekbar = (SeekBar) findViewById(ResourceIds.seekbar);
		// The platform id is looked up by name at run time. getIdentifier returns 0 when no such
		// id exists, and in that case the library id is kept.
		int id = getResources().getIdentifier("seekbar", "id", "android");
		if (id != 0)
			seekbar.setId(id);
    }
	
	public DontUsePreferenceSeekBar(Context context) {
		super(context);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}


}
