/*
 * Robolectric tests of the recharge screen that AgentActivity shows for FRAGMENT_CHARGE_METHODS:
 * choosing a payment method, checking the amount, paying through Alipay or WeChat, and the result
 * handed back. Each test gets a fresh ShopServer for the method list and payments, and PayTask and
 * WXAPIFactory answer for the two pay apps, giving a not-paid answer unless a test sets another.
 * open() builds the screen and lets its first requests finish, and next() types an amount and
 * presses Next. The result code is read only after controller.pause().
 */
package com.drararia.westore.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jl86.jlsg.R;
import cn.jl86.jlsg.wxapi.WXPayEntryActivity;

import com.alipay.client.AliPayFragment;
import com.alipay.sdk.app.PayTask;
import com.drararia.westore.Tasks;
import com.drararia.westore.activity.AgentActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeMethodsTest {
	private ShopServer server;
	/**
	 * Kept so the tests can pause and resume the screen, as happens when a pay app comes to the
	 * front and goes away.
	 */
	private ActivityController<AgentActivity> controller;
	private AgentActivity activity;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start(RuntimeEnvironment.getApplication().getString(R.string.api_url));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void rechargesThroughAlipay() throws Exception {
		open();
		ViewGroup methods = (ViewGroup) activity.findViewById(R.id.fragment_charge_methods_container);
		assertEquals(2, methods.getChildCount());
		// Each row's tag is that method's JSON from the server, in the server's order: WeChat
		// first, Alipay second.
		assertEquals("wxpaysdk", ((JSONObject) methods.getChildAt(0).getTag()).getString("app_id"));
		assertEquals("malipay", ((JSONObject) methods.getChildAt(1).getTag()).getString("app_id"));
		assertTrue(checked(0));
		assertFalse(checked(1));

		// Choosing a row unchecks the other, so exactly one method is chosen.
		methods.getChildAt(1).performClick();
		assertFalse(checked(0));
		assertTrue(checked(1));

		// This holds for the next pay() only, after which PayTask goes back to not paid; the test
		// expects 9000 to end in the success text.
		PayTask.setNextResultStatus("9000");
		next("50");
		// The Alipay outcome is awaited by the pay-state view turning visible, not only by the
		// settle inside next().
		waitForPayState();
		assertEquals(View.GONE, activity.findViewById(R.id.ll_charge).getVisibility());
		assertEquals("支付成功", payState());
		controller.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void alipayNotPaidShowsFailed() throws Exception {
		open();
		((ViewGroup) activity.findViewById(R.id.fragment_charge_methods_container)).getChildAt(1).performClick();
		// No status was set, so PayTask answers not paid.
		next("50");
		waitForPayState();
		assertEquals(activity.getString(R.string.confirm_order_pay_failed), payState());
		controller.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void badAmountsAndNoMethodAlert() throws Exception {
		// Holding the server's lock keeps it from answering the method list, so none is chosen yet.
		synchronized (server) {
			// ShopServer.call is synchronized on the server, so while this block holds that
			// monitor the method-list request waits inside the server and no method is chosen when
			// Next is pressed.
			controller = Robolectric.buildActivity(AgentActivity.class, AgentActivity.intentForFragment(
					RuntimeEnvironment.getApplication(), AgentActivity.FRAGMENT_CHARGE_METHODS)).setup();
			activity = controller.get();
			((EditText) activity.findViewById(R.id.charge_count)).setText("50");
			activity.findViewById(R.id.btn_next).performClick();
			assertAlert(R.string.charge_amt_hint_meth);
		}
		// Releasing the monitor lets the method list through, and the first row becomes checked.
		Tasks.settle();
		assertTrue(checked(0));

		// An empty amount and a lone dot both get charge_amt_hint, and zero gets
		// charge_amt_hint_new; none of them starts a pay app or shows the pay state.
		next("");
		assertAlert(R.string.charge_amt_hint);
		next(".");
		assertAlert(R.string.charge_amt_hint);
		next("0");
		assertAlert(R.string.charge_amt_hint_new);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.GONE, activity.findViewById(R.id.confirm_order_paystate).getVisibility());
	}

	@Test
	public void weChatCancelledShowsFailed() throws Exception {
		open();
		next("50");
		// WXAPIFactory answers cancelled unless told otherwise, so this payment fails.
		payInWeChat();
		// A failure shows no alert and leaves the screen open.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_order_paystate).getVisibility());
		assertEquals(activity.getString(R.string.confirm_order_pay_failed), payState());
		assertFalse(activity.isFinishing());
		controller.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void weChatPaidIsConfirmedByServer() throws Exception {
		open();
		// errCode 0 applies to this one response only; the server still has to confirm the
		// payment.
		WXAPIFactory.setNextErrCode(0);
		next("50");
		// Marked paid before WeChat answers, so the status the screen asks for next is already 1.
		server.notifyPaid(paymentId());
		payInWeChat();
		assertEquals("支付成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_order_paystate).getVisibility());
		assertEquals("支付成功", payState());
		assertTrue(activity.isFinishing());
		controller.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private void open() throws Exception {
		controller = Robolectric.buildActivity(AgentActivity.class, AgentActivity.intentForFragment(
				RuntimeEnvironment.getApplication(), AgentActivity.FRAGMENT_CHARGE_METHODS)).setup();
		activity = controller.get();
		Tasks.settle();
	}

	private void next(String amount) throws Exception {
		((EditText) activity.findViewById(R.id.charge_count)).setText(amount);
		activity.findViewById(R.id.btn_next).performClick();
		Tasks.settle();
	}

	/** WeChat comes to the front, opens WXPayEntryActivity with its answer, and the screen comes back. */
	private void payInWeChat() throws Exception {
		// WXAPIFactory's sendReq started WXPayEntryActivity with the error code as an extra;
		// pausing first matches the screen going to the back while WeChat is in front.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), started.getComponent().getClassName());
		controller.pause();
		// The entry activity is only created, never resumed, so the test relies on its onCreate
		// passing the response on.
		Robolectric.buildActivity(WXPayEntryActivity.class, started).create();
		Tasks.settle();
		controller.resume();
	}

	private void waitForPayState() throws Exception {
		Tasks.waitUntil(() -> activity.findViewById(R.id.confirm_order_paystate).getVisibility() == View.VISIBLE);
	}

	private boolean checked(int row) {
		ViewGroup methods = (ViewGroup) activity.findViewById(R.id.fragment_charge_methods_container);
		// Every row, the WeChat one too, uses the cb_account_choose_alipay checkbox id.
		return ((CheckBox) methods.getChildAt(row).findViewById(R.id.cb_account_choose_alipay)).isChecked();
	}

	private String payState() {
		return ((TextView) activity.findViewById(R.id.confirm_order_pay_state_text)).getText().toString();
	}

	private void assertAlert(int messageId) {
		assertEquals(activity.getString(messageId),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The payment id the app got from the server's payment request. */
	private String paymentId() throws Exception {
		// Reads AliPayFragment's private paymentid by reflection, so renaming that field breaks
		// this test only when it runs.
		Field field = AliPayFragment.class.getDeclaredField("paymentid");
		field.setAccessible(true);
		return (String) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}
}
