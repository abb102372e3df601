/*
 * Fills the inherited parameter map with device and platform identifiers from android.os.Build and
 * a carrier name, for RequestHeaders.buildSignedParams to render.
 */
package com.htc.android.mail.request;

import android.os.Build;

public class DeviceRequestHeaders extends RequestHeaders {
	// Default identifiers
	String carrier = ""; // mobile network operator name

	   public DeviceRequestHeaders() {
		   super();	
		   initParams();
	   }
	   
	   public DeviceRequestHeaders(String carrier) {
		   super();	
		   // The carrier must be set before initParams copies it into the map. The no-argument
		   // constructor leaves it "".
		   this.carrier = carrier;
		   initParams();
	   }
	   
       protected void initParams() {
              super.initParams();
              
              params.put("aclid", "HTC");
              params.put("aguid", Build.SERIAL);
              params.put("os", "android");
              
              params.put("os-version",  Build.VERSION.RELEASE + "; " + Build.ID);

              
		      params.put("vendor", "HTC");
              params.put("device", Build.MODEL);
              params.put("mobile-net-operator", carrier);
       }
}
