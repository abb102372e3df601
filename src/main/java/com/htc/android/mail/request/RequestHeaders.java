/*
 * Holds request parameters in a map that subclasses fill in initParams. It renders them as one
 * string of quoted name/value pairs, and the aguid value is replaced by a salted hash. Pairs come
 * out in HashMap iteration order, which is unspecified.
 */
package com.htc.android.mail.request;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;

public class RequestHeaders {
	protected HashMap params;
	
    public RequestHeaders() {
        super();
        params = new HashMap();
    }
    
    /** Map of parameters */
    public HashMap getParams() {
           return params;
    }
    
    protected void initParams() {
    	// to be implemented by deriving classes
    }


	/**
	 * Builds a space-separated list of quoted name/value pairs.
	 * The aguid value is replaced by Base64(SHA-1(aguid + secret)).
	 */
    public String buildSignedParams(String _sharedSecret) {
        if (params == null) return null;
       
		if (_sharedSecret == null)
			_sharedSecret = "";

		Iterator paramIter = params.keySet().iterator();
		
		StringBuilder sb = new StringBuilder();
		int i=0;
		while (paramIter.hasNext()) {
			// A space goes before each entry after the first. For example, os=android and
			// vendor=HTC give "os" "android" "vendor" "HTC", in map order.
			if (i != 0) {
				sb.append(" ");
			}
			i++;
			Object next = paramIter.next();
			String nextParam = next.toString();
			if (nextParam ==null) {
				continue;
			}
			
			// aguid's value is sha-1(aguid + sharedSecret)
			if (nextParam.equalsIgnoreCase("aguid")) {
				try {
					// The key is matched ignoring case. The digest covers the value's bytes and
					// then the secret's, both in the platform default charset, and a null secret
					// counts as empty.
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					md.update(params.get(nextParam).toString().getBytes());
					md.update(_sharedSecret.getBytes());
					String b64encSHA_1 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
					sb.append("\"" + nextParam + "\"").append(" ").append("\""+ b64encSHA_1 +"\"");
				}
				catch (Exception e) {
					e.printStackTrace();
					// If the digest cannot be computed, the pair is written with the unhashed
					// value.
					sb.append("\"" + nextParam + "\"").append(" ").append("\"" + params.get(nextParam) + "\"");

				}
			}
			
			else {
				sb.append("\"" + nextParam + "\"").append(" ").append("\"" + params.get(nextParam) + "\"");
			}
		}   	
		String toRet = sb.toString();
        return toRet;
    }
}
