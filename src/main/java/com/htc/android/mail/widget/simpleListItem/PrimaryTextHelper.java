/*
 * Sets a two-line item's primary text, adding one trailing space when hasListener is true.
 */
package com.htc.android.mail.widget.simpleListItem;

import com.htc.lib1.popup.widget.HtcListItem2LineText;

public class PrimaryTextHelper {

    static void setPrimaryText(boolean hasListener, HtcListItem2LineText item, CharSequence text) {
        if (hasListener) {
            item.setPrimaryText(text + " ");
        } else {
            item.setPrimaryText(text);
        }
    }
}
