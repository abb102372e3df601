/*
 * Hosts the To, Cc and Bcc recipient lists as three pages, plus a footer bar with three buttons
 * that move checked recipients to another list or remove them. On attach it casts the activity to
 * ManageRecipientHost and registers itself. Once the activity exists, it adds the tag_to, tag_cc
 * and tag_bcc pages and builds the footer. The host's current tab number (1 for To, 2 for Cc, 3
 * for Bcc) picks the page shown on start and the list a button acts on. Each move takes the
 * checked items out of the source adapter, then asks the host to reload and refresh.
 */
package com.htc.android.mail.activity.managerecipient;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.view.viewpager.i;
import com.htc.lib1.popup.widget.HtcFooterButton;

import java.util.ArrayList;

public class ManageRecipientCarousel extends com.htc.lib1.cc.view.viewpager.b_2 {
	/**
	 * Read once when the class loads; every log call in this class runs only when it is true.
	 */
	private static boolean debug = MailSettings.debugLog;

	/**
	 * Set in onAttach from the activity; all adapter lookups and current-tab reads go through it.
	 */
	private ManageRecipientHost host;
	/**
	 * Built by createFooterBar in onActivityCreated and null before then, so updateFooterBar must
	 * not run earlier.
	 */
	private MailFooterBar footerBar;

	/**
	 * Assigned in onActivityCreated; ManageRecipientTab.onResume reads this and tabAdapter and
	 * checks both for null.
	 */
	public HtcViewPager viewPager = null;
	public i tabAdapter = null;

