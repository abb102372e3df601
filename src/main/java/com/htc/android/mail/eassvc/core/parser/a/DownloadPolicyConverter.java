/*
 * Turns a DownloadPolicySvrData into a ProvisionManager. initResult creates the manager, and
 * convert copies the enabled flag, name, policy type and provision document into the manager and
 * its PolicyAccessor.
 */
package com.htc.android.mail.eassvc.core.parser.a;

import com.htc.android.mail.eassvc.core.parser.serverdata.DownloadPolicySvrData;
import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;
import com.htc.android.mail.eassvc.provision.PolicyAccessor;
import com.htc.android.mail.eassvc.provision.ProvisionManager;
import com.htc.android.mail.eassvc.util.EasLog;

public class DownloadPolicyConverter<CallerResult> extends AbstractConverter<CallerResult>
{
	private static String tag = "DownloadPolicyConverter";
	
	public DownloadPolicyConverter(ServerData svrData)
	{
		super(svrData);
	}

	
	@Override
	public void initResult()
	{
		// The cast is unchecked, so a mismatched CallerResult only fails where the caller uses
		// getResult.
		result = (CallerResult) new ProvisionManager();
	}
	
	
	@Override
	public boolean convert()
	{
		if( EasLog.debugEnabled )
			EasLog.debug(tag, "> convert");
			
		// Throws ClassCastException if the parser supplied any other ServerData type.
		DownloadPolicySvrData policySvrData = (DownloadPolicySvrData) svrData;
		ProvisionManager provisionManager = (ProvisionManager) result;
		PolicyAccessor policyAccessor = provisionManager.getPolicyAccessor();
		
		provisionManager.setPolicySatisfied( policySvrData.enabled );
		
		// The name field becomes the policy key.
		policyAccessor.setPolicyKey(policySvrData.name);
		policyAccessor.setPolicyType(policySvrData.policy);
		policyAccessor.copyProvisionDoc( policySvrData );
		
		if( EasLog.debugEnabled )
			EasLog.debug(tag, "< convert");
			
		return	true;
	}

}
