package com.calnefen.rydrawing.component;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The web module's service at ARouter "/web/service", as the account screens call it.
 */
public interface WebService extends IProvider {

    void openUserAgreement();

    void openPrivacyPolicy();
}
