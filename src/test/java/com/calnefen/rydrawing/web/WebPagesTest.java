/*
 * Checks pages the app opens in its browsers, with every address sent through ServerSetting to the
 * local server. These are the privacy policy from a clickable span on the registration screen, the
 * tutorial and product pages from the WebService reached by ARouter, and the help page at the
 * address the account server returns. It also checks the support page's red-dot events on RxBus:
 * mode 2 when the page opens, and 1 after a new message arrives through its JavaScript bridge.
 */
package com.calnefen.rydrawing.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.activity.RegisterActivity;
import com.calnefen.rydrawing.component.LoginService;
import com.calnefen.rydrawing.component.WebService;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.support.SupportBrowser;
import com.calnefen.rydrawing.support.event.SupportRedPointEvent;
import com.calnefen.rydrawing.utils.RegionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.chat.EchatJsBridge;
import app.data.model.RxBus;
import io.reactivex.disposables.Disposable;

/**
 * The vendor's pages in the app's browser and the customer-support page, loaded from the page
 * server stand-in through the server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends WebTestSupport {

    /**
     * Looked up on each call, because WebTestSupport restarts the router, and its services with
     * it, for each test.
     */
    private static WebService webService() {
        return (WebService) ARouter.getInstance().build("/web/service").navigation();
    }

    private static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void privacyPolicyOpensFromTheRegistrationScreen() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        TextView ruleTip = register.findViewById(R.id.rule_tip);
        Spanned text = (Spanned) ruleTip.getText();
        // Finds where the privacy-policy phrase starts in rule_tip's text; the span covering its
        // first character is the one clicked.
        int privacy = text.toString().indexOf(string(R.string.app_settings_privacy_policy));
        text.getSpans(privacy, privacy + 1, ClickableSpan.class)[0].onClick(ruleTip);

        BrowserActivity browser = follow(BrowserActivity.class);
        assertEquals("Privacy Policy", text(browser, R.id.title_tv));
        assertEquals(ServerSetting.getLocalServer() + "download.vendor.example/user/privacy?region="
                        + RegionUtils.getCountry() + "&language=" + RegionUtils.getLanguage(),
                loadedUrl(browser.findViewById(R.id.web_view)));
    }

    @Test
    public void tutorialAndProductPageOpenFromTheWebService() {
        webService().openTutorial();
        BrowserActivity tutorial = openStarted(BrowserActivity.class);
        assertEquals("Tutorials", text(tutorial, R.id.title_tv));
        assertTrue(loadedUrl(tutorial.findViewById(R.id.web_view))
                .startsWith(ServerSetting.getLocalServer() + "www.vendor.example/information-newslist-rowrite?region="));
        // a link of the page is reached through the server setting too
        WebView page = tutorial.findViewById(R.id.web_view);
        // The app takes over the http link and loads it as a path under the local server, which
        // the next assertion checks.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.vendor.example/Vendor-User-Agreement"));
        assertEquals(ServerSetting.getLocalServer() + "www.vendor.example/Vendor-User-Agreement", loadedUrl(page));
        // The back button finishes the browser.
        tap(tutorial, R.id.back_btn);
        assertTrue(tutorial.isFinishing());

        // start opens the product page, whose address carries source=0.
        webService().start();
        BrowserActivity product = openStarted(BrowserActivity.class);
        assertTrue(loadedUrl(product.findViewById(R.id.web_view))
                .startsWith(ServerSetting.getLocalServer() + "app.vendor.example/market/products/rowrite?source=0"));
    }

    @Test
    public void helpPageOpensAtTheAddressTheAccountServerGivesWithoutSigningIn() {
        LoginService loginService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        // blockingFirst waits for the account server's reply, and getData holds the help address.
        // No user is signed in.
        String helpUrl = loginService.fetchUserHelpUrl("en", "US").blockingFirst().getData();

        ARouter.getInstance().build("/web/contact/us").withString("URL", helpUrl)
                .navigation(RuntimeEnvironment.getApplication());
        SupportBrowser support = openStarted(SupportBrowser.class);
        assertEquals(ServerSetting.resolve(helpUrl), loadedUrl(support.findViewById(R.id.web_view)));
        assertTrue(loadedUrl(support.findViewById(R.id.web_view)).startsWith(ServerSetting.getLocalServer()));
    }

    @Test
    public void aSupportMessageShowsTheRedDotUntilTheSupportPageOpens() {
        List<Integer> dot = new ArrayList<>();
        // Every SupportRedPointEvent's mode is appended to dot, so the last element is the current
        // state of the red dot.
        Disposable events = RxBus.getInstance().toObservable(SupportRedPointEvent.class).subscribe(e -> dot.add(e.mode));
        WebService webService = webService();
        // Registering starts the receiver the red dot depends on, which isReceiverRegistered
        // confirms.
        webService.register(RuntimeEnvironment.getApplication());
        try {
            assertTrue(webService.isReceiverRegistered());
            SupportBrowser support = open(SupportBrowser.class, new Intent().putExtra("URL", "https://dev.service.example/help/en-US.html"));
            idleUntil(() -> dot.contains(2));
            EchatJsBridge bridge = (EchatJsBridge) shadowOf((WebView) support.findViewById(R.id.web_view))
                    .getJavascriptInterface("EchatJsBridge");
            // A newMsg call through the bridge makes the service post mode 1 and mark a message
            // unread.
            bridge.callEchatNative("{\"functionName\":\"newMsg\",\"value\":\"\"}");
            idleUntil(() -> dot.get(dot.size() - 1) == 1);
            assertTrue(webService.hasUnread());

            // Opening the support page again clears the unread state and posts mode 2.
            open(SupportBrowser.class, new Intent());
            idleUntil(() -> dot.get(dot.size() - 1) == 2);
            assertFalse(webService.hasUnread());
        } finally {
            // Unregistering and disposing in finally keeps the receiver and subscription from
            // leaking into later tests, even if an assertion fails.
            webService.unregister(RuntimeEnvironment.getApplication());
            events.dispose();
        }
        assertFalse(webService.isReceiverRegistered());
    }
}
