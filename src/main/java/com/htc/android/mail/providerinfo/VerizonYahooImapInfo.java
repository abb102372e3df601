/*
 * Fills the inherited setting map with client identification values read from system properties,
 * each with a fallback default, plus fixed name, vendor and operator entries.
 */
package com.htc.android.mail.providerinfo;

import android.os.SystemProperties;

public class VerizonYahooImapInfo extends ProviderInfo {
	public VerizonYahooImapInfo() {
        loadSetting();
    }
	protected void loadSetting(){
		// The base settings load first, so any key also written below is replaced here.
		super.loadSetting();
        mSetting.put("name", "com.htc.android.mail");

        String sBuildRelease = SystemProperties.get("ro.build.version.release", "2.1");
        String sBuildID = SystemProperties.get("ro.build.id", "EMPTY");
        mSetting.put("os", "android");
        // With neither property set, this is "2.1;EMPTY".
        mSetting.put("os-version", sBuildRelease + ";" + sBuildID);
        mSetting.put("vendor", "HTC");
        mSetting.put("x-android-device-model", SystemProperties.get("ro.product.model", "HTC Phone"));
        mSetting.put("x-android-mobile-net-operator", "Verizon");
        mSetting.put("aguid", SystemProperties.get("ro.serialno", "HT0123456789"));
        mSetting.put("aclid", "Verizon");
	}
}
