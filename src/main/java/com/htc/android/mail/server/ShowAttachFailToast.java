/*
 * Shows a long toast with the attachment-download failure string, using the owning
 * AttachmentDownloadServer's context.
 */
package com.htc.android.mail.server;

import android.widget.Toast;

import com.htc.android.mail.R;

class ShowAttachFailToast implements Runnable
{
	final AttachmentDownloadServer server;
	
	ShowAttachFailToast(AttachmentDownloadServer owner)
	{
		server = owner;
	}
	 
	public void run() {
		Toast.makeText(server.context, server.context.getString(R.string.downlaod_attach_fail), Toast.LENGTH_LONG).show();
		
	}
}
