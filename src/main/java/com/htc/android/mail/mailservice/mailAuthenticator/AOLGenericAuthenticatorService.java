package com.htc.android.mail.mailservice.mailAuthenticator;

/**
 * Account authenticator of the account type "com.htc.android.mail.aol": its setup starts with the AOL provider.
 * MailComponentToggler turns it on or off with its account group.
 */
public class AOLGenericAuthenticatorService extends MailAuthenticatorService {

    @Override
    protected String getProvider() {
        // Becomes the "provider" extra that the base createSetupIntent puts on the setup screen.
        return "AOL";
    }
}
