/*
 * Runs an account top-up screen: it fetches payment options from the server, shows only the WeChat
 * and Alipay ones as selectable rows, reads an amount and starts the chosen payment. init sends
 * GetChargeTerms, whose response feeds updatePayView; row taps store the option in payInfo and,
 * through checkbox listeners, in obj; the next button validates the amount and goes either to
 * callWXPay or to DoPaymentTask, which calls callAliPay. Results return through payResult and
 * CheckPayTask, through ui for the Alipay SDK message, or through preference flags read in
 * onResume. These paths set mPaymentStatus and call resetPaymentStatusView, and onPause reports
 * RESULT_OK to the host activity when that flag is true.
 */
package com.drararia.westore.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jl86.jlsg.R;
import cn.jl86.jlsg.wxapi.WXPayEntryActivity;

import com.alipay.client.AliPayFragment;
import com.alipay.client.PayResult;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.Run;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeMethods extends AliPayFragment implements
		WXPayEntryActivity.PayStateCallBack {
	private LayoutInflater mInflater;
	private LinearLayout mContainer;
	private View v;
	/**
	 * Option of the last tapped row; it picks the payment branch in onClick and feeds
	 * buildCreateOrderRequestBean.
	 */
	private JSONObject payInfo = null;
	/**
	 * Option set when a row checkbox becomes checked, or by the first-row default; onClick refuses
	 * to pay while it is null or has an empty app_id.
	 */
	private JSONObject obj = null;
	private CheckBox cbAliPay, cbWeChat;
	private TextView tvChooseBank;
	private Button btnNext;
	private EditText etInput;
	/**
	 * Last parsed payment-list response; mPayListener logs it, which works because rows only exist
	 * after this is assigned.
	 */
	JSONObject all = null;
	private LinearLayout mChargeLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.account_center);
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.init(inflater, container, savedInstanceState);
		mInflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_account_pay_new, null);
		mContainer = (LinearLayout) rootView
				.findViewById(R.id.fragment_charge_methods_container);
		mChargeLinearLayout = (LinearLayout) findViewById(R.id.ll_charge);
		btnNext = (Button) findViewById(R.id.btn_next);
		etInput = (EditText) findViewById(R.id.charge_count);
		btnNext.setOnClickListener(this);
		
		// Rows are added in the response handler, not here, so the container stays empty until the
		// server answers.
		new JsonTask().execute(new GetChargeTerms());
	}

	/**
	 * 请求收款方式参数
	 */
	private class GetChargeTerms implements JsonTaskHandler {

		@Override
		public JsonRequestBean task_request() {
			// 提示加载界面
			showCancelableLoadingDialog();
			// 产生请求BEAN
			JsonRequestBean req = new JsonRequestBean(
					"mobileapi.order.select_payment");
			req.addParams("platform", "wap");

			// 加入后台传递参数
			return req;
		}

		@Override
		public void task_response(String json_str) {
			// 必须要调用否则加载界面不会消失
			hideLoadingDialog_mt();
			// The do/while(false) lets break skip updatePayView when Run.checkRequestJson rejects
			// the response.
			do {
				try { 
					all = new JSONObject(json_str);
					// 判断请求是否成功 true:成功，false失败
					if (!Run.checkRequestJson(mActivity, all)) {
						break;
					}

					JSONArray child = all.optJSONArray("data");

					// A missing or empty data array leaves no rows, so payInfo and obj stay null
					// and onClick later alerts that no method is chosen.
					if (child != null && child.length() > 0) {
						updatePayView(child);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (false);
		}
	}

	/**
	 * Keeps only entries whose app_id is wxpaysdk or malipay, so mListObj holds the kept entries
	 * in row order. Example: data [deposit, malipay, wxpaysdk] gives two rows with Alipay first,
	 * and its icon tag is 1, the index in the full array rather than the row position.
	 */
	private void updatePayView(JSONArray list) {
		List<JSONObject> mListObj = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject objs = list.optJSONObject(i);
			if (TextUtils.equals("wxpaysdk", objs.optString("app_id"))
					|| TextUtils.equals("malipay", objs.optString("app_id"))) {
				v = mInflater.inflate(R.layout.view_charge_item_new, null);
				ImageView img = (ImageView) v
						.findViewById(R.id.view_charge_item_pay_icon);
				img.setImageResource("wxpaysdk".equals(objs
						.optString("app_id")) ? R.drawable.icon_weixin
						: R.drawable.icon_alipay);
				img.setTag(i);
				mListObj.add(objs);
				v.setTag(objs);
				mContainer.addView(v);
				v.setOnClickListener(mPayListener);
			}
		}
		if (mContainer.getChildCount() > 0) {
			payInfo = mListObj.get(0);
			// The checkbox listeners are only attached by mPayListener, so checking the first box
			// here fires nothing and obj must be assigned directly.
			obj = mListObj.get(0);// 默认选中第一项
			Log.i("objs", obj.toString());
			((CheckBox) mContainer.getChildAt(0).findViewById(
					R.id.cb_account_choose_alipay)).setChecked(true);
			// The response can arrive after the fragment is detached, and getResources needs it
			// attached; the lookup returns mContainer itself, because findViewById matches the
			// view's own id.
			if(mActivity!=null&&isAdded()){
				((ViewGroup) mContainer
						.findViewById(R.id.fragment_charge_methods_container))
						.getChildAt(0).findViewById(R.id.view_charge_item_wechat)
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.bg_enter_view_press));
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		// A tagged view is handled as an entry of the confirm_order_pay_items group: every
		// checkbox there is cleared, the tapped one is checked and its tag becomes payInfo.
		if (v.getTag() != null) {
			JSONObject data = (JSONObject) v.getTag();
			ViewGroup items = (ViewGroup) findViewById(R.id.confirm_order_pay_items);
			payInfo = data;
			for (int i = 0, c = items.getChildCount(); i < c; i++)
			{
				((CheckBox) items.getChildAt(i).findViewById(
						R.id.confirm_order_pay_checkbox)).setChecked(false);
			}
			((CheckBox) v.findViewById(R.id.confirm_order_pay_checkbox))
					.setChecked(true);
		}
		if (v == btnNext) {// 确认时判断选中的是微信还是支付宝
			// Built before validation; it is null when the amount does not parse or payInfo is
			// null, but it is only used in the Alipay branch after the checks below pass.
			JsonRequestBean bean = buildCreateOrderRequestBean(payInfo);

			if (TextUtils.isEmpty(etInput.getText().toString().trim())) {
				Run.alert(mActivity, R.string.charge_amt_hint);
				return;
			} else {
				double input;
				try {
					input = Double.parseDouble(etInput.getText().toString()
							.trim());
				} catch (NumberFormatException e) {		// 不是金额，如单独的小数点
					Run.alert(mActivity, R.string.charge_amt_hint);
					return;
				}
				// Zero and negative amounts get a separate message from unparsable ones.
				if(input<=0){
					Run.alert(mActivity, R.string.charge_amt_hint_new);
					return ;
				}else if (obj == null || (obj!=null&&obj.optString("app_id").isEmpty())) {
					Run.alert(mActivity, R.string.charge_amt_hint_meth);
					return;
				}else {
					 // The branch follows payInfo while the sent app_id comes from obj; a row tap
					 // sets both to that row's option. The amount goes out as
					 // String.valueOf(double), so an input of 10 is sent as "10.0".
					 if(payInfo.optString("app_id").equalsIgnoreCase("wxpaysdk")){//判断是微信
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("payment_cur_money", String.valueOf(input));
							jsonObject.put("pay_object","recharge");
							jsonObject.put("payment_pay_app_id", obj.optString("app_id"));
							
							// Registered before launching so the WeChat result can reach
							// payResult.
							WXPayEntryActivity.setPayStateCallBack(this);
							callWXPay(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					 }else if(payInfo.optString("app_id").equalsIgnoreCase("malipay")){//判断是支付宝
						 Run.excuteJsonTask(new JsonTask(), new DoPaymentTask(bean));
					 }
				}
			}

		}

		// The early returns above skip this superclass call.
		super.onClick(v);
	}
	
	@Override
	public void payResult(boolean result) {
		// Success is confirmed with the server using the inherited paymentid; failure shows the
		// status panel without changing mPaymentStatus.
		if(result){
			JsonRequestBean bean = new JsonRequestBean(
					"mobileapi.paycenter.confirm_pay_status")
				.addParams("pay_app_id", "wxpaysdk")
				.addParams("payment_id", paymentid);
			Run.excuteJsonTask(new JsonTask(), new CheckPayTask(bean));
		}else{
			/* 微信支付失败 状态*/
			// 支付失败显示
			resetPaymentStatusView(); // 显示支付状态页面（支付失败）
		}
		
	}

	private class CheckPayTask implements JsonTaskHandler {

		private JsonRequestBean bean;

		public CheckPayTask(JsonRequestBean bean) {
			this.bean = bean;
		}

		@Override
		public JsonRequestBean task_request() {
			showCancelableLoadingDialog();
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			hideLoadingDialog_mt();
			if (json_str != null) {
				Log.d("test", "检查订单状态或余额支付" + json_str);
			}
			try {
				JSONObject mRoot = new JSONObject(json_str);
				JSONObject mData = mRoot.optJSONObject("data");
				// Only status "1" counts as paid; a response without data throws here and the
				// catch shows the status panel with the previous flag.
				if (mData.optString("status").equals("1")) {
					mPaymentStatus = true; 			// 标识支付成功
					Run.alert(getActivity(), "支付成功");
				} else {
					mPaymentStatus = false;
					Run.alert(getActivity(), "支付失败");
				}
				resetPaymentStatusView();
				
			} catch (Exception e) {
				resetPaymentStatusView();
			}
		}
	}

	/**
	 * Returns null if anything throws, including an unparsable amount or a null payInfo.
	 */
	private JsonRequestBean buildCreateOrderRequestBean(JSONObject payInfo) {
		JsonRequestBean bean = null;
		try {
			double input = Double.parseDouble(etInput.getText().toString()
					.trim());
			JSONObject payment = new JSONObject();
			payment.put("pay_app_id", payInfo.optString("app_id"));
			payment.put("app_pay_type", payInfo.optString("app_pay_type"));
			payment.put("payment_name", payInfo.optString("app_display_name"));

			bean = new JsonRequestBean("mobileapi.paycenter.dopayment");
			bean.addParams("pay_object", "recharge");
			bean.addParams("payment_pay_app_id", payInfo.optString("app_id"));
			bean.addParams("payment_cur_money", String.valueOf(input));
			// Also stores the amount string in the application-wide payMoney field.
			AgentApplication.getApp(mActivity).payMoney = String.valueOf(input);
		} catch (Exception e) {
			bean = null;
		}
		return bean;
	}

	@Override
	public void onResume() { // 微信支付成功之后，状态回调显示
		super.onResume();

		// WXPayResult is cleared right away so each stored WeChat result is handled once.
		boolean hasWXPayResult = Run.loadOptionBoolean(mActivity, "WXPayResult", false);
		if (hasWXPayResult) {
			Run.savePrefs(mActivity, "WXPayResult", false);
			boolean pay = Run.loadOptionBoolean(mActivity, "PayResult", false);
			if (pay) { // 判断充值是否成功
				// On success, opens fragment 279 with the account_orders_shipping extra and
				// finishes the host activity.
				startActivity(AgentActivity
						.intentForFragment(mActivity, 279)
						.putExtra("com.drararia.westore.EXTRA_VALUE",
								R.id.account_orders_shipping));
				getActivity().finish();
				mPaymentStatus = true;
			} else {
				mPaymentStatus = false;
			}

			resetPaymentStatusView(); // 唤起自己的状态页面
		}

	}

	@Override
	public void onStop() {
		// Resets the shared isChecked preference to 0 whenever the screen stops.
		super.onStop();
		// 账户充值 选中的 状态
		 Util.savePrefs(mActivity, "isChecked",0);
	}

	@Override
	public void ui(int what, Message msg) {

		// Switches on msg.what; the what parameter is not read.
		switch (msg.what) {
		case SDK_PAY_FLAG: { // 支付宝支付完成
			PayResult payResult = new PayResult((String) msg.obj);
			String resultStatus = payResult.getResultStatus();
			// The code treats 9000 as success and any status other than 8000 as failure; 8000 only
			// shows a toast and leaves mPaymentStatus as it was.
			if (TextUtils.equals(resultStatus, "9000")) {
				Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
				mPaymentStatus = true; // 标识支付成功
			} else if (TextUtils.equals(resultStatus, "8000")) {
				Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
			} else {
				mPaymentStatus = false;
			}
			resetPaymentStatusView();
		}
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The activity result is only set on success; otherwise it is left untouched.
		if (mPaymentStatus) {
			Intent data = new Intent();
			mActivity.setResult(Activity.RESULT_OK, data);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private boolean mPaymentStatus = false;

	/**
	 * Hides the input form and shows the status panel. The text becomes failure when the flag is
	 * false, offline when paid with an offline type, and otherwise keeps the layout's own text.
	 */
	private void resetPaymentStatusView() {
		mChargeLinearLayout.setVisibility(View.GONE);
		findViewById(R.id.confirm_order_paystate).setVisibility(View.VISIBLE);

		if (false == mPaymentStatus) {
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(R.string.confirm_order_pay_failed);
		} else if (Run.isOfflinePayType(payInfo)) {
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(R.string.confirm_order_pay_offline);
		}
	}

	/** 响应支付按钮 */
	private View.OnClickListener mPayListener = new View.OnClickListener() {

		// Clears every row's checkbox and background, re-attaches a checkbox listener to each row,
		// then checks the tapped row, which fires its listener to set obj and the pressed
		// background.
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				final JSONObject data = (JSONObject) v.getTag();
				final ViewGroup items = (ViewGroup) mContainer
						.findViewById(R.id.fragment_charge_methods_container);
				payInfo = data;
				Log.i("obj===", all.toString());

				final int c = items.getChildCount();
				for (int i = 0; i < c; i++)
				{
					// Copied into a final local so the listener keeps this row's index.
					final int position = i;
					final CheckBox mCheckBox = (CheckBox) items.getChildAt(i)
							.findViewById(R.id.cb_account_choose_alipay);
					// On later taps the previous listener is still attached here, so unchecking
					// runs its else branch and restores the normal background.
					mCheckBox.setChecked(false);
					final RelativeLayout rl = (RelativeLayout) items
							.getChildAt(i).findViewById(
									R.id.view_charge_item_wechat);
					if(mActivity!=null&&isAdded()){
						rl.setBackgroundDrawable(mActivity.getResources().getDrawable(
								R.drawable.bg_enter_view));
					}
					
					
					mCheckBox
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {// 选中态
										Log.i("j===", position + "");
										// 子项只包含已筛选的支付方式，取其自身保存的数据
										obj = (JSONObject) items.getChildAt(position).getTag();
										Log.i("obj", obj.toString());
										if(mActivity!=null&&isAdded()){
											rl.setBackgroundDrawable(mActivity.getResources()
													.getDrawable(
															R.drawable.bg_enter_view_press));
										}
										
									} else {
										if(mActivity!=null&&isAdded()){
											rl.setBackgroundDrawable(mActivity.getResources()
													.getDrawable(
															R.drawable.bg_enter_view));
										}
										
									}
								}
							});
				}
				((CheckBox) v
						.findViewById(R.id.cb_account_choose_alipay))
						.setChecked(true);
			}
		}
	};

	/**
	 * Sends the dopayment request built in onClick and starts the Alipay SDK when the server's
	 * data names malipay.
	 */
	public class DoPaymentTask implements JsonTaskHandler {
		private JsonRequestBean bean;

		public DoPaymentTask(JsonRequestBean bean) {
			this.bean = bean;
		}

		@Override
		public JsonRequestBean task_request() {
			// 提示加载界面
			showLoadingDialog();
			return bean;
		}

		@Override
		public void task_response(String json_str) {
			// 必须要调用否则加载界面不会消失
			try {
				// Called inside the try so the dialog is hidden before any parsing can throw.
				hideLoadingDialog_mt();
				JSONObject all = new JSONObject(json_str);
				Log.i("json_str", json_str);

				// 判断请求是否成功 true:成功，false失败
				if (!Run.checkRequestJson(mActivity, all)) {
					return;
				}

				String payName = all.optJSONObject("data").optString(
						"pay_app_id");
				Log.i("payName", payName);
				if (payName.equals("malipay")) {
					callAliPay(all.optJSONObject("data"));
				} else if (payName.equals("wxpaysdk")) {
				}
			} catch (Exception e) {
				// Any exception, including a response without data, falls through to the status
				// panel.
				resetPaymentStatusView(); // 回复有误，显示支付失败
			}

		}

		
	}

}
