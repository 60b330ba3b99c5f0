/*
 * Application entry that copies the api_url resource into JsonTask's shared address before any
 * screen runs, and holds the last top-up amount for screens to share.
 */
package com.drararia.westore;

import android.app.Application;
import android.content.Context;

import cn.jl86.jlsg.R;

import com.drararia.westore.http.JsonTask;

public class AgentApplication extends Application {
	/** 最近一次充值的金额 */
	public String payMoney;

	@Override
	public void onCreate() {
		super.onCreate();
		JsonTask.apiUrl = getString(R.string.api_url);
	}

	/**
	 * Works only while this class is the running Application; otherwise the cast throws.
	 */
	public static AgentApplication getApp(Context context) {
		return (AgentApplication) context.getApplicationContext();
	}
}
