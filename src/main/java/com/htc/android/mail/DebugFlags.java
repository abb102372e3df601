package com.htc.android.mail;

/** The current code's name of {@link MailSettings}: the same static flags and checks. */
public class DebugFlags extends MailSettings {
}
