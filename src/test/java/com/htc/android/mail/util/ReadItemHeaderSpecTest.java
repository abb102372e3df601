/*
 * Builds a read-screen header from one message, gives it a secondary text, measures it at a fixed
 * width with free height and lays it out. It then draws the header on a canvas that keeps only the
 * strings whose position falls inside the laid-out box. The test passes when both the sender's
 * display name and the secondary text are among them.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.htc.android.mail.widget.ReadItemHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The read screen's item header draws sender and subject where the measured header layout puts
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadItemHeaderSpecTest {

    @Test
    public void itemHeaderDrawsSenderAndSubjectInsideTheRow() {
        ReadItemHeader header = new ReadItemHeader(RuntimeEnvironment.getApplication());
        ReadScreenUtil.MessageData item = new ReadScreenUtil.MessageData();
        // The recipient data starts from one address and four nulls, then its name and address
        // fields are set directly, so the header has "Alice" to show as the sender.
        item.recipientData = new ReadScreenUtil.ReadScreenRecipientData("b@example.com", null, null, null, null);
        item.recipientData.displayName = "Alice";
        item.recipientData.emailAddress = "alice@example.com";
        item.internalDate = 1700000000000L;
        header.bind(item, false);
        header.setSecondaryText("Lunch");

        int width = 720;
        // An exact width with an unspecified height lets the header pick its own height, which
        // then sizes both the bitmap and the accepted y range below.
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        final List<String> drawn = new ArrayList<String>();
        final int height = header.getMeasuredHeight();
        // Math.max(1, height) keeps Bitmap.createBitmap from getting a zero height, which it
        // rejects, should the header measure to nothing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Text drawn left of, right of, above or below the row is dropped. y is a
                // baseline, so it may equal the height.
                if (x >= 0 && x < width && y >= 0 && y <= height) {
                    drawn.add(text);
                }
            }
        };
        header.draw(canvas);

        assertTrue(drawn.toString(), drawn.contains("Alice"));
        assertTrue(drawn.toString(), drawn.contains("Lunch"));
    }
}
