/*
 * A footer bar button built on TextView that draws an optional drawable centered above its text.
 * The drawable and the text block are stacked and centered together vertically. onMeasure records
 * the height offered by the parent in viewHeight, re-picks the text appearance, measures, then
 * sets a top padding that pushes the text below the drawable. onDraw reuses viewHeight and the
 * drawable size to place the image in the same stack. The text appearance depends on three things:
 * the display mode (auto, compact or regular), the background mode, and whether an image is set.
 * Setting or clearing the image therefore re-runs that choice.
 */
package com.htc.lib1.popup.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

import com.htc.lib1.cc.CcResources;
import com.htc.lib1.cc.util.CcEventHub;
import com.htc.lib1.cc.util.ScreenUtils;
import com.htc.lib1.cc.util.theme.ThemeUtils;

/**
 * Footer bar button that draws an optional image centered above its text.
 * <h3>Attributes</h3>
 * <pre>
 * &lt;com.htc.lib1.popup.widget.HtcFooterButton
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * android:text="<b>String</b>"
 * &nbsp;
 * &lt!-- <b>Optional Setting</b> --&gt
 * android:src="@drawable/<b><i>drawableID</i></b>"
 * android:listSelector="@drawable/<b><i>drawableID</i></b>"
 * android:backgroundMode="<b>enum</b>"
 * android:singleLine="<b>boolean</b>"
 * android:footer_display_mode="<b>enum</b>"
 * android:textAppearanceLarge="<b>Appearance with image, regular mode</b>"
 * android:textAppearanceLargeInverse="<b>Appearance without image, regular mode</b>"
 * android:textAppearanceSmall="<b>Appearance with image, compact mode</b>"
 * android:textAppearanceSmallInverse="<b>Appearance without image, compact mode</b>"
 * android:paddingLeft="16dp"
 * android:paddingRight="16dp"
 * /&gt;
 * </pre>
 */
public class HtcFooterButton extends TextView {

