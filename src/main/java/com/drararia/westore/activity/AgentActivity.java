/*
 * Single host activity for the app's screens. onCreate inflates the layout, wraps the title bar in
 * ActionBar and reads the screen code from EXTRA_FRAGMENT, defaulting to the home code when it is
 * absent. Fragments fetch the bar through getAgentActionBar during onAttach, so mActionBar is set
 * before any fragment is added. Other screens build their intent with intentForFragment.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.jl86.jlsg.R;

import com.drararia.westore.ActionBar;
import com.drararia.westore.activity.account.AccountBalanceNewFragment;
import com.drararia.westore.activity.account.ChargeMethods;
import com.drararia.westore.activity.account.InvoiceEditorFragment;

/**
 * 唯一的界面容器：从桌面打开时显示首页，否则按 EXTRA_FRAGMENT 的编号在标题栏下显示对应的界面。
 * 本程序没有的界面（商品列表 258、商品详情 259、商城 260、订单 279、充值卡 322、客服 337、秒杀 354）只有标题栏。
 */
public class AgentActivity extends FragmentActivity implements View.OnClickListener {
	public static final String EXTRA_FRAGMENT = "com.drararia.westore.EXTRA_FRAGMENT";

	public static final int FRAGMENT_MAIN_SHOPPING = 256;
	public static final int FRAGMENT_CATEGORY = 257;
	public static final int FRAGMENT_CHARGE_METHODS = 344;
	public static final int FRAGMENT_ACCOUNT_BALANCE = 345;
	public static final int FRAGMENT_INVOICE_EDITOR = 346;

	/**
	 * Set in onCreate before any fragment attaches; BaseDoFragment reads it through
	 * getAgentActionBar.
	 */
	private ActionBar mActionBar;

	public static Intent intentForFragment(Context context, int code) {
		return new Intent(context, AgentActivity.class).putExtra(EXTRA_FRAGMENT, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_bar_activity);
		mActionBar = new ActionBar(findViewById(R.id.action_bar_container));
		findViewById(R.id.action_bar_home).setOnClickListener(this);

		// An intent without the extra, such as a launcher start, gets the home code 256.
		int code = getIntent().getIntExtra(EXTRA_FRAGMENT, FRAGMENT_MAIN_SHOPPING);
		// 首页有自己的标题栏
		mActionBar.setShowTitleBar(code != FRAGMENT_MAIN_SHOPPING);
		// After recreation, the fragment manager restores the earlier fragment itself; adding a
		// new one here would put two fragments in the container.
		Fragment fragment = savedInstanceState == null ? newFragment(code) : null;
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	/**
	 * A code without a case returns null and nothing is added to the container.
	 */
	private static Fragment newFragment(int code) {
		switch (code) {
		case FRAGMENT_MAIN_SHOPPING:
			return new MainShoppingFragment2();
		case FRAGMENT_CATEGORY:
			return new CategoryYtFragment2();
		case FRAGMENT_CHARGE_METHODS:
			return new ChargeMethods();
		case FRAGMENT_ACCOUNT_BALANCE:
			return new AccountBalanceNewFragment();
		case FRAGMENT_INVOICE_EDITOR:
			return new InvoiceEditorFragment();
		default:
			return null;
		}
	}

	public ActionBar getAgentActionBar() {
		return mActionBar;
	}

	@Override
	public void onClick(View v) {
		// The home button closes this screen and returns to whatever started it.
		if (v.getId() == R.id.action_bar_home) {
			finish();
		}
	}
}
