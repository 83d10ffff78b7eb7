package com.weldario.app.story.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.SplashActivity;
import com.weldario.app.story.controller.SplashController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;

/**
 * 引导页最后一页，“立即体验”结束引导并进入应用。
 */
public class GuideFourFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Null until addObj is called; onClick then takes the controller of the hosting SplashActivity
	 * instead.
	 */
	private SplashController splashController;

	/** The splash controller whose pageSkip leaves the guide. */
	public void addObj(SplashController controller) {
		splashController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guide_four, container, false);
		view.findViewById(R.id.tv_guide_experience).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The guide is shown until it has been gone through once.
		CommUtils.savePreference("pageGuided", true);
		if (splashController == null) {
			// A page the fragment manager restored was not handed the controller.
			splashController = (SplashController) ((SplashActivity) getActivity()).baseController;
		}
		// The flag is saved before pageSkip runs, so it is stored whatever pageSkip does next.
		splashController.pageSkip();
	}

	@Override
	public void onSelected() {
	}
}
