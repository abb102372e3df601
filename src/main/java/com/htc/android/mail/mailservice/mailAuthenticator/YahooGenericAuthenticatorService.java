package com.htc.android.mail.mailservice.mailAuthenticator;

/**
 * Account authenticator of the account type "com.htc.android.mail.yahoo": its setup starts with the Yahoo provider.
 * MailComponentToggler turns it on or off with its account group.
 */
public class YahooGenericAuthenticatorService extends MailAuthenticatorService {

    @Override
    protected String getProvider() {
        return "Yahoo";
    }
}
