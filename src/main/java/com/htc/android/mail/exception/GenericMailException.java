/*
 * Adds nothing to MailGeneralException and has only the implicit no-argument constructor.
 */
package com.htc.android.mail.exception;

public class GenericMailException extends MailGeneralException {
    
}
