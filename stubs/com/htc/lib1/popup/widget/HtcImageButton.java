// Stand-in for the device maker's image button (com.htc.lib1.popup.widget.HtcImageButton): an ImageButton whose icon
// can be lit in the highlight colour and whose presses can be reported. While its icon is one of the app's own
// drawables, which stand in for missing art, it shows its word (the content description) under the icon.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class HtcImageButton extends ImageButton {

    private PressStateHelper pressHelper;
    /** Whether the icon is a placeholder: one of the app's own drawables (package id 0x7f). */
    private boolean placeholder;
    /** The room kept under the icon for the word, as bottom padding. */
    private int wordSpace;
    private TextPaint wordPaint;
    private ColorStateList wordColors;

    public HtcImageButton(Context context) {
        this(context, null);
    }

    public HtcImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        wordColors = a.getColorStateList(0);
        a.recycle();
        if (wordColors == null) wordColors = ColorStateList.valueOf(Color.DKGRAY);
        // An icon taller than the room left above the word is scaled down rather than cut.
        if (getScaleType() == ScaleType.CENTER) setScaleType(ScaleType.CENTER_INSIDE);
        placeholder = attrs != null
                && (attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0) >>> 24) == 0x7f;
        updateWord();
    }

    public void setIconResource(int resId) {
        setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        placeholder = (resId >>> 24) == 0x7f;
        updateWord();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        placeholder = false;
        updateWord();
    }

    @Override
    public void setContentDescription(CharSequence description) {
        super.setContentDescription(description);
        updateWord();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom + wordSpace);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom + wordSpace);
    }

    /** Keeps room for the word under the icon while a placeholder with a word shows. */
    private void updateWord() {
        if (wordPaint == null) return; // still in ImageButton's constructor
        boolean shown = placeholder && !TextUtils.isEmpty(getContentDescription());
        int space = shown ? (int) Math.ceil(wordPaint.getFontSpacing()) : 0;
        if (space != wordSpace) {
            int bottom = getPaddingBottom() - wordSpace;
            wordSpace = space;
            super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom + wordSpace);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (wordSpace > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = (int) Math.ceil(wordPaint.measureText(getContentDescription().toString())) + getPaddingLeft()
                    + getPaddingRight();
            if (width > getMeasuredWidth()) setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (wordSpace == 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A word wider than the button is set narrower, down to three quarters, then cut short.
        float scale = Math.min(1f, width / wordPaint.measureText(getContentDescription().toString()));
        wordPaint.setTextScaleX(Math.max(0.75f, scale));
        CharSequence word = TextUtils.ellipsize(getContentDescription(), wordPaint, width, TextUtils.TruncateAt.END);
        wordPaint.setColor(wordColors.getColorForState(getDrawableState(), wordColors.getDefaultColor()));
        float baseline = getHeight() - getPaddingBottom() - wordPaint.ascent();
        canvas.drawText(word, 0, word.length(), getPaddingLeft() + width / 2f, baseline, wordPaint);
        wordPaint.setTextScaleX(1f);
    }

    /** Tints the icon in the theme's accent colour while on. */
    public void setColorOn(boolean on) {
        if (on) {
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
            setColorFilter(value.data);
        } else {
            clearColorFilter();
        }
    }

    public void setOnPressAnimationListener(PressStateHelper.OnPressListener listener) {
        if (pressHelper == null) pressHelper = new PressStateHelper(this);
        pressHelper.setOnPressListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressHelper != null) pressHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
