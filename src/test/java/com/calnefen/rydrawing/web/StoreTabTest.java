/*
 * Hosts ShoppingFragment in a minimal activity and checks the WebView it builds. The page loads
 * from the store URL on the local server with region and language, links open in BrowserActivity
 * titled Store, and the no-network layout shows when the page title reports 404. When offline at
 * start, the fragment waits and loads the page once a connectivity broadcast reports the network
 * back. A Sonic engine is created before each test, and the offline test swaps RxJava's
 * computation and main-thread schedulers for trampoline, resetting them in finally.
 */
package com.calnefen.rydrawing.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.fragment.ShoppingFragment;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.sonic.SonicRuntimeImpl;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The home screen's store tab (ShoppingFragment) on the page server stand-in, with the Sonic
 * engine the notes service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTabTest extends WebTestSupport {

    /** The home screen's place for the tab. */
    public static class Home extends BaseActivity {
        /**
         * Gives the fragment a container with id android.R.id.custom, which openStoreTab adds
         * ShoppingFragment to. Other test classes reuse Home as a plain host activity.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(android.R.id.custom);
            setContentView(container);
        }
    }

    /**
     * Built on each call from RegionUtils, so it matches whatever region and language the fragment
     * reads.
     */
    private static String storeUrl() {
        return ServerSetting.getLocalServer() + "store.vendor.example/vendor-h5-store/index.html?region="
                + RegionUtils.getCountry() + "&language=" + RegionUtils.getLanguage();
    }

    @Before
    public void sonicEngine() {
        SonicEngine.createInstance(new SonicRuntimeImpl(RuntimeEnvironment.getApplication()), new SonicConfig.Builder().build());
    }

    private WebView openStoreTab() {
        Home home = open(Home.class, new Intent());
        // commitNow runs the transaction at once, so the fragment's web_view exists when
        // findViewById runs on the next line.
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.custom, ShoppingFragment.newInstance()).commitNow();
        return home.findViewById(R.id.web_view);
    }

    /**
     * Connected installs a connected Wi-Fi NetworkInfo. Disconnected installs a null active
     * network, which is how ConnectivityManager reports no network.
     */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The WebView and the two no-network views are exclusive: when shown, the WebView is GONE and
     * the image and text are VISIBLE, and the reverse when hidden. They are looked up from the
     * root view because they sit outside the WebView.
     */
    private static void assertNoNetworkLayout(WebView webView, boolean shown) {
        View root = webView.getRootView();
        assertEquals(shown ? View.GONE : View.VISIBLE, webView.getVisibility());
        assertEquals(shown ? View.VISIBLE : View.GONE, root.findViewById(R.id.no_network_bg_img).getVisibility());
        assertEquals(shown ? View.VISIBLE : View.GONE, root.findViewById(R.id.no_network_tv).getVisibility());
    }

    @Test
    public void storeTabLoadsItsPageOpensLinksInTheBrowserAndShowsNoNetworkOnAFailedPage() {
        WebView webView = openStoreTab();
        assertEquals(storeUrl(), shadowOf(webView).getLastLoadedUrl());
        assertNoNetworkLayout(webView, false);

        String product = "https://app.vendor.example/market/products/rowrite";
        // True means the fragment handles the link itself instead of letting the WebView navigate.
        // The 100 ms idle lets it start BrowserActivity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, product));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        BrowserActivity browser = openStarted(BrowserActivity.class);
        assertEquals("Store", text(browser, R.id.title_tv));
        // The product link is loaded at its ServerSetting.resolve form, that is, on the local
        // server.
        assertEquals(ServerSetting.resolve(product), shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());

        // the page server answers a page it does not have with "404 Not Found"
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "404 Not Found");
        assertNoNetworkLayout(webView, true);
    }

    @Test
    public void offlineTheStoreWaitsAndLoadsThroughSonicWhenTheNetworkReturns() {
        // the session is made and bound at once, as when the notes service made it ahead of time
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            network(false);
            WebView webView = openStoreTab();
            assertNoNetworkLayout(webView, true);
            // Offline, no URL is loaded, but the sonic JavaScript interface is already attached.
            assertNull(shadowOf(webView).getLastLoadedUrl());
            assertNotNull(shadowOf(webView).getJavascriptInterface("sonic"));

            network(true);
            // The broadcast reaches the fragment's receiver only when the main looper idles on the
            // next line.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertNoNetworkLayout(webView, false);
            assertEquals(storeUrl(), shadowOf(webView).getLastLoadedUrl());
        } finally {
            // Resetting in finally keeps a failed assertion from leaving trampoline schedulers for
            // later tests.
            RxJavaPlugins.reset();
            RxAndroidPlugins.reset();
        }
    }
}
