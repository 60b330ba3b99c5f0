/*
 * Base for the app's fragments. onAttach keeps the host activity and its ActionBar, and
 * onCreateView calls init, where subclasses must set rootView; findViewById then searches inside
 * that view. The loading dialog may be shown or hidden from any thread, because both calls post to
 * the main looper, which runs them in call order. LoadCheckoutHistoryTask fetches one page of
 * deposit history and hands the reply to onCheckoutHistoryLoaded for subclasses to handle.
 */
package com.drararia.westore;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.jl86.jlsg.R;

import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTaskHandler;

public class BaseDoFragment extends Fragment implements View.OnClickListener {
	protected View rootView;
	protected Activity mActivity;
	protected ActionBar mActionBar;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Dialog mLoadingDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// The host must be an AgentActivity; any other activity makes this cast throw.
		mActionBar = ((AgentActivity) activity).getAgentActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(inflater, container, savedInstanceState);
		// Stays null unless init assigned rootView, in which case the fragment shows no view.
		return rootView;
	}

	/** 子类在此创建 rootView */
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}

	/**
	 * Valid only after init has set rootView.
	 */
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public void onClick(View v) {
	}

	public void showLoadingDialog() {
		showLoadingDialog(false);
	}

	public void showCancelableLoadingDialog() {
		showLoadingDialog(true);
	}

	// 请求在后台线程中发出，对话框都交给主线程处理
	private void showLoadingDialog(final boolean cancelable) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The post may run after the activity began finishing; in that case nothing is
				// shown.
				if (mActivity == null || mActivity.isFinishing()) {
					return;
				}
				// One dialog is created on first use and then reused, so repeated shows never
				// stack dialogs.
				if (mLoadingDialog == null) {
					mLoadingDialog = new Dialog(mActivity);
					mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mLoadingDialog.setContentView(R.layout.dialog_loading);
				}
				// Set on every show, because the same dialog serves both the cancelable and the
				// non-cancelable variant.
				mLoadingDialog.setCancelable(cancelable);
				mLoadingDialog.show();
			}
		});
	}

	public void hideLoadingDialog_mt() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Does nothing when no dialog was ever made or it is already closed.
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
		});
	}

	/** LoadCheckoutHistoryTask 的返回，子类按需处理 */
	public void onCheckoutHistoryLoaded(String json_str) {
	}

	/** 取会员预存款历史的第 page 页（从 0 开始） */
	public class LoadCheckoutHistoryTask implements JsonTaskHandler {
		private final int page;

		public LoadCheckoutHistoryTask(int page) {
			this.page = page;
		}

		@Override
		public JsonRequestBean task_request() {
			// The page goes out as a decimal string; for example, page 2 posts
			// method=mobileapi.deposits.get_history&page=2.
			return new JsonRequestBean("mobileapi.deposits.get_history").addParams("page", String.valueOf(page));
		}

		@Override
		public void task_response(String json_str) {
			onCheckoutHistoryLoaded(json_str);
		}
	}
}
