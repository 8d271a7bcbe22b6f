/*
 * Opens the URL passed as the "url" extra in a WebView with scripts and DOM storage enabled, and
 * shows the loading indicator from each page start to its finish. The hardware back key steps back
 * through the WebView history before leaving the screen, while the on-screen back button finishes
 * at once. doDestroy stops and destroys the WebView.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;

/**
 * 说明书、视频浏览：用WebView打开传入的地址
 */
public class PdfWebActivity extends BaseActivity implements View.OnClickListener {

    private WebView web_view;

    public static Intent getLaunchIntent(Context context, String url) {
        Intent intent = new Intent(context, PdfWebActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf_web;
    }

    @Override
    protected void init() {
        LinearLayout btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        web_view = findViewById(R.id.web_view);
        WebSettings settings = web_view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // pdf.js 从本地assets页面读取网络上的pdf文件
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets embedded audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        web_view.setWebChromeClient(new WebChromeClient());
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Fires on every navigation, back steps included, and is balanced by hideLoading
                // in onPageFinished.
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url extra, nothing is loaded and the WebView stays blank.
        if (url != null) {
            web_view.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the WebView has history; otherwise the activity handles it
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {
            web_view.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void doDestroy() {
        if (web_view != null) {
            web_view.stopLoading();
            web_view.destroy();
            // Cleared so that a second doDestroy call does nothing.
            web_view = null;
        }
    }
}
