package com.htc.android.mail.read;

import android.text.util.Linkify;

/**
 * The link rules the read screen uses with Linkify.
 */
class HuxApi {

    /** Rewrites the text of a found link into the link's target. */
    interface TransformFilter extends Linkify.TransformFilter {
    }
}
