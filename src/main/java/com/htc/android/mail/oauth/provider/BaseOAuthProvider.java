/*
 * Runs the OAuth 2.0 authorization-code flow over HttpURLConnection for a provider whose endpoints
 * and client settings come from an XML resource parsed once in the constructor. Subclasses supply
 * the resource id and build each request. This class sends each request through execute, which
 * copies request parameters into headers, writes any POST body, and fills a response object with
 * the status and body. The calls follow an order: getAuthCodeUrl2 gives the login page,
 * handleRedirect watches the WebView's URLs and stores the returned code in params, accessToken2
 * trades that code for tokens, and refreshToken2 and fetchEmail use those tokens later. If parsing
 * failed, the steps that check isInitialized return FAILED or null without contacting the server.
 */
package com.htc.android.mail.oauth.provider;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.oauth.OAuthConfigParser;
import com.htc.android.mail.oauth.OAuthProvider;
import com.htc.android.mail.oauth.OAuthUtil.OAuthParams;
import com.htc.android.mail.oauth.OAuthUtil.OAuthResult;
import com.htc.android.mail.oauth.OAuthUtil.OAuthToken;
import com.htc.android.mail.oauth.request.OAuthClientRequest;
import com.htc.android.mail.oauth.response.OAuthResponse;
import com.htc.android.mail.oauth.response.OAuthTokenResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseOAuthProvider implements OAuthProvider{
    protected String providerName;
    /**
     * Shared mutable state: handleRedirect writes the code and setLoginHint writes the hint into
     * it, and the subclass builders read both, so one instance carries one login attempt.
     */
    protected OAuthParams params;
    /**
     * Set only when the XML parsed without an exception and otherwise stays false; isInitialized
     * gates the network calls on it.
     */
    private boolean initialized = false;

    /**
     * init runs from this constructor, so a subclass's getConfigResId is called before that
     * subclass's own fields are assigned and must not rely on them.
     */
    BaseOAuthProvider(Context context, String name) {
        init(context, name);
    }

    abstract protected int getConfigResId();
    abstract protected OAuthClientRequest buildAuthCodeRequest();
    abstract protected OAuthClientRequest buildTokenRequest(String authCode);
    abstract protected OAuthClientRequest buildRefreshRequest(String refreshToken);
    abstract protected OAuthClientRequest buildEmailRequest(String accessToken, String emailUrl);
    /**
     * Hooks for response types. execute fills and returns the same object it is given, and
     * accessToken2 and refreshToken2 cast that result back to OAuthTokenResponse.
     */
    protected OAuthTokenResponse createTokenResponse() {
        return new OAuthTokenResponse();
    }
    protected OAuthResponse createEmailResponse() {
        return new OAuthResponse();
    }


    protected void init(Context context, String name) {
        providerName = name;
        loadParams(context);
    }

    /**
     * Any caught failure, such as an unknown resource id or malformed XML, leaves params unset and
     * initialized false. The exception is logged, not rethrown, so construction still succeeds.
     */
    private void loadParams(Context context) {
        OAuthConfigParser holder = new OAuthConfigParser();
        try {
          params = holder.parse(context, getConfigResId());
          initialized = true;
        } catch (Resources.NotFoundException e) {
          Logger.w("OAuthProvider", "getParamsFromXml NotFoundException");
          e.printStackTrace();
        } catch (XmlPullParserException e) {
          Logger.w("OAuthProvider", "getParamsFromXml XmlPullParserException");
          e.printStackTrace();
        } catch (IOException e) {
          Logger.w("OAuthProvider", "getParamsFromXml IOException");
        }
    }

    protected boolean isInitialized() {
        if (!initialized && DebugFlags.debugLog) {
            Logger.w("OAuthProvider", "doesn't init");
        }
        return initialized;
    }

    @Override
    public OAuthResult handleRedirect(String url) {
        if (!isInitialized()) {
            return OAuthResult.FAILED;
        }
        // An empty or null url falls through to TRANSIENT.
        if (!TextUtils.isEmpty(url)) {
            int tokenIndex = url.indexOf('?');
            String urlPrefix = (tokenIndex == -1) ? url : url.substring(0, tokenIndex);
            if (!TextUtils.isEmpty(urlPrefix) && urlPrefix.equalsIgnoreCase(params.redirectUri)) {
                Uri uri = Uri.parse(url);
                String accessCode = uri.getQueryParameter("code");
                String error = uri.getQueryParameter("error");

                // The error parameter is checked before the code, so a url carrying both is
                // FAILED.
                if (!TextUtils.isEmpty(error)) {
                    if (DebugFlags.debugLog) {
                        Logger.d("OAuthProvider", "Failed: " + error);
                    }
                    return OAuthResult.FAILED;
                }

                if (!TextUtils.isEmpty(accessCode)) {
                    if (DebugFlags.debugLog) {
                        Logger.d("OAuthProvider", "Success");
                    }
                    // Stored in params for accessToken2 to send. A matching url with neither
                    // parameter is still TRANSIENT.
                    params.setParam("code", accessCode);
                    return OAuthResult.SUCCESS;
                }
            }
        }
        return OAuthResult.TRANSIENT;
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public void setLoginHint(String loginHint) {
        if (!isInitialized())
            return;
        // The subclass's auth-code request reads this hint, so set it before calling
        // getAuthCodeUrl2.
        params.loginHint = loginHint;
    }

    @Override
    public String getAuthCodeUrl2() {
        if (DebugFlags.debugLog) {
            Logger.d("OAuthProvider", "getAuthCodeUrl()");
        }
        // There is no initialization check here; the subclass builder returns null when
        // uninitialized, and that becomes a null URL.
        OAuthClientRequest requestUri = buildAuthCodeRequest();

        return (requestUri != null) ? requestUri.getLocationUri() : null;
    }

    @Override
    public OAuthToken accessToken2() throws AuthorizationException, IOException {
        if (DebugFlags.debugLog) {
            Logger.d("OAuthProvider", "accessToken()");
        }
        OAuthToken newOAuthToken = null;
        if (!isInitialized()) {
            return newOAuthToken;
        }

        // A null request from the builder surfaces as the MalformedURLException thrown in execute
        // and is caught below, so the method returns null. IOException and AuthorizationException
        // still reach the caller.
        try {
            // params.code is set only by a SUCCESS from handleRedirect, so this call must follow
            // it. Otherwise the code sent is whatever the config's code tag gave, or null.
            OAuthClientRequest oauthRequest = buildTokenRequest(params.code);
            OAuthTokenResponse oauthResponse = (OAuthTokenResponse) execute(oauthRequest, createTokenResponse());

            int responseCode = oauthResponse.getStatusCode();
            // Only 400, 401 and 403 are treated as a rejection, and the server's error and
            // description fields become the exception text. Other statuses that reach here build a
            // token from whatever fields were parsed, so callers can check it with
            // OAuthToken.isValid.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if (DebugFlags.debugLog) {
                    Logger.w("OAuthProvider", "Error response, code: " + responseCode + ", error: " + oauthResponse.getError()
                            + ", description: " + oauthResponse.getErrorDescription());
                }
                throw new AuthorizationException(oauthResponse.getError() + " : " + oauthResponse.getErrorDescription());
            }  else {
                // computeExpiresAt subtracts a five-minute margin: an expiresIn of 3600 gives an
                // expiry 3,300,000 ms after now.
                newOAuthToken = new OAuthToken(oauthResponse.getAccessToken(), oauthResponse.getExpiresIn(),
                        oauthResponse.getTokenType(), oauthResponse.getRefreshToken(),
                        OAuthToken.computeExpiresAt(oauthResponse.getExpiresIn()));
            }
        } catch (NumberFormatException e) {
          Logger.w("OAuthProvider", "getToken, NumberFormatException");
          e.printStackTrace();
        } catch (MalformedURLException e) {
          Logger.w("OAuthProvider", "getToken, MalformedURLException");
          e.printStackTrace();
        }

        return newOAuthToken;
    }

    @Override
    public String fetchEmail(String accessToken, String bearerFormat) {
        if (DebugFlags.debugLog) {
            Logger.d("OAuthProvider", "accessEmail()");
        }

        String email = null;
        if (!isInitialized()) {
            return email;
        }

        // bearerFormat must hold one %s, which is replaced by the token when the subclass builds
        // the Authorization header, for example Bearer %s.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(bearerFormat)) {
            if (DebugFlags.debugLog) {
                Logger.w("OAuthProvider", "accessToken is empty");
            }
            return email;
        }

        // Unlike the token calls, this method logs every IOException and returns null instead of
        // throwing.
        try {
            OAuthClientRequest emailRequest = buildEmailRequest(accessToken, bearerFormat);
            OAuthResponse emailResponse = execute(emailRequest, createEmailResponse());

            // A 400, 401 or 403 only logs and leaves email null. Other statuses read the email
            // value from the body.
            int responseCode = emailResponse.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if (DebugFlags.debugLog) {
                    Logger.w("OAuthProvider", "Error response, " + responseCode);
                }
            } else {
                email = emailResponse.getValueAsString("email");
            }
        } catch (NumberFormatException e) {
            Logger.w("OAuthProvider", "accessEmail, NumberFormatException");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            Logger.w("OAuthProvider", "accessEmail, MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.w("OAuthProvider", "accessEmail, IOException");
            e.printStackTrace();
        }

        return email;
    }

    @Override
    public OAuthToken refreshToken2(String refreshToken) throws AuthorizationException, IOException {
        if (DebugFlags.debugLog) {
            Logger.d("OAuthProvider", "refreshToken()");
        }

        OAuthToken newOAuthToken = null;
        if (!isInitialized()) {
            return newOAuthToken;
        }

        // Ensure there is a refresh token.
        if (TextUtils.isEmpty(refreshToken)) {
            if (DebugFlags.debugLog) {
                Logger.w("OAuthProvider", "refreshToken is empty");
            }
            return newOAuthToken;
        }

        try {
            // An empty refresh token returns null above, and OAuthUtil.refreshAccessToken turns
            // that null into an AuthorizationException through isValid.
            OAuthClientRequest oauthRequest = buildRefreshRequest(refreshToken);
            OAuthTokenResponse oauthResponse = (OAuthTokenResponse) execute(oauthRequest, createTokenResponse());

            int responseCode = oauthResponse.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if (DebugFlags.debugLog) {
                    Logger.w("OAuthProvider", "Error response, code: " + responseCode + ", error: " + oauthResponse.getError()
                            + ", description: " + oauthResponse.getErrorDescription());
                }

                throw new AuthorizationException(oauthResponse.getError() + " : " + oauthResponse.getErrorDescription());
            } else {
                // keep the original refresh token when the server doesn't return a new one
                newOAuthToken = new OAuthToken(oauthResponse.getAccessToken(), oauthResponse.getExpiresIn(),
                        oauthResponse.getTokenType(),
                        TextUtils.isEmpty(oauthResponse.getRefreshToken()) ? refreshToken : oauthResponse.getRefreshToken(),
                        OAuthToken.computeExpiresAt(oauthResponse.getExpiresIn()));
            }
        } catch (NumberFormatException e) {
          Logger.w("OAuthProvider", "getToken, NumberFormatException");
          e.printStackTrace();
        } catch (MalformedURLException e) {
          Logger.w("OAuthProvider", "getToken, MalformedURLException");
          e.printStackTrace();
        }
        return newOAuthToken;
    }

    protected OAuthResponse execute(OAuthClientRequest request, OAuthResponse response) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        HttpURLConnection connection = null;
        String responseBody;

        // A null request is reported as a MalformedURLException, which the token and email callers
        // catch and turn into a null result.
        if (request == null) {
            throw new MalformedURLException("request is null");
        }

        try {
            URL url = new URL(request.getLocationUri());
            connection = (HttpURLConnection) url.openConnection();

            // set connection timeout (milliseconds)
            final int connectionTimeout = 20 * 1000;
            // Allows 20 s to connect and 30 s per read, so a stalled server ends in a
            // SocketTimeoutException, an IOException, rather than blocking the calling thread
            // indefinitely.
            connection.setConnectTimeout(connectionTimeout);
            // set read timeout (milliseconds)
            final int readTimeout = 30 * 1000;
            connection.setReadTimeout(readTimeout);

            // Parameters are sent as request headers, for example Content-Type and Authorization.
            // Entries whose key or value is empty are skipped.
            if (request.getParameters() != null) {
                Map<String, String> properties = request.getParameters();

                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        connection.addRequestProperty(key, value);
                    }
                }
            }

            connection.setUseCaches(false);

            String method = request.getHttpMethod();
            connection.setRequestMethod(method);

            // Only POST writes a body, and only when the body is non-empty. Content-Length is the
            // byte length in the platform default charset, which matches the bytes that are
            // written.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);

                String body = request.getBody();
                if (!TextUtils.isEmpty(body)) {
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
                    outputStream = new BufferedOutputStream(connection.getOutputStream());
                    outputStream.write(request.getBody().getBytes());
                    outputStream.flush();
                    outputStream.close();
                }
            }

            // getResponseCode sends the request if it hasn't been sent yet and blocks until the
            // status line arrives.
            int responseCode = connection.getResponseCode();
            if (DebugFlags.debugLog) {
                Logger.d("OAuthProvider", "responseCode: " + responseCode);
            }

            response.setStatusCode(responseCode);
            // For 400, 401 and 403 the body comes from the error stream, so the server's error
            // fields can still be parsed; getInputStream would throw for these. Other error
            // statuses, such as 500, make getInputStream throw an IOException that propagates to
            // the caller.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }

            // build the response
            responseBody = readStream(inputStream);
            response.setBody(responseBody);
        } finally {
            // Both streams are closed here whether reading succeeded or threw.
            CharsetUtil.closeStream(inputStream, DebugFlags.debugLog, "OAuthProvider", "close inputStream IOException");
            CharsetUtil.closeStream(outputStream, DebugFlags.debugLog, "OAuthProvider", "close outputStream IOException");
        }
        return response;
    }

    /**
     * Reads the whole stream in 4096-char chunks using the platform default charset, then closes
     * it. An empty body gives an empty string.
     */
    private static String readStream(InputStream inputStream) throws IOException 
    {
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();

        try {
            char[] buffer = new char[4096];
            int len;

            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

}
