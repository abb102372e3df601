/*
 * Stores an HTTP status code and response body. Setting the body parses it as a JSON object into a
 * key-to-value map, from which subclasses read fields back as strings.
 */
package com.htc.android.mail.oauth.response;

import com.htc.android.mail.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthResponse {

    protected Map<String, Object> values = new HashMap<>();
    protected int statusCode;
    protected String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBody(String body) {
        this.body = body;
        // Replaces the whole map on every call, so a body that fails to parse leaves no earlier
        // values behind.
        values = parseJson(body);
    }

    public String getValueAsString(String key) {
        Object object = values.get(key);
        // Non-string values are converted with String.valueOf, so 3600 becomes "3600". A JSON null
        // becomes "null", and an absent key gives null.
        return object == null ? null : String.valueOf(object);
    }

    protected Map<String, Object> parseJson(String body) {
        Map<String, Object> map = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(body);
            Iterator<?> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
            	String key = (String) iterator.next();
                map.put(key, jsonObject.get(key));
            }

        } catch (JSONException e) {
            Logger.error("OAuthClientResponse", "parseJSON exception");
            e.printStackTrace();
        }

        return map;
    }
}
