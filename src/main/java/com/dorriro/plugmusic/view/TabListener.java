/*
 * Swaps one fragment into a container when its action bar tab is selected and removes it when
 * another tab takes over, using the transaction the action bar passes in.
 */
package com.dorriro.plugmusic.view;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class TabListener implements ActionBar.TabListener {
	private Fragment mFragment;
	private int mLayoutId;

	public TabListener(Fragment fragment, int layoutId) {
		mFragment = fragment;
		mLayoutId = layoutId;
	}

	/**
	 * Reselecting leaves the shown fragment as it is.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.replace(mLayoutId, mFragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.remove(mFragment);
	}

}
