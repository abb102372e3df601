/*
 * Shows a modal list popup under an anchor view and sizes it from its adapter's measured rows,
 * within bounds taken from the screen size, the anchor's position, the margin, the divider height
 * and the background padding. The constructor resolves a themed context, reads the divider height
 * and margin, sets the background and computes the width bounds. show registers layout and
 * attach-state listeners on the anchor and calls updatePopup, which recomputes the height bounds,
 * measures the rows and applies width, height and horizontal offset unless a caller has set them
 * explicitly. Later layout passes re-run updatePopup while the anchor is shown, or dismiss the
 * popup once it is not. Dismissal notifies the caller's listener and then removes the listeners
 * again.
 */
package com.htc.lib1.popup.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.htc.lib1.cc.CcResources;

/**
 * Instances of this class are popup windows which are attached to a valid anchor
 * view and can display a list of selectable options.
 */
public class DropDownPopupWindow extends ListPopupWindow implements
        View.OnAttachStateChangeListener, View.OnKeyListener, ViewTreeObserver.OnGlobalLayoutListener,
        PopupWindow.OnDismissListener {

    private Context               context;

    /**
     * Bounds for the whole window in pixels; the content bounds below are the same values minus
     * the background padding.
     */
    private int                   minWidth;
    private int                   maxWidth;
    private int                   minHeight;
    private int                   maxHeight;

    private int                   minContentWidth;
    private int                   maxContentWidth;
    private int                   minContentHeight;
    private int                   maxContentHeight;

    /**
     * Results of measureContent: the widest row, and the summed row heights plus dividers.
     */
    private int                   contentWidth;
    private int                   contentHeight;
    private int                   itemHeight;

    private int                   dividerHeight;
    private int                   margin;

    /**
     * Created lazily and reused as the parent passed to adapter.getView while rows are measured.
     */
    private ViewGroup             measureParent;

    /**
     * The anchor's observer captured in show, kept so the layout listener can be removed later.
     */
    private ViewTreeObserver      viewTreeObserver;

    private DisplayMetrics        displayMetrics;

    /**
     * Each flag is cleared by its public setter, after which updatePopup stops overriding that
     * value; nothing sets a flag back to true.
     */
    private boolean               autoContentWidth = true, autoHeight = true,
            autoHorizontalOffset = true;

    private ListAdapter           adapter;

    /**
     * The caller's listener, kept apart because the superclass listener is always this object.
     */
    private PopupWindow.OnDismissListener dismissListener = null;

    /**
     * Filled in computeWidths and reused by computeHeights, so widths must be computed first.
     */
    private Rect                  backgroundPadding       = new Rect();

    /**
     * Constructs a new DropDownPopupWindow for the given context.
     * 
     * @param context the application environment
     */
    public DropDownPopupWindow(ContextThemeWrapper context) {
           this(context, android.R.attr.listPopupWindowStyle);
    }

       public DropDownPopupWindow(ContextThemeWrapper context, int defStyle) {
           // Any defStyle other than popupMenuStyle falls back to listPopupWindowStyle; the
           // superclass gets the resolved themed context while this.context keeps the given one.
           super(resolveContext(context), null,(defStyle != android.R.attr.popupMenuStyle)?android.R.attr.listPopupWindowStyle:android.R.attr.popupMenuStyle);
           this.context = context;

           if (this.context != null) {
                   displayMetrics = this.context.getResources().getDisplayMetrics();

                   TypedArray a = context.obtainStyledAttributes(null,CcResources.StyleableRes.HtcListItem,android.R.attr.dropDownListViewStyle,0);
                   Drawable d = a.getDrawable(CcResources.StyleableRes.HtcListItem_android_divider);
                   a.recycle();

                   if (d != null) {
                           // A drawable with no intrinsic size reports -1, which is stored as 0.
                           dividerHeight = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight(): 0;
                   }

                   setBackgroundDrawable(this.context.getResources().getDrawable(CcResources.DrawableRes.common_popupmenu_top));
           }
           // Goes through super because the override of setOnDismissListener only stores the
           // caller's listener; onDismiss then forwards to it.
           super.setOnDismissListener(this);
           setModal(true);
           setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
           // Must be read before computeWidths, which subtracts the margin.
           margin = context.getResources().getDimensionPixelOffset(
                           CcResources.DimenRes.margin_m);
           computeWidths();
        }

       /**
        * A non-Activity context, or an Activity without an action bar, is wrapped with
        * actionBarWidgetTheme; otherwise the action bar's themed context is used. A null context
        * is returned unchanged.
        */
       private static Context resolveContext(Context context) {
           if (context != null) {
               if(!(context instanceof Activity)) {
                context = wrapWithActionBarTheme(context);
            } else {
                ActionBar actionBar = ((Activity) context).getActionBar();
                if (actionBar == null) {
                    context = wrapWithActionBarTheme(context);
                } else {
                    context = actionBar.getThemedContext();
                }
            }
           }
           return context;
       }

       private static Context wrapWithActionBarTheme(Context context) {
           int themeAttr;
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.actionBarWidgetTheme, tv, true);
            themeAttr = tv.resourceId;
            // A resourceId of 0 means the attribute did not resolve to a theme resource, so the
            // context is kept as is.
            return (themeAttr != 0) ? new ContextThemeWrapper(context, themeAttr) : context;
       }

       /**
        * Example: a 1080x1920 screen, a fraction of 0.75 and a margin of 40 give length 1080,
        * minWidth 810-40=770 and maxWidth max(770, 1080-80)=1000; with 10 px of padding on each
        * side the content bounds become 750 and 980.
        */
       private void computeWidths() {
           int length = Math.min(displayMetrics.widthPixels,
                           displayMetrics.heightPixels);
           TypedValue outValue = new TypedValue();
           context.getResources().getValue(
                           CcResources.DimenRes.popup_window_max_width, outValue, true);
           minWidth = (int) (length * outValue.getFloat());
           minWidth -= margin;
           if (minWidth < 0)
                   minWidth = 0;
           maxWidth = minWidth;
           if (length - 2 * margin > maxWidth)
                   maxWidth = length - 2 * margin;
           // Relies on the background set in the constructor.
           getBackground().getPadding(backgroundPadding);
           minContentWidth = minWidth - backgroundPadding.right
                           - backgroundPadding.left;
           maxContentWidth = maxWidth - backgroundPadding.right
                           - backgroundPadding.left;
    }

    /**
     * maxHeight is the allowed fraction of screen height minus the anchor's bottom edge on screen
     * and one margin. It can go negative when the anchor sits low, and the content height clamp
     * then falls back to the minimum content height.
     */
    private void computeHeights() {
        // The row height is read by name through ReflectUtil and becomes the smallest content
        // height.
        itemHeight = (Integer) ReflectUtil.getIntValueByName(context,
                "HtcListItemHeight");
        int pos = 0;
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(
                CcResources.DimenRes.popup_window_max_height, outValue,
                true);
        float maxPopupH = outValue.getFloat();
        View ancher = getAnchorView();
        if (ancher != null) {
            int[] ancherPos = { 0, 0 };
            ancher.getLocationOnScreen(ancherPos);
            // pos is the anchor's bottom edge in screen coordinates, or 0 when there is no anchor.
            pos = ancherPos[1] + ancher.getHeight();
        }
        // Example: a fraction of 0.5 on a 1920 px screen, an anchor bottom of 300 and a margin of
        // 40 give 960-300-40=620.
        maxHeight = (int) (maxPopupH * displayMetrics.heightPixels - pos
                - margin);
        minContentHeight = itemHeight - backgroundPadding.bottom
                - backgroundPadding.top;
        maxContentHeight = maxHeight - backgroundPadding.bottom
                - backgroundPadding.top;
    }

    /**
     * Sets the listener to be notified when the popup window is dismissed.
     * 
     * @param onDismissListener the listener to set
     */
    @Override
    public void setOnDismissListener(
            PopupWindow.OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    /**
     * This method will be invoked when the popup window is dismissed. It
     * notifies the listener set by {@link #setOnDismissListener} if present.
     */
    @Override
    public void onDismiss() {
        View ancher = getAnchorView();

        // The caller's listener runs before the listeners are removed.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        if (viewTreeObserver != null) {
            // Removing a listener from an observer that is no longer alive throws
            // IllegalStateException, so the anchor's current observer is fetched instead.
            if (!viewTreeObserver.isAlive() && ancher != null) {
                viewTreeObserver = ancher.getViewTreeObserver();
            }

            viewTreeObserver.removeGlobalOnLayoutListener(this);
            // Cleared so the next show registers on a fresh observer.
            viewTreeObserver = null;
        }

        if (ancher != null) {
            ancher.removeOnAttachStateChangeListener(this);
        }
    }


    /**
     * Listen the Menu key, and dismiss the popup window when the Menu key
     * is released.
     * 
     * @param v the view receiving the key event
     * @param keyCode the key event's code
     * @param event the key event
     * @return true if the key event is consumed by this method; false otherwise.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the release of Menu is consumed; every other event, including Menu key-down,
        // returns false.
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_MENU) {
            this.dismiss();
            result = true;
        }
        return result;
    }

    /** {@inheritDoc} */

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Kept for measureContent, which measures the rows itself.
        this.adapter = adapter;
    }

    /**
     * The maximum is applied last, so it wins when the bounds cross.
     */
    private int clampWidth(int width) {
        width = Math.max(minContentWidth, width);
        return Math.min(maxContentWidth, width);
    }

    /**
     * The minimum is applied last, so it wins. Example: maxContentHeight -50, minContentHeight 80
     * and height 400 give min(-50, 400)=-50, then max(80, -50)=80.
     */
    private int clampHeight(int height) {
        height = Math.min(maxContentHeight, height);
        return Math.max(minContentHeight, height);
    }

    /** {@inheritDoc} */

    @Override
    public void setContentWidth(int width) {
        super.setContentWidth(width);
        // Stops automatic sizing of the content width for the rest of this instance.
        autoContentWidth = false;
    }

    /** {@inheritDoc} */

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        autoHeight = false;
    }

    /** {@inheritDoc} */

    @Override
    public void setHorizontalOffset(int offset) {
        super.setHorizontalOffset(offset);
        autoHorizontalOffset = false;
    }

    /** {@inheritDoc} */

    @Override
    public void show() {
        View ancher = getAnchorView();

        // Registering only while not showing keeps repeated show calls from adding the listeners
        // twice.
        if (ancher != null && !isShowing()) {
            viewTreeObserver = ancher.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(this);
            ancher.addOnAttachStateChangeListener(this);
        }

        // Runs even without an anchor; sizes are still set, but the window is shown only when an
        // anchor exists.
        updatePopup();
    }

    private void updatePopup() {
        // Heights come first because measureContent stops early against maxContentHeight; width
        // bounds are computed only once, in the constructor.
        computeHeights();
        measureContent(adapter);


        if (autoContentWidth) {
            super.setContentWidth(clampWidth(contentWidth));
        }

        if (autoHeight) {
            super.setHeight(clampHeight(contentHeight));
        }
        // Runs after the width is applied because the offset is computed from getWidth.
        updateHorizontalOffset();
        if (getAnchorView() != null) {
            super.show();
        }

        // The list view exists only after the superclass has shown the window, so it may be null
        // before then.
        if (getListView() != null) {
             getListView().setOnKeyListener(this);
        }
    }

    /**
     * Example: with margin 40 and anchor x 10 the offset becomes 30, moving the popup right. With
     * screen width 1080, anchor x 300 and width 1000, 1080-40-1300=-260 shifts it left. When both
     * apply, the second call decides the offset.
     */
    private void updateHorizontalOffset() {
        if (getAnchorView() != null) {
            int[] location = new int[2];
            getAnchorView().getLocationOnScreen(location);
            if (autoHorizontalOffset) {
                if ((margin - location[0]) > 0) {
                    super.setHorizontalOffset(margin - location[0]);
                }

                int lenge = context.getResources().getDisplayMetrics().widthPixels
                        - margin - (location[0] + getWidth());
                if (lenge < 0) {
                    super.setHorizontalOffset(lenge);
                }
            }
        }
    }

    /**
     * Measures each row with no size limits. Width is the maximum row width and height is the sum
     * of row heights plus one divider between each pair. Example: three rows of 100 px with 2 px
     * dividers give 100+102+102=304.
     */
    private void measureContent(ListAdapter adapter) {
        View itemView = null;
        int itemType = 0;
        boolean widthReach = false, heightReach = false;

        contentWidth = 0;
        contentHeight = 0;

        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        final int itemCount = adapter != null ? adapter.getCount() : 0;

        for (int idx = 0; idx < itemCount; idx++) {
            final int positionType = adapter.getItemViewType(idx);

            // A view of a different type is not passed back as the view to reuse.
            if (positionType != itemType)
                itemView = null;

            if (measureParent == null) {
                measureParent = new FrameLayout(context);
            }

            itemView = adapter.getView(idx, itemView, measureParent);

            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
            contentHeight += itemView.getMeasuredHeight();
            if (idx != 0) {
                contentHeight += dividerHeight;
            }

            itemType = positionType;

            if (contentWidth >= maxContentWidth) {
                widthReach = true;
            }
            if (contentHeight >= maxContentHeight) {
                heightReach = true;
            }

            // Once both maxima are reached, further rows cannot change the clamped result, so
            // measuring stops.
            if (widthReach && heightReach) {
                break;
            }
        }
    }

    /**
     * Invoked when the global view layout and its states have changed.
     */
    @Override
    public void onGlobalLayout() {

        if (isShowing()) {
            View ancher = getAnchorView();
            // The popup is re-laid out only while the anchor is still shown; a hidden or detached
            // anchor dismisses it.
            if (ancher != null && ancher.isShown()) {
                if (isShowing()) {
                    updatePopup();
                }
            } else {
                this.dismiss();
            }

        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // stub
    }

    /**
     * Removes the layout listener from the anchor's live observer but leaves the field set;
     * onDismiss clears it.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        if (viewTreeObserver != null) {
            if (!viewTreeObserver.isAlive()) {
                viewTreeObserver = v.getViewTreeObserver();
            }
            viewTreeObserver.removeGlobalOnLayoutListener(this);
        }
        v.removeOnAttachStateChangeListener(this);
    }
}
