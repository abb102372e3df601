/*
 * Builds and updates the title area of an activity's action bar. Most setup methods store the
 * value of h() in actionBarView, create a new ListPopupWrapper in titleView and pass it to
 * actionBarView.c; showTitle instead keeps fields that are already set. The text setters,
 * setProgressVisibility and setBackUpListener work on whatever those fields hold and do nothing
 * while they are null. setActionBarVisible shows or hides the bar and tells an optional
 * MailOverLapLayout whether to inset for it.
 */
package com.htc.android.mail.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.lib1.popup.widget.HtcRimButton;

public class MailActionBarExt extends com.htc.lib1.cc.widget.l {
	public com.htc.lib1.cc.widget.g actionBarView = null;
	/**
	 * Read by the click and layout listeners in this package, so it must be set before they fire.
	 */
	public ListPopupWrapper titleView = null;
	public HtcRimButton rimButton = null;
	public com.htc.lib1.cc.widget.p menuWidget = null;
	public com.htc.lib1.cc.widget.bl indicatorView = null;
	public ImageView providerIcon = null;

	private Activity activity = null;
	/**
	 * Used only by setActionBarVisible, which shows and hides it directly.
	 */
	private ActionBar actionBar = null;

	public MailActionBarExt(Activity activity, ActionBar bar) {
		super(activity.getWindow(), bar);
		this.activity = activity;
		this.actionBar = bar;
	}

	/**
	 * Returns true only when the device flag holds and callingActivity is 94; then the setup wizard
	 * title is shown instead of the plain title bar.
	 */
	public boolean configureForWizard(int callingActivity) {
		boolean bl = MailSettings.isDeviceFlagTwo() && (callingActivity == 94);
		if (bl) {
			HUXUTIL.SetupWizardInfo info = HUXUTIL.SetupWizardInfo.getSetupWizardInfo(this.activity);
			// showTitle builds a title only while titleView is null; if an earlier call already
			// set one, the wizard title is not applied.
			showTitle(info.drawable, info.title);
		} else {
			configureActionBar();
		}
		return bl;
	}

	/**
	 * Same gate as configureForWizard; in the wizard case resId is ignored and the wizard title is
	 * used.
	 */
	public void showPrimaryText(int resId, int callingActivity) {
		boolean bl = MailSettings.isDeviceFlagTwo() && (callingActivity == 94);
		if (bl) {
			HUXUTIL.SetupWizardInfo info = HUXUTIL.SetupWizardInfo.getSetupWizardInfo(this.activity);
			showTitle(info.drawable, info.title);
		} else {
			this.actionBarView = h();
			this.titleView = new ListPopupWrapper(this.activity);
			this.titleView.setPrimaryText(resId);
			titleView.setPrimaryVisibility(View.VISIBLE);
			titleView.setSecondaryVisibility(View.GONE);
			this.actionBarView.c(titleView);
		}
	}

	/**
	 * With seen true, the title is the fixed compose text; with it false, the title has no text
	 * but has an arrow, and PrimaryClickListener opens the popup on every click. In both cases
	 * removeAllViews first clears what the bar held, and the back button runs backClickListener.
	 */
	public void setUpNavigation(boolean seen, View.OnClickListener backClickListener) {
		this.actionBarView = h();
		this.actionBarView.removeAllViews();
		if (seen) {
			this.titleView = new ListPopupWrapper(this.activity);
			titleView.setPrimaryVisibility(View.VISIBLE);
			titleView.setSecondaryVisibility(View.GONE);
			this.titleView.setPrimaryText(R.string.compose_new);
			actionBarView.c(titleView);
		} else {
			titleView = new ListPopupWrapper(this.activity);
			titleView.setArrowEnabled(true);
			titleView.setOnClickListener(new PrimaryClickListener(this));
			actionBarView.c(titleView);
		}
		actionBarView.setBackUpEnabled(true);
		actionBarView.setBackUpOnClickListener(backClickListener);
	}

	/**
	 * oLayout may be null; then only the bar itself is shown or hidden.
	 */
	public void setActionBarVisible(boolean visible, MailOverLapLayout oLayout) {
		if (visible) {
			this.actionBar.show();
			if (oLayout != null)
				oLayout.setInsetActionBar(true);
		} else {
			this.actionBar.hide();
			if (oLayout != null)
				oLayout.setInsetActionBar(false);
		}
	}

