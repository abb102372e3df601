/*
 * Handles taps in the highlight-color menu. The row position, 0 to 4 with 4 being
 * HighlightColorAdapter's no-color row, is passed unchanged to the style-bar listener, and then
 * the popup closes.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class HighlightColorItemClickListener implements AdapterView.OnItemClickListener 
{
	final ComposeStyleBarPopupMenu outer;

	HighlightColorItemClickListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (MailSettings.isDebugLog)
			Logger.debug("ComposeStyleBarPopupMenu", "mTextHighlightColorItemClickListner> position" + position);

		outer.styleBarListener.onFontStyleChanged(position);
		outer.closeMenu();
	}
}
