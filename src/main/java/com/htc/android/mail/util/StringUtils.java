package com.htc.android.mail.util;

import android.content.Context;

import java.util.Locale;

/**
 * Text helpers for queries.
 */
public class StringUtils {

    /**
     * Lower-cases a search word in the user's locale, so it compares with names that the query
     * lower-cases the same way. A null word stays null.
     */
    public static String normalizeFilter(Context context, String filter) {
        if (filter == null) {
            return null;
        }
        // Only the first configured locale is used. getLocales needs API level 24.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return filter.toLowerCase(locale);
    }
}
