/*
 * Shows a long toast with the download-not-allowed string, taking its context from the owning
 * AttachmentDownloadServer when run.
 */
package com.htc.android.mail.server;

import android.widget.Toast;

import com.htc.android.mail.R;

class ShowAttachNotAllowToast implements Runnable
{
	final AttachmentDownloadServer server;
	
	ShowAttachNotAllowToast(AttachmentDownloadServer owner)
	{
		server = owner;
	}
	public void run() 
	{
		Toast.makeText(server.context, server.context.getString(R.string.downlaod_attach_not_allow), Toast.LENGTH_LONG).show();
	}
}
