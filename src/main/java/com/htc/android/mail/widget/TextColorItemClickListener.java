/*
 * Reports a tap in the text-color menu by passing the row position, an index into
 * TextColorAdapter's seven colors (0 red through 6 white), to onTextColorChanged, then closes the
 * popup.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class TextColorItemClickListener implements AdapterView.OnItemClickListener {
	final ComposeStyleBarPopupMenu outer;

	TextColorItemClickListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (MailSettings.isDebugLog)
			Logger.debug("ComposeStyleBarPopupMenu", "mTextColorItemClickListner> position" + position);

		outer.styleBarListener.onTextColorChanged(position);
		outer.closeMenu();
	}
}
