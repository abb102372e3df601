/*
 * Every method hands the tag and message to android.util.Log, and the many alias names (d, log,
 * trace, logDebug, v, i, w, warning, e and so on) each forward to one of five base methods, so a
 * level's gating is decided in one place.
 */
package com.htc.android.mail;

import android.util.Log;

/**
 * The app's logger: a static wrapper over android.util.Log. Debug and verbose lines are written
 * only while {@link DebugFlags#debugLog} is on; info, warnings and errors always are.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		// DebugFlags.debugLog is read on every call, so turning it on or off at run time affects
		// the very next line logged.
		if (DebugFlags.debugLog) Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable t) {
		if (DebugFlags.debugLog) Log.d(tag, msg, t);
	}

	/**
	 * One-letter alias; it goes through debug and obeys the same flag.
	 */
	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		debug(tag, msg, t);
	}

	/**
	 * Despite the name, log writes at debug level and prints nothing while the flag is off.
	 */
	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void log(String tag, String msg, Throwable t) {
		debug(tag, msg, t);
	}

	public static void logDebug(String tag, String msg) {
		debug(tag, msg);
	}

	/**
	 * trace is debug level too; there is no separate trace level.
	 */
	public static void trace(String tag, String msg) {
		debug(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		if (DebugFlags.debugLog) Log.v(tag, msg);
	}

	public static void verbose(String tag, String msg, Throwable t) {
		if (DebugFlags.debugLog) Log.v(tag, msg, t);
	}

	public static void v(String tag, String msg) {
		verbose(tag, msg);
	}

	public static void logVerbose(String tag, String msg) {
		verbose(tag, msg);
	}

	/**
	 * There is no flag check from here on, so info, warn and error lines show up in release use as
	 * well.
	 */
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void i(String tag, String msg, Throwable t) {
		info(tag, msg, t);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void w(String tag, String msg) {
		warn(tag, msg);
	}

	/**
	 * warning, w and logWarning all end in warn.
	 */
	public static void warning(String tag, String msg) {
		warn(tag, msg);
	}

	public static void logWarning(String tag, String msg) {
		warn(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		error(tag, msg, t);
	}

	public static void logError(String tag, String msg) {
		error(tag, msg);
	}
}
