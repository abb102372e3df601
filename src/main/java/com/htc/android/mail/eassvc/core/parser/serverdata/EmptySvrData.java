/*
 * Holds no data; AbstractConverter uses it as the default svrData.
 */
package com.htc.android.mail.eassvc.core.parser.serverdata;

public class EmptySvrData implements ServerData {

}
