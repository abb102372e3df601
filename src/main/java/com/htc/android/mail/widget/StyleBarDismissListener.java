/*
 * Runs on each popup dismissal and routes it through closeMenu, so the popup's status becomes
 * CLOSE and the next showMenu call can reopen it.
 */
package com.htc.android.mail.widget;

import com.htc.lib1.popup.widget.BasePopupWindow;

class StyleBarDismissListener implements BasePopupWindow.OnDismissListener {
	final ComposeStyleBarPopupMenu outer;

	StyleBarDismissListener(ComposeStyleBarPopupMenu outer) {
		this.outer=outer;
	}

	@Override
	public void onDismiss() {

		outer.closeMenu();

	}
}
