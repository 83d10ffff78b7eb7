/*
 * Feeds a ViewPager with fragments and tab titles that callers supply as two parallel lists.
 */
package com.weldario.app.unit.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the download management screen: one fragment per tab, titled by the same index in the
 * title list.
 */
public class DownloadPageAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private ArrayList<String> mTitles = new ArrayList<String>();

	public DownloadPageAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragment(ArrayList<Fragment> fragments) {
		// The caller's list is kept by reference, not copied, and it fixes the page count.
		mFragments = fragments;
		notifyDataSetChanged();
	}

	public void setPageTitle(ArrayList<String> titles) {
		mTitles = titles;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// When there are fewer titles than fragments, the extra tabs get an empty title instead of
		// failing.
		return position < mTitles.size() ? mTitles.get(position) : "";
	}
}
