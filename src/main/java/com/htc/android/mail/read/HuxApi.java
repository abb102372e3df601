package com.htc.android.mail.read;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * The link rules the read screen hands to Linkify.
 */
class HuxApi {

    /** Rewrites the text of a found link into the link's target; Linkify calls it through transformUrl. */
    interface TransformFilter extends Linkify.TransformFilter {
        String transform(Matcher match, String url);

        /**
         * Linkify calls transformUrl; implementers only write transform, which gets the same
         * arguments.
         */
        @Override
        default String transformUrl(Matcher match, String url) {
            return transform(match, url);
        }
    }
}
