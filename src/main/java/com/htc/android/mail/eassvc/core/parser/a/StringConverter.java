/*
 * Returns the key of a StringPairSvrData as a new String; the value is ignored.
 */
package com.htc.android.mail.eassvc.core.parser.a;

import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;
import com.htc.android.mail.eassvc.core.parser.serverdata.StringPairSvrData;

public class StringConverter<CallerResult> extends AbstractConverter<CallerResult>
{
	String text = null;

	
	
	public StringConverter(ServerData svrData)
	{
		super(svrData);
	}
	
	
	/**
	 * Leaves result null, so getResult called before convert returns null.
	 */
	@Override
	public void initResult()
	{
	}
	
	
	@Override
	public boolean convert()
	{
		StringPairSvrData	stringPair = (StringPairSvrData) svrData;
		// A null key throws NullPointerException.
		result = (CallerResult) new String(stringPair.key);
		
		return true;
	}

	
	@Override
	public CallerResult getResult()
	{
		return result;
	}

	
}
