/*
 * Linkify transform filter that rewrites a matched number to only its digits and plus signs.
 */
package com.htc.android.mail.read;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.regex.Matcher;

final class DigitsPlusTransform implements Linkify.TransformFilter {

    @Override
    public final String transformUrl(Matcher matcher, String s) {
        return Patterns.digitsAndPlusOnly(matcher);
    }
}
