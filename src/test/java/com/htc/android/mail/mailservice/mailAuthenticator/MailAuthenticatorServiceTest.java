/*
 * Tests that the account authenticators, started through Robolectric's service lifecycle, answer
 * an add-account request with a launch intent instead of an account. The helper drives each
 * service's authenticator with one shared response object. The tests check which component the
 * intent targets and which extras it carries, including that the very same response object is
 * passed on. Binding is checked as well: only the authenticator action yields the authenticator's
 * binder.
 */
package com.htc.android.mail.mailservice.mailAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.huxservice.HuxService;
import com.htc.android.mail.setup.EcNewAccountSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding an account of the mail types from the system opens the program's own setup screen. */
@RunWith(RobolectricTestRunner.class)
public class MailAuthenticatorServiceTest {
    /**
     * Wraps a no-op binder; one instance is shared so assertSame can prove that the launch intent
     * carries this exact object.
     */
    private final AccountAuthenticatorResponse response =
            new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default());

    /**
     * create() runs onCreate before the authenticator field is used; addAccount gets a null token
     * type, null features and empty options, and the launch intent is read back from the
     * KEY_INTENT entry of the returned bundle.
     */
    private Intent addAccount(Class<? extends MailAuthenticatorService> type, String accountType) throws Exception {
        MailAuthenticatorService service = Robolectric.buildService(type).create().get();
        Bundle result = service.authenticator.addAccount(response, accountType, null, null, new Bundle());
        return result.getParcelable(AccountManager.KEY_INTENT);
    }

    @Test
    public void addAccountOpensTheSetupScreenWithTheResponse() throws Exception {
        Intent intent = addAccount(MailAuthenticatorService.class, "com.htc.android.mail");
        assertEquals(EcNewAccountSetup.class.getName(), intent.getComponent().getClassName());
        assertEquals("Other", intent.getStringExtra("provider"));
        assertSame(response, intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        // The -1 default makes a missing CallingActivity extra fail instead of passing by
        // accident.
        assertEquals(96, intent.getIntExtra("CallingActivity", -1));

        intent = addAccount(YahooGenericAuthenticatorService.class, "com.htc.android.mail.yahoo");
        assertEquals("Yahoo", intent.getStringExtra("provider"));
    }

    @Test
    public void huxGoogleAccountOpensTheHuxSetup() throws Exception {
        Intent intent = addAccount(GoogleAuthenticator.class, "com.htc.android.mail.huxservice.google");
        assertEquals(HuxService.class.getName(), intent.getComponent().getClassName());
        assertSame(response, intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void onlyTheAuthenticatorActionBinds() {
        MailAuthenticatorService service = Robolectric.buildService(MailAuthenticatorService.class).create().get();
        // An intent with any other action gets no binder at all.
        assertNull(service.onBind(new Intent("other")));
        assertSame(service.authenticator.getIBinder(),
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }
}
