package com.calnefen.rydrawing.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.browser.ExtendWebView;
import com.calnefen.rydrawing.net.ServerSetting;

/**
 * The app's browser: one page (extra "url") under a title bar (extra "title"). Links open in the
 * same view; back goes back through the page's history first. Every page is reached through the
 * server setting.
 */
public class BrowserActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";

    public static final String EXTRA_TITLE = "title";

    private ExtendWebView webView;

    /**
     * From a context that is not an activity (the web service's application context) the browser
     * starts in a new task.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity_browser);
        ((TextView) findViewById(R.id.title_tv)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        webView = findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(ServerSetting.resolve(url));
                return true;
            }
        });
        webView.loadUrl(ServerSetting.resolve(getIntent().getStringExtra(EXTRA_URL)));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
