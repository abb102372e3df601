/*
 * Shows one recipient list, To, Cc or Bcc as picked by its tag, with select-all and select-none
 * menu items. On attach it registers with the ManageRecipientHost activity. Once the activity is
 * created, it binds the host's adapter for its tab number to the list. Every check change or menu
 * action writes to that shared adapter and then calls host.refresh. startPager marks the tab
 * loaded and makes it the host's current tab; the carousel calls it on page changes, and onResume
 * calls it again for the shown page.
 */
package com.htc.android.mail.activity.managerecipient;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.android.mail.widget.SimpleListItem;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.view.viewpager.i;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcEmptyView;
import com.htc.lib1.popup.widget.HtcListView;

public class ManageRecipientTab extends Fragment {
	private static boolean debug = MailSettings.debugLog;

	private ManageRecipientHost host;
	private String tag;
	private int tabId;
	private View rootView;
	private HtcListView listView;
	private HtcEmptyView emptyView;
	private ContactsAdapter adapter;
	
	private boolean firstLoadComplete = false;

	private ManageRecipientCarousel carousel = null;

	/**
	 * Maps the carousel's tag to a tab number: tag_to is 1, tag_cc is 2 and tag_bcc is 3. Any
	 * other tag leaves tabId at 0.
	 */
	public ManageRecipientTab(String tag) {
		this.tag = tag;
		if (tag.equals("tag_to"))
			tabId = 1;
		else if (tag.equals("tag_cc"))
			tabId = 2;
		else if (tag.equals("tag_bcc"))
			tabId = 3;
	}

	@Override
	public void onAttach(Activity activity) {
		if (debug)
			Logger.log("ManageRecipientTab", "onAttach()");
		super.onAttach(activity);
		// Lets this fragment add the select-all and select-none items to the options menu.
		setHasOptionsMenu(true);
		host = (ManageRecipientHost) activity;
		host.registerTab(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debug)
			Logger.log("ManageRecipientTab", "onCreateView()");
		rootView = inflater.inflate(R.layout.main_manage_recipient_tab, container, false);
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		if (debug)
			Logger.log("ManageRecipientTab", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		setParentCarousel();
		
		adapter = host.getAdapter(tabId);
		// The adapter belongs to this tab number alone, so this listener only receives check
		// clicks from this tab's rows.
		adapter.setClickListener(new CheckedChangeListener());
		
		listView = (HtcListView) rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new ItemClickListener());
		emptyView = (HtcEmptyView) rootView.findViewById(R.id.emptyView);
	}

	/**
	 * carousel stays null without a parent fragment, yet onResume reads it once the tab has
	 * loaded, so the tab has to live inside a ManageRecipientCarousel.
	 */
	private void setParentCarousel() {
		Fragment fragment = getParentFragment();
		if (fragment != null)
			carousel = ((ManageRecipientCarousel) fragment);
		if (debug)
			Logger.log("ManageRecipientTab", "setParent<" + fragment + "," + carousel);
	}

	private int getEmptyTextId(int tabId) {
		int resourceId = -1;
		switch (tabId) {
		case 1:
			resourceId = R.string.text_no_to_recipients;
			break;
		case 2:
			resourceId = R.string.text_no_cc_recipients;
			break;
		case 3:
			resourceId = R.string.text_no_bcc_recipients;
			break;
		default:
			if (debug)
				Logger.log("ManageRecipientTab", "getEmptyTextId unknown tab: " + tabId);
		}
		return resourceId;
	}

	@Override
	public final void onResume() {
		if (debug)
			Logger.log("ManageRecipientTab", "onResume");
		super.onResume();
		// Before the first startPager this does nothing. After it, the tab restarts only if the
		// pager and tab adapter exist and a() for the pager's current item equals this tab's tag.
		if (firstLoadComplete) {
			HtcViewPager pager = carousel.viewPager;
			i adapter = carousel.tabAdapter;
			if ((pager != null) && (adapter != null) && (tag.equals(adapter.a(pager.getCurrentItem())))) {
				startPager();
			}
		}
	}
	
	/**
	 * Does nothing until onAttach has set host. Otherwise it sets the current tab before
	 * refreshing, so the refresh sees the new tab number.
	 */
	public void startPager() {
		if (debug)
			Logger.log("ManageRecipientTab", "startPager>" + tabId);
		if(host != null) {
			if (!firstLoadComplete)
				firstLoadComplete = true;
			
			host.setCurrentTab(this.tabId);
			
			host.refresh();
		}
	}
	
	public boolean isFirstLoadComplete() {
		return firstLoadComplete;
	}
	
	public int getTabId(){
		return tabId;
	}
	
	/**
	 * Does nothing before onActivityCreated has found the empty view; with zero items it shows
	 * this tab's empty text.
	 */
	public void updateEmptyView() {
		if(emptyView != null) {
			if( adapter.getCount() <= 0  ){
				int resId = getEmptyTextId(tabId);
				String emptyText = getString(resId);
				emptyView.setText(emptyText);
				emptyView.setVisibility(View.VISIBLE);
			} else
				emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Ids 0 and 1 are the keys that onPrepareOptionsMenu and onOptionsItemSelected look up and
		// switch on.
		menu.add(0, 0, 0, R.string.del_select_all);
		menu.add(0, 1, 0, R.string.del_select_none);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem selectAll = menu.findItem(0);
		MenuItem selectNone = menu.findItem(1);
		// For example, with 3 items all checked, select-none is enabled and select-all disabled.
		// With 3 items and 1 checked, both are enabled; with no items, both are disabled.
		int checkedCount = adapter.getCheckedCount();
		if (checkedCount > 0) {
			selectNone.setEnabled(true);
			if (checkedCount >= adapter.getCount())
				selectAll.setEnabled(false);
			else
				selectAll.setEnabled(true);
		} else {
			selectNone.setEnabled(false);
			if( adapter.getCount() <= 0 ) 
				selectAll.setEnabled(false);
			else
				selectAll.setEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true. The host refreshes after any non-null item, even one with an
		// unknown id.
		super.onOptionsItemSelected(item);
		if (debug)
			Logger.log("ManageRecipientTab", "onOptionsItemSelected");
		if (adapter != null) {
			if( item != null ) {
				switch (item.getItemId()) {
				case 0:
					adapter.checkAll();
					break;
				case 1:
					adapter.unCheckAll();
					break;
				default:
					if (debug)
						Logger.log("ManageRecipientTab", "onOptionsItemSelected unknown itemId");
				}
				host.refresh();
			}
		}
		return true;
	}

	private void setRecipientChecked(int index, boolean checked) {
		adapter.setChecked(index, checked);
		host.refresh();
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (debug)
				Logger.log("ManageRecipientTab", "onItemClick - " + position);
			// The row view must be a SimpleListItem; the click flips its checkbox, then records
			// the new state at that position.
			SimpleListItem item = (SimpleListItem) v;
			if (item.isCheckBoxChecked()) {
				item.setCheckBox(false);
			} else {
				item.setCheckBox(true);
			}
			setRecipientChecked(position, item.isCheckBoxChecked());
		}
	}

	private class CheckedChangeListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			if (debug)
				Logger.log("ManageRecipientTab", "CheckedChange");
			HtcCheckBox chkBox = (HtcCheckBox) v;
			// The checkbox tag must hold the row position as an Integer, or the cast throws.
			int position  = (Integer) chkBox.getTag();
			setRecipientChecked(position,chkBox.isChecked());
		}
	}
}
