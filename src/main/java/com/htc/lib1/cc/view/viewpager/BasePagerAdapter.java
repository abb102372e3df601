/*
 * Abstract pager adapter that gives neutral defaults for the page lifecycle, state, title and icon
 * calls, leaving only getCount and isViewFromObject to subclasses. Observers registered here are
 * kept in a private DataSetObservable, and notifyDataSetChanged2 notifies them.
 */
package com.htc.lib1.cc.view.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import com.htc.lib1.cc.view.tabbar.TabBarWidget;

public abstract class BasePagerAdapter implements TabBarWidget.PagerAdapter {

	private DataSetObservable observable = new DataSetObservable();

	@Override
	abstract public int getCount();
	
	public void startUpdate(ViewGroup container) {
		
	}

	public Object instantiateItem(ViewGroup container, int position) {
		return null;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		
	}

	public void finishUpdate(ViewGroup container) {
		
	}

	abstract public boolean isViewFromObject(View view, Object object);

	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	public int getItemPosition(Object object) {
		return -1;
	}

	public void notifyDataSetChanged2() {
		observable.notifyChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Starts true and is cleared the first time the default getPageTitle runs; a subclass that
	 * overrides getPageTitle without calling super leaves it true.
	 */
	boolean titleEnabled = true;
	public void onPageReset() {
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The default implementation marks titles as unsupported
		titleEnabled = false;
		return null;
	}

	@Override
	public int getPageIconResource(int position) {
		return 0;
	}

	public float getPageWidth(int position) {
		return 1.0F;
	}

	@Override
	public boolean isReorderable() {
		return false;
	}

	@Override
	public boolean isCustomizable() {
		return false;
	}
}
