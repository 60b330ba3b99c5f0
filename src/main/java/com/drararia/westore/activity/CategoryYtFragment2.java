/*
 * Shows a remote shop category page in a WebView and lets that page's JavaScript open native
 * screens. Page script calls the annotated methods through the object named "openNative". Each
 * method builds an AgentActivity intent from a numeric fragment code plus optional id and title
 * extras, then starts it. Product opens share a timestamp field that throttles them.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jl86.jlsg.R;

public class CategoryYtFragment2 extends Fragment {
    private WebView mWebView;
    /**
     * Set when the fragment is constructed, so a getProduct call within a second of construction
     * is also ignored.
     */
    private long nanoTime = System.nanoTime();
    public CategoryYtFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_categoryytfragment2, container, false);
        mWebView=(WebView) v.findViewById(R.id.fragment_categoryytfragment2_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches this fragment's @JavascriptInterface methods as window.openNative.
        mWebView.addJavascriptInterface(this,"openNative");
        mWebView.loadUrl("https://www.shop.example/index.php/wap/special-index-fenlei.html");
        return v;
    }

    @JavascriptInterface
    public void getGallery(String galleryId){
        // The gallery id is also passed as the screen title.
        startActivity(AgentActivity.intentForFragment(getActivity(), 258)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", galleryId).putExtra("com.drararia.westore.EXTRA_TITLE", galleryId));
    }
    @JavascriptInterface
    public void spikeActivity(){
        startActivity(AgentActivity.intentForFragment(getActivity(), 354));
    }

    @JavascriptInterface
    public void getGalleryWithCatIdAndCatName(String cat_id,String cat_name){
        // Same screen code as getGallery, but with a separate title.
        startActivity(AgentActivity.intentForFragment(getActivity(), 258)
                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", cat_id).putExtra("com.drararia.westore.EXTRA_TITLE", cat_name));
    }
    @JavascriptInterface
    public void getProduct(String productId){
        // Ignore calls arriving within one second of the previous one
        if (System.nanoTime()-nanoTime>1000000000L){
            Intent intent = AgentActivity.intentForFragment(getActivity(), 259).putExtra("com.drararia.westore.EXTRA_CLASS_ID", productId);
            startActivity(intent);
        }
        // Updated even when the call was ignored. With calls at 1.5s (opens), 2.2s (ignored) and
        // 3.0s (ignored, only 0.8s after 2.2s), steady tapping keeps being dropped.
        nanoTime = System.nanoTime();
    }
}
