package com.htc.android.mail.read;

import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Keeps only digits and plus signs from a matched phone number.
 */
final class DigitsPlusTransform implements HuxApi.TransformFilter {

    @Override
    public final String transform(Matcher matcher, String s) {
        return Patterns.digitsAndPlusOnly(matcher);
    }
}
