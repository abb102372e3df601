package com.htc.android.mail.read;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

/**
 * Turns the web addresses, mail addresses and phone numbers of a text of the read screen into
 * links whose clicks go through the screen's click handler.
 */
public class ReadTextBuilder {

    /**
     * The text with links for the Linkify kinds in mask (phone numbers keep digits and '+' in their
     * target); the view is made to follow link clicks. Map addresses are not looked for.
     */
    public static CharSequence buildSpannedText(TextView view, String text, int mask,
            ReadURLSpan.UrlClickInterceptor clickHandler) {
        // Null text gives an empty result without links.
        SpannableString spanned = new SpannableString(text == null ? "" : text);
        // Phone numbers are left out here, so they get their own pattern and transform below.
        int plain = mask & (Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        if (plain != 0) {
            Linkify.addLinks(spanned, plain);
        }
        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            // The match filter drops matches with too few digits to be a phone number.
            Linkify.addLinks(spanned, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, new DigitsPlusTransform());
        }
        // Each link keeps its target and range, but its click goes to clickHandler. getSpans
        // returns an array, so removing spans inside the loop is fine.
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            spanned.removeSpan(span);
            spanned.setSpan(new ReadURLSpan(span.getURL(), clickHandler), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The view follows link clicks only when the text has links.
        if (view != null && spanned.getSpans(0, spanned.length(), URLSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return spanned;
    }
}
