package com.htc.android.mail.mailservice.mailAuthenticator;

import android.content.Intent;

import com.htc.android.mail.huxservice.HuxService;

/**
 * Account authenticator of the hux account type "com.htc.android.mail.huxservice.google".
 * HUXUTIL.enableGoogleAuthenticator turns it on once the hux server reports a Google endpoint;
 * adding an account opens the hux setup.
 */
public class GoogleAuthenticator extends MailAuthenticatorService {

    @Override
    protected Intent createSetupIntent() {
        // Replaces the base setup screen, so getProvider plays no part in adding an account of
        // this type.
        return new Intent(this, HuxService.class);
    }
}
