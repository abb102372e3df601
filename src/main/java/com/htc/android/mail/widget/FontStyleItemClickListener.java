/*
 * Handles taps in the font-style popup menu. It logs the position when debug logging is on, calls
 * one style-bar listener callback for each of positions 0 to 2, and then closes the popup.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class FontStyleItemClickListener implements AdapterView.OnItemClickListener 
{
	final ComposeStyleBarPopupMenu outer;

	FontStyleItemClickListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (MailSettings.isDebugLog)
			Logger.debug("ComposeStyleBarPopupMenu", "mFontStyleItemClickListner> position" + position);

		// Positions beyond 2 trigger no callback but still close the menu.
		switch (position) {
		case 0:
			outer.styleBarListener.onTextColorClicked();
			break;
		case 1:
			outer.styleBarListener.onFontSizeClicked();
			break;
		case 2:
			outer.styleBarListener.onFontStyleClicked();
			break;
		default:
			break;
		}

		outer.closeMenu();
	}
}
