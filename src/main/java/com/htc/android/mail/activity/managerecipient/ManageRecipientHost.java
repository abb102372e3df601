/*
 * Lets the carousel and tab fragments reach the activity's shared recipient adapters, current tab
 * number, reload flag and refresh.
 */
package com.htc.android.mail.activity.managerecipient;

public interface ManageRecipientHost {
	void registerCarousel(ManageRecipientCarousel carousel);
	void registerTab(ManageRecipientTab tab);
	ContactsAdapter getAdapter(int currentTab);
	void setCurrentTab(int currentTab);
	int getCurrentTab();
	void setNeedReload(boolean needReload);
	void refresh();
}
