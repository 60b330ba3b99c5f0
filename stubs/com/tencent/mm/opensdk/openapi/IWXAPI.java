package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;

/** Stand-in for the WeChat SDK's API (WeChat Pay cannot be had here); WXAPIFactory makes it. */
public interface IWXAPI {
	/**
	 * This takes a PayReq, whereas the SDK's sendReq takes any BaseReq.
	 */
	boolean sendReq(PayReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
