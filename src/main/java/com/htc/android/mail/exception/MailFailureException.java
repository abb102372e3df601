/*
 * Checked exception with no fields and only the implicit no-argument constructor.
 */
package com.htc.android.mail.exception;

public class MailFailureException extends Exception {
}