    /**
     * True on API levels above Lollipop.
     * @see android.os.Build.VERSION_CODES#LOLLIPOP
     */
    private static final boolean isLollipopOrLater = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP);


    /**
     * Drawn by onDraw with bounds at the origin and moved by a canvas translation; null means the
     * button shows text only.
     */
    @ViewDebug.ExportedProperty
    Drawable imageDrawable = null;

    /**
     * Intrinsic size of imageDrawable, or 0 for both when there is none; feeds the drawable
     * bounds, the horizontal centering and the text top padding.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int drawableHeight, drawableWidth;

    /**
     * Height of the text layout, refreshed in onDraw and setTextPadding; onDraw forces it to 0
     * when the text is empty so the image centers alone.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int textHeight;

    @ViewDebug.ExportedProperty(category = "layout")
    private boolean textEmpty = false;

    @ViewDebug.ExportedProperty(category = "layout")
    private boolean singleLine = true;

    @ViewDebug.ExportedProperty(category = "layout")
    private int displayMode = 0;

    /**
     * 0 selects the listSelector or light selector and the configurable appearances; any other
     * value selects the dark selector, fixed appearances and a lower disabled alpha.
     */
    @ViewDebug.ExportedProperty(category = "layout")
    private int backgroundMode = 0;

    /**
     * Size part of the last height measure spec, taken before measuring; under an AT_MOST spec
     * this is the upper limit rather than the final height.
     */
    @ViewDebug.ExportedProperty(category = "measurement")
    private int viewHeight;

    /**
     * The margin pair and the spacing pair below read the same paddingLeft/paddingRight attributes
     * and differ only in their default when unset; regular mode uses this pair, compact mode the
     * spacing pair.
     */
    @ViewDebug.ExportedProperty(category = "layout")
    private int marginPaddingLeft = 0;

    @ViewDebug.ExportedProperty(category = "layout")
    private int marginPaddingRight = 0;

    @ViewDebug.ExportedProperty(category = "layout")
    private int spacingPaddingLeft = 0;

    @ViewDebug.ExportedProperty(category = "layout")
    private int spacingPaddingRight = 0;

    /**
     * The four appearance ids use 0 to mean "fall back to the built-in default style".
     */
    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int smallTextAppearance = 0;

    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int smallInverseTextAppearance = 0;

    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int largeTextAppearance = 0;

    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int largeInverseTextAppearance = 0;

    /**
     * Theme category color, used by setColorSwitch to tint both the image and the text.
     */
    @ViewDebug.ExportedProperty(category = "layout")
    private int categoryColor;

    /**
     * Reused on every draw so onDraw does not allocate.
     */
    private Rect clipBounds = new Rect();

    public HtcFooterButton(Context context) {
        this(context, null);
    }

    public HtcFooterButton(Context context, AttributeSet attrs) {
        this(context, attrs, CcResources.AttrRes.footerButtonStyle);
    }

    public HtcFooterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                CcResources.StyleableRes.HtcFooterButton, defStyleAttr, CcResources.StyleRes.FooterBarButtonStyle);

        Drawable drawable = a.getDrawable(CcResources.StyleableRes.HtcFooterButton_android_src);
        singleLine = a.getBoolean(CcResources.StyleableRes.HtcFooterButton_android_singleLine, true);

        // At this point the appearance ids are still 0 and displayMode is still its default, so
        // the updateAppearance run inside this call uses fallback styles; the final
        // updateAppearance below applies the configured ones.
        setImageDrawable(drawable);

        smallTextAppearance = a.getResourceId(CcResources.StyleableRes.HtcFooterButton_android_textAppearanceSmall,
                        CcResources.StyleRes.fixed_label_off_m);
        smallInverseTextAppearance = a.getResourceId(CcResources.StyleableRes.HtcFooterButton_android_textAppearanceSmallInverse,
                        CcResources.StyleRes.fixed_separator_secondary_xs);
        largeTextAppearance = a.getResourceId(CcResources.StyleableRes.HtcFooterButton_android_textAppearanceLarge,
                        CcResources.StyleRes.fixed_label_off_m);
        largeInverseTextAppearance = a.getResourceId(CcResources.StyleableRes.HtcFooterButton_android_textAppearanceLargeInverse,
                        CcResources.StyleRes.fixed_separator_secondary_m);
        displayMode = a.getInt(CcResources.StyleableRes.HtcFooterButton_footer_display_mode, 0);
        backgroundMode = a.getInt(CcResources.StyleableRes.HtcFooterButton_backgroundMode, 0);
        // Field initializers run after the superclass constructor, overwriting any value the
        // overridden setText stored during it; recomputing here restores the real state.
        textEmpty = isTextEmpty();

        if (backgroundMode == 0) {
            setBackgroundResource(a.getResourceId(CcResources.StyleableRes.HtcFooterButton_android_listSelector,
                            CcResources.DrawableRes.list_selector_light));
        } else {
            setBackgroundResource(CcResources.DrawableRes.list_selector_dark);
        }

        a.recycle();

        // Read the padding and margin settings.
        Resources resources = context.getResources();
        int layout_margin_default = resources.getDimensionPixelOffset(CcResources.DimenRes.margin_s);
        int spacing_default = resources.getDimensionPixelOffset(CcResources.DimenRes.spacing);

        categoryColor = CcEventHub.getThemeColor(context, CcResources.StyleableRes.ThemeColor_category_color);

        // Explicit padding attributes win for both modes; only the defaults differ (margin_s
        // versus spacing).
        final TypedArray theme_a = context.obtainStyledAttributes(attrs, CcResources.StyleableRes.View);
        spacingPaddingLeft = theme_a.getDimensionPixelOffset(CcResources.StyleableRes.View_android_paddingLeft, spacing_default);
        spacingPaddingRight = theme_a.getDimensionPixelOffset(CcResources.StyleableRes.View_android_paddingRight, spacing_default);
        marginPaddingLeft = theme_a.getDimensionPixelOffset(CcResources.StyleableRes.View_android_paddingLeft, layout_margin_default);
        marginPaddingRight = theme_a.getDimensionPixelOffset(CcResources.StyleableRes.View_android_paddingRight, layout_margin_default);
        theme_a.recycle();

        setClickable(true);
        setSingleLine(singleLine);
        if (singleLine) {
            setMaxLines(1);
        }
        // Marquee ellipsizing with a horizontal fading edge lets long single-line labels scroll
        // instead of being cut.
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontalFadingEdgeEnabled(true);
        updateAppearance();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // When themed, text is upper-cased, for example "Share" becomes "SHARE"; null is first
        // turned into "" so toString cannot fail.
        if (!ThemeUtils.isThemed(getContext())) {
            super.setText(text, type);
        } else {
            if (text == null) {
                text = "";
            }
            super.setText(text.toString().toUpperCase(), type);
        }
        // Recomputed on every set so onDraw knows whether to reserve height for the text.
        textEmpty = isTextEmpty();
    }

    /**
     * Sets the image by input {@code resId}
     * <p/>
     * This is same usage in {@link android.widget.ImageView#setImageResource(int)}.
     * <p/>
     * <b>Caveat:</b> If input resId is 0, this will clear image.
     *
     * @param resId the resource id
     */
    public void setImageResource(int resId) {
        final Resources resources = getResources();
        // A resId of 0 clears the image instead of looking up a resource.
        if (resId != 0) {
            setImageDrawable(resources.getDrawable(resId));
        } else {
            setImageDrawable(null);
        }
    }

    /**
     * Sets the image by input {@code bitmap}
     * <p/>
     * This is same usage in {@link android.widget.ImageView#setImageBitmap(Bitmap)} .
     *
     * @param bitmap the bitmap to set
     */
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    /**
     * Sets the drawable by input {@code drawable}
     * <p/>
     * This is same usage in {@link android.widget.ImageView#setImageDrawable(Drawable)} .
     * <p/>
     * <b>Caveat:</b> If input drawable is null, this will clear image.
     *
     * @param drawable the drawable to set
     */
    public void setImageDrawable(Drawable drawable) {

        // The assignment and null test are combined: imageDrawable is always replaced, then the
        // size is taken from the new drawable or zeroed.
        if (null != (imageDrawable = drawable)) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
        } else {
            drawableWidth = 0;
            drawableHeight = 0;
        }
        // Image presence changes which text appearance applies, so the style and the drawable
        // bounds are re-picked.
        updateAppearance();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        final Layout layout = getLayout();
        // Without an image, or before the text layout exists, only the text is drawn.
        if (imageDrawable == null || layout == null) {
            drawTextClipped(canvas, clipBounds);
            return;
        }

        textHeight = layout.getHeight();

        if (textEmpty) {
            textHeight = 0;
        }

        // Centers the drawable in the visible clip area, e.g. clip 0..200 and a 48 px wide
        // drawable gives dx = 76.
        float dx = (clipBounds.left + clipBounds.right - drawableWidth) * 0.5f;
        // Centers the image-plus-text stack, e.g. viewHeight 100, drawable 48, text 20 gives dy =
        // 16; setTextPadding then puts the text top at 48 + 16 = 64, right under the image.
        float dy = (viewHeight - drawableHeight - textHeight) * 0.5f;

        // save/restore keeps the translation from shifting the text drawn afterwards.
        canvas.save();
        canvas.translate(dx, dy);
        imageDrawable.draw(canvas);
        canvas.restore();

        drawTextClipped(canvas, clipBounds);
    }

    @SuppressLint("WrongCall")
    private void drawTextClipped(Canvas canvas, Rect clipBounds) {
        // On later API levels the right clip edge is pulled in to the compound right padding, so
        // scrolled marquee text does not paint into that padding. scrollX is added because the
        // canvas is in scrolled coordinates, and the other three edges keep the current clip.
        if (isLollipopOrLater) {
            canvas.save();

            int checkedLeft = clipBounds.left;
            int checkedTop = clipBounds.top;
            int checkedRight = getWidth() - getCompoundPaddingRight() + getScrollX();
            int checkedBottom = clipBounds.bottom;

            canvas.clipRect(checkedLeft, checkedTop, checkedRight, checkedBottom);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // viewHeight must be captured before refreshTextState and the padding step, both of which
        // use it.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        refreshTextState();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The top padding depends on the measured text height, so it is set only after
        // super.onMeasure and once a layout exists.
        if (getLayout() != null) {
            updateTextPadding();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean isTextEmpty() {
        // Both tests treat null and zero-length text as empty.
        return TextUtils.isEmpty(getText()) || getText().equals("");
    }

    private void updateTextPadding() {
        // Uses the same mode rule as updateAppearance: 1 compact, 2 regular, anything else decided
        // by isCompactLayout.
        switch (displayMode) {
            case 1:
                setTextPadding(1);
                break;
            case 2:
                setTextPadding(2);
                break;
            default:
                if (isCompactLayout()) {
                    setTextPadding(1);
                } else {
                    setTextPadding(2);
                }
                break;
        }
    }

    private void setTextPadding(int mode) {
        int textPaddingTop = 0;
        final Layout layout = getLayout();
        if (layout != null) {
            textHeight = layout.getHeight();
            // Drawable height plus half of the leftover height, using integer division; stays 0
            // when there is no layout.
            textPaddingTop = drawableHeight + (viewHeight - drawableHeight - textHeight) / 2;
        }

        // Compact mode takes the spacing paddings, every other mode the margin paddings; bottom
        // padding is always 0.
        if (mode == 1) {
            setPadding(spacingPaddingLeft, textPaddingTop, spacingPaddingRight, 0);
        } else {
            setPadding(marginPaddingLeft, textPaddingTop, marginPaddingRight, 0);
        }
    }

    /**
     * Set the display mode
     *
     * @param mode DisplayMode selection
     * 0 = auto;
     * 1 = compact;
     * 2 = regular;
     */
    protected void setDisplayMode(int mode) {
        displayMode = mode;
        // Re-picks the text appearance at once, while the padding follows on the next measure.
        refreshTextState();
    }

    private void updateAppearance() {
        switch (displayMode) {
            case 1:
                setSmallTextAppearance();
                break;
            case 2:
                setLargeTextAppearance();
                break;
            default:
                if (isCompactLayout()) {
                    setSmallTextAppearance();
                } else {
                    setLargeTextAppearance();
                }
                break;
        }
        if (imageDrawable != null) {
            // Bounds start at the origin because onDraw positions the drawable by translating the
            // canvas.
            imageDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
    }

    private boolean isCompactLayout() {
        // Tablets count as compact, so auto mode gives them the small appearances.
        return ScreenUtils.isTablet(getResources());
    }

    private void setSmallTextAppearance() {
        // Zero ids fall back to the same defaults the constructor uses; with a non-zero
        // backgroundMode the ids are ignored and fixed styles apply.
        if (backgroundMode == 0) {
            if (imageDrawable != null) {
                setTextAppearance(getContext(), smallTextAppearance == 0 ? CcResources.StyleRes.fixed_label_off_m : smallTextAppearance);
            } else {
                setTextAppearance(getContext(), smallInverseTextAppearance == 0 ? CcResources.StyleRes.fixed_separator_secondary_xs : smallInverseTextAppearance);
            }
        } else {
            if (imageDrawable != null) {
                setTextAppearance(getContext(), CcResources.StyleRes.fixed_label_on_m);
            } else {
                setTextAppearance(getContext(), CcResources.StyleRes.fixed_list_body_xs);
            }
        }
    }

    private void setLargeTextAppearance() {
        if (backgroundMode == 0) {
            if (imageDrawable != null) {
                setTextAppearance(getContext(), largeTextAppearance == 0 ? CcResources.StyleRes.fixed_label_off_m : largeTextAppearance);
            } else {
                setTextAppearance(getContext(), largeInverseTextAppearance == 0 ? CcResources.StyleRes.fixed_separator_secondary_m : largeInverseTextAppearance);
            }
        } else {
            if (imageDrawable != null) {
                setTextAppearance(getContext(), CcResources.StyleRes.fixed_label_on_m);
            } else {
                setTextAppearance(getContext(), CcResources.StyleRes.fixed_b_button_primary_m);
            }
        }
    }

    private void refreshTextState() {
        if (getContext() != null) {
            // Re-applying the enabled state refreshes the image alpha.
            setEnabled(isEnabled());
            // setTextAppearance replaces the text color, so the current colors are saved and
            // restored afterwards, keeping any color set earlier, such as the category color.
            ColorStateList c = getTextColors();
            updateAppearance();
            setTextColor(c);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (imageDrawable != null) {
            int alpha;
            if (!enabled) {
                // Disabled images are dimmed to 128 of 255 on the default background and 102 on
                // the other background; enabled images are fully opaque.
                alpha = backgroundMode == 0 ? 128 : 102;
            } else {
                alpha = 255;
            }
            // mutate keeps the alpha change from reaching other users of the same drawable state.
            imageDrawable.mutate().setAlpha(alpha);
        }
        super.setEnabled(enabled);
    }

    private void setColorSwitch(boolean lightColor) {
        if (lightColor) {
            if (imageDrawable != null) {
                // SRC_IN replaces the image's colors with categoryColor while keeping its alpha
                // shape.
                imageDrawable.mutate().setColorFilter(categoryColor, PorterDuff.Mode.SRC_IN);
            }
            setTextColor(categoryColor);
        } else {
            if (imageDrawable != null) {
                imageDrawable.setColorFilter(null);
            }
            // Clearing the filter restores the image, and re-applying the appearance restores the
            // style's text color.
            updateAppearance();
        }
    }
}
