/*
 * A plain holder for a text string together with its start and end offsets.
 */
package com.htc.android.mail.read;

class TextRange {
    String text;
    int start;
    int end;
}
