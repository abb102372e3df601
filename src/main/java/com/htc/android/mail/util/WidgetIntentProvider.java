package com.htc.android.mail.util;

import android.content.Intent;

/**
 * Supplies a widget, an intent, the account id and an end time to whatever registers an
 * ActivityEventListener through setCallback.
 */
public interface WidgetIntentProvider {
    void setCallback(ActivityEventListener listener);
    com.htc.android.mail.widget.MailActionBarExt getWidget();
    Intent getIntent2();
    long getAccountId();
    long getEndTime();
}
