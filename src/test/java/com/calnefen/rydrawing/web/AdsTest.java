/*
 * Drives AdManager's pop-up and floating ads against the local AdServer. Before each test, the
 * AdManager singleton is cleared by reflection, any offer is withdrawn, and the shown, dismiss and
 * error callbacks are recorded in order. The assertions pair ad type 0 with the pop-up and 1 with
 * the floating ad. Each test offers an ad, asks for it, idles until the asynchronous load settles,
 * and then checks the views, the saved image, the browser intents and the dismissals that follow.
 */
package com.calnefen.rydrawing.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.home.HomeTestSupport;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.widget.CustomTabView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.AdServer;

/**
 * The pop-up and floating ads of the home screen from the ad server stand-in. The download
 * button's save to the gallery writes through the content resolver, which under Robolectric on
 * Java 17 needs surefire's argLine to open java.io (--add-opens java.base/java.io=ALL-UNNAMED).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WebTestSupport {

    private final List<String> events = new ArrayList<>();

    private AdManager ads;

    @Before
    public void freshAdManager() throws Exception {
        // Clearing the private static instance lets getDefault below create a manager for this
        // test's application, rather than reuse one holding an earlier test's listener.
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Withdrawing first means only the offer a test makes is served.
        AdServer.withdraw();
        ads = AdManager.getDefault(RuntimeEnvironment.getApplication());
        ads.setOnLoadingListener(new AdManager.OnLoadingListener() {
            @Override
            public void onShown(int adType) {
                events.add("shown " + adType);
            }

            @Override
            public void onDismiss(int adType) {
                events.add("dismiss " + adType);
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });
    }

    /**
     * Each call takes the next queued started activity off the application's shadow, so two calls
     * never return the same intent.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void popAdShowsWhenOfferedSavesSharesOpensItsPageAndCloses() {
        AdServer.offer(AdServer.POP, 3, 2);
        // Home is StoreTabTest's minimal activity, used here only as a screen the pop-up can
        // attach to.
        StoreTabTest.Home home = open(StoreTabTest.Home.class, new Intent());
        ads.showPopAdIfNeed();
        idleUntil(AdManager::isShowAd);
        // A dismiss for type 0 is heard before the shown, so the whole ordered list is compared.
        assertEquals(Arrays.asList("dismiss 0", "shown 0"), events);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_rl_root).getVisibility());
        // The ad image is already saved in RoWrite as ad.jpg by the time the ad shows.
        assertTrue(MediaStoreUtils.getRoWriteFile("ad.jpg").length() > 0);

        tap(home, R.id.ad_img_download);
        waitForToast(R.string.social_share_img_saved);
        tap(home, R.id.ad_img_share);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ad_fragment"));
        tap(home, R.id.ad_img_content);
        Intent page = nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The content tap opens BrowserActivity at the offered ad's page, with the ad's title as
        // the screen title.
        assertEquals(AdServer.pageUrl(AdServer.POP, 3), page.getStringExtra(BrowserActivity.EXTRA_URL));
        assertEquals("Pop-up ad 3", page.getStringExtra(BrowserActivity.EXTRA_TITLE));

        tap(home, R.id.ad_img_close);
        assertFalse(AdManager.isShowAd());
        // Closing removes the ad's root view from the layout rather than only hiding it.
        assertNull(home.findViewById(R.id.ad_rl_root));
        assertEquals("dismiss 0", events.get(events.size() - 1));
    }

    @Test
    public void floatAdShowsWhenOfferedOpensItsPageAndOnceClosedStaysClosed() {
        AdServer.offer(AdServer.FLOAT, 5, 2);
        ads.showFloatAdIfNeed();
        idleUntil(() -> events.contains("shown 1"));
        // The floating ad's image address is the AdServer one sent through ServerSetting.resolve.
        assertEquals(ServerSetting.resolve(AdServer.imageUrl(AdServer.FLOAT, 5)), ads.getFloatAdUrl());
        ads.handleFloatAdContentClick();
        assertEquals(AdServer.pageUrl(AdServer.FLOAT, 5), nextStarted().getStringExtra(BrowserActivity.EXTRA_URL));

        ads.handleCloseFloatAd();
        events.clear();
        ads.showFloatAdIfNeed();
        idleUntil(() -> !events.isEmpty());
        // After a close, a new request for the floating ad only produces a dismiss for type 1 and
        // never shows it again.
        assertEquals(Arrays.asList("dismiss 1"), events);
    }

    @Test
    public void theHomeScreenShowsTheOfferedFloatAd() {
        HomeTestSupport.start();
        // a new user, not signed in
        LoginHelper.setUserInfo(null);
        AdServer.offer(AdServer.FLOAT, 6, 2);
        org.robolectric.android.controller.ActivityController<GalleryActivity> controller =
                HomeTestSupport.open(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class));
        GalleryActivity home = controller.get();
        // back to the notes tab, which asks for the ads
        CustomTabView tabs = home.findViewById(R.id.custom_tab_view);
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        View frame = home.findViewById(R.id.floatAdLayout);
        // settle waits for the frame to become visible, since the ad arrives asynchronously after
        // the tab switch.
        HomeTestSupport.settle(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.ivFloatContent)).getDrawable());
        // The activity is driven to destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void noAdIsAskedForWithoutANetwork() {
        AdServer.offer(AdServer.POP, 1, 2);
        // A null active network makes the request fail at once with a single error, and no ad
        // shows.
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ads.showPopAdIfNeed();
        assertEquals(Arrays.asList("error"), events);
        assertFalse(AdManager.isShowAd());
    }
}
