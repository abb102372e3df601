package com.htc.android.mail.easclient;

import java.util.Locale;

/**
 * The known-domain table: mail domains whose Exchange ActiveSync server is fixed, so setup can
 * skip auto-discover. Each entry belongs to one account package (Windows Live or Exchange).
 */
public class AutoDiscoverInfo {

	private static final String WINDOWS_LIVE = "com.htc.android.windowslive";

	/**
	 * Matched on the exact lower-case domain and the package, so a subdomain such as
	 * "mail.live.com" finds nothing.
	 */
	private static final AutoDiscoverInfo[] KNOWN_DOMAINS = {
		new AutoDiscoverInfo("outlook.com", WINDOWS_LIVE, "m.hotmail.com", "", true),
		new AutoDiscoverInfo("hotmail.com", WINDOWS_LIVE, "m.hotmail.com", "", true),
		new AutoDiscoverInfo("live.com", WINDOWS_LIVE, "m.hotmail.com", "", true),
		new AutoDiscoverInfo("msn.com", WINDOWS_LIVE, "m.hotmail.com", "", true),
	};

	final String mailDomain;
	final String packageName;
	public final String serverName;
	/** The Active Directory domain to sign in to; empty for none. */
	public final String domain;
	public final boolean useSsl;

	private AutoDiscoverInfo(String mailDomain, String packageName, String serverName, String domain,
			boolean useSsl) {
		this.mailDomain = mailDomain;
		this.packageName = packageName;
		this.serverName = serverName;
		this.domain = domain;
		this.useSsl = useSsl;
	}

	/**
	 * The entry of the address's domain for the account package, or null when the domain is not
	 * known or the address has no domain.
	 */
	public static AutoDiscoverInfo find(String emailAddress, String packageName) {
		if (emailAddress == null) {
			return null;
		}
		String address = emailAddress.trim();
		// The last '@' splits the address, so everything after it is the domain.
		int at = address.lastIndexOf('@');
		// No '@', nothing before it, or nothing after it gives null; for example "@live.com" and
		// "a@" both do.
		if (at <= 0 || at == address.length() - 1) {
			return null;
		}
		// Locale.US keeps the lower-casing the same on every device locale.
		String mailDomain = address.substring(at + 1).toLowerCase(Locale.US);
		for (AutoDiscoverInfo info : KNOWN_DOMAINS) {
			// Both fields must match; a domain that is listed only under another package gives
			// null.
			if (info.mailDomain.equals(mailDomain) && info.packageName.equals(packageName)) {
				return info;
			}
		}
		return null;
	}

	/** The name to sign in with: the servers of the table take the whole address. */
	public static String getUserName(String emailAddress, AutoDiscoverInfo info) {
		// Surrounding spaces are dropped, as in find; emailAddress must not be null.
		return emailAddress.trim();
	}
}
