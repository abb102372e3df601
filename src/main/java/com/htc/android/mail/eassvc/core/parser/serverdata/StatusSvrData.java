/*
 * Holds one status code, -1 until the parser stores one.
 */
package com.htc.android.mail.eassvc.core.parser.serverdata;

public class StatusSvrData implements ServerData {
	
	public int		status = -1;
	
}