	@Override
	public void onAttach(Activity activity) {
		if (debug)
			Logger.log("ManageRecipientCarousel", "onAttach()");
		super.onAttach(activity);
		// The cast throws ClassCastException unless the hosting activity implements
		// ManageRecipientHost.
		host = (ManageRecipientHost) activity;
		host.registerCarousel(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (debug)
			Logger.log("ManageRecipientCarousel", "onCreate");

		// Keeps this fragment instance, with its fields and footer bar, across activity recreation
		// on configuration changes.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (debug)
			Logger.log("ManageRecipientCarousel", "onActivityCreated>");
		super.onActivityCreated(savedInstanceState);
		tabAdapter = (i) l();
		viewPager = n();
		
		// The tag strings must match those ManageRecipientTab's constructor maps to tab numbers 1,
		// 2 and 3, or the created page gets no tab number.
		i.c_2 tabInfo = new i.c_2("tag_to");
		tabInfo.a(false);
		tabAdapter.a("tag_to", tabInfo);
		tabAdapter.c("tag_to", getString(R.string.text_to));
		
		tabInfo = new i.c_2("tag_cc");
		tabInfo.a(false);
		tabAdapter.a("tag_cc", tabInfo);
		tabAdapter.c("tag_cc", getString(R.string.text_cc));

		tabInfo = new i.c_2("tag_bcc");
		tabInfo.a(false);
		tabAdapter.a("tag_bcc", tabInfo);
		tabAdapter.c("tag_bcc", getString(R.string.text_bcc));
		
		createFooterBar();
		ThemeUtil.clearActionBarBkg(getActivity(),m());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The fragment is retained rather than rebuilt, so the action bar background and footer
		// style are reapplied here after a configuration change.
		ThemeUtil.clearActionBarBkg(getActivity(),m());
		if(footerBar!=null){
			footerBar.updateBackgroundStyle(getActivity());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debug)
			Logger.log("ManageRecipientCarousel", "onStart>" + this);
		// Turns the host's tab number into the page index for that tag; any other number leaves
		// the pager on its current page.
		switch (host.getCurrentTab()) {
		case 1:
			viewPager.setCurrentItem(tabAdapter.b("tag_to"));
			break;
		case 2:
			viewPager.setCurrentItem(tabAdapter.b("tag_cc"));
			break;
		case 3:
			viewPager.setCurrentItem(tabAdapter.b("tag_bcc"));
			break;
		default:
			if (debug)
				Logger.log("ManageRecipientCarousel", "initActionBar unknown currentTab");
		}
	}

	/**
	 * Gives the buttons fixed numbers 1, 2 and 3. The third is always labelled as remove, while
	 * updateFooterBar relabels the first two for the current tab.
	 */
	private void createFooterBar() {
		footerBar = new MailFooterBar(getActivity());
		footerBar.disableDivider();
		footerBar.setButtonCount(3);

		HtcFooterButton firstButton = footerBar.getButton(0);
		firstButton.setImageResource(R.drawable.icon_btn_people_light);
		firstButton.setOnClickListener(new ButtonClickListener(1));

		HtcFooterButton secondButton = footerBar.getButton(1);
		secondButton.setOnClickListener(new ButtonClickListener(2));

		HtcFooterButton thirdButton = footerBar.getButton(2);
		thirdButton.setText(getResources().getString(R.string.text_remove));
		thirdButton.setImageResource(R.drawable.icon_btn_delete_light);
		thirdButton.setOnClickListener(new ButtonClickListener(3));

		footerBar.updateBackgroundStyle(getActivity());
		a(footerBar);
	}

	/**
	 * Prefixes both move labels with the checked count. For example, on the Cc tab (2) with 3
	 * checked, the first button reads "(3) " plus the move-to-To text and the second "(3) " plus
	 * the move-to-Bcc text. These match the targets ButtonClickListener picks for buttons 1 and 2.
	 */
	public void updateFooterBar(int currentFragmentTab) {
		if (debug)
			Logger.log("ManageRecipientCarousel", "setFooterBar");

		String firstString, secondString;
		int secondId;

		HtcFooterButton firstButton = footerBar.getButton(0);
		HtcFooterButton secondButton = footerBar.getButton(1);

		switch (currentFragmentTab) {
		case 1:
			firstString = getResources().getString(R.string.text_move_to_cc);
			secondString = getResources().getString(R.string.text_move_to_bcc);
			secondId = R.drawable.icon_btn_private_picker_on_light;
			break;
		case 2:
			firstString = getResources().getString(R.string.text_move_to_to);
			secondString = getResources().getString(R.string.text_move_to_bcc);
			secondId = R.drawable.icon_btn_private_picker_on_light;
			break;
		case 3:
			firstString = getResources().getString(R.string.text_move_to_to);
			secondString = getResources().getString(R.string.text_move_to_cc);
			secondId = R.drawable.icon_btn_people_light;
			break;
		default:
			if (debug)
				Logger.log("ManageRecipientCarousel", "setFooterBar unknown tab");
			// An unknown tab number gives empty labels and an image id of -1.
			firstString = "";
			secondString = "";
			secondId = -1;
		}

		ContactsAdapter adapter = host.getAdapter(currentFragmentTab);
		int recipientChecked = adapter.getCheckedCount();
		// With nothing checked the labels keep their old text and only p() runs; o() runs only
		// when at least one recipient is checked.
		if (recipientChecked > 0) {
			String prefix = "(" + recipientChecked + ") ";
			firstButton.setText(prefix + firstString);
			secondButton.setText(prefix + secondString);
			secondButton.setImageResource(secondId);
			o();
		} else {
			p();
		}
	}

	@Override
	protected com.htc.lib1.cc.view.viewpager.a_2 a(Context context) {
		// Supplies CarouselTabAdapter, so each page is created as a ManageRecipientTab from its
		// tag.
		return new CarouselTabAdapter(this);
	}

	class CarouselTabAdapter extends i {
		public CarouselTabAdapter(Fragment fragment) {
			super(fragment);
		}

		@Override
		public Fragment a(String tag) {
			return new ManageRecipientTab(tag);
		}

		@Override
		public void a(String oldTabTag, String newTabTag) {
			if (debug)
				Logger.log("ManageRecipientCarousel", "onTabChanged> previousTab:" + oldTabTag
						+ " currentTab:" + newTabTag);
			// Looks up the incoming page by tag in the child fragment manager; if that page does
			// not exist yet, nothing happens.
			ManageRecipientTab tab = (ManageRecipientTab) ManageRecipientCarousel.this.getChildFragmentManager().findFragmentByTag(
					newTabTag);
			if (tab != null) {
				// startPager is skipped only when there is no previous tab and the page has
				// already loaded once. In that case the tab's own onResume calls startPager when
				// it is the shown page.
				if (oldTabTag == null && tab.isFirstLoadComplete()) {
					if (debug)
						Logger.log("ManageRecipientCarousel",
								"previousTab is null and mIsFirstLoadComplete = true");
				} else
					tab.startPager();
			}
		}
	}

	/**
	 * Targets depend on the current tab. Button 1 moves to the lower-numbered other tab and button
	 * 2 to the higher one. Button 3 uses -1, which drops the checked recipients without adding
	 * them anywhere; for example, from Cc (2), button 1 goes to To (1) and button 2 to Bcc (3).
	 */
	private class ButtonClickListener implements View.OnClickListener {
		private int buttonNumber;

		public ButtonClickListener(int buttonNumber) {
			this.buttonNumber = buttonNumber;
		}

		@Override
		public void onClick(View v) {
			// The source list is whichever tab is current at click time, because the three
			// listeners are created once and shared by all tabs.
			switch (host.getCurrentTab()) {
			case 1:
				toTab();
				break;
			case 2:
				toCcTab();
				break;
			case 3:
				toBccTab();
				break;
			default:
				if (debug)
					Logger.log("ManageRecipientCarousel", "ButtonClickedListener unknown currentTab");
			}
		}

		/**
		 * Removes the checked items from fromId's adapter. If toId is a real tab, it appends them
		 * to that adapter and calls unCheckAll on the whole target, including items already there.
		 */
		private void moveRecipients(int fromId, int toId) {
			if (debug)
				Logger.log("ManageRecipientCarousel", "moveRecipients");
			ContactsAdapter adapter = host.getAdapter(fromId);
			ArrayList<RecipientItem> selectedRecipients = adapter.removeChecked();
			if (toId != -1) {
				ContactsAdapter cMoveTo = host.getAdapter(toId);
				cMoveTo.addAll(selectedRecipients);
				cMoveTo.unCheckAll();
			} 
			// Sets the reload flag and refreshes through the host even when no move target was
			// chosen.
			host.setNeedReload(true);
			host.refresh();
		}

		private void toTab() {
			if (debug)
				Logger.log("ManageRecipientCarousel", "toTab");
			// An unknown button number leaves this at -1, so it acts like the remove button.
			int toTab = -1;
			switch (buttonNumber) {
			case 1:
				toTab = 2;
				break;
			case 2:
				toTab = 3;
				break;
			case 3:
				break;
			default:
				if (debug)
					Logger.log("ManageRecipientCarousel", "ButtonClickedListener unknown buttonNumber");
			}
			moveRecipients(1, toTab);
		}

		private void toCcTab() {
			if (debug)
				Logger.log("ManageRecipientCarousel", "ccTab");
			int toTab = -1;
			switch (buttonNumber) {
			case 1:
				toTab = 1;
				break;
			case 2:
				toTab = 3;
				break;
			case 3:
				break;
			default:
				if (debug)
					Logger.log("ManageRecipientCarousel", "ButtonClickedListener unknown buttonNumber");
			}
			moveRecipients(2, toTab);
		}

		private void toBccTab() {
			if (debug)
				Logger.log("ManageRecipientCarousel", "bccTab");
			int toTab = -1;
			switch (buttonNumber) {
			case 1:
				toTab = 1;
				break;
			case 2:
				toTab = 2;
				break;
			case 3:
				break;
			default:
				if (debug)
					Logger.log("ManageRecipientCarousel", "ButtonClickedListener unknown buttonNumber");
			}
			moveRecipients(3, toTab);
		}
	}
}
