/*
 * Callers first set the page values through the setters and build. They then add each mail with
 * appendItem, composing its html from the static block helpers. toHtml writes the stored values as
 * global script variables ahead of SCRIPT, so every setter and build call must come before toHtml
 * to reach the page. The caller loads the returned string itself. The two body-style helpers
 * reduce a mail's body tag to one inline style string. Several methods are aliases that forward to
 * another one with the same arguments.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.text.TextUtils;

import com.htc.android.mail.util.ReadScreenUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the page of the thread web view: one div per mail, holding a block for each native view
 * laid over it (header, recipient bar, bars and buttons) and the content block the mail's text
 * goes into, then a spacer so the last mail can scroll to the top. The page's script is the other
 * half of MailThreadWebView's JSInterface: it pulls the text, sizes the blocks and reports where
 * the content lies, so the native views can follow the page.
 */
public class ContentBuilder {

    /** Told when a view laid over the page shows, hides or changes its height. */
    public interface ReadOverlayListener {
        /**
         * This is the one method an implementer must supply; onVisibilityChanged forwards its
         * three arguments here unchanged.
         */
        void onVisibilityChange(String elementId, int visibility, int height);

        default void onVisibilityChanged(String elementId, int visibility, int height) {
            onVisibilityChange(elementId, visibility, height);
        }
    }

    /**
     * Holds the mail divs in append order; toHtml writes them between the header script and the
     * spacer. Nothing in this class clears it, so appendItem calls add up across toHtml calls.
     */
    private final StringBuilder items = new StringBuilder();
    /**
     * Written into the page twice: as the script variable firstPass, and quoted as 'true' or
     * 'false' as the argument to JSInterface.onHeaderScriptStart.
     */
    private boolean firstPass;
    /**
     * The page scrolls here in windowOnLoadOperations, unless build was called with restoreRotate;
     * in that case restoreScrollTop is written instead.
     */
    private int scrollTop;
    private int viewportHeight;
    /**
     * Written as given after width= in the viewport meta tag, so either device-width or a pixel
     * number fits. setViewPortFixedScale in the script later replaces the whole content.
     */
    private String viewportWidth = "device-width";
    private int headerHeight;
    /**
     * Stays -1 until build gets a mail. The script finds the mail as the element messageId plus
     * this value, so with -1 no content is filled and measurePositions reports no mail.
     */
    private long expandedId = -1;
    private float spacerHeight;
    private boolean restoreRotate;
    private int restoreScrollTop;

    /** A block of the height (in page pixels) that a native view of viewHeight pixels covers. */
    public static String buildItemDiv(String name, float viewHeight, float height, String display) {
        // display is written twice: data-display keeps it so that setMailExpandCollapse can
        // restore it after collapsing to none. Example: ("messageActionBar", 120.7, 45.678,
        // "block") gives data-view-height="120", because the cast truncates, and height:45.68px.
        return String.format(Locale.US, "<div class=\"%s\" data-display=\"%s\" data-view-height=\"%d\" style=\"height:%.2fpx;display:%s\"></div>",
                name, display, (int) viewHeight, height, display);
    }

    public static String buildBlock(String name, int viewHeight, float height, String display) {
        return buildItemDiv(name, viewHeight, height, display);
    }

    /** The block the mail's text is put into; holds a placeholder until the text comes. */
    public static String buildContentBlock(Context context, String display, String placeholder, float scale) {
        // Copies display into data-display like buildItemDiv, so expanding restores it. The
        // placeholder stays until the script's updateMessageContent puts in a non-empty result
        // from getMessageContent; a null placeholder gives an empty block.
        return "<div class=\"messageContent\" data-display=\"" + display + "\" style=\"display:" + display + "\">"
                + (placeholder == null ? "" : placeholder) + "</div>";
    }

    public static String buildPlaceholder(float height) {
        return String.format(Locale.US, "<div id=\"blankDiv\" style=\"height:%.2fpx\"></div>", Math.max(0f, height));
    }

    public static String buildLoadingText(float height, String text) {
        // The text is HTML-escaped, so a label containing < or & shows literally, and null gives
        // an empty label. Negative heights are written as 0, e.g. -3 gives height:0.00px.
        return String.format(Locale.US, "<div id=\"loadingText\" style=\"height:%.2fpx;text-align:center;color:gray;padding-top:16px\">%s</div>",
                Math.max(0f, height), text == null ? "" : TextUtils.htmlEncode(text));
    }

