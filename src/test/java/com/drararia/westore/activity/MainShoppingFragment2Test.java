/*
 * Tests the home screen hosted by AgentActivity. openHomePage starts it from a launcher intent and
 * fetches the WebView and the fragment registered as its openNative interface. The tests cover
 * page calls and native buttons that open other screen codes, and link handling that shows the
 * home title bar only on the index page and sends other sites to the browser. They also cover scan
 * results that open goods detail. The static fromPage and nextStarted helpers are shared with
 * CategoryYtFragment2Test.
 */
package com.drararia.westore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jl86.jlsg.R;

import com.google.zxing.client.android.CaptureActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainShoppingFragment2Test {
	/**
	 * Index address of the home page; the home title bar is visible only while this page is
	 * loaded.
	 */
	private static final String INDEX = "https://www.store.example/index.php/wap/index-1.html";
	private static final String CLASS_ID = "com.drararia.westore.EXTRA_CLASS_ID";
	private static final String TITLE = "com.drararia.westore.EXTRA_TITLE";

	private AgentActivity activity;
	private WebView webView;
	private MainShoppingFragment2 page;

	@Before
	public void openHomePage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(AgentActivity.class, launcher).setup().get();
		webView = activity.findViewById(R.id.fragment_mainshopping2_webview);
		// openNative is registered with the fragment itself, so this cast gives the very object
		// the page calls.
		page = (MainShoppingFragment2) shadowOf(webView).getJavascriptInterface("openNative");
	}

	@Test
	public void pageCallsAndButtonsOpenTheirScreens() throws Exception {
		fromPage(() -> page.getGallery("12"));
		Intent started = nextStarted(258);
		assertEquals("12", started.getStringExtra(CLASS_ID));
		assertEquals("12", started.getStringExtra(TITLE));

		// Arguments come as name then id, the reverse of getGalleryWithCatIdAndCatName on the
		// category page; the id also fills the EXTRA_VITUAL_CATE extra.
		fromPage(() -> page.getGalleryWithNameAndId("Shoes", "34"));
		started = nextStarted(258);
		assertEquals("34", started.getStringExtra(CLASS_ID));
		assertEquals("34", started.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE"));
		assertEquals("Shoes", started.getStringExtra(TITLE));

		fromPage(() -> page.spikeActivity());
		nextStarted(354);
		// The customer-service button opens code 337 and the mall button code 260, each as a new
		// AgentActivity screen.
		activity.findViewById(R.id.fragment_mainshopping2_kf).performClick();
		nextStarted(337);
		activity.findViewById(R.id.shangcheng_ll).performClick();
		nextStarted(260);

		// the guard's clock starts when the page is made, so the first tap comes a second later
		Thread.sleep(1100);
		fromPage(() -> page.getProduct("69"));
		assertEquals("69", nextStarted(259).getStringExtra(CLASS_ID));
		// A second tap straight after the first is swallowed, so no further intent is queued.
		fromPage(() -> page.getProduct("69"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void linksHideTitleBarAndIndexShowsIt() throws Exception {
		ShadowWebView web = shadowOf(webView);
		// Calling shouldOverrideUrlLoading directly acts like the page following a link.
		WebViewClient client = web.getWebViewClient();
		View titleBar = activity.findViewById(R.id.action_bar_titlebar);
		assertEquals(INDEX, web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, titleBar.getVisibility());

		String gallery = "https://www.store.example/index.php/wap/gallery-12.html";
		// true means the fragment handled the link itself and loaded it into the WebView, which is
		// why the last loaded URL changes.
		assertTrue(client.shouldOverrideUrlLoading(webView, gallery));
		assertEquals(gallery, web.getLastLoadedUrl());
		// Any page of the site other than the index hides the home title bar.
		assertEquals(View.GONE, titleBar.getVisibility());

		assertTrue(client.shouldOverrideUrlLoading(webView, INDEX));
		assertEquals(INDEX, web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, titleBar.getVisibility());

		// a page of another site goes to the browser, not to the WebView that holds openNative
		String outside = "https://elsewhere.example/page.html";
		assertTrue(client.shouldOverrideUrlLoading(webView, outside));
		// The last loaded URL is still the index, showing the outside page never entered the
		// WebView.
		assertEquals(INDEX, web.getLastLoadedUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());

		// Leaves the index again so that back() has a page to return from.
		client.shouldOverrideUrlLoading(webView, gallery);
		fromPage(() -> page.back());
		assertEquals(INDEX, web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, titleBar.getVisibility());
	}

	@Test
	public void scanResultOpensGoodsDetail() {
		// A full product URL, a short product-N text and any other text all open code 259. The
		// number after product- becomes the id; otherwise the whole text is used.
		scan(Activity.RESULT_OK, "https://www.store.example/index.php/wap/product-69.html");
		assertEquals("69", nextStarted(259).getStringExtra(CLASS_ID));
		scan(Activity.RESULT_OK, "product-62");
		assertEquals("62", nextStarted(259).getStringExtra(CLASS_ID));
		scan(Activity.RESULT_OK, "6901234567890");
		assertEquals("6901234567890", nextStarted(259).getStringExtra(CLASS_ID));

		// A cancelled scan with no data starts nothing.
		scan(Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Taps the scan button and hands the scanner's answer back to the page. */
	private void scan(int resultCode, String text) {
		activity.findViewById(R.id.fragment_mainshopping2_sm).performClick();
		// The scanner is started for a result, and its intent must name CaptureActivity.
		Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		shadowOf(activity).getNextStartedActivity(); // the same start, listed with the plain ones too
		Intent data = text == null ? null : new Intent().putExtra("result", text);
		// Delivers the answer through the activity, which routes it back to whatever started the
		// scanner.
		shadowOf(activity).receiveResult(scanner, resultCode, data);
	}

	private Intent nextStarted(int code) {
		return nextStarted(activity, code);
	}

	static Intent nextStarted(Activity activity, int code) {
		// Consumes the next started intent, so successive calls check the starts one by one in
		// order.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AgentActivity.class.getName(), started.getComponent().getClassName());
		// A missing extra reads as 0, which matches no screen code.
		assertEquals(code, started.getIntExtra(AgentActivity.EXTRA_FRAGMENT, 0));
		return started;
	}

	/** The page's openNative calls come on the WebView's own thread, not the main one. */
	static void fromPage(Runnable call) throws Exception {
		ExecutorService bridge = Executors.newSingleThreadExecutor();
		try {
			// The bounded get waits for the call to end and rethrows its exception wrapped in an
			// ExecutionException, so a failing bridge method fails the test.
			bridge.submit(call).get(10, TimeUnit.SECONDS);
		} finally {
			bridge.shutdown();
		}
		// Runs whatever the call posted to the main thread before the caller checks which screens
		// were started.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
