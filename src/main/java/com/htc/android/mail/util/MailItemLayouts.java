package com.htc.android.mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.htc.android.mail.R;

/**
 * Positions of the parts of a mail list row (MailListItem), from left to right: check box (with
 * the reply/forward icon below it), the text column (first row: title and state icons; second
 * row: sender or subject with the date at the right; third row: preview), then the unread count
 * and the expand button of a conversation.
 */
public class MailItemLayouts {

    /**
     * Pixel positions within the row; tops are before the row's top padding, which MailListItem
     * adds for its preview line count. MailListItem sets importanceIconTop itself.
     */
    public static class LayoutSpec {
        public int checkBoxLeft;
        public int checkBoxWidth;
        public int checkBoxHeight;
        public int importanceIconLeft;
        public int importanceIconTop;

        public int titleLeft;
        public int titleTop;
        public int titleHeight;
        public int titleTextTop;
        public int titleTextBottom;
        public int firstRowHeight;
        public int firstRowGap;

        public int iconsStart;
        public int iconTop;
        public int iconWidth;
        public int iconHeight;

        public int secondLineLeft;
        public int secondLineTop;
        public int secondLineWidth;
        public int secondLineHeight;
        public int secondLineAscent;
        public int secondLineTextTop;
        public int secondLineTextBottom;
        public int dateRight;

        public int thirdLineTop;
        public int thirdLineHeight;
        public int thirdLineTextTop;
        public int thirdLineTextBottom;

        public int countLeft;
        public int countRight;
        public int countTop;
        public int countHeight;
        public int countTextTop;
        public int countTextBottom;

        public int expandButtonLeft;
        public int expandButtonTop;
        public int expandButtonWidth;
        public int expandButtonHeight;
    }

    /**
     * Lays out a row of the given height and width. Rows of a conversation (viewMode with
     * ListItemUtil.BitFlags.isGroupItem) keep the right end for the unread count and the expand
     * button; other rows give it to the text.
     */
    public static LayoutSpec getLayoutSpec(Context context, int rowHeight, int viewWidth, int screenMode, int viewMode) {
        LayoutSpec spec = new LayoutSpec();
        int marginM = ListItemUtil.getMarginM(context);
        int marginS = ListItemUtil.getMarginS(context);
        int buttonSize = context.getResources().getDimensionPixelSize(R.dimen.list_icon_size);

        spec.checkBoxLeft = marginM;
        spec.checkBoxWidth = buttonSize;
        spec.checkBoxHeight = buttonSize;
        Bitmap reply = ListItemUtil.getReplyIndicator(context);
        // Centres the reply indicator under the check box. Example: a box of 48 and an icon of 24
        // give left + 12. With no bitmap it lands on the box's centre.
        spec.importanceIconLeft = spec.checkBoxLeft + (spec.checkBoxWidth - (reply != null ? reply.getWidth() : 0)) / 2;

        spec.expandButtonWidth = buttonSize;
        spec.expandButtonHeight = buttonSize;
        // Computed for every row, but only group rows keep the text clear of it.
        spec.expandButtonLeft = viewWidth - marginM - spec.expandButtonWidth;
        // Centred vertically; an odd leftover pixel rounds down, toward the top.
        spec.expandButtonTop = (rowHeight - spec.expandButtonHeight) / 2;

        Paint.FontMetricsInt count = ListItemUtil.getNotificationInfoPaint(context).getFontMetricsInt();
        // FontMetricsInt.top is negative (above the baseline), so bottom - top is the full text
        // height.
        spec.countTextTop = count.top;
        spec.countTextBottom = count.bottom;
        spec.countHeight = count.bottom - count.top;
        spec.countRight = spec.expandButtonLeft - marginS;
        // The width of "(999)", rounded up, fixes the count column's width whatever number is
        // shown.
        spec.countLeft = spec.countRight - (int) Math.ceil(ListItemUtil.getNotificationInfoPaint(context).measureText("(999)"));
        spec.countTop = (rowHeight - spec.countHeight) / 2;

        int textLeft = spec.checkBoxLeft + spec.checkBoxWidth + marginM;
        // Rows that are not groups let the text run to the right margin, over the unused count and
        // button area.
        int textRight = ListItemUtil.BitFlags.isGroupItem(viewMode) ? spec.countLeft - marginS : viewWidth - marginM;

        Paint.FontMetricsInt title = ListItemUtil.getListPrimaryBoldPaint(context).getFontMetricsInt();
        spec.titleLeft = textLeft;
        spec.titleTop = 0;
        spec.titleTextTop = title.top;
        spec.titleTextBottom = title.bottom;
        spec.titleHeight = title.bottom - title.top;
        // titleTop is 0, so the first row is exactly the height of the title text.
        spec.firstRowHeight = spec.titleTop + spec.titleHeight;
        spec.firstRowGap = ListItemUtil.getMarginXs(context);

        Bitmap flag = ListItemUtil.getFlagRest(context);
        spec.iconWidth = flag != null ? flag.getWidth() : 0;
        spec.iconHeight = flag != null ? flag.getHeight() : 0;
        // Room for one icon width at the right end of the text. Without a flag bitmap, icons start
        // at textRight.
        spec.iconsStart = textRight - spec.iconWidth;
        spec.iconTop = spec.titleTop + (spec.titleHeight - spec.iconHeight) / 2;

        Paint.FontMetricsInt second = ListItemUtil.getMail02Paint(context).getFontMetricsInt();
        spec.secondLineLeft = textLeft;
        // Before the row's top padding, like every top here (see LayoutSpec).
        spec.secondLineTop = spec.firstRowHeight + spec.firstRowGap;
        spec.secondLineWidth = textRight - textLeft;
        spec.secondLineAscent = second.ascent;
        spec.secondLineTextTop = second.top;
        spec.secondLineTextBottom = second.bottom;
        spec.secondLineHeight = second.bottom - second.top;
        spec.dateRight = textRight;

        Paint.FontMetricsInt third = ListItemUtil.getMail08Paint(context).getFontMetricsInt();
        // The third line follows the second with no gap.
        spec.thirdLineTop = spec.secondLineTop + spec.secondLineHeight;
        spec.thirdLineTextTop = third.top;
        spec.thirdLineTextBottom = third.bottom;
        spec.thirdLineHeight = third.bottom - third.top;
        return spec;
    }
}
