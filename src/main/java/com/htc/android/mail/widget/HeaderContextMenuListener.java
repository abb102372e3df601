/*
 * Builds the context menu for a ReadItemHeader by handing the menu, view and menu info to the
 * header's callback, together with the bound message id.
 */
package com.htc.android.mail.widget;

import android.view.ContextMenu;
import android.view.View;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class HeaderContextMenuListener implements View.OnCreateContextMenuListener {

	final ReadItemHeader header;

	HeaderContextMenuListener(ReadItemHeader context) {
		header = context;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (header.mCallback != null) {
			// With no bound item, -1 is passed as the message id, so the callback must accept it.
			long m_Id = header.mItem == null ? -1 : header.mItem.messageId;

			if (MailSettings.debugLog) Logger.debug("ReadItemHeader", "onCreateContextMenu, mId: " + m_Id);
			header.mCallback.onReadItemHeaderCreateContextMenu(m_Id, menu, v, menuInfo);
		}

	}

}