	/**
	 * Builds the title with the constructor that takes 3, adds the given text and an arrow, and
	 * turns on the progress indicator; a null adapter is left unset. EllipsisClickListener opens
	 * the popup only for cut-off text, and PrimaryLayoutChangeListener makes the title clickable
	 * only in that case after each layout.
	 */
	public void showDropDown(BaseAdapter adapter, String text, View.OnClickListener listener) {
		this.actionBarView = h();
		this.actionBarView.setProgressVisibility(View.VISIBLE);
		this.titleView = new ListPopupWrapper(this.activity, 3);
		this.actionBarView.c(this.titleView);
		this.titleView.setPrimaryVisibility(View.VISIBLE);
		this.titleView.setSecondaryVisibility(View.GONE);
		this.titleView.setPrimaryText(text);
		this.titleView.setArrowEnabled(true);
		if (adapter != null)
			this.titleView.setAdapter(adapter);
		this.titleView.setOnClickListener(new EllipsisClickListener(this));
		this.titleView.addOnLayoutChangeListener(new PrimaryLayoutChangeListener(this));
		this.actionBarView.setBackUpEnabled(true);
		this.actionBarView.setBackUpOnClickListener(listener);
	}

	public void setProgressVisibility(int visibility) {
		if (this.actionBarView != null) {
			this.actionBarView.setProgressVisibility(visibility);
		}

	}

	/**
	 * configureActionBar runs first so that actionBarView is set before the button is passed to
	 * its b method.
	 */
	public void showSettingsIcon(int resId, View.OnClickListener listener) {
		configureActionBar();
		ActionBarMenuPopup overflowMenu = new ActionBarMenuPopup(this.activity);
		overflowMenu.setIcon(resId);
		overflowMenu.setOnClickListener(listener);
		overflowMenu.setContentDescription(activity.getApplicationContext().getString(R.string.settings_label));
		this.actionBarView.b(overflowMenu);
	}

	public void configureActionBar() {
		this.actionBarView = h();
		this.titleView = new ListPopupWrapper(this.activity);
		this.titleView.setPrimaryVisibility(View.VISIBLE);
		titleView.setSecondaryVisibility(View.GONE);

		this.actionBarView.c(titleView);
	}

	public void initAnimations() {
		this.actionBarView = h();
		this.titleView = new ListPopupWrapper(this.activity);
		this.titleView.setPrimaryVisibility(View.VISIBLE);
		this.titleView.setSecondaryVisibility(View.VISIBLE);
		this.actionBarView.c(this.titleView);
	}

	/**
	 * The back button is disabled only when actionBarView is created here, and subject is applied
	 * only when titleView is created here.
	 */
	public void showTitle(Drawable icon, String subject) {
		if (this.actionBarView == null) {
			this.actionBarView = h();
			this.actionBarView.setBackUpEnabled(false);
		}
		if (this.titleView == null) {
			this.titleView = new ListPopupWrapper(this.activity);
			this.titleView.setPrimaryText(subject);
			this.titleView.setPrimaryVisibility(View.VISIBLE);
			this.titleView.setSecondaryVisibility(View.GONE);
			this.actionBarView.c(this.titleView);
		}
	}

	public void setPrimaryText(int resId) {
		if (this.titleView != null)
			this.titleView.setPrimaryText(resId);
	}

	public void setPrimaryText(String number) {
		if (this.titleView != null)
			this.titleView.setPrimaryText(number);
	}

	public void setSecondaryText(int resId) {
		if (this.titleView != null)
			this.titleView.setSecondaryText(resId);
	}

	public void setSecondaryText(String name) {
		if (this.titleView != null)
			this.titleView.setSecondaryText(name);
	}

	/**
	 * A null listener disables the back button instead of only clearing its listener.
	 */
	public void setBackUpListener(View.OnClickListener listener) {
		if (this.actionBarView != null)
			if (listener != null) {
				this.actionBarView.setBackUpEnabled(true);
				this.actionBarView.setBackUpOnClickListener(listener);
			} else {
				this.actionBarView.setBackUpEnabled(false);
			}
	}
}
