package com.htc.android.mail.ssl;

/**
 * Client-side TLS session state of a POP3 or SMTP connection. The servers only clear their
 * reference to it when a TLS connection is opened.
 */
public class SslSession {
}
