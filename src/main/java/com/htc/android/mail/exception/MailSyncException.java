/*
 * Checked exception with no members beyond the implicit constructor.
 */
package com.htc.android.mail.exception;

public class MailSyncException extends Exception {
}
