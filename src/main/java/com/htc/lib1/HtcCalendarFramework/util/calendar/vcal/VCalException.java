/*
 * Checked exception that carries no message or cause of its own.
 */
package com.htc.lib1.HtcCalendarFramework.util.calendar.vcal;

public class VCalException extends Exception
{
	public VCalException()
	{
		super();
		return;
	}
}
