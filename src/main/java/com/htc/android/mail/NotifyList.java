/*
 * Plain holder pairing an account id with two message strings.
 */
package com.htc.android.mail;

public class NotifyList 
{
	long accountId;
	String msg;
	String msg2;
}
