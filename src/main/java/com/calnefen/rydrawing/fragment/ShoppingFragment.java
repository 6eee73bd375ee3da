/*
 * Shows the store page from CommonUtils.getStoreUrl in a WebView, and switches to a no-network
 * image and text when offline, on a 404 or on an SSL error. onCreate starts building a Sonic
 * session on a computation thread; once a session arrives, a SonicClient is bound that later
 * serves intercepted requests and page loads, and without one the page loads directly. Link clicks
 * are not followed in place: after a 100 ms debounce they go to the web service found through
 * ARouter. Image requests are counted between shouldInterceptRequest and onLoadResource so
 * progress holds at 90 until they finish, and a connectivity receiver reloads the page when a
 * network comes back.
 */
package com.calnefen.rydrawing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.BaseEventFragment;
import com.calnefen.rydrawing.browser.ExtendWebView;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.sonic.SonicClient;
import com.calnefen.rydrawing.sonic.SonicJavascriptInterface;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionClient;
import com.tencent.sonic.sdk.SonicSessionConfig;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import androidx.annotation.Nullable;
import com.calnefen.rydrawing.component.WebService;

import java.util.HashMap;
import java.util.Map;

public class ShoppingFragment extends BaseEventFragment {

    public static final String TAG = "ShoppingFragment";

    private ExtendWebView webView;

    private TextView noNetworkText;

    private ImageView noNetworkImage;

    private TextView titleText;

    /**
     * True while the no-network screen is shown, or after the receiver saw a broadcast it did not
     * treat as a recovery. The receiver reloads only when a network is available and this flag is
     * true.
     */
    private boolean isNoNetwork;

    private BroadcastReceiver netReceiver;

    /**
     * Bound to the looper of the thread that constructs the fragment, so openUrlTask runs on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * One reused task whose url field is overwritten by each openUrlDelayed call.
     */
    private OpenUrlTask openUrlTask = new OpenUrlTask();

    /**
     * Set on the main thread once createSessionObservable emits. It stays null until then, or for
     * good if every attempt failed, and each use checks for null.
     */
    private SonicSession sonicSession;

    private SonicClient sonicClient;

    /**
     * Image requests seen in shouldInterceptRequest minus image loads seen in onLoadResource. Both
     * sides take the fragment's lock because the two callbacks can arrive on different threads.
     */
    private int pendingImageCount;
    private boolean pageFinished;
    /**
     * Once true, onProgress stops capping progress at 90.
     */
    private boolean imagesLoaded;

    /**
     * Lets onLoadResource hide progress only on pages that requested at least one image; pages
     * without images are handled in onPageFinished.
     */
    private boolean hasImageRequest;

    private ExtendWebView.Error404Listener error404Listener;

