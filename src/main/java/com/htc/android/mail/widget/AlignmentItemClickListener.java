/*
 * Handles taps in the alignment row of the style-bar popup. Each tap is logged when debug logging
 * is on, then forwarded by position to the popup's style-bar listener, and then the popup is
 * closed.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class AlignmentItemClickListener implements AdapterView.OnItemClickListener 
{
	final ComposeStyleBarPopupMenu outer;

	AlignmentItemClickListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (MailSettings.isDebugLog)
			Logger.debug("ComposeStyleBarPopupMenu", "mTextAligmentItemClickListner> position" + position);

		// Row 0 calls onAlignmentClicked, row 1 onHighlightColorClicked, row 2
		// onAlignRightClick; other positions only close.
		switch (position) {
		case 0:
			outer.styleBarListener.onAlignmentClicked();
			break;
		case 1:
			outer.styleBarListener.onHighlightColorClicked();
			break;
		case 2:
			outer.styleBarListener.onAlignRightClick();
			break;
		default:
			break;
		}

		// Closing runs after every position, unmatched ones included, so any tap leaves the popup
		// dismissed with its status set to CLOSE.
		outer.closeMenu();
	}
}
