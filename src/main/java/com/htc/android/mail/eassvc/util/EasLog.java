/*
 * Writes the Exchange service's log lines through android.util.Log. Every public method ends in
 * write, which puts prefix(context) before the message, appends the stack trace of any Throwable
 * and prints at the chosen level under the tag, or under "EAS" when the tag is null. The static
 * flags are computed once, when the class loads, from Log.isLoggable and the build type; the log
 * methods themselves do not consult them.
 */
package com.htc.android.mail.eassvc.util;

import android.util.Log;


/**
 * Log helper of the Exchange service. Every call takes a tag, an optional context (an account id,
 * an ExchangeSyncSources or an ExchangeAccount) that is written as "[id]" before the message, and
 * an optional Throwable. The many method names the callers use map onto the four Android levels.
 */
public final class EasLog {

    /** Switches read by the callers; all of them follow the debug property of the tag "EAS". */
    public static final boolean enabled = Log.isLoggable("EAS", Log.DEBUG) || "eng".equals(android.os.Build.TYPE);
    /**
     * DEBUG, debugEnabled and debugMode hold the same value as enabled: true when the EAS tag is
     * loggable at DEBUG or the build type is eng.
     */
    public static final boolean DEBUG = enabled;
    public static final boolean debugEnabled = enabled;
    public static final boolean debugMode = enabled;
    /**
     * Constant true, unlike the other flags, which are read from system properties.
     */
    public static final boolean LOG_ENABLED = true;
    /**
     * The verbose flags need the VERBOSE level for the EAS tag; an eng build alone does not turn
     * them on.
     */
    public static final boolean VERBOSE = Log.isLoggable("EAS", Log.VERBOSE);
    public static final boolean verbose = VERBOSE;
    public static final boolean detailed = VERBOSE;
    /** Names and addresses are written only when this is on. */
    public static final boolean showPrivate = Log.isLoggable("EAS_PRIVATE", Log.DEBUG);
    /**
     * Holds the same value as showPrivate.
     */
    public static final boolean securityDebugEnabled = showPrivate;

    private EasLog() {
    }

    /**
     * An object that logs as "[accountId]": ExchangeSyncSources and ExchangeAccount. The logger
     * knows them only through this, so it does not depend on the sync classes.
     */
    public interface LogContext {
        /**
         * Supplies the id written inside the brackets of the prefix.
         */
        long logAccountId();
    }

    /**
     * Example: a LogContext with id 7 and a Long 7L both give "[7] "; the String "sync" gives
     * "[sync] "; null gives an empty prefix.
     */
    static String prefix(Object context) {
        if (context == null) {
            return "";
        }
        long id;
        if (context instanceof LogContext) {
            id = ((LogContext) context).logAccountId();
        } else if (context instanceof Number) {
            id = ((Number) context).longValue();
        } else {
            // Any other object is written through its toString, so its text appears in the
            // brackets instead of an id.
            return "[" + context + "] ";
        }
        return "[" + id + "] ";
    }

    private static void write(int level, String tag, Object context, String msg, Throwable t) {
        // A null message becomes empty, so a call with only a Throwable writes the prefix, a
        // newline and the stack trace.
        String text = prefix(context) + (msg == null ? "" : msg);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // Log.println writes at the given priority without calling isLoggable, so the flags above
        // do not filter this output.
        Log.println(level, tag == null ? "EAS" : tag, text);
    }

