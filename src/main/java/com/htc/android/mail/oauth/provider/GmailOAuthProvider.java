/*
 * Builds the Gmail-specific OAuth requests from the parameters BaseOAuthProvider parsed out of the
 * gmail_oauth20 resource. The auth-code request is a URL carrying the client and scope settings.
 * The token and refresh requests are form-encoded POST bodies sent to the token URL, and the email
 * request is a GET with an Authorization header. Each builder returns null if parsing failed.
 */
package com.htc.android.mail.oauth.provider;

import android.content.Context;
import android.text.TextUtils;

import com.htc.android.mail.R;
import com.htc.android.mail.oauth.request.OAuthClientRequest;
import com.htc.android.mail.oauth.request.OAuthClientRequest.OAuthRequestBuilder;

import java.util.Locale;

/**
 * Implement for Gmail OAuth provider. Refer to getConfigResId() to modify which xml data the parser will
 * parse.
 *
 */
public class GmailOAuthProvider extends BaseOAuthProvider{

    GmailOAuthProvider(Context context, String name) {
        super(context, name);
    }

    @Override
    protected int getConfigResId() {
        return R.xml.gmail_oauth20;
    }

    @Override
    public OAuthClientRequest buildAuthCodeRequest() {
        if (!isInitialized()) {
            return null;
        }

        OAuthRequestBuilder builder = new OAuthRequestBuilder(params.authCodeUrl)
            .clientId(params.clientId)
            .redirectUri(params.redirectUri)
            .scope(params.scope)
            .responseType(params.responseType);

        // The login hint is appended only when setLoginHint stored a non-empty value.
        if (!TextUtils.isEmpty(params.loginHint)) {
            builder.loginHint(params.loginHint);
        }
        return builder.buildLocationUri();
    }

    @Override
    protected OAuthClientRequest buildTokenRequest(String authCode) {
        if (!isInitialized()) {
            return null;
        }

        OAuthClientRequest request = new OAuthRequestBuilder(params.tokenUrl)
            .clientId(params.clientId)
            .clientSecret(params.clientSecret)
            .code(authCode)
            .redirectUri(params.redirectUri)
            .grantType(params.accessTokenGrantType)
            .buildBodyMessage();

        // Headers go in as parameters because execute copies each parameter into a request header.
        request.addParameter("Content-Type", "application/x-www-form-urlencoded");
        request.setHttpMethod("POST");
        return request;
    }

    @Override
    protected OAuthClientRequest buildEmailRequest(String accessToken, String bearerFormat) {
        if (!isInitialized()) {
            return null;
        }
        OAuthRequestBuilder builder = new OAuthRequestBuilder(params.emailUrl);
        OAuthClientRequest request = builder.buildLocationUri();
        // For a format of Bearer %s and a token abc, the header becomes Bearer abc.
        request.addParameter("Authorization", formatAuthHeader(accessToken, bearerFormat));
        request.setHttpMethod("GET");
        return request;
    }

    private String formatAuthHeader(String accessToken, String bearerFormat) {
        return String.format(Locale.US, bearerFormat + "", accessToken);
    }

    @Override
    protected OAuthClientRequest buildRefreshRequest(String refreshToken) {
        if (!isInitialized())
            return null;

        // Unlike the token request, this sends no redirect URI or code; its grant type comes from
        // the refresh_token_request_grant_type tag.
        OAuthClientRequest request = new OAuthRequestBuilder(params.tokenUrl)
            .clientId(params.clientId)
            .clientSecret(params.clientSecret)
            .refreshToken(refreshToken)
            .grantType(params.refreshTokenGrantType)
            .buildBodyMessage();

        request.addParameter("Content-Type", "application/x-www-form-urlencoded");
        request.setHttpMethod("POST");
        return request;
    }
}