    /**
     * Group 1 is everything between <body and the first >. Only the first body tag found is read,
     * in any letter case.
     */
    private static final Pattern BODY_TAG = Pattern.compile("<body([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds a double-quoted value and group 3 a single-quoted one; on a match only one of
     * them is non-null.
     */
    private static final Pattern STYLE_ATTR = Pattern.compile("style\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    /**
     * Quotes are optional, and the value ends at the first character that is not #, a letter, a
     * digit or an underscore. For example, bgcolor="#ffcc00" gives #ffcc00 and bgcolor=red gives
     * red.
     */
    private static final Pattern BGCOLOR_ATTR = Pattern.compile("bgcolor\\s*=\\s*[\"']?([#\\w]+)", Pattern.CASE_INSENSITIVE);

    /** The style of the body tag of a mail's HTML (its style and bgcolor), or "". */
    public static String extractStyle(String html) {
        if (html == null) {
            return "";
        }
        Matcher body = BODY_TAG.matcher(html);
        if (!body.find()) {
            return "";
        }
        // bgcolor goes first and the style attribute after it, so a background-color inside style
        // wins in CSS. Example: <body bgcolor=#fff style='color:red'> gives
        // background-color:#fff;color:red.
        String attrs = body.group(1);
        StringBuilder style = new StringBuilder();
        Matcher bg = BGCOLOR_ATTR.matcher(attrs);
        if (bg.find()) {
            style.append("background-color:").append(bg.group(1)).append(';');
        }
        Matcher st = STYLE_ATTR.matcher(attrs);
        if (st.find()) {
            style.append(st.group(2) != null ? st.group(2) : st.group(3));
        }
        // Single quotes become double quotes, e.g. font-family:'Arial' turns into
        // font-family:"Arial".
        return style.toString().replace("'", "\"");
    }

    /** The body style handed to the page: the style of the new content, else the style kept. */
    public static String mergeContent(String cachedStyle, String html) {
        // The new HTML's style wins whenever it is non-empty. The kept style is returned only when
        // extractStyle yields "" (no body tag, or neither attribute), and a null kept style gives
        // "".
        String style = extractStyle(html);
        if (!TextUtils.isEmpty(style)) {
            return style;
        }
        return cachedStyle == null ? "" : cachedStyle;
    }

    public static String mergeCache(String cachedStyle, String html) {
        return mergeContent(cachedStyle, html);
    }

    public void setFirstPass(boolean firstPass) {
        this.firstPass = firstPass;
    }

    /** Where the page scrolls to once loaded, in page pixels. */
    public void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
    }

    public void setItemHeight(int scrollTop) {
        setScrollTop(scrollTop);
    }

    public void setViewportHeight(int viewportHeight) {
        this.viewportHeight = viewportHeight;
    }

    public void setViewportWidth(String viewportWidth) {
        this.viewportWidth = viewportWidth;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    /**
     * The expanded mail and the spacer below the last mail; while a rotation is restored the page
     * goes back to restoreScrollTop instead of the scroll top.
     */
    public void build(Context context, ReadScreenUtil.MessageData expanded, float spacerHeight, boolean restoreRotate,
            int restoreScrollTop) {
        // Values are only stored; nothing is rendered until toHtml, so build may come before or
        // after appendItem but must precede toHtml. Only the mail's id is kept, or -1 for a null
        // mail.
        this.expandedId = expanded == null ? -1 : expanded.messageId;
        this.spacerHeight = spacerHeight;
        this.restoreRotate = restoreRotate;
        this.restoreScrollTop = restoreScrollTop;
    }

    public void prepareSpacer(Context context, ReadScreenUtil.MessageData expanded, float spacerHeight,
            boolean restoreRotate, int restoreScrollTop) {
        build(context, expanded, spacerHeight, restoreRotate, restoreScrollTop);
    }

    /** Adds the div of one mail, made of the blocks in html. */
    public void appendItem(long messageId, boolean expanded, String html) {
        // The id is messageId followed by the number, e.g. messageId42, which is the form the
        // script's mailItem looks up; data-expanded holds true or false. html goes in unescaped,
        // so it must already be block markup.
        items.append("<div class=\"mailItem\" id=\"messageId").append(messageId).append("\" data-expanded=\"")
                .append(expanded).append("\">").append(html).append("</div>\n");
    }

    public void addItemBody(long messageId, boolean expanded, String html) {
        appendItem(messageId, expanded, html);
    }

    public String toHtml() {
        // The capacity is the items and the script plus 1024 for the fixed head and tail; the
        // builder grows if that is too short.
        StringBuilder sb = new StringBuilder(items.length() + SCRIPT.length() + 1024);
        // The variables precede SCRIPT in one script element, so its functions see them as
        // globals. onHeaderScriptStart runs while the body is parsed, before any mail div, and
        // window.onload runs only after the whole body. The spacer must stay the body's last
        // element: measurePositions takes its top as the end of the content, and
        // reduceSpacerHeight sizes it against the element just before it.
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=").append(viewportWidth).append(", user-scalable=yes\">")
                .append("<style>body{margin:0;padding:0;word-wrap:break-word;-webkit-text-size-adjust:none}")
                .append(".mailItem{margin:0;padding:0}.messageContent{padding:0 8px;overflow:hidden}</style>")
                .append("<script>var expandedId=").append(expandedId)
                .append(";var scrollTop=").append(restoreRotate ? restoreScrollTop : scrollTop)
                .append(";var firstPass=").append(firstPass)
                .append(";var headerHeight=").append(headerHeight)
                .append(";var viewportHeight=").append(viewportHeight)
                .append(";").append(SCRIPT).append("</script></head><body>")
                .append("<script>JSInterface.onHeaderScriptStart('").append(firstPass).append("');</script>\n")
                .append(items)
                .append(String.format(Locale.US, "<div id=\"spacer\" style=\"height:%.2fpx\"></div>", Math.max(0f, spacerHeight)))
                .append("</body></html>");
        return sb.toString();
    }

    /** The page's script (see the class comment). */
    private static final String SCRIPT =
            "function mailItem(id){return document.getElementById('messageId'+id);}"
            + "function contentOf(id){var e=mailItem(id);return e?e.querySelector('.messageContent'):null;}"
            + "function pageTop(e){return Math.round(e.getBoundingClientRect().top+window.scrollY);}"
            + "function updateMessageContent(){var c=contentOf(expandedId);if(c){"
            + "var html=JSInterface.getMessageContent(''+expandedId);if(html){c.innerHTML=html;}"
            + "var st=JSInterface.getBodyTagStyle(''+expandedId);c.setAttribute('style',(st||'')+';display:block');}"
            + "JSInterface.updateMessageContentComplete();JSInterface.checkNeedLinkfy();}"
            + "function measurePositions(){var ids=[],tops=['0'],bottoms=[];var c=contentOf(expandedId);"
            + "var end=pageTop(document.getElementById('spacer'));"
            + "if(c){ids.push('messageId'+expandedId);var t=pageTop(c);bottoms.push(''+t);tops.push(''+(t+c.offsetHeight));}"
            + "bottoms.push(''+end);"
            + "JSInterface.onMeasurePositionComplete(ids,tops,bottoms,'false',''+Math.round(window.scrollY));}"
            + "function blocksOf(e,name){return e?e.getElementsByClassName(name):[];}"
            + "function insertOverlayViewDivHeight(json){var list=JSON.parse(json);var e=mailItem(expandedId);"
            + "for(var i=0;i<list.length;i++){var h=list[i].height+'px';"
            + "if(list[i]['class']){var b=blocksOf(e,list[i]['class']);for(var j=0;j<b.length;j++){b[j].style.height=h;}}"
            + "else if(list[i].id){var d=document.getElementById(list[i].id);if(d){d.style.height=h;}}}"
            + "measurePositions();}"
            + "function onOverlayVisibilityChange(id,name,display,height,html){var e=mailItem(id);if(!e){return;}"
            + "var b=blocksOf(e,name);if(b.length==0){var t=document.createElement('div');t.innerHTML=html;var n=t.firstChild;"
            + "var c=e.querySelector('.messageContent');"
            + "if(c&&name!='messageActionBar'&&name!='getRemainingButton'){e.insertBefore(n,c);}else{e.appendChild(n);}}"
            + "else{for(var j=0;j<b.length;j++){b[j].style.height=height+'px';b[j].style.display=display;b[j].setAttribute('data-display',display);}}"
            + "measurePositions();}"
            + "function setMailExpandCollapse(id,expand){var e=mailItem(id);if(!e){return;}"
            + "for(var c=e.firstElementChild;c;c=c.nextElementSibling){if(c.className=='readItemHeader'){continue;}"
            + "c.style.display=expand?(c.getAttribute('data-display')||'block'):'none';}"
            + "if(expand){expandedId=id;}measurePositions();}"
            + "function reduceSpacerHeight(){var s=document.getElementById('spacer');var last=s.previousElementSibling;"
            + "var need=Math.max(0,window.innerHeight-(last?last.offsetHeight:0));if(s.offsetHeight>need){s.style.height=need+'px';}}"
            + "function textReflow(w,scale){var c=contentOf(expandedId);if(c){c.style.maxWidth=Math.max(0,w/scale-16)+'px';}measurePositions();}"
            + "function textReflowKeepPosition(newScale,oldScale,h,w){var y=window.scrollY*newScale/oldScale;textReflow(w,newScale);window.scrollTo(window.scrollX,y);}"
            + "function checkWindowInnerWidth(newScale,beginScale,h,w){return newScale!=beginScale;}"
            + "function getDoubleTapAnchorNode(){}"
            + "function setWindowInnerWidth(){}"
            + "function setViewPortFixedScale(scale){var m=document.querySelector('meta[name=viewport]');"
            + "if(m){m.setAttribute('content','width=device-width, initial-scale='+scale+', user-scalable=yes');}}"
            + "function checkBodyTagBackground(id){var c=contentOf(id);if(c&&!c.style.backgroundColor){c.style.backgroundColor='white';}}"
            + "function windowOnLoadOperations(){updateMessageContent();window.scrollTo(0,scrollTop);"
            + "JSInterface.checkCanDoubleTapZoom(''+Math.round(window.scrollX),''+document.body.scrollWidth);}"
            + "window.onload=function(){JSInterface.windowOnLoad(document.baseURI);JSInterface.beforeParsingBodyText();"
            + "JSInterface.updateWindowOnload();};";
}
