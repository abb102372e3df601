package com.htc.android.mail.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain during the handshake. The real check is done afterwards by
 * CertificateChainValidator, which can report the error to the user instead of failing the
 * handshake.
 */
public class SimpleX509TrustManager implements X509TrustManager {

    public SimpleX509TrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Never throws, so any chain completes the handshake; CertificateChainValidator must check the
     * chain afterwards.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
