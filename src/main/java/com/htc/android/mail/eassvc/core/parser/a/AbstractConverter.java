/*
 * Base class for converters that turn parsed ServerData into a caller-typed result; each subclass
 * creates a starting result and fills it from svrData in convert.
 */
package com.htc.android.mail.eassvc.core.parser.a;

import com.htc.android.mail.eassvc.core.parser.serverdata.EmptySvrData;
import com.htc.android.mail.eassvc.core.parser.serverdata.ServerData;

public abstract class AbstractConverter<CallerResult> {

	protected static String logTag = "AbstractConverter";
	protected CallerResult result;
	
	protected ServerData svrData = new EmptySvrData();
	
	
	public AbstractConverter(ServerData svrData)
	{
		this.svrData = svrData;
		// Runs before the subclass field initializers.
		initResult();
	}

	
	abstract public void initResult();
	abstract public boolean convert();
	
	
	public CallerResult getResult()
	{
		return	result;
	}

}
