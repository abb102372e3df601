/*
 * Reports a tap in the font-size menu by passing the row position straight to onFontSizeChanged,
 * then closes the popup. Following FontSizeAdapter's row order, position 0 means largest and 3
 * means small.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class FontSizeItemClickListener implements AdapterView.OnItemClickListener {
	final ComposeStyleBarPopupMenu outer;

	FontSizeItemClickListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (MailSettings.isDebugLog)
			Logger.debug("ComposeStyleBarPopupMenu", "mFontSizeItemClickListner> position" + position);

		outer.styleBarListener.onFontSizeChanged(position);            
		outer.closeMenu();
	}
}
