/*
 * Makes EASOofResult usable as ServerData, which GetOOFConverter returns unchanged.
 */
package com.htc.android.mail.eassvc.core.parser.serverdata;

import com.htc.android.mail.eassvc.pim.EASOofResult;

public class GetOOFSvrData extends EASOofResult implements ServerData {

}
