/*
 * Drives OAuthAuthenticationActivity against a sign-in service that runs on loopback for each
 * test. With AsyncTask work run inline, the success test reads the URL the screen loaded into its
 * WebView and fetches it to get the redirect that carries a code. It then hands that redirect to
 * the screen's WebViewClient as if the page had navigated. The screen must finish with the tokens
 * in its result, while the refusal test hands over an error redirect and expects a different
 * result code.
 */
package com.htc.android.mail.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.oauth2.SignInService;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.OAuthAuthenticationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/** The OAuth sign-in screen against the stand-in sign-in service on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {
    private SignInService service;

    @Before
    public void setUp() throws Exception {
        service = SignInService.start();
        service.use();
        // Runs every AsyncTask's background work on the calling thread, so only the main looper
        // needs idling for that work to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signInReturnsTokensAndTheSignedInAddress() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("email_address", "ann@gmail.com");
        intent.putExtra("oauth_provider_type", "Gmail");
        OAuthAuthenticationActivity screen = Robolectric.buildActivity(OAuthAuthenticationActivity.class, intent).setup().get();

        // The page the screen opens signs the user in and redirects back with a code.
        WebView web = (WebView) screen.findViewById(R.id.webview);
        ShadowWebView shadowWeb = shadowOf(web);
        String page = shadowWeb.getLastLoadedUrl();
        // The login hint carries the address URL-encoded, with @ written as %40.
        assertTrue(page, page.startsWith(service.url("/auth")) && page.contains("login_hint=ann%40gmail.com"));
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header can be read as the URL the page sends
        // the browser to.
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // true means the client takes over this URL instead of letting the WebView load it.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        shadowOf(Looper.getMainLooper()).idle();

        // 2011 is the result code on success and 2012 on refusal, as the second test shows.
        assertEquals(2011, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("ann@gmail.com", result.getStringExtra("email_address"));
        assertEquals("Gmail", result.getStringExtra("oauth_provider_type"));
        assertEquals("Bearer", result.getStringExtra("token_type"));
        assertFalse(result.getStringExtra("access_token").isEmpty());
        assertFalse(result.getStringExtra("refresh_token").isEmpty());
        // expires_date is an absolute time in milliseconds and must lie in the future.
        assertTrue(result.getLongExtra("expires_date", 0) > System.currentTimeMillis());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedSignInEndsWithoutTokens() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("email_address", "ann@gmail.com");
        intent.putExtra("oauth_provider_type", "Gmail");
        OAuthAuthenticationActivity screen = Robolectric.buildActivity(OAuthAuthenticationActivity.class, intent).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webview);
        // The redirect carries an error instead of a code.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost?error=access_denied");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2012, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
