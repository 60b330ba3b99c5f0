/*
 * Opens the category screen through intentForFragment and drives its WebView bridge. The test
 * fetches the object registered as openNative, calls its methods off the main thread with
 * fromPage, and checks each resulting intent with nextStarted from MainShoppingFragment2Test.
 * Gallery calls must start code 258 with class id and title extras, spikeActivity code 354, and
 * getProduct code 259. A second product tap right after the first must start nothing.
 */
package com.drararia.westore.activity;

import static com.drararia.westore.activity.MainShoppingFragment2Test.fromPage;
import static com.drararia.westore.activity.MainShoppingFragment2Test.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.jl86.jlsg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryYtFragment2Test {
	private static final String CLASS_ID = "com.drararia.westore.EXTRA_CLASS_ID";
	private static final String TITLE = "com.drararia.westore.EXTRA_TITLE";

	@Test
	public void pageCallsOpenTheirScreens() throws Exception {
		AgentActivity activity = Robolectric.buildActivity(AgentActivity.class,
				AgentActivity.intentForFragment(RuntimeEnvironment.getApplication(), AgentActivity.FRAGMENT_CATEGORY)).setup().get();
		WebView webView = activity.findViewById(R.id.fragment_categoryytfragment2_webview);
		assertEquals("https://www.shop.example/index.php/wap/special-index-fenlei.html", shadowOf(webView).getLastLoadedUrl());
		// The fragment itself is the JavaScript interface, so the page's methods are called on it
		// directly.
		CategoryYtFragment2 page = (CategoryYtFragment2) shadowOf(webView).getJavascriptInterface("openNative");

		fromPage(() -> page.getGallery("12"));
		// getGallery with only an id uses that id as the title too, so "12" fills both extras.
		Intent started = nextStarted(activity, 258);
		assertEquals("12", started.getStringExtra(CLASS_ID));
		assertEquals("12", started.getStringExtra(TITLE));

		fromPage(() -> page.getGalleryWithCatIdAndCatName("34", "Shoes"));
		started = nextStarted(activity, 258);
		assertEquals("34", started.getStringExtra(CLASS_ID));
		assertEquals("Shoes", started.getStringExtra(TITLE));

		fromPage(() -> page.spikeActivity());
		nextStarted(activity, 354);

		// the guard's clock starts when the page is made, so the first tap comes a second later
		Thread.sleep(1100);
		fromPage(() -> page.getProduct("69"));
		assertEquals("69", nextStarted(activity, 259).getStringExtra(CLASS_ID));
		// This second call comes at once, inside the guard's window, so no intent is started.
		fromPage(() -> page.getProduct("69"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
