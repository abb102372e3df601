/*
 * Passes parsed out-of-office data through unchanged, returning the ServerData object itself as
 * the result.
 */
package com.htc.android.mail.eassvc.core.parser.a;

import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;
import com.htc.android.mail.eassvc.pim.EASOofResult;

public class GetOOFConverter<CallerResult> extends AbstractConverter<CallerResult>
{
	private static String tag = "GetOOFConverter";
	
	public GetOOFConverter(ServerData svrData)
	{
		super(svrData);
	}

	
	@Override
	public void initResult()
	{
		result = (CallerResult) new EASOofResult();
	}
	
	
	@Override
	public boolean convert()
	{
		// Replaces the empty EASOofResult made by initResult; no copy is made.
		result = (CallerResult) svrData;
		
		return	true;
	}

}
