/*
 * When run, resets download flags for the given attachment items, using the context of the stored
 * AttachListFragment.
 */
package com.htc.android.mail.accountsettings;

import com.htc.android.mail.Attachment;

import java.util.ArrayList;

class UpdateTagsRunnable implements Runnable {
  final AttachListFragment adapter;
  final ArrayList items;
  UpdateTagsRunnable(AttachListFragment adapter,final ArrayList items) {
    this.adapter = adapter;
    this.items = items;
  }
  public void run() {
    Attachment.resetDownloadFlags(adapter.context, items);
  }
}
