/*
 * Hosts the store's mobile web pages in a WebView and links them to native screens. onCreateView
 * wires up the WebView, three buttons and a WebViewClient, then loads the index page. The client
 * decides every navigation: the index page reloads with the title bar shown, other shop pages load
 * with the bar hidden, and off-site links open outside the app. Page scripts call the annotated
 * methods through "openNative" to open native fragments, and a scan result returns through
 * onActivityResult.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.jl86.jlsg.R;

import com.google.zxing.client.android.CaptureActivity;
import com.drararia.westore.BaseDoFragment;

public class MainShoppingFragment2 extends BaseDoFragment {
	public static final int RESULT_SCANNER = 5;

	private WebView mWebView;
	/**
	 * Time of the last getProduct call in nanoseconds. It is seeded at construction, so a product
	 * call within one second of the fragment being created is also ignored.
	 */
	private long nanoTime = System.nanoTime();
	private RelativeLayout mAction_bar_titlebar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mainshopping2, null);
		
		mAction_bar_titlebar = (RelativeLayout) findViewById(R.id.action_bar_titlebar);
		
		mWebView = (WebView) findViewById(R.id.fragment_mainshopping2_webview);

		// 设置自适应屏幕
		mWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 让js中的window.open做我们希望做的
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes this fragment to page scripts as window.openNative; only methods marked
		// @JavascriptInterface can be called from JavaScript.
		mWebView.addJavascriptInterface(this, "openNative");
		
		mWebView.getSettings().setAllowContentAccess(true);		// 启用或禁止webview访问内容数据
		mWebView.getSettings().setAppCacheEnabled(true);		// settings 的设计 appCache
		 
		
		findViewById(R.id.fragment_mainshopping2_kf).setOnClickListener(new OnClickListener() {	// 客服
			@Override
			public void onClick(View v) {
				startActivity(AgentActivity.intentForFragment(mActivity, 337));
			}
		});
		
		findViewById(R.id.fragment_mainshopping2_sm).setOnClickListener(new OnClickListener() {		// 扫码
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), CaptureActivity.class);
				// The scanner's result comes back to onActivityResult under RESULT_SCANNER.
				startActivityForResult(i, RESULT_SCANNER);
			}
		});

		
		findViewById(R.id.shangcheng_ll).setOnClickListener(new OnClickListener() {		// 商城
			@Override
			public void onClick(View v) {
				startActivity(AgentActivity.intentForFragment(mActivity, 260));
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {		// 如果是首页则重新加载首页并显示顶部导航栏
				// Returning true means the WebView never navigates by itself, so each branch must
				// load or hand off the URL. The index check comes first because the index URL also
				// starts with shopSiteUrl and would otherwise hide the title bar.
				if (url != null) {
					System.out.println(url);
					if (url.equals(indexPageUrl)) {
						webviewLoadIndexPage(mWebView, indexPageUrl);
					}
					else if (!url.startsWith(shopSiteUrl)) {		// 站外链接交给浏览器，不在带 openNative 的 WebView 里打开
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					else {
						view.loadUrl(url);
						mAction_bar_titlebar.setVisibility(View.GONE);		// 顶部导航栏收起
					}
				}
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});

		webviewLoadIndexPage(mWebView, indexPageUrl);
		return rootView;
	}
	
	private String indexPageUrl = "https://www.store.example/index.php/wap/index-1.html";
	private String shopSiteUrl = "https://www.store.example/";
	
	/**
	 * Shows the title bar before loading, so the index page always appears with the bar visible.
	 * The parameter shadows the field of the same name.
	 */
	public void webviewLoadIndexPage(WebView webView, String indexPageUrl) {
		mAction_bar_titlebar.setVisibility(View.VISIBLE);
		
		webView.loadUrl(indexPageUrl);
	}

	@JavascriptInterface
	public void getGallery(String galleryId) {	// 返回的是 分类ID
		System.out.println("galleryId:   " + galleryId);
			startActivity(AgentActivity.intentForFragment(mActivity, 258).putExtra("com.drararia.westore.EXTRA_CLASS_ID", galleryId)
			.putExtra("com.drararia.westore.EXTRA_TITLE", galleryId));
	}
	
	@JavascriptInterface
	public void spikeActivity() {	// 秒杀
		startActivity(AgentActivity.intentForFragment(mActivity, 354));
	}
	
	@JavascriptInterface
	public void getProduct(String productId) {		// 返回的商品id
		System.out.println("productId:   " + productId);
		// Opens the product screen only if more than one second (1,000,000,000 ns) has passed
		// since the previous call. The timestamp resets on every call, so in a run of calls less
		// than a second apart only the first can open a screen.
		if (System.nanoTime() - nanoTime > 1000000000L) {
			startActivity(AgentActivity.intentForFragment(mActivity, 259).putExtra("com.drararia.westore.EXTRA_CLASS_ID", productId));
		}
		nanoTime = System.nanoTime();
	}
	
	@JavascriptInterface
	public void back() {		// 退出返回到原始首页
		// Bridge methods run on a background thread, so the WebView and title-bar changes are
		// posted to the WebView's thread.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				webviewLoadIndexPage(mWebView, indexPageUrl);
			}
		});
	}
	
	@JavascriptInterface
	public void getGalleryWithNameAndId(String cat_name, String cat_id) {	// 返回的是 分类ID
		System.out.println("name:   " + cat_name + " id:" + cat_id);
		System.out.println("galleryId:   " + cat_id);
		// The category id goes out both as the class id and under the virtual-category key, with
		// the name used as the title.
		startActivity(AgentActivity.intentForFragment(mActivity, 258)
				.putExtra("com.drararia.westore.EXTRA_CLASS_ID", cat_id)
				.putExtra("com.drararia.westore.EXTRA_VITUAL_CATE", cat_id)
				.putExtra("com.drararia.westore.EXTRA_TITLE", cat_name));
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	// 返回的扫码结果
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SCANNER:
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("result");		// 例如 product-62 或 .../product-69.html
				// Takes the id between the last "product-" and the last dot. For example,
				// ".../product-69.html" gives "69". For "product-62", lastIndexOf(".") returns -1,
				// which is below startIndex, so the end becomes the length and the result is "62".
				// A result without "product-" is passed on whole.
				if (result.indexOf("product-") != -1) {
					int startIndex = result.lastIndexOf("product-") + "product-".length();
					int endIndex = result.lastIndexOf(".");
					// 没有扩展名时取到末尾
					if (endIndex < startIndex) {
						endIndex = result.length();
					}
					result = result.substring(startIndex, endIndex);
				}
				System.out.println(result);

				Intent intent = AgentActivity.intentForFragment(mActivity, 259).putExtra("com.drararia.westore.EXTRA_CLASS_ID", result);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}
}
