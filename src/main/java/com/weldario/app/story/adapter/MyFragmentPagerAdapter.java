package com.weldario.app.story.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.weldario.app.story.fragment.HomeFragment;
import com.weldario.app.story.fragment.StoryFragment;

import java.util.ArrayList;

/**
 * Pages of the home screen: the story list ("短文") and the diary notebooks ("日志"), in the order
 * given to setFragment. The titles are shown by the tab indicator.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments = new ArrayList<>();

	/** home is the fragment that holds the pager; fm is its child fragment manager. */
	public MyFragmentPagerAdapter(HomeFragment home, FragmentManager fm) {
		// FragmentPagerAdapter finds fragments it has already created by position, since the item
		// id is the position.
		super(fm);
	}

	public void setFragment(ArrayList<Fragment> fragments) {
		// A null list gives no pages. A fragment already created at a position is not replaced
		// just by setting a new list.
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

	@Override
	public CharSequence getPageTitle(int position) {
		// Every page that is not a StoryFragment is titled "日志".
		return fragments.get(position) instanceof StoryFragment ? "短文" : "日志";
	}
}
