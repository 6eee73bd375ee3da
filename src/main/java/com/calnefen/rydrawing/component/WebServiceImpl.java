/*
 * Registered as WebService under "/web/service", this service opens in-app browser pages and
 * manages a support broadcast receiver. init has to run first: it stores the context that every
 * open method uses, and it creates the receiver that register and unregister pass on. The privacy,
 * agreement, tutorial and product methods each pick a URL from a config flag. They then replace
 * the stored context with RegionUtils.wrapContext and read the page title from it.
 */
package com.calnefen.rydrawing.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.support.SupportBroadcastReceiver;
import com.calnefen.rydrawing.support.SupportBrowser;
import com.calnefen.rydrawing.support.SupportUtils;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.UrlUtils;
import com.calnefen.rydrawing.web.BrowserActivity;
import com.calnefen.rydrawing.web.R;
import com.umeng.analytics.MobclickAgent;

@Route(path = "/web/service", name = "Web服务")
public class WebServiceImpl implements WebService {

    private Context context;
    private BroadcastReceiver receiver;

    @Override
    public void init(Context context) {
        // Until init runs, this is null and the open methods have no context to start the browser
        // with.
        this.context = context;
        receiver = new SupportBroadcastReceiver();
    }

    @Override
    public boolean isBrowserActivity(Activity activity) {
        // An activity counts as a browser if it is either of the two browser types.
        return activity instanceof SupportBrowser || activity instanceof BrowserActivity;
    }


    @Override
    public boolean isReceiverRegistered() {
        return SupportBroadcastReceiver.isRegistered();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void openPrivacyPolicy() {
        // The privacy URL variant is chosen by the crash-report setting.
        boolean utop = AppConfig.isCrashReportEnabled();
        String url = UrlUtils.getPrivacyUrl(utop);

        // The field itself is replaced, so later calls, including openWebPage, use the wrapped
        // context.
        context = RegionUtils.wrapContext(context);
        String title = context.getResources().getString(R.string.app_settings_privacy_policy);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void openUserAgreement() {
        boolean utop = AppConfig.isCrashReportEnabled();
        String agreementUrl = UrlUtils.getUserAgreementUrl(utop);

        context = RegionUtils.wrapContext(context);
        String title = context.getResources().getString(R.string.app_settings_user_agreement);
        BrowserActivity.start(context, agreementUrl, title);
    }

    @Override
    public void openTutorial() {
        // Unlike the other pages, the tutorial list chooses its URL with isUTOP.
        boolean utop = AppConfig.isUTOP();
        String newsUrl = UrlUtils.getNewsListUrl(utop);

        context = RegionUtils.wrapContext(context);
        String title = context.getResources().getString(R.string.settings_rowrite_guide);
        BrowserActivity.start(context, newsUrl, title);
    }

    @Override
    public void start() {
        // The event is logged with the stored context before this call wraps it.
        MobclickAgent.onEvent(context, "tap_learn_more_rowrite");
        String url = UrlUtils.getProductUrl(AppConfig.isCrashReportEnabled());

        context = RegionUtils.wrapContext(context);
        String title = context.getResources().getString(R.string.notelist_home_store_name);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void register(Context context) {
        // The receiver was created in init, so register must come after init.
        SupportUtils.registerSupportReceiver(context, receiver);
    }

    @Override
    public void unregister(Context context) {
        SupportUtils.unregisterSupportReceiver(context, receiver);
    }

    @Override
    public void openWebPage(String url, String title) {
        // No wrapping happens here; the stored context is used as it is.
        BrowserActivity.start(context, url, title);
    }

    @Override
    public boolean hasUnread() {
        return SupportBroadcastReceiver.hasUnread();
    }
}
