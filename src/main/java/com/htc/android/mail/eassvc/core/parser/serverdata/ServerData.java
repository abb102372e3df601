package com.htc.android.mail.eassvc.core.parser.serverdata;

/**
 *	This interface is a base interface for all types of server data.
 *
 */
public interface ServerData {

}
