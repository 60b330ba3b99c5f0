/*
 * Starts Alipay and WeChat Pay payments for fragments built on BaseDoFragment. callAliPay builds a
 * quoted key=value order string from a server order and runs the SDK's blocking pay call on a new
 * thread. The raw result is then posted to a main-thread handler, which forwards it to ui() for
 * subclasses to override. callWXPay first asks the paycenter.dopayment API for an order through
 * JsonTask, then fills a PayReq from the reply and sends it to WeChat; that outcome arrives later
 * in WXPayEntryActivity.
 */
package com.alipay.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.drararia.westore.BaseDoFragment;
import com.drararia.westore.Run;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Iterator;

import org.json.JSONObject;

/** 调起支付宝、微信支付；支付宝的结果以 Message（what 为 1）交给 ui() */
public class AliPayFragment extends BaseDoFragment {
	/**
	 * This is the what of the Message that ui() receives for an Alipay result; its obj is the
	 * SDK's raw result string, which PayResult can parse.
	 */
	public static final int SDK_PAY_FLAG = 1;

	/** 最近一次微信支付单的 payment_id */
	protected String paymentid;

	/**
	 * Bound to the main looper so that ui() always runs on the UI thread, even though the pay
	 * thread is the one that posts.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ui(msg.what, msg);
		}
	};

	public void ui(int what, Message msg) {
	}

	/** data：服务器 dopayment 返回的支付单 */
	public void callAliPay(JSONObject data) {
		// Every value is wrapped in double quotes, for example partner="p1"&seller_id="s1"&…; a
		// key missing from data becomes an empty quoted value.
		final String orderInfo = Run.buildString("partner=\"", data.optString("partner"), "\"&seller_id=\"",
				data.optString("seller_id"), "\"&out_trade_no=\"", data.optString("payment_id"), "\"&subject=\"",
				data.optString("subject"), "\"&total_fee=\"", data.optString("money"), "\"&notify_url=\"",
				data.optString("notify_url"), "\"");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the user leaves the Alipay screen, which is why it runs
				// on its own thread rather than the main one.
				String result = new PayTask(mActivity).pay(orderInfo, true);
				mHandler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
			}
		}).start();
	}

	/** params：dopayment 的参数 */
	public void callWXPay(JSONObject params) {
		final JsonRequestBean bean = new JsonRequestBean("mobileapi.paycenter.dopayment");
		// Every key of params is copied into the request as a string, in the order the JSONObject
		// iterates them.
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			bean.addParams(key, params.optString(key));
		}
		Run.excuteJsonTask(new JsonTask(), new JsonTaskHandler() {
			@Override
			public JsonRequestBean task_request() {
				// task_request runs on JsonTask's background thread, which is why the dialog is
				// shown through BaseDoFragment's main-thread post.
				showCancelableLoadingDialog();
				return bean;
			}

			@Override
			public void task_response(String json_str) {
				hideLoadingDialog_mt();
				try {
					JSONObject all = new JSONObject(json_str);
					// checkRequestJson has already shown the server's message when rsp is not
					// succ, so only a successful reply continues. An unparseable reply ends in the
					// catch below and is only printed.
					if (!Run.checkRequestJson(mActivity, all)) {
						return;
					}
					JSONObject data = all.optJSONObject("data");
					// Overwritten by each successful request, so it always names the latest WeChat
					// order.
					paymentid = data.optString("payment_id");
					PayReq req = new PayReq();
					req.appId = data.optString("appid");
					req.partnerId = data.optString("partnerid");
					req.prepayId = data.optString("prepayid");
					req.packageValue = data.optString("package");
					req.nonceStr = data.optString("noncestr");
					req.timeStamp = data.optString("timestamp");
					req.sign = data.optString("sign");
					// The API object is created with the appid taken from the server's reply, not
					// with a fixed one.
					IWXAPI api = WXAPIFactory.createWXAPI(mActivity, req.appId);
					api.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
