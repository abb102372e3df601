/*
 * Runs the TLS handshake on an open socket, then checks the server chain in a fixed order: the
 * leaf's dates, then the platform's trusted roots, then the host name. It returns the first
 * problem found as a MailSslError. One shared instance holds the platform's X509TrustManager,
 * looked up once when that instance is built.
 */
package com.htc.android.mail.ssl;

import android.content.Context;

import com.htc.android.mail.server.Server;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificate chain of a TLS socket that was opened with SimpleX509TrustManager:
 * runs the handshake, hands the server certificate to the server object, and tests the chain
 * against the platform's trusted roots and the host name.
 */
public class CertificateChainValidator {
    private static CertificateChainValidator instance;

    /**
     * Null when the default factory fails or offers no X509TrustManager; every chain is then
     * reported untrusted.
     */
    private final X509TrustManager trustManager;

    private CertificateChainValidator() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted roots.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            found = null;
        }
        trustManager = found;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CertificateChainValidator getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateChainValidator();
        }
        return instance;
    }

    /**
     * @return null when the chain is trusted and issued for host, otherwise the error found
     * @throws IOException when the handshake itself fails
     */
    public MailSslError doHandshakeAndValidateServerCertificates(Server server, SSLSocket socket, String host)
            throws IOException {
        // The session holds peer certificates only after the handshake; a failed handshake
        // propagates as IOException.
        socket.startHandshake();
        Certificate[] peer = socket.getSession().getPeerCertificates();
        // An empty or non-X.509 chain gives SSL_UNTRUSTED with no certificate to show.
        if (peer == null || peer.length == 0 || !(peer[0] instanceof X509Certificate)) {
            return new MailSslError(MailSslError.SSL_UNTRUSTED, null);
        }
        X509Certificate[] chain = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++) {
            chain[i] = (X509Certificate) peer[i];
        }
        X509Certificate leaf = chain[0];
        // Stored before any check, so the server keeps the leaf whichever error is returned below.
        server.setX509Certificate(leaf);
        try {
            // Only the leaf's dates are tested here, so an expired leaf returns SSL_EXPIRED even
            // when its chain would be trusted.
            leaf.checkValidity();
        } catch (CertificateExpiredException e) {
            return new MailSslError(MailSslError.SSL_EXPIRED, leaf);
        } catch (CertificateNotYetValidException e) {
            return new MailSslError(MailSslError.SSL_NOTYETVALID, leaf);
        }
        if (trustManager == null) {
            return new MailSslError(MailSslError.SSL_UNTRUSTED, leaf);
        }
        try {
            trustManager.checkServerTrusted(chain, "RSA");
        } catch (GeneralSecurityException e) {
            return new MailSslError(MailSslError.SSL_UNTRUSTED, leaf);
        }
        // Reached only for a trusted chain, so SSL_IDMISMATCH means a trusted certificate issued
        // for another host.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            return new MailSslError(MailSslError.SSL_IDMISMATCH, leaf);
        }
        return null;
    }
}
