package com.htc.android.mail;

/** The read screen's name of {@link MailSettings}: the same flags. */
public class DebugDef extends MailSettings {
}
