/*
 * Serves fragment pages from a list that setFragment replaces; a null list becomes empty, and the
 * change is announced to the pager.
 */
package com.weldario.app.story.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the first-start guide, in the order given to setFragment.
 */
public class SplashGuideAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments = new ArrayList<>();

	public SplashGuideAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragment(ArrayList<Fragment> fragments) {
		// The given list is kept by reference, not copied.
		this.fragments = fragments == null ? new ArrayList<Fragment>() : fragments;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
