/*
 * Exposes the status code parsed by SetOofParser as an Integer result.
 */
package com.htc.android.mail.eassvc.core.parser.a;

import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;
import com.htc.android.mail.eassvc.core.parser.serverdata.StatusSvrData;

public class SetOOFConverter<CallerResult> extends AbstractConverter<CallerResult>
{
	private static String tag = "SetOOFConverter";
	
	public SetOOFConverter(ServerData svrData)
	{
		super(svrData);
	}

	
	@Override
	public void initResult()
	{
		// Stays -1 if convert is never called.
		result = (CallerResult) new Integer(-1);
	}
	
	
	@Override
	public boolean convert()
	{
		StatusSvrData	statusSvrData = (StatusSvrData) svrData; 
		// StatusSvrData defaults to -1, so a response with no stored Status also yields -1.
		result = (CallerResult) (Integer) statusSvrData.status;
		
		return	true;
	}

}