    // debug level
    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, null, msg, null); }
    /**
     * A literal null as the second argument of a two-argument call matches both the String and the
     * Throwable overloads, so the call does not compile without a cast.
     */
    public static void debug(String tag, Object ctx, String msg) { write(Log.DEBUG, tag, ctx, msg, null); }
    public static void debug(String tag, Throwable t) { write(Log.DEBUG, tag, null, null, t); }
    public static void debug(String tag, Object ctx, Throwable t) { write(Log.DEBUG, tag, ctx, null, t); }
    public static void debug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, null, msg, t); }
    public static void debug(String tag, Object ctx, String msg, Throwable t) { write(Log.DEBUG, tag, ctx, msg, t); }
    /**
     * The short and alternate names delegate to the full-name methods, so every level ends in
     * write with the same line format.
     */
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void d(String tag, Object ctx, String msg) { debug(tag, ctx, msg); }
    public static void log(String tag, String msg) { debug(tag, msg); }
    public static void log(String tag, Object ctx, String msg) { debug(tag, ctx, msg); }
    public static void logDebug(String tag, String msg) { debug(tag, msg); }
    public static void logDebug(String tag, Object ctx, String msg) { debug(tag, ctx, msg); }
    public static void debugForAccount(String tag, Object ctx, String msg) { debug(tag, ctx, msg); }

    // verbose level
    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, null, msg, null); }
    /**
     * VERBOSE has no (tag, String, Throwable) overload, so verbose(tag, "text", e) binds to (tag,
     * ctx, Throwable) and prints "[text] " as the prefix.
     */
    public static void verbose(String tag, Object ctx, String msg) { write(Log.VERBOSE, tag, ctx, msg, null); }
    public static void verbose(String tag, Throwable t) { write(Log.VERBOSE, tag, null, null, t); }
    public static void verbose(String tag, Object ctx, Throwable t) { write(Log.VERBOSE, tag, ctx, null, t); }
    public static void verbose(String tag, Object ctx, String msg, Throwable t) { write(Log.VERBOSE, tag, ctx, msg, t); }
    public static void v(String tag, String msg) { verbose(tag, msg); }
    public static void v(String tag, Object ctx, String msg) { verbose(tag, ctx, msg); }
    /**
     * trace logs a message at VERBOSE; it takes no Throwable and prints no stack trace.
     */
    public static void trace(String tag, String msg) { verbose(tag, msg); }
    public static void trace(String tag, Object ctx, String msg) { verbose(tag, ctx, msg); }

    // info level
    public static void info(String tag, String msg) { write(Log.INFO, tag, null, msg, null); }
    public static void info(String tag, Object ctx, String msg) { write(Log.INFO, tag, ctx, msg, null); }
    /**
     * INFO also lacks a (tag, String, Throwable) form, so message text passed with an exception
     * appears in brackets as a context.
     */
    public static void info(String tag, Throwable t) { write(Log.INFO, tag, null, null, t); }
    public static void info(String tag, Object ctx, Throwable t) { write(Log.INFO, tag, ctx, null, t); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void i(String tag, Object ctx, String msg) { info(tag, ctx, msg); }
    public static void logInfo(String tag, String msg) { info(tag, msg); }
    public static void logInfo(String tag, Object ctx, String msg) { info(tag, ctx, msg); }
    /**
     * infoForAccount, accountInfo and notice all log at INFO with a context.
     */
    public static void infoForAccount(String tag, Object ctx, String msg) { info(tag, ctx, msg); }
    public static void accountInfo(String tag, Object ctx, String msg) { info(tag, ctx, msg); }
    public static void notice(String tag, Object ctx, String msg) { info(tag, ctx, msg); }

    // warn level
    public static void warn(String tag, String msg) { write(Log.WARN, tag, null, msg, null); }
    public static void warn(String tag, Object ctx, String msg) { write(Log.WARN, tag, ctx, msg, null); }
    public static void warn(String tag, Throwable t) { write(Log.WARN, tag, null, null, t); }
    public static void warn(String tag, Object ctx, Throwable t) { write(Log.WARN, tag, ctx, null, t); }
    /**
     * Here, as at DEBUG and ERROR, the (tag, String, Throwable) form keeps the text as the
     * message, not as a bracketed context.
     */
    public static void warn(String tag, String msg, Throwable t) { write(Log.WARN, tag, null, msg, t); }
    public static void w(String tag, String msg) { warn(tag, msg); }
    public static void warning(String tag, String msg) { warn(tag, msg); }
    /**
     * warning is an alias of warn; the one-letter w has no form that takes a context.
     */
    public static void warning(String tag, Object ctx, String msg) { warn(tag, ctx, msg); }
    public static void logWarning(String tag, String msg) { warn(tag, msg); }

    // error level
    public static void error(String tag, String msg) { write(Log.ERROR, tag, null, msg, null); }
    public static void error(String tag, Object ctx, String msg) { write(Log.ERROR, tag, ctx, msg, null); }
    public static void error(String tag, Throwable t) { write(Log.ERROR, tag, null, null, t); }
    public static void error(String tag, Object ctx, Throwable t) { write(Log.ERROR, tag, ctx, null, t); }
    public static void error(String tag, String msg, Throwable t) { write(Log.ERROR, tag, null, msg, t); }
    public static void error(String tag, Object ctx, String msg, Throwable t) { write(Log.ERROR, tag, ctx, msg, t); }
    public static void e(String tag, String msg) { error(tag, msg); }
    public static void e(String tag, Object ctx, String msg) { error(tag, ctx, msg); }
    /**
     * The message stays message text, because it binds to error(String, String, Throwable) and not
     * to the context form.
     */
    public static void e(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void logError(String tag, String msg) { error(tag, msg); }
    public static void errorForAccount(String tag, Object ctx, String msg) { error(tag, ctx, msg); }
    public static void accountError(String tag, Object ctx, String msg) { error(tag, ctx, msg); }
    /**
     * exception and logException log at ERROR; they are not a separate level.
     */
    public static void exception(String tag, Throwable t) { error(tag, t); }
    public static void exception(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void exception(String tag, Object ctx, Throwable t) { error(tag, ctx, t); }
    public static void exception(String tag, Object ctx, String msg, Throwable t) { error(tag, ctx, msg, t); }
    public static void logException(String tag, Throwable t) { error(tag, t); }
    public static void logException(String tag, String msg, Throwable t) { error(tag, msg, t); }
}
