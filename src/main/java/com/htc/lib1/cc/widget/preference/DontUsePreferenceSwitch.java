package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.lib1.cc.ResourceIds;
import com.htc.lib1.cc.util.ThemeHelper;
import com.htc.lib1.cc.widget.HtcSwitchItem;

/**
 * Please DO NOT use this widget in your application.
 */
@Deprecated
public class DontUsePreferenceSwitch extends HtcSwitchItem {

	// Gives the switch view the framework id, if the platform defines one.
	private void init() {
		View view = findViewById(ResourceIds.switchWidget);
		// The platform id is looked up by name; zero means it is absent and the library id stays.
		int id = getResources().getIdentifier("switchWidget", "id", "android");
		if (id != 0)
			view.setId(id);
	}

	public DontUsePreferenceSwitch(Context context) {
		super(context);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}

	public DontUsePreferenceSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		ThemeHelper.initTheme(context);
		ThemeHelper.applyTheme(context);
		init();
	}
	
}
