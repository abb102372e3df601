/*
 * Lets callers swap which indexed footer view a list shows.
 */
package com.htc.android.mail.search;

public interface FooterViewController {
	void setFooterView(int index);
	boolean removeFooterView();
	int getCurrentIndex();
}
