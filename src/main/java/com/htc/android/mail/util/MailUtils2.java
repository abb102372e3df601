/*
 * Holds two independent helpers. scheduleForceResume debounces a broadcast: one shared runnable is
 * removed from the background handler and posted again five seconds later, so a burst of calls
 * ends in a single send. htmlToPlainText makes one pass over the input's UTF-8 bytes and drops
 * tags and style, script and comment blocks. It decodes numeric and five named entities, folds
 * whitespace, and writes the kept bytes into an array that is decoded and trimmed at the end. A
 * competeToke instance tallies the bytes and line feeds written.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.htc.android.mail.DebugFlags;

import java.io.UnsupportedEncodingException;

public class MailUtils2 {

    /**
     * The runnable is built only while the shared field is null, so the first caller's context is
     * the one every later broadcast uses. Removing it before reposting means a call made within
     * five seconds of another delays the send rather than adding a second one.
     */
    public static void scheduleForceResume(Context context) {
        if (forceResumeTask == null) {
            forceResumeTask = new ForceResumeRunnable(context);
        }
        Handler handler = BackgroundHandler.getInstance();
        handler.removeCallbacks(forceResumeTask);
        handler.postDelayed(forceResumeTask, 5000L);

    }

    private static class ForceResumeRunnable implements Runnable {
        private Context appContext;

        public ForceResumeRunnable(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            Intent intent = new Intent("com.htc.mail.eas.INTERNAL_FORCE_RESUME");
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Kept in a static field so removeCallbacks can find the same object that was posted earlier.
     * It holds the application context because it outlives the call that created it.
     */
    private static volatile Runnable forceResumeTask;

    public static String htmlToPlainText(String mHtml) {
        return htmlToPlainText(mHtml, true);
    }

    public static String htmlToPlainText(String mHtml, boolean bCollapse) {
        if (null == mHtml) return "";
        byte[] mHtmlByte = null;
        String mEncodeType = null;
        // With UTF-8, numeric entities are written as UTF-8 sequences and the result is decoded as
        // UTF-8. Otherwise the platform default is used, and a null mEncodeType selects two-byte
        // output for entities.
        try {
            mHtmlByte = mHtml.getBytes("UTF-8");
            mEncodeType = "UTF-8";
        } catch (UnsupportedEncodingException ex) {
            mEncodeType = null;
            mHtmlByte = mHtml.getBytes();
        }

        int nIndex = 0;
        // The output never grows past the input length: tags and named entities only shrink, and
        // each numeric entity takes at least four input bytes and writes at most three.
        byte[] mResult = new byte[mHtmlByte.length];
        competeToke competByte = null;
        if (DebugFlags.debugLog) {
            Log.d("MailUtils", "converHTMLtoPlainText start...");
        }
        long nSTime = System.currentTimeMillis();
        competByte = new competeToke();
        byte mFilterLast = 0;
        for (int nI = 0; nI < mHtmlByte.length; nI++) {
            byte mChar = mHtmlByte[nI];
            /* filter tag 1 */

            //filter <style>...style>
            if (mHtmlByte[nI] == '<') {
                // mSubEnd marks the last byte the tag handling consumes. It starts at the '<', and
                // the style, script and comment checks move it to the end of a matched block by
                // searching case-insensitively for the closing name and '>'. A block with no
                // closing match leaves mSubEnd unchanged.
                int mSubEnd = nI;
                if (nI + 5 < mHtmlByte.length && (mHtmlByte[nI + 1] == 's' || mHtmlByte[nI + 1] == 'S')
                        && (mHtmlByte[nI + 2] == 't' || mHtmlByte[nI + 2] == 'T')
                        && (mHtmlByte[nI + 3] == 'y' || mHtmlByte[nI + 3] == 'Y')
                        && (mHtmlByte[nI + 4] == 'l' || mHtmlByte[nI + 4] == 'L')
                        && (mHtmlByte[nI + 5] == 'e' || mHtmlByte[nI + 5] == 'E')) {
                    for (int nJ = nI + 6; nJ < mHtmlByte.length; nJ++) {
                        if ((nJ + 5) < mHtmlByte.length
                                && (mHtmlByte[nJ] == 's' || mHtmlByte[nJ] == 'S')
                                && (mHtmlByte[nJ + 1] == 't' || mHtmlByte[nJ + 1] == 'T')
                                && (mHtmlByte[nJ + 2] == 'y' || mHtmlByte[nJ + 2] == 'Y')
                                && (mHtmlByte[nJ + 3] == 'l' || mHtmlByte[nJ + 3] == 'L')
                                && (mHtmlByte[nJ + 4] == 'e' || mHtmlByte[nJ + 4] == 'E')
                                && mHtmlByte[nJ + 5] == '>') {
                            mSubEnd = nJ + 5;
                            mChar = 32;
                            break;
                        }
                    }
                }

                //filter <script>...script>
                if (mSubEnd + 6 < mHtmlByte.length
                        && (mHtmlByte[mSubEnd + 1] == 's' || mHtmlByte[mSubEnd + 1] == 'S')
                        && (mHtmlByte[mSubEnd + 2] == 'c' || mHtmlByte[mSubEnd + 2] == 'C')
                        && (mHtmlByte[mSubEnd + 3] == 'r' || mHtmlByte[mSubEnd + 3] == 'R')
                        && (mHtmlByte[mSubEnd + 4] == 'i' || mHtmlByte[mSubEnd + 4] == 'I')
                        && (mHtmlByte[mSubEnd + 5] == 'p' || mHtmlByte[mSubEnd + 5] == 'P')
                        && (mHtmlByte[mSubEnd + 6] == 't' || mHtmlByte[mSubEnd + 6] == 'T')) {

                    for (int nJ = mSubEnd + 7; nJ < mHtmlByte.length; nJ++) {
                        if (((nJ + 6) < mHtmlByte.length)
                                && (mHtmlByte[nJ] == 's' || mHtmlByte[nJ] == 'S')
                                && (mHtmlByte[nJ + 1] == 'c' || mHtmlByte[nJ + 1] == 'C')
                                && (mHtmlByte[nJ + 2] == 'r' || mHtmlByte[nJ + 2] == 'R')
                                && (mHtmlByte[nJ + 3] == 'i' || mHtmlByte[nJ + 3] == 'I')
                                && (mHtmlByte[nJ + 4] == 'p' || mHtmlByte[nJ + 4] == 'P')
                                && (mHtmlByte[nJ + 5] == 't' || mHtmlByte[nJ + 5] == 'T')
                                && mHtmlByte[nJ + 6] == '>') {
                            mSubEnd = nJ + 6;
                            mChar = 32;
                            break;
                        }
                    }
                }

                //filter <!---->
                if (mSubEnd + 3 < mHtmlByte.length && mHtmlByte[mSubEnd + 1] == '!'
                        && mHtmlByte[mSubEnd + 2] == '-'
                        && mHtmlByte[mSubEnd + 3] == '-') {
                    for (int nJ = mSubEnd + 4; nJ < mHtmlByte.length; nJ++) {
                        if (nJ + 2 < mHtmlByte.length && mHtmlByte[nJ] == '-'
                                && mHtmlByte[nJ + 1] == '-'
                                && mHtmlByte[nJ + 2] == '>') {
                            mSubEnd = nJ + 2;
                            mChar = 32;
                            break;
                        }
                    }
                }

                // A '<' followed by a space is kept as text, as in "a < b". Otherwise the scan
                // runs to the next '>': for "<b>" it jumps there and emits nothing. If a '<' comes
                // first, mChar (the '<' itself, or a space after a skipped block) is written. If
                // the input ends first, a single space is written and the loop stops.
                if (mSubEnd + 1 < mHtmlByte.length && mHtmlByte[mSubEnd + 1] != ' ') {
                    boolean bFind = false;
                    for (int nJ = mSubEnd + 1; nJ < mHtmlByte.length; nJ++) {
                        if (mHtmlByte[nJ] == '>') {
                            mSubEnd = nJ;
                            mChar = 32;
                            bFind = true;
                            break;
                        } else if (mHtmlByte[nJ] == '<') break;
                        if (nJ == mHtmlByte.length - 1) {
                            mSubEnd = mHtmlByte.length;
                            mChar = 32;
                        }
                    }
                    if (bFind) {
                        nI = mSubEnd;
                        continue;
                    }
                }
                nI = mSubEnd;
            }

            /* filter tag 2 */
            if (mChar == '&' && nI + 7 < mHtmlByte.length) {
                // Numeric entities are decoded only when at least eight bytes remain from the '&',
                // so one near the end of the input is copied as text. nLen counts the characters,
                // including any 'x', between "&#" and a ';' found at offsets 2 to 7.
                int nLen = 0;
                int nI2;
                for (nI2 = 2; nI2 <= 7; nI2++) {
                    if (mHtmlByte[nI + nI2] == ';') {
                        nLen = nI2 - 2;
                        break;
                    }
                }

                // Each digit is added, and then the total is multiplied by the base before the
                // next one. In the hex case the 'x' matches no range and adds nothing, so "&#x41;"
                // and "&#65;" both give 65.
                if (mHtmlByte[nI + 1] == '#' && nLen > 0) {
                    int nAccInt = 0;
                    if (mHtmlByte[nI + 2] == 'x' || mHtmlByte[nI + 2] == 'X') {
                        for (nI2 = 1; nI2 <= nLen; nI2++) {
                            byte nVal = mHtmlByte[nI + nI2 + 1];
                            if (nVal >= '0' && nVal <= '9') nAccInt += (nVal - '0');
                            else if (nVal >= 'A' && nVal <= 'F') nAccInt += (nVal - 'A') + 10;
                            else if (nVal >= 'a' && nVal <= 'f') nAccInt += (nVal - 'a') + 10;
                            if (nI2 < nLen) nAccInt *= 16;
                        }
                    } else {
                        for (nI2 = 1; nI2 <= nLen; nI2++) {
                            nAccInt += mHtmlByte[nI + nI2 + 1] - '0';
                            if (nI2 < nLen) nAccInt *= 10;
                        }
                    }

                    // Without UTF-8, the value is written as two bytes, high byte first. With
                    // UTF-8 it is encoded by size: "&#233;" gives 233, which falls in the two-byte
                    // range and becomes 0xC3 0xA9.
                    if (mEncodeType == null) {
                        mResult[nIndex++] = (byte) ((nAccInt >> 8) & 0xFF);
                        mResult[nIndex++] = (byte) (nAccInt & 0xFF);
                        competByte.competByte(2);
                    } else {
                        if (nAccInt < 0x80) {
                            mResult[nIndex++] = (byte) (nAccInt & 0x7F);
                            competByte.competByte(1);
                        } else if (nAccInt >= 0x80 && nAccInt <= 0x07FF) {
                            mResult[nIndex++] = (byte) ((((nAccInt) & 0x07c0) >> 6) | 0xC0);
                            mResult[nIndex++] = (byte) (((nAccInt) & 0x3f) | 0x80);
                            competByte.competByte(2);
                        } else {
                            mResult[nIndex++] = (byte) ((((nAccInt) & 0xF000) >> 12) | 0xe0);
                            mResult[nIndex++] = (byte) ((((nAccInt) & 0x0FC0) >> 6) | 0x80);
                            mResult[nIndex++] = (byte) ((nAccInt & 0x3f) | 0x80);
                            competByte.competByte(3);
                        }
                    }
                    // Leaves nI on the ';' so the loop increment resumes just after the entity;
                    // for "&#65;", nLen is 2 and nI advances by 4.
                    nI += nLen + 2;
                    continue;
                }
            }

            /* filter tag 3 */
            if (mChar == '&' && nI + 5 < mHtmlByte.length) {
                // The named entities are tried in turn, each only while mChar is still '&', so at
                // most one applies at a position and nI ends on its ';'. In "&amp;lt;" only the
                // amp is decoded, giving the text "&lt;".
                if (mHtmlByte[nI + 1] == 'n' && mHtmlByte[nI + 2] == 'b'
                        && mHtmlByte[nI + 3] == 's' && mHtmlByte[nI + 4] == 'p'
                        && mHtmlByte[nI + 5] == ';') {
                    mChar = ' ';
                    nI += 5;
                }
            }
            /* filter tag 4 */
            if (mChar == '&' && nI + 5 < mHtmlByte.length) {
                if (mHtmlByte[nI + 1] == 'q' && mHtmlByte[nI + 2] == 'u'
                        && mHtmlByte[nI + 3] == 'o' && mHtmlByte[nI + 4] == 't'
                        && mHtmlByte[nI + 5] == ';') {
                    mChar = '"';
                    nI += 5;
                }
            }
            /* filter tag 5 */
            if (mChar == '&' && nI + 3 < mHtmlByte.length) {
                if (mHtmlByte[nI + 1] == 'l' && mHtmlByte[nI + 2] == 't'
                        && mHtmlByte[nI + 3] == ';') {
                    mChar = '<';
                    nI += 3;
                }
            }
            /* filter tag 6 */
            if (mChar == '&' && nI + 3 < mHtmlByte.length) {
                if (mHtmlByte[nI + 1] == 'g' && mHtmlByte[nI + 2] == 't'
                        && mHtmlByte[nI + 3] == ';') {
                    mChar = '>';
                    nI += 3;
                }
            }
            /* filter tag 7 */
            if (mChar == '&' && nI + 4 < mHtmlByte.length) {
                if (mHtmlByte[nI + 1] == 'a' && mHtmlByte[nI + 2] == 'm'
                        && mHtmlByte[nI + 3] == 'p' && mHtmlByte[nI + 4] == ';') {
                    mChar = '&';
                    nI += 4;
                }
            }
            //byte == LF
            if (mChar == 10) {
                // With bCollapse set, a line feed is dropped when the last byte written was also a
                // line feed; mLine counts only the line feeds that are written.
                if (bCollapse && mFilterLast == 10) continue;
                competByte.mLine += 1;
            }
            if (mChar == 9) {
                mChar = ' ';
            }
            if (mChar == 13) {
                mChar = ' ';
            }
            // Tabs and carriage returns have already become spaces, and a space right after a
            // written line feed is dropped. With collapsing, "a\n \nb" yields "a\nb", because the
            // dropped space never updates mFilterLast and so the second line feed collapses.
            if (mChar == ' ' && mFilterLast == 10) continue;
            mResult[nIndex++] = mChar;
            competByte.competByte(1);
            mFilterLast = mChar;

        }
        String sResult = null;
        // nIndex limits the decode to the bytes actually written. The final trim removes leading
        // and trailing line feeds and the spaces left by removed tags.
        if (mEncodeType != null) {
            try {
                sResult = new String(mResult, 0, nIndex, mEncodeType);
            } catch (UnsupportedEncodingException ex) {
                sResult = new String(mResult, 0, nIndex);
            }
        } else {
            sResult = new String(mResult, 0, nIndex);
        }

        long ntmp = System.currentTimeMillis();
        if (DebugFlags.debugLog) {
            Log.d("MailUtils",
                    "converHTMLtoPlainText end...time used: " + (ntmp - nSTime) + " milliseconds");

        }
        //trim to remove leading/lagging line break
        return sResult.trim();
    }

    /**
     * Running tallies for one conversion: mTotal adds the size of each write to the output, and
     * mLine counts the line feeds written.
     */
    private static class competeToke {
        public int mTotal = 0;
        public int mLine = 0;

        public void competByte(int nNum) {
            mTotal += nNum;
        }
    }

}
