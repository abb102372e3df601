/*
 * A static debug flag and lists; debugEnabled copies debug at class initialization, so later
 * changes to debug don't reach it.
 */
package com.htc.lib1.mail;

import java.util.ArrayList;

public class MailState {

	public static boolean debug = false;
	private static final boolean debugEnabled = debug;

	private static MailState instance = null;

	private static ArrayList<Object>    items = new ArrayList<Object> ();
	private static ArrayList<Object>    pendingItems = new ArrayList<Object> ();
}
