/*
 * Pairs one of four error codes with the certificate it concerns and renders both as a short
 * message.
 */
package com.htc.android.mail.ssl;

import java.security.cert.X509Certificate;

/**
 * A certificate problem found on a mail server connection. The codes are those of
 * android.net.http.SslError.
 */
public class MailSslError {
    public static final int SSL_NOTYETVALID = 0;
    public static final int SSL_EXPIRED = 1;
    public static final int SSL_IDMISMATCH = 2;
    public static final int SSL_UNTRUSTED = 3;

    private final int error;
    /**
     * Null when there was no usable X.509 certificate to attach.
     */
    private final X509Certificate certificate;

    public MailSslError(int error, X509Certificate certificate) {
        this.error = error;
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        String name;
        switch (error) {
            case SSL_NOTYETVALID:
                name = "not yet valid";
                break;
            case SSL_EXPIRED:
                name = "expired";
                break;
            case SSL_IDMISMATCH:
                name = "hostname mismatch";
                break;
            // Any code other than the three above also reads as untrusted.
            default:
                name = "untrusted";
                break;
        }
        // For example, SSL_EXPIRED with a certificate gives "certificate expired: " followed by
        // the subject's distinguished name.
        return "certificate " + name
                + (certificate != null ? ": " + certificate.getSubjectX500Principal().getName() : "");
    }
}
