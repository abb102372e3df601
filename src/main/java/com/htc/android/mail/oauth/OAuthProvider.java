package com.htc.android.mail.oauth;

import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.oauth.OAuthUtil.OAuthResult;
import com.htc.android.mail.oauth.OAuthUtil.OAuthToken;

import java.io.IOException;

/**
 * OAuthProvider is an interface which contains methods of flows for oauth 2.0, including getting authCode,
 * requesting token by authCode, refreshing token, and accessing email.
 *
 */
public interface OAuthProvider {
    /** Get the name of the provider.
     * @return the name of the provider  */
    String getName();

    /** Set login hint. The format depends on provider provides.
     * @param loginHint - the hint of logging in  */
    void setLoginHint(String loginHint);

    /** Get authCodeUrl for login page.
     * @return authCodeUrl for login page. Return null if some errors occur.  */
    String getAuthCodeUrl2();

    /** Get token for access and refresh. This method will do network access, should not execute in UI thread.
     * @return token for access and refresh. Return null if some errors occur.
     * @throws AuthorizationException brief error description from server with HTTP method POST
     * @throws IOException            connection failure  */
    OAuthToken accessToken2() throws AuthorizationException, IOException;

     /** Access email address of the user by accessToken and header format. This method will do network access, should not execute in UI thread.
     * @param accessToken  the token of an email account
     * @param headerFormat the header format including parameter %s, which will be replaced by accessToken
     * @return email if success, otherwise null.  */
     String fetchEmail(String accessToken, String headerFormat);

    /** Refresh token. This method will do network access, should not execute in UI thread.
     * @param refreshToken the refresh token for getting new access token
     * @return new token including new access token while the refresh token use original one. Return null if some errors occur.
     * @throws AuthorizationException brief error description from server with HTTP method POST
     * @throws IOException            connection failure  */
    OAuthToken refreshToken2(String refreshToken) throws AuthorizationException, IOException;

    /** Handle redirect url after sending request in WebView.
     * @param url the redirect url encoded
     * @return FAILED if there is error information in the redirect url; SUCCESS if success; TRANSIENT if the transient url  */
    OAuthResult handleRedirect(String url);
}