    private void clearCookies() {
        // Removes every cookie in the app's WebView cookie store before the page is configured, so
        // the store page starts without earlier cookies.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void createSonicSession() {
        // The subscription is bound until the DESTROY event, so a session that arrives after
        // destroy is not stored.
        createSessionObservable().compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SonicSession>() {
                    @Override
                    public void accept(SonicSession sonicSession) throws Exception {
                        ShoppingFragment.this.sonicSession = sonicSession;
                        if (ShoppingFragment.this.sonicSession != null) {
                            sonicClient = new SonicClient();
                            sonicSession.bindClient(sonicClient);
                        } else {
                            LogUtils.error(TAG, "create sonic session fail!");
                        }
                    }
                });
    }

    private boolean isImageUrl(String url) {
        // Only a .png or .jpg suffix counts, compared case-insensitively. A URL with a query or
        // fragment after the extension, or any other image format, is not counted.
        return (url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg"));
    }

    private void openUrlDelayed(String url) {
        // Cancelling first means that when several links are tapped within 100 ms, only the last
        // one opens.
        handler.removeCallbacks(openUrlTask);
        openUrlTask.url = url;
        handler.postDelayed(openUrlTask, 100);
    }

    public static ShoppingFragment newInstance() {
        return new ShoppingFragment();
    }

    /**
     * Does nothing unless the web view is hidden, so calling it while the page is showing leaves
     * the state unchanged.
     */
    private void showWebView() {
        if (webView.getVisibility() == View.GONE) {
            webView.setVisibility(View.VISIBLE);
            noNetworkImage.setVisibility(View.GONE);
            noNetworkText.setVisibility(View.GONE);
            isNoNetwork = false;
        }
    }

    private class OpenUrlTask implements Runnable {
        private String url;

        @Override
        public void run() {

            // The service is looked up by route on each run; when navigation returns null, the
            // click is ignored.
            WebService webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
            if (webService != null) {
                webService.openWebPage(url, getResources().getString(R.string.notelist_home_store_name));
            }
        }
    }

    /**
     * Uses webView, so it must run after initView has found it. The sonic interface is added only
     * if sonicClient already exists at this moment, which depends on whether the session started
     * in onCreate has arrived yet.
     */
    private void configureWebView() {
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The cache mode is fixed here from the network state at this moment: offline, cached
        // content is used when present so the page can still render.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        Intent intent = new Intent();
        // The load start time is handed to the sonic JavaScript interface along with the client.
        intent.putExtra("loadUrlTime", System.currentTimeMillis());
        if (sonicClient != null) {
            webView.addJavascriptInterface(new SonicJavascriptInterface(sonicClient, intent), "sonic");
        }

        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    }

    /**
     * Emits at most one session and then completes. getStoreUrl is read once, so every try targets
     * the same URL. The loop can block its computation thread for about 1,050 ms: 21 sleeps of 50
     * ms, the last one after the final failed try.
     */
    Observable<SonicSession> createSessionObservable() {
        return Observable.create(new ObservableOnSubscribe<SonicSession>() {
            @Override
            public void subscribe(ObservableEmitter<SonicSession> e) throws Exception {
                SonicSession sonicSession = null;
                SonicSessionConfig.Builder configBuilder = new SonicSessionConfig.Builder();
                configBuilder.setSupportLocalServer(true);
                String urlProductCenter = CommonUtils.getStoreUrl();
                int i = 0;
                // retry every 50 ms while the engine returns no session, at most 21 tries
                for (; ; ) {
                    sonicSession = SonicEngine.getInstance().createSession(urlProductCenter,
                            configBuilder.build());
                    if (sonicSession == null) {
                        Thread.sleep(50);
                    }
                    if (sonicSession != null) {
                        break;
                    }
                    if (i++ >= 20) {
                        break;
                    }
                }
                // i is 0 when the first try succeeds and 21 after all tries failed.
                LogUtils.info(TAG, "getSonicEngineSession: i = " + i);

                // When no session was made, the stream only completes, so the consumer never runs
                // and sonicSession stays null.
                if (sonicSession != null) {
                    e.onNext(sonicSession);
                }
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.computation());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createSonicSession();
    }

    /**
     * When a network is available after the no-network state, it either shows the page again or,
     * with no store URL, only clears the flag. Any other broadcast, including one with a network
     * while the flag is already false, sets the flag, so the next broadcast with a network reloads
     * the page.
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && isNoNetwork) {
                if (!TextUtils.isEmpty(CommonUtils.getStoreUrl())) {
                    showWebView();
                    isNoNetwork = false;
                    // Same load path as initData: through Sonic when a client exists, otherwise a
                    // plain loadUrl.
                    if (sonicClient != null) {
                        sonicClient.bindWebView(webView);
                        sonicClient.clientReady();
                    } else {
                        webView.loadUrl(CommonUtils.getStoreUrl());
                    }
                } else {
                    isNoNetwork = false;
                }
            } else {
                isNoNetwork = true;
            }
        }
    }

    /**
     * Called from initData, the 404 listener and the SSL error callback. The flag it sets lets the
     * receiver reload once a network is back.
     */
    public void showNoNetwork() {
        webView.setVisibility(View.GONE);
        noNetworkImage.setVisibility(View.VISIBLE);
        noNetworkText.setVisibility(View.VISIBLE);
        isNoNetwork = true;
    }

    /**
     * The receiver registered here is unregistered in onDestroy through the same getContext(). The
     * 404 listener built here is attached to the web view in initData.
     */
    @Override
    protected void initArguments(Bundle arguments) {
        clearCookies();
        configureWebView();

        netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(netReceiver, filter);


        error404Listener = new ExtendWebView.Error404Listener() {

            @Override
            public void onError404() {
                showNoNetwork();
            }
        };
    }

    @Override
    protected void initData() {
        // The listeners and the client are set before the load at the end of this method, so the
        // first page's callbacks are already observed.
        webView.setError404Listener(error404Listener);
        webView.setProgressChangeListener(new ExtendWebView.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // hold progress at 90 until all requested images have loaded
                if (progress > 90 && !imagesLoaded) {
                    progress = 90;
                }
                webView.updateProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                LogUtils.debug(TAG, "onLoadResource url" + url);
                super.onLoadResource(view, url);
                // Hides progress only when the page has finished, every counted image has loaded
                // and at least one image was requested. For example, three intercepted images
                // raise the count to 3; if the page is already finished, the third image load
                // brings the count to 0 and hides progress here, otherwise onPageFinished does it.
                synchronized (ShoppingFragment.this) {
                    if (isImageUrl(url)) {
                        pendingImageCount--;
                    }
                    if (pageFinished && (pendingImageCount == 0) && hasImageRequest) {
                        webView.hideProgress();
                        imagesLoaded = true;
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Tells the Sonic session client that the page ended, when both a session and a
                // client exist.
                if (sonicSession != null) {
                    SonicSessionClient sessionClient = sonicSession.getSessionClient();
                    if (sessionClient != null) {
                        sessionClient.pageFinish(url);
                    }
                }
                pageFinished = true;
                // With no pending images, progress is hidden here; otherwise the last image's
                // onLoadResource hides it.
                synchronized (ShoppingFragment.this) {
                    if (pendingImageCount == 0) {
                        webView.hideProgress();
                        imagesLoaded = true;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                LogUtils.debug(TAG, "error");
                super.onReceivedError(view, request, errorResponse);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                LogUtils.debug(TAG, "error2:  " + errorResponse.getStatusCode());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtils.debug(TAG, "ssl error");
                // The no-network screen is shown first, then the default WebViewClient handling
                // cancels the load.
                showNoNetwork();
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                LogUtils.debug(TAG, "response url:" + s);
                // Returning true keeps the WebView on the store page, and the link goes to the
                // separate page opener instead.
                openUrlDelayed(s);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Counted here because this callback runs for each request before it loads. The
                // increment takes the same lock as the decrement in onLoadResource.
                if (isImageUrl(request.getUrl().toString())) {
                    synchronized (ShoppingFragment.this) {
                        pendingImageCount++;
                        hasImageRequest = true;
                    }
                }

                WebResourceResponse response = null;

                // When a Sonic client exists, its result is returned as is, and a null result lets
                // the WebView fetch the resource normally; without a client, the default path
                // applies.
                if (sonicSession != null) {
                    SonicSessionClient sessionClient = sonicSession.getSessionClient();
                    if (sessionClient != null) {
                        response = (WebResourceResponse) sessionClient.requestResource(request.getUrl().toString());
                        return response;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Back steps through the page history first. Returning false when there is no
                // history lets the key press reach the host.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_BACK)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        // If the store URL is empty, nothing loads and no fallback screen is shown.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showNoNetwork();
        } else {
            if (!TextUtils.isEmpty(CommonUtils.getStoreUrl())) {
                if (sonicClient != null) {
                    sonicClient.bindWebView(webView);
                    sonicClient.clientReady();
                } else {
                    webView.loadUrl(CommonUtils.getStoreUrl());
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_shopping;
    }

    @Override
    protected void initView() {
        webView = (ExtendWebView) rootView.findViewById(R.id.web_view);
        noNetworkImage = (ImageView) rootView.findViewById(R.id.no_network_bg_img);
        noNetworkText = (TextView) rootView.findViewById(R.id.no_network_tv);
        titleText = (TextView) rootView.findViewById(R.id.title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Title margin and text size come from dimension resources, so they are read again here to
        // match the new configuration. Keys 0 and 1 are paired with dimension ids for
        // LayoutParamsUtils to apply.
        Map<Integer, Integer> sizeIdMap = new HashMap<>();
        sizeIdMap.put(0, R.dimen.x60);
        sizeIdMap.put(1, R.dimen.fragment_title_margin_top);

        LayoutParamsUtils.updateLayoutParams(getResources(), titleText, sizeIdMap);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));

    }

    @Override
    public void onDestroy() {
        // The pending open task is removed first because it reads resources, which requires an
        // attached fragment. The receiver is unregistered through getContext, the same context it
        // was registered with, and the Sonic client and session are released before super.
        handler.removeCallbacks(openUrlTask);
        if (netReceiver != null) {
            getContext().unregisterReceiver(netReceiver);
        }
        if (sonicClient != null) {
            sonicClient.release();
        }
        if (sonicSession != null) {
            sonicSession.destroy();
        }
        super.onDestroy();
    }
}
