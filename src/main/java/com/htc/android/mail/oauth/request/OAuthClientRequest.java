/*
 * Models an OAuth HTTP request as an endpoint URI, an HTTP method, a parameter map and an optional
 * body. The nested builder collects standard OAuth parameters under their wire names. It then
 * produces a request in one of two ways: it encodes the parameters into the URI's query string, or
 * it encodes them as a form-style body while keeping the URI unchanged. Neither build method fills
 * the request's own parameter map, so the builder's values end up only in the URI or the body
 * string.
 */
package com.htc.android.mail.oauth.request;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OAuthClientRequest {

    private String body;
    /**
     * Separate from the builder's map; it is filled only through addParameter.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Defaults to GET, and neither build method changes it.
     */
    private String httpMethod = "GET";
    private String locationUri;

    /**
     * Package-private, so code outside this package gets instances only through
     * OAuthRequestBuilder.
     */
    OAuthClientRequest(String locationUri) {
        this.locationUri = locationUri;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }


    public String getLocationUri() {
        return locationUri;
    }

    /**
     * Returns the live map, so changes made through it show up in this request.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }


    public String getBody(){
        return this.body;
    }


    public void setBody(String bodyMessage){
        this.body = bodyMessage;
    }

    /**
     * Builds OAuthClientRequest
     */
    public static class OAuthRequestBuilder {

        private String locationUri;
        /**
         * Calling the same setter twice overwrites the earlier value, and because the map is a
         * HashMap the parameter order in the output is not defined.
         */
        private Map<String, String> parameters = new HashMap<String, String>();

        /**
         * Creates OAuthRequestBuilder
         *
         * @param locationUri endpoint
         */
        public OAuthRequestBuilder(String locationUri) {
            this.locationUri = locationUri;
        }

        /**
         * Sets the client_id
         *
         * @param clientId client_id
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder clientId(String clientId) {
            parameters.put("client_id", clientId);
            return this;
        }

        /**
         * Set the client_secret
         *
         * @param clientSecret client_secret
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder clientSecret(String clientSecret) {
            parameters.put("client_secret", clientSecret);
            return this;
        }

        /**
         * Set the redirect_uri
         *
         * @param redirectURI redirect_uri
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder redirectUri(String redirectURI) {
            parameters.put("redirect_uri", redirectURI);
            return this;
        }

        /**
         * Set the scope
         *
         * @param scope scope
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder scope(String scope) {
            parameters.put("scope", scope);
            return this;
        }

        /**
         * Set the response_type type
         *
         * @param responseType response_type
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder responseType(String responseType) {
            parameters.put("response_type", responseType);
            return this;
        }

        /**
         * Set the grant_type
         *
         * @param grantType grant_type
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder grantType(String grantType) {
            parameters.put("grant_type", grantType);
            return this;
        }

        /**
         * Set the code
         *
         * @param code code
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder code(String code) {
            parameters.put("code", code);
            return this;
        }

        /**
         * Set the refresh_token
         *
         * @param refreshToken refresh_token
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder refreshToken(String refreshToken) {
            parameters.put("refresh_token", refreshToken);
            return this;
        }

        /**
         * Set the login_hint
         *
         * @param login_hint login_hint
         * @return this OAuthRequestBuilder
         */
        public OAuthRequestBuilder loginHint(String login_hint) {
            parameters.put("login_hint", login_hint);
            return this;
        }

        /**
         * Builds uri with query parameters
         *
         * @return OAuthClientRequest
         */
        public OAuthClientRequest buildLocationUri() {
            // Parameters are appended after any query the endpoint already carries.
            Uri.Builder builder = Uri.parse(locationUri).buildUpon();
            Set<Map.Entry<String, String>> OAuthEntrySet = parameters.entrySet();
            for (Map.Entry<String, String> entry : OAuthEntrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Null or empty keys and values are skipped, so a setter called with null or ""
                // drops that parameter.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    builder.appendQueryParameter(key, value);
                }
            }
            return new OAuthClientRequest(builder.build().toString());
        }

        /**
         * Builds body message
         *
         * @return OAuthClientRequest
         */
        public OAuthClientRequest buildBodyMessage() {
            // The body-style request keeps the endpoint exactly as given.
            OAuthClientRequest request = new OAuthClientRequest(this.locationUri);


            // The builder has no scheme or path, so its string is only the encoded query, starting
            // with "?".
            Uri.Builder builder = new Uri.Builder();
            Set<Map.Entry<String, String>> OAuthEntrySet = parameters.entrySet();
            boolean anyInput = false;
            for (Map.Entry<String, String> entry : OAuthEntrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    builder.appendQueryParameter(key, value);
                    anyInput = true;
                }
            }
            if(anyInput){
                // substring(1) removes the leading "?", leaving for example "grant_type=x&code=y".
                // If no parameter qualifies, the body stays null.
                request.setBody(builder.build().toString().substring(1));
            }

            return request;
        }
    }
}
