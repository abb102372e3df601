/*
 * Holds a key and a value string; StringConverter reads only the key.
 */
package com.htc.android.mail.eassvc.core.parser.serverdata;

public class StringPairSvrData implements ServerData {

	public String		key;
	public String		value;

}
