/*
 * Provision document carrying the enabled flag, policy name and type that DownloadPolicyConverter
 * copies into a ProvisionManager.
 */
package com.htc.android.mail.eassvc.core.parser.serverdata;

import com.htc.android.mail.eassvc.provision.EASProvisionDoc;
import com.htc.android.mail.eassvc.provision.PolicyLoader;

public class DownloadPolicySvrData extends EASProvisionDoc implements ServerData {
	
	public boolean			enabled = false;
	public String			name = null;
	public PolicyLoader.PolicyType	policy = null;

}
