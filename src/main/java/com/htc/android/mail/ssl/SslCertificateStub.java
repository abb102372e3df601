package com.htc.android.mail.ssl;

import android.net.http.SslCertificate;

/**
 * A stub class of SslCertificate.
 */
public class SslCertificateStub extends SslCertificate {

	/**
	 * Passes null to the SslCertificate constructor, so the stub holds no certificate.
	 */
	protected SslCertificateStub() {
		super (null);
	}
}
