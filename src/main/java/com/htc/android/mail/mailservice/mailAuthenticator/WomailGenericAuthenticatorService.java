package com.htc.android.mail.mailservice.mailAuthenticator;

/**
 * Account authenticator of the account type "com.htc.android.mail.womail": its setup starts with the Womail provider.
 * MailComponentToggler turns it on or off with its account group.
 */
public class WomailGenericAuthenticatorService extends MailAuthenticatorService {

    @Override
    protected String getProvider() {
        return "Womail";
    }
}
