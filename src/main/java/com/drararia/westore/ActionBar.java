/*
 * Wraps the title-bar view that AgentActivity inflates, letting fragments set its title and show
 * or hide either the whole bar or its home button. Hiding uses GONE, so the hidden view also gives
 * up its space.
 */
package com.drararia.westore;

import android.view.View;
import android.widget.TextView;

import cn.jl86.jlsg.R;

/** AgentActivity 顶部自绘的标题栏（布局 action_bar） */
public class ActionBar {
	/**
	 * Every lookup searches inside this container only.
	 */
	private final View mContainer;

	public ActionBar(View container) {
		mContainer = container;
	}

	public void setTitle(int resId) {
		((TextView) mContainer.findViewById(R.id.action_bar_titlebar_title)).setText(resId);
	}

	public void setShowTitleBar(boolean show) {
		mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setShowHomeView(boolean show) {
		mContainer.findViewById(R.id.action_bar_home).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
