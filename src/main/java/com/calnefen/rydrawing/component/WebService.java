package com.calnefen.rydrawing.component;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The web module's service at ARouter "/web/service": opens the app's browser on the vendor's
 * pages (user agreement, privacy policy, tutorial, product page) or on any page, and keeps the
 * customer-support receiver that tells of unread support messages.
 */
public interface WebService extends IProvider {

    void openUserAgreement();

    void openPrivacyPolicy();

    /**
     * The tutorial (the news list of the product).
     */
    void openTutorial();

    /**
     * The product page ("learn more"), e.g. to get a writing board.
     */
    void start();

    void openWebPage(String url, String title);

    /**
     * Whether the activity is one of the app's browsers.
     */
    boolean isBrowserActivity(Activity activity);

    /**
     * Starts listening for the customer-support messages (until unregister).
     */
    void register(Context context);

    void unregister(Context context);

    boolean isReceiverRegistered();

    /**
     * Whether a support message came that the user has not seen in the support page.
     */
    boolean hasUnread();

    void destroy();
}
