/*
 * Reads the standard token-endpoint fields from the parsed JSON body, covering both success fields
 * and error fields.
 */
package com.htc.android.mail.oauth.response;

public class OAuthTokenResponse extends OAuthResponse {
    public String getAccessToken() {
        return getValueAsString("access_token");
    }

    public int getExpiresIn() {
        String expiresIn = getValueAsString("expires_in");
        // Parses the string form, so 3600 or "3600" gives 3600 and a missing field gives 0. A
        // value such as "3600.5" makes Integer.parseInt throw NumberFormatException.
        return (expiresIn == null) ? 0 : Integer.parseInt(expiresIn);
    }

    public String getTokenType() {
        return getValueAsString("token_type");
    }

    public String getRefreshToken() {
        return getValueAsString("refresh_token");
    }
    
	public String getError() {
		return getValueAsString("error");
	}
	
	public String getErrorDescription() {
		return getValueAsString("error_description");
	}
}
