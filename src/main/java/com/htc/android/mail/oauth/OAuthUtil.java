package com.htc.android.mail.oauth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.oauth.provider.BaseOAuthProvider;
import com.htc.android.mail.oauth.provider.OAuthProviderFactory;

import java.io.IOException;
import java.util.Locale;

public class OAuthUtil {

    /**
     * Encoded client credentials with Base64 for request header.
     *
     * @param clientId -
     *          the internal oauth client id
     * @param clientSecret -
     *          the internal oauth client secret
     * @return  Base64 encoded credentials  */
    public static String encodeCredentials(String clientId, String clientSecret)
    {
        String credentials = String.format(Locale.US, "user=%s\u0001auth=Bearer %s\u0001\u0001", clientId, clientSecret);
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * if now > accessToken's expires date, call api to access_token.
     * if success, apply the new token to the account.
     *
     * @param context -
     *           the context used to obtain other class
     * @param account -
     *           account used to obtain access token and refresh token
     * @exception AuthorizationException
     *           throw for passing exception to next context
     * @exception IOException
     *           throw for passing exception to next context  */
    public static void refreshAccessToken(Context context, Account account) throws AuthorizationException, IOException  {
        refreshAccessToken(context, account, false);
    }

    /**
     * if now > accessToken's expires date, call api to access_token.
     * if success, apply the new token to the account.
     *
     * @param context -
     *           the context used to obtain other class
     * @param account -
     *           account used to obtain access token and refresh token
     * @param force -
     *           force refresh token
     * @exception AuthorizationException
     *           throw for passing exception to next context
     * @exception IOException
     *           throw for passing exception to next context  */
    public static void refreshAccessToken(Context context, Account account, boolean force) throws AuthorizationException, IOException {
        if (context == null
                || account == null
                || !account.isOAuth2Password()
                || !(account.getExpiresDate() < System.currentTimeMillis() || force)) {
            return;
        }

        BaseOAuthProvider provider = OAuthProviderFactory.create(context, account.getProviderGroup());

        String oldToken = account.getRefreshToken();
        OAuthToken newOAuthTOken = provider.refreshToken2(oldToken);

        if (!OAuthToken.isValid(newOAuthTOken)) {
            if (DebugFlags.debugLog) {
                Logger.w("OAuthUtil", "newOAuthTOken: " + newOAuthTOken);
            }
            throw new AuthorizationException("Refresh OAuth2 Access Token failed! Please check server's response format.");
        }
        account.applyOAuthToken(newOAuthTOken);
    }

    public static class OAuthParams {
        public String authCodeUrl;
        public String clientId;
        public String clientSecret;
        public String tokenUrl;
        public String emailUrl;
        public String scope;
        public String redirectUri;
        public String code;
        public String responseType;
        public String accessTokenGrantType;
        public String refreshTokenGrantType;
        public String loginHint;

        public void setParam(String name, String value) {
            if ("auth_code_url".equals(name)) {
                authCodeUrl = value;
            } else if ("token_url".equals(name)) {
                tokenUrl = value;
            } else if ("email_url".equals(name)) {
                emailUrl = value;
            } else if ("client_id".equals(name)) {
                clientId = value;
            } else if ("client_secret".equals(name)) {
                clientSecret = value;
            } else if ("redirect_uri".equals(name)) {
                redirectUri = value;
            } else if ("scope".equals(name)) {
                scope = value;
            } else if ("response_type".equals(name)) {
                responseType = value;
            } else if ("access_token_request_grant_type".equals(name)) {
                accessTokenGrantType = value;
            } else if ("refresh_token_request_grant_type".equals(name)) {
                refreshTokenGrantType = value;
            } else if ("code".equals(name)) {
                code = value;
            }
        }
    }

    public enum OAuthResult {
        TRANSIENT,
        SUCCESS,
        FAILED
    }

    public static class OAuthToken {
        private final static int EXPIRES_IN_ADVANCE = 300; // 5 minutes, unit: Second
        private String accessToken;
        private int expiresIn;
        private String tokenType;
        private String refreshToken;
        private long expiresAt;  // date: in milliseconds

        public OAuthToken() { }

        public OAuthToken(String accessToken, int expiresIn, String tokenType, String refreshToken, long expiresAt) {
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.tokenType = tokenType;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }

        public String getAccessToken() { return accessToken; }

        public int getExpiresIn() { return expiresIn; }

        public long getExpiresAt() { return expiresAt; }

        public String getTokenType() { return tokenType; }

        public String getRefreshToken() { return refreshToken; }

        /**
         * Compute the date of the access token expires.
         *
         * @param expiresIn The total amount of time until the access token expires.
         * @return The computed expires date.
         */
        public static long computeExpiresAt(int expiresIn) {
            // advance 5 minutes
            int advance = (expiresIn > EXPIRES_IN_ADVANCE) ? EXPIRES_IN_ADVANCE : 0;

            if (DebugFlags.debugLog && advance == 0) {
                Logger.w("OAuthToken", "expiresIn is less than EXPIRES_IN_ADVANCE: " + expiresIn + ", " + EXPIRES_IN_ADVANCE);
            }
            return ((expiresIn - advance) * 1000L)  // in milliseconds
                    + System.currentTimeMillis();   // Date in milliseconds
        }

        public static boolean isValid(OAuthToken oauthToken) {
            if (oauthToken == null) {
                if (DebugFlags.debugLog) {
                    Logger.w("OAuthToken", "token is null");
                }
                return false;
            } else {
                return !TextUtils.isEmpty(oauthToken.getAccessToken())
                        && oauthToken.getExpiresIn() > 0
                        && oauthToken.getExpiresAt() > 0
                        && !TextUtils.isEmpty(oauthToken.getTokenType())
                        && !TextUtils.isEmpty(oauthToken.getRefreshToken());
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("OAuthToken: ").append("access token:")
                .append(TextUtils.isEmpty(getAccessToken()) ? "Empty" : "not Empty").append("\n")
                .append("            expiresIn(s): ").append(getExpiresIn()).append("\n")
                .append("            expiresDate(ms): ").append(getExpiresAt()).append("\n")
                .append("            token type: ").append(getTokenType()).append("\n")
                .append("            refresh token: ").append(TextUtils.isEmpty(getRefreshToken()) ? "Empty" : "not Empty");

            return builder.toString();
        }
    }
}
