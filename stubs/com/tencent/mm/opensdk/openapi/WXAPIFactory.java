package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK (WeChat Pay is a billing service that cannot be had here).
 * sendReq answers as the WeChat app would: it opens the calling app's wxapi.WXPayEntryActivity
 * with the pay response, which is "cancelled by the user" (errCode -2) unless a test's own call
 * to setNextErrCode chose another; handleIntent hands that response to onResp.
 */
public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final int ERR_USER_CANCEL = -2;
	private static int sNextErrCode = ERR_USER_CANCEL;

	/** For tests only: the errCode of the next pay response. */
	public static void setNextErrCode(int errCode) {
		sNextErrCode = errCode;
	}

	/**
	 * appId is ignored here, while the SDK ties the API to it.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(PayReq req) {
				String pkg = context.getPackageName();
				context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
						.putExtra(EXTRA_ERR_CODE, sNextErrCode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				sNextErrCode = ERR_USER_CANCEL;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
