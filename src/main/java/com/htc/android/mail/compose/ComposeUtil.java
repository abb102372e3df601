/*
 * Static helpers for composing mail: splitting HTML around its body tag, writing and reading back
 * a header block of date, from, to, optional cc, subject and body lines, finding an activity that
 * can view an attachment path, and reading DRM metadata. buildHeader writes the block as plain
 * newline-separated lines or, for text/html, as escaped <br>-separated lines inside a div.
 * ComposeHeader.parseHeader accepts both forms and tells a five-line block without cc from a
 * six-line one. The dimension getters share one lazy pattern: each static cache holds a negative
 * sentinel until its first computation, after which arguments such as fontSize or sizeOnOption no
 * longer change the result. The public static flags and mode values are mutable state shared
 * across the process.
 */
package com.htc.android.mail.compose;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.HtmlUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.util.ListItemUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeUtil {

    /**
     * Read once when the class loads and never reassigned here, so later changes to
     * DebugFlags.debugLog don't reach the methods that test mDebug; getDrmOriginalMimetype and
     * logWithTimestamp read DebugFlags directly instead.
     */
    private static boolean mDebug = DebugFlags.debugLog;

    /**
     * Each cache starts at Integer.MIN_VALUE, a negative sentinel, and the getters recompute only
     * while the cached value is below zero. A computed value that is itself negative is therefore
     * recomputed on every call rather than cached.
     */
    private static int bodyTextHeightCache = Integer.MIN_VALUE;
    private static float cachedHeightRatio = Integer.MIN_VALUE;
    private static float cachedWidthRatio = Integer.MIN_VALUE;
    private static float cachedMarginRatio = Integer.MIN_VALUE;
    private static float cachedPaddingRatio = Integer.MIN_VALUE;
    private static int cachedInsertImageHeight = Integer.MIN_VALUE;
    private static int cachedBodyWidth = Integer.MIN_VALUE;

    public static boolean isSendingState(int state) {
        return state == 10;
    }

    public static boolean isFailedState(int state) {
        return state == 12;
    }

    public static boolean isIdleState(int state) {
        return state == 2 ||
               state == 8;
    }

    /**
     * Moves everything up to and including the first opening body tag (any letter case, any
     * attributes) into header and returns the rest. Without a body tag, header is untouched and
     * the input comes back unchanged. Example: "<html><body class=x>Hi" appends "<html><body
     * class=x>" and returns "Hi".
     */
    public static String cutAtBodyTag(String html, StringBuilder header) {
        Pattern p = Pattern.compile("(<[Bb][Oo][Dd][Yy][^>]*>)");
        Matcher matcher = p.matcher(html);
        if (matcher.find()) {
            int start = matcher.start(0);
            int end = start + matcher.group(0).length();
            header.append(html.substring(0, end));
            // A tag that ends the string leaves an empty remainder.
            if (end >= html.length()) {
                html = "";
            } else {
                html = html.substring(end);
            }
        }
        return html;
    }

    /**
     * Appends the head (through the '>' that closes the first "<body"), the body, and the tail
     * (from the last "</body" onward) to whichever builders are non-null. Tags are searched in a
     * lowercased copy and those indices are applied to the original text. With no opening tag the
     * head is empty; with no closing tag the tail is empty. Example: "<body>Hi</body>" gives head
     * "<body>", body "Hi", tail "</body>".
     */
    public static void stripBody2(String html, StringBuilder head,
                                  StringBuilder body, StringBuilder tail) {
        if (html == null) {
            if(mDebug) {
                Logger.debug("ComposeUtil", "stripBody(): text is null");
            }
            return;
        }

        String textLowerCase = html.toLowerCase();

        int start = 0;
        int end;

        int index = textLowerCase.indexOf("<body");
        if (index != -1) { // found
            // If no '>' follows "<body", indexOf yields -1 and start becomes 0, so the whole text
            // up to the closing tag counts as body.
            start = textLowerCase.indexOf(">", index) + 1;
        } else {
            if(mDebug) {
                Logger.debug("ComposeUtil", "stripBody(): no start body tag");
            }
        }

        // lastIndexOf takes the final closing tag, so any earlier "</body" occurrences stay inside
        // the body part.
        end = textLowerCase.lastIndexOf("</body");
        if (end == -1) { // not found
            if(mDebug) {
                Logger.debug("ComposeUtil", "stripBody(): no end body tag");
            }
            end = textLowerCase.length();
        }

        if(head != null) {
            head.append(html.substring(0, start));
        }

        if(body != null) {
            body.append(html.substring(start, end));
        }

        if(tail != null) {
            tail.append(html.substring(end));
        }

    }

    /**
     * Fields start as empty strings and are overwritten only by a successful parseHeader, so a
     * failed parse leaves the previous values readable.
     */
    public static class ComposeHeader {
        public String date;
        public String from;
        public String to;
        public String cc;
        public String extra;
        public String subject;
        public String body;
        public ComposeHeader() {
            date = "";
            from = "";
            to = "";
            cc = "";
            extra = "";
            subject = "";
            body = "";
        }

        /**
         * Uses this object's stored date with the given fields; the result is HTML only when
         * mimetype is text/html, otherwise plain newline-separated lines.
         */
        public String buildHeaderHtml(String mimetype, String from, String to, String cc,
                                      String subject, String body) {
            return buildHeader(mimetype, this.date, from, to, cc, subject, body);
        }

        /**
         * Reads a header block back into the fields, from either buildHeader form. A placeholder
         * token is put between adjacent separators so runs of empty lines can be matched as a
         * whole below, and it is stripped from every field but date. Six lines fill date, from,
         * to, cc, subject and body. Five lines mean buildHeader left out an empty cc, so cc keeps
         * its previous value. Null or empty input, an all-blank block or any other line count
         * returns false.
         */
        public boolean parseHeader(String html) {
            if (html == null || html.equals("")) {
                return false;
            }

            if (html.contains("htc_header")) {
                // Dropping the wrapper div and every closing div, turning <br> into newlines and
                // unescaping entities brings the HTML form into the same newline layout as the
                // plain form.
                html = html.replace("<div id=\"htc_header\">", "");
                html = html.replace("</div>", "");
                html = html.replace("<br><br>", "<br><EmPtY><br>");
                // String.replace skips overlapping matches, so one pass over three separators in a
                // row leaves a pair behind: "<br><br><br>" becomes "<br><EmPtY><br><br>", and this
                // second pass turns it into "<br><EmPtY><br><EmPtY><br>".
                html = html.replace("<br><br>", "<br><EmPtY><br>");
                html = html.replace("<br>", "\n");
                html = HtmlUtils.unescapeHtml(html);
            } else {
                // The plain form gets the same two-pass placeholder treatment on doubled newlines.
                html = html.replace("\n\n", "\n<EmPtY>\n");
                html = html.replace("\n\n", "\n<EmPtY>\n");
            }

            // Input that is exactly one of these runs of five or six empty lines, in newline or
            // <br> form, counts as no header at all.
            String endOfString = "\n<EmPtY>\n<EmPtY>\n<EmPtY>\n<EmPtY>\n<EmPtY>\n<EmPtY>\n";
            String endOfString1 = "\n<EmPtY>\n<EmPtY>\n<EmPtY>\n<EmPtY>\n<EmPtY>\n";

            if (html.equals(endOfString) || html.equals(endOfString1) ||
                html.equals("<br><EmPtY><br><EmPtY><br><EmPtY><br><EmPtY><br><EmPtY><br><EmPtY><br>") ||
                html.equals("<br><EmPtY><br><EmPtY><br><EmPtY><br><EmPtY><br><EmPtY><br>")) {
                return false;
            }

            // The -1 limit keeps trailing empty strings, so an empty last line still counts toward
            // the total. Example: "D\nF\nT\nS\nB" splits into five entries and fills date, from,
            // to, subject and body, leaving cc as it was.
            String[] headerlines = html.split("\n", -1);
            if(headerlines.length == 6) {
                date = headerlines[0];
                from = headerlines[1].replace("<EmPtY>", "");
                to = headerlines[2].replace("<EmPtY>", "");
                cc = headerlines[3].replace("<EmPtY>", "");
                subject = headerlines[4].replace("<EmPtY>", "");
                body = headerlines[5].replace("<EmPtY>", "");
                return true;
            } else if (headerlines.length == 5)
            {
                date = headerlines[0];
                from = headerlines[1].replace("<EmPtY>", "");
                to = headerlines[2].replace("<EmPtY>", "");
                subject = headerlines[3].replace("<EmPtY>", "");
                body = headerlines[4].replace("<EmPtY>", "");
                return true;
            }
            return false;
        }
    }

    /**
     * Joins date, from, to, cc, subject and body with newlines. For text/html in any letter case
     * it uses <br> inside a wrapping div and HTML-escapes every field except date. An empty cc
     * adds no line at all, which is why parseHeader sees five lines instead of six. A null
     * mimetype returns an empty string. Example: plain text with cc "" gives "D\nF\nT\nS\nB".
     */
    public static String buildHeader(String mimetype, String date, String from,
        String to, String cc, String subject, String body ) {
        if (mimetype == null) {
            return "";
        }
        String SEPARATOR = "\n";
        StringBuilder header = new StringBuilder();
        if(mimetype.equalsIgnoreCase( "text/html" )) {
            SEPARATOR = "<br>";
            from = TextUtils.htmlEncode(from);
            to = TextUtils.htmlEncode(to);
            cc = TextUtils.htmlEncode(cc);
            subject = TextUtils.htmlEncode(subject);
            body = TextUtils.htmlEncode(body);
            header.append("<div id=\"htc_header\">");
        }


        header.append(date).append(SEPARATOR)
              .append(from+SEPARATOR)
              .append(to+SEPARATOR)
              .append("".equals(cc) ? "" : (cc+SEPARATOR))
              .append(subject+SEPARATOR)
              .append( body );
        if(mimetype.equalsIgnoreCase( "text/html" )) {
            header.append("</div>");
        }
        return header.toString();
    }

    /**
     * Divides a ListItemUtil dimension by fontSize and keeps the result for the life of the
     * process; later fontSize values are ignored while the cache is non-negative. Example: 24 / 16
     * gives 1.5 on the first call, and a later call with 20 still returns 1.5.
     */
    public static float getHeightRatio(Context context, float fontSize) {
        if (cachedHeightRatio < 0) {
            // Uses the same getMarginL source as getMarginRatio, but each keeps its own cache, so
            // the two differ if they are first called with different font sizes.
            cachedHeightRatio = ListItemUtil.getMarginL(context) / fontSize;
        }
        return cachedHeightRatio;
    }

    /**
     * Same lazy pattern over the getSpacing2 dimension.
     */
    public static float getWidthRatio(Context context, float fontSize) {
        if (cachedWidthRatio < 0) {
            cachedWidthRatio = ListItemUtil.getSpacing2(context) / fontSize;
        }
        return cachedWidthRatio;
    }

    public static float getMarginRatio(Context context, float fontSize) {
        if (cachedMarginRatio < 0) {
            cachedMarginRatio = ListItemUtil.getMarginL(context) / fontSize;
        }
        return cachedMarginRatio;
    }

    /**
     * Same lazy pattern over the getMarginM2 dimension.
     */
    public static float getPaddingRatio(Context context, float fontSize) {
        if (cachedPaddingRatio < 0) {
            cachedPaddingRatio = ListItemUtil.getMarginM2(context) / fontSize;
        }
        return cachedPaddingRatio;
    }

    /**
     * getDimensionPixelSize rounds to whole pixels; the value is read once, so a later
     * configuration change that alters the dimension isn't picked up.
     */
    public static int getBodyTextHeight(Context context) {
        if (bodyTextHeightCache < 0) {
            bodyTextHeightCache = context.getResources()
                                      .getDimensionPixelSize(R.dimen.compose_body_text_height);
        }
        return bodyTextHeightCache;
    }

    public static interface ComposeTextHolder {
        public void setText(String text);
        public String getText2();
        public void setEnabled(boolean enabled);
        public LinearLayout getContainer();
    }

    public static interface ComposeCallback {
        public void onComplete();
    }

    public static int MODE_SEND = 2;
    public static int MODE_DRAFT = 1;
    public static int MODE_UNSET = -1;

    /**
     * Public mutable switches any class can flip; they start with body stripping off and header
     * display and auto-save on.
     */
    public static boolean sStripBodyFlag = false;
    public static boolean sShowHeader = true;
    public static boolean sAutoSave = true;

    /**
     * The first non-negative result is portrait width minus status bar height minus sizeOnOption
     * minus twice the medium margin, and it is cached; after that, sizeOnOption only reaches the
     * debug log. Example: 1080 − 72 − 200 − 2×16 = 776.
     */
    public static int getInsertImageHeight(Context context,int sizeOnOption) {
        if (mDebug) {
            Logger.debug("ComposeUtil", "getComposeInsertImageHeight> " + sizeOnOption);
        }
        if (cachedInsertImageHeight < 0) {
            cachedInsertImageHeight = ListItemUtil.getPortraitWidth(context)
                                                 - ListItemUtil.getStatusBarHeight(context)
                                                 - sizeOnOption - ListItemUtil.getMarginM(context) * 2;
        }
        return cachedInsertImageHeight;
    }

    /**
     * Content width less one medium margin on each side, cached after the first non-negative
     * result. Example: 1000 − 2×24 = 952.
     */
    public static int getBodyWidth(Context context) {
        if (cachedBodyWidth < 0) {
            cachedBodyWidth = ListItemUtil.getContentWidth(context)
                                - ListItemUtil.getMarginM(context) * 2;
        }
        return cachedBodyWidth;
    }

    /**
     * An intent that views the file, for an app that takes its type; null when no app does or the
     * type is not known.
     */
    public static Intent getOpenIntent(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        // Strings that already carry a content: or file: scheme are parsed as URIs; anything else
        // is wrapped as a filesystem path, so "/sdcard/a.pdf" becomes a file URI.
        Uri uri = path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path)
                : Uri.fromFile(new File(path));
        // Only content URIs ask the resolver for a type; file URIs and failed lookups fall back to
        // MailUtils.getMimeType on the raw path string.
        String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            type = MailUtils.getMimeType(path, null);
        }
        if (type == null) {
            return null;
        }
        // The read grant lets the receiving app open a content URI it couldn't otherwise access.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Returning null when no activity matches lets callers avoid a startActivity that would
        // throw ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /** The activity that opens the file, or null when none does. */
    public static ComponentName resolveUri(Context context, String path) {
        // getOpenIntent has already confirmed a match, so a non-null intent here resolves to the
        // same kind of component.
        Intent intent = getOpenIntent(context, path);
        return intent != null ? intent.resolveActivity(context.getPackageManager()) : null;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Creates a DrmManagerClient on every call and reads the DeliveryType metadata for the given
     * string; the result is true only when that equals ForwardLock, ignoring case. A null context
     * or uri, missing metadata, or a non-string value (its cast throws and is caught below) gives
     * false.
     */
    public static boolean isForwardLocked(final Context context, String uri) {
        boolean isForwardLocked = false;
        if(context != null && uri != null) {
            DrmManagerClient drmClient = new DrmManagerClient(context);
            ContentValues values = drmClient.getMetadata(uri);
            if (values == null) {
                if(mDebug) {
                    Logger.debug("ComposeUtil", "isForwadLock> getMetadata is null");
                }
            } else {
                try {
                    String type = (String) values.get("DeliveryType");
                    isForwardLocked = "ForwardLock".equalsIgnoreCase(type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isForwardLocked;
    }

    /**
     * Returns the original mime type of a DRM-protected file.
     * @param context
     * @param path
     * @return the original mime type before protection, or null if unknown
     */
    public static String getDrmOriginalMimetype(Context context, String path) {
        String ret = null;
        if(context != null && path != null) {
            DrmManagerClient drmClient = new DrmManagerClient(context);

            if(drmClient != null) {
                if(DebugFlags.verboseLog)
                    Logger.debug("ComposeUtil", "path:"+path);
                // Asks whether an installed DRM plug-in handles the path, passing no mime type;
                // unhandled files return null.
                if (!drmClient.canHandle(path, null)) {
                    if(DebugFlags.debugLog)
                        Logger.debug("ComposeUtil", "getDrmOrgMimetype can not handle");
                } else {
                    ret = drmClient.getOriginalMimeType(path);
                    if (ret != null) {
                        // An empty string from the framework is normalized to null, so callers
                        // test a single value.
                        if("".equals(ret))
                            ret = null;
                    }
                }
            }
        } else {
            if(DebugFlags.verboseLog)
                Logger.debug("ComposeUtil", "getDrmOrgMimetype>"+context+", "+path);
        }
        return ret;
    }

    /**
     * Converts &nbsp; entities, no-break spaces and line feeds into plain spaces. Null input
     * returns an empty string.
     */
    public static String normalizeWhitespace(String body) {
        if (body == null) {
            return "";
        }
        // Example: "a&nbsp;b\nc" becomes "a b c"; carriage returns are left as they are.
        return body.replace("&nbsp;", " ")
                   .replace("\u00A0", " ")
                   .replace("\n", " ");
    }

    /**
     * Appends wall-clock milliseconds after '>', so successive entries under the ComposePref tag
     * can be compared for elapsed time.
     */
    public static void logWithTimestamp(String msg) {
        if (DebugFlags.debugLog) Logger.debug("ComposePref", msg + ">" + System.currentTimeMillis());
    }
}
