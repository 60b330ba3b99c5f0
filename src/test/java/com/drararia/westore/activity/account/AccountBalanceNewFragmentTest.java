/*
 * Robolectric tests of the account balance screen, which AgentActivity shows for
 * FRAGMENT_ACCOUNT_BALANCE and which reads its totals and deposit log from a ShopServer at the
 * app's api_url. setUp starts a server with fresh seed data before it builds the activity, then
 * calls Tasks.settle() so the first totals and the first page of rows are in place before any test
 * looks. tearDown stops that server so the next test can bind the same port. The tests act through
 * real clicks and touch events (drag turns a list of y positions into one gesture) and read
 * results through assertTotals and text.
 */
package com.drararia.westore.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jl86.jlsg.R;

import com.drararia.westore.Tasks;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.http.JsonRequestBean;
import com.drararia.westore.http.JsonTask;
import com.drararia.westore.http.JsonTaskHandler;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountBalanceNewFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ShopServer server;
	private AgentActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Started before the activity is built, so every request the screen sends, from its first,
		// finds a server on the api_url port.
		server = ShopServer.start(app.getString(R.string.api_url));
		// intentForFragment picks the fragment AgentActivity shows; setup() takes the activity
		// through to visible, so its views are laid out and have the sizes the gesture tests need.
		activity = Robolectric.buildActivity(AgentActivity.class, AgentActivity.intentForFragment(app, AgentActivity.FRAGMENT_ACCOUNT_BALANCE)).setup().get();
		Tasks.settle();
		// The inner ListView holds the rows in its adapter, while the outer PullToRefreshListView
		// is the view the gesture tests send touch events to.
		list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
	}

	@After
	public void tearDown() {
		// Frees the port; without it the next test's ShopServer.start on the same address fails to
		// bind.
		server.stop();
	}

	@Test
	public void showsTotalsAndTheNewestPageOfTheDepositLog() {
		// Seed: income 432.70, expense 279.90; the first page is log_id 14 down to 5, newest first.
		assertTotals("152.80", "432.70", "279.90");
		// Expected amounts, top to bottom; a leading + marks income, which decides both the icon
		// and the amount's color checked below.
		String[] money = {"+20.00", "-9.90", "+19.90", "-88.80", "+30.00", "-45.00", "-19.90", "+200.00", "-68.00", "+12.80"};
		String[] title = {"预存款充值", "订单付款", "订单退款", "订单付款", "预存款充值", "订单付款", "订单付款", "预存款充值", "订单付款", "订单退款"};
		// Row times in seconds, each row step seconds older than the one above: row 1 is expected
		// at 1763170000 − 90000 = 1763080000.
		long firstTime = 1763170000, step = 90000;
		// Three rows fit on screen, leaving more than five below: no second page loaded on layout.
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// A null convertView makes the adapter build a fresh row for every position, so all
			// ten rows are checked, not only the few laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			boolean income = money[i].startsWith("+");
			assertEquals(money[i], text(row, R.id.tv_goods_money));
			assertEquals(title[i], text(row, R.id.tv_goods_title));
			// mtime is in seconds and Date takes milliseconds, hence the × 1000; the expected text
			// uses the JVM's default time zone.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((firstTime - i * step) * 1000)), text(row, R.id.tv_goods_time));
			ImageView icon = (ImageView) row.findViewById(R.id.iv_bill_statu);
			// Robolectric's drawable shadow reports the resource the drawable was made from, which
			// is what tells the two icons apart.
			assertEquals(income ? R.drawable.me_item_earning : R.drawable.me_item_outlay, shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(activity.getColor(income ? R.color.fragment_top_bg : R.color.result_points),
					((TextView) row.findViewById(R.id.tv_goods_money)).getCurrentTextColor());
		}
	}

	@Test
	public void scrollingNearTheEndLoadsTheRowsAfterTheLastLogId() throws Exception {
		// A finger drag up by most of the list's height leaves five or fewer rows below.
		float h = list.getHeight();
		// Down near the bottom edge, then up to two thirds, one third and the top of the list's
		// height in one gesture; with h = 300 px that is 290, 200, 100, 0.
		drag(activity.findViewById(R.id.listview), h - 10, h * 2 / 3, h / 3, 0);
		// Lets the next-page request sent during the drag come back before the rows are counted.
		Tasks.settle();
		// log_id 4 down to 1 follow log_id 5, the last row of the first page.
		String[] money = {"+50.00", "-12.80", "-35.50", "+100.00"};
		// Only log_ids 4 to 1 lie below 5, so the second page is four rows long and the adapter
		// holds 10 + 4 = 14.
		assertEquals(14, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(money[i], text(list.getAdapter().getView(10 + i, null, list), R.id.tv_goods_money));
		}
	}

	@Test
	public void pullingDownAtTheTopPastTheThresholdRefreshes() throws Exception {
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.listview);
		// Pixels per dp; the thresholds in the comments are in dp, while the drag positions are in
		// px.
		float dp = activity.getResources().getDisplayMetrics().density;
		// Scrolled off the top, a pull only scrolls the list back.
		list.scrollListBy((int) (10 * dp));
		assertTrue(list.getChildAt(0).getTop() < 0);
		// This travels 70 dp, past the 60 dp threshold, so only the list not being at the top
		// keeps it from refreshing; the drag also brings the first row back to top 0, which the
		// next step relies on.
		drag(pull, 10, 10 + 20 * dp, 10 + 70 * dp);
		assertFalse(pull.isRefreshing());
		// At the top, a pull in steps refreshes once it passes 60dp, not before.
		assertEquals(0, list.getChildAt(0).getTop());
		drag(pull, 10, 10 + 20 * dp, 10 + 50 * dp);
		assertFalse(pull.isRefreshing());
		// The same path continued to 70 dp; refreshing starts on the gesture itself, which is why
		// it is checked before Tasks.settle().
		drag(pull, 10, 10 + 20 * dp, 10 + 50 * dp, 10 + 70 * dp);
		assertTrue(pull.isRefreshing());
		Tasks.settle();
		// The refresh request came back with the newest page, in place of the rows shown.
		assertFalse(pull.isRefreshing());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("+20.00", text(list.getAdapter().getView(0, null, list), R.id.tv_goods_money));
	}

	@Test
	public void emptyAmountsFromTheServerLeaveTheTotalsAsTheyWere() throws Exception {
		// In place of the stub server, one that answers every call with empty amounts.
		server.stop();
		// The replacement binds the same host, port and path as api_url, so the app reaches it
		// with no change.
		URI api = URI.create(app.getString(R.string.api_url));
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", api.getPort()), 0);
		empty.createContext(api.getPath(), exchange -> {
			// Every method, whatever its params, gets this one body: success with empty strings
			// for all three amounts.
			byte[] body = "{\"rsp\":\"succ\",\"data\":{\"total\":\"\",\"import\":\"\",\"explode\":\"\"}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		try {
			// A new screen is built because the one from setUp already loaded its totals from
			// ShopServer; only a fresh one sends its first requests to the replacement.
			activity = Robolectric.buildActivity(AgentActivity.class, AgentActivity.intentForFragment(app, AgentActivity.FRAGMENT_ACCOUNT_BALANCE)).setup().get();
			Tasks.settle();
			assertTotals("0.00", "0.00", "0.00");
		} finally {
			// Stopped first so the port is free again for ShopServer.
			empty.stop(0);
			// Restarted in finally, even when an assert above fails, so tearDown always has a
			// running server to stop.
			server = ShopServer.start(app.getString(R.string.api_url));
		}
	}

	@Test
	public void rechargeOpensChargeMethodsForAResultAndTheResultReloadsTheBalance() throws Exception {
		activity.findViewById(R.id.account_balance_online_charge).performClick();
		// The intent kept here is the one the result is delivered against further down.
		ShadowActivity.IntentForResult charge = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AgentActivity.FRAGMENT_CHARGE_METHODS, charge.intent.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
		assertEquals(AgentActivity.class.getName(), charge.intent.getComponent().getClassName());

		// A recharge of 20.50 goes through on the server while the recharge screen is open.
		final String[] reply = new String[1];
		// Sends the payment request through JsonTask directly; the reply goes into a one-element
		// array because the anonymous handler can only write through a final reference.
		new JsonTask().execute(new JsonTaskHandler() {
			@Override
			public JsonRequestBean task_request() {
				return new JsonRequestBean("mobileapi.paycenter.dopayment").addParams("pay_object", "recharge")
						.addParams("payment_pay_app_id", "malipay").addParams("payment_cur_money", "20.5");
			}

			@Override
			public void task_response(String json) {
				reply[0] = json;
			}
		});
		Tasks.settle();
		// Marks the payment paid, which adds a 20.50 income row; the screen has not asked again
		// yet, so the totals still show the old values.
		server.notifyPaid(new JSONObject(reply[0]).getJSONObject("data").getString("payment_id"));
		assertTotals("152.80", "432.70", "279.90");

		// Delivering RESULT_OK against the charge intent is what makes the screen ask for its
		// totals again.
		shadowOf(activity).receiveResult(charge.intent, Activity.RESULT_OK, null);
		Tasks.settle();
		// 152.80 + 20.50 = 173.30 and 432.70 + 20.50 = 453.20; the expense is unchanged because
		// the recharge row's explode_money is 0.00.
		assertTotals("173.30", "453.20", "279.90");
	}

	@Test
	public void cancelClosesTheScreen() {
		activity.findViewById(R.id.fragment_balance_cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	private void assertTotals(String balance, String income, String expense) {
		assertEquals(balance, text(activity.getWindow().getDecorView(), R.id.account_balance_money));
		assertEquals(income, text(activity.getWindow().getDecorView(), R.id.account_balance_import));
		assertEquals(expense, text(activity.getWindow().getDecorView(), R.id.account_balance_explode));
	}

	private static String text(View parent, int id) {
		// A missing id gives null from findViewById and fails with a NullPointerException; a view
		// that is not a TextView fails with a ClassCastException.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** One finger gesture on the view: down at ys[0], a move to each further y, up at the last. */
	private static void drag(View view, float... ys) {
		// All events share downTime t, which ties them into one gesture; times step by 20 ms, so
		// with three ys the moves fall at t + 20 and t + 40 and the up at t + 60, all at x = 100.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * ys.length, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}
}
