package com.htc.android.mail.mailservice.mailAuthenticator;

/**
 * Account authenticator of the account type "com.htc.android.mail.verizon_net": its setup starts with the Verizon provider.
 * MailComponentToggler turns it on or off with its account group.
 */
public class VerizonNetGenericAuthenticatorService extends MailAuthenticatorService {

    @Override
    protected String getProvider() {
        return "Verizon";
    }
}
