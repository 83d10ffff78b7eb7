/*
 * Static second page of the guide: it only inflates its own layout, and the container attaches it.
 */
package com.weldario.app.story.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.app.story.R;
import com.weldario.mark.common.base.BaseFragment;

/**
 * 引导页第二页
 */
public class GuideTwoFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_guide_two, container, false);
	}

	/**
	 * Nothing is refreshed when the pager selects this page.
	 */
	@Override
	public void onSelected() {
	}
}
