package com.htc.lib1.popup.widget;

import android.view.ViewDebug;
import android.view.ViewGroup;

import com.htc.lib1.cc.util.FontHelper;

/**
 * @deprecated
 * A view that applies an end margin and, optionally, a start (left) margin
 * to itself when attached to a window.
 */
@Deprecated
public class LeftMarginView extends CommonBaseView {

	@ViewDebug.ExportedProperty(category = "CommonControl")
	private int marginSize;

	@ViewDebug.ExportedProperty(category = "CommonControl")
	private boolean leftMarginEnabled;

	@ViewDebug.ExportedProperty(category = "CommonControl")
	private int measuredWidth;

	@ViewDebug.ExportedProperty(category = "CommonControl")
	private int measuredHeight;

	
	/** @hide */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the stored size whatever the parent asks, so the measure specs never change this
		// view's size.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	applyMargins();
    }

    private void applyMargins() {
    	// Throws ClassCastException if the parent's layout params do not support margins.
    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

		if (lp != null){
			// On platforms with RTL support, start and end margins are used so the margins flip in
			// right-to-left layouts; otherwise fixed left and right margins are used.
			if (FontHelper.isRtlSupported) {
				lp.setMarginEnd( marginSize );
				lp.setMarginStart( leftMarginEnabled ? marginSize : 0 );
			}
			else {
				lp.rightMargin = marginSize;
				lp.leftMargin = leftMarginEnabled ? marginSize : 0;
			}
			// Setting the params again makes the changed margins take effect in layout.
			setLayoutParams( lp );
		}
    }

	/**
	 * Sets whether margin is applied to start of the View.
	 * @param leftMarginEnabled The boolean to enable/disable left margin
	 */
    public void setLeftMarginEnabled(boolean leftMarginEnabled) {
    	this.leftMarginEnabled = leftMarginEnabled;
    	// Applies at once; before attach, the parent has set no layout params, so the null check
    	// skips it and onAttachedToWindow applies the margins later.
    	applyMargins();
    }

}
