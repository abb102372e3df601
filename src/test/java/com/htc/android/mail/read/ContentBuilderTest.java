/*
 * Drives ContentBuilder in a fixed order: scroll and viewport settings, then build() with the
 * expanded mail, spacer height and rotation state, then one appendItem per mail, and finally
 * toHtml(). The static style helpers extractStyle and mergeContent are checked separately on their
 * own inputs.
 */
package com.htc.android.mail.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.android.mail.util.ReadScreenUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page of the thread web view and the body style handed to its script.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentBuilderTest {

    @Test
    public void thePageHoldsEachMailsBlocksThenTheSpacerAndTheScriptState() {
        ContentBuilder builder = new ContentBuilder();
        ReadScreenUtil.MessageData expanded = new ReadScreenUtil.MessageData();
        expanded.messageId = 42;
        builder.setScrollTop(120);
        builder.setViewportWidth("640");
        // With rotation false the scroll position set above stays in the script, and the 300f
        // spacer height is printed with two decimals as 300.00px.
        builder.build(RuntimeEnvironment.getApplication(), expanded, 300f, false, 0);
        builder.appendItem(42, true, ContentBuilder.buildItemDiv("readItemHeader", 96, 48f, "block"));
        builder.appendItem(7, false, ContentBuilder.buildItemDiv("readItemHeader", 96, 48f, "block"));

        String html = builder.toHtml();

        assertTrue(html.contains("var expandedId=42;var scrollTop=120;"));
        assertTrue(html.contains("content=\"width=640"));
        // Mail blocks appear in append order, and all of them come before the spacer.
        assertTrue(html.indexOf("id=\"messageId42\"") < html.indexOf("id=\"messageId7\""));
        assertTrue(html.indexOf("id=\"messageId7\"") < html.indexOf("id=\"spacer\" style=\"height:300.00px\""));
        assertTrue(html.contains("class=\"readItemHeader\" data-display=\"block\" data-view-height=\"96\" style=\"height:48.00px;display:block\""));
    }

    @Test
    public void aRotationGoesBackToWhereThePageWas() {
        ContentBuilder builder = new ContentBuilder();
        builder.setScrollTop(120);
        // With rotation true, the last argument, 75, replaces the scrollTop of 120 set earlier,
        // and a null expanded mail gives expandedId -1.
        builder.build(RuntimeEnvironment.getApplication(), null, 0f, true, 75);
        assertTrue(builder.toHtml().contains("var expandedId=-1;var scrollTop=75;"));
    }

    @Test
    public void theBodyStyleComesFromTheBodyTagElseTheOneKept() {
        // The body tag is found whatever its case; its bgcolor attribute comes out as
        // background-color ahead of the style attribute's text, joined by a semicolon.
        assertEquals("background-color:#fff;color:red", ContentBuilder.extractStyle("<html><BODY bgcolor='#fff' style=\"color:red\">x</body>"));
        assertEquals("", ContentBuilder.extractStyle("<p>no body tag</p>"));
        assertEquals("color:blue", ContentBuilder.mergeContent("color:blue", "<p>part</p>"));
        // A body tag in the new content wins over the kept style; without one the kept style is
        // returned, and with both null the result is empty.
        assertEquals("margin:0", ContentBuilder.mergeContent("color:blue", "<body style='margin:0'>"));
        assertEquals("", ContentBuilder.mergeContent(null, null));
    }
}
