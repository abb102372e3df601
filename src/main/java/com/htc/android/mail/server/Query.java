package com.htc.android.mail.server;

/**
 * A selection with its arguments, for a provider query.
 */
public class Query {
    /**
     * Each '?' in selection takes the next entry of selectionArgs.
     */
    public String selection;
    public String[] selectionArgs;
}
