/*
 * Package-private empty class with nothing beyond a no-argument constructor.
 */
package com.htc.android.mail.eassvc.authenticator;

class AuthenticatorStub {
    AuthenticatorStub() {
    }
}
