package com.calnefen.rydrawing.support;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.BaseActivity;

/**
 * The customer-support page (help and chat): the page of the intent's "URL" (the user help URL
 * the account server gives) in a BrowserFragment. Opening it marks the support messages seen.
 */
@Route(path = "/web/contact/us")
public class SupportBrowser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, BrowserFragment.newInstance(getIntent().getStringExtra("URL")))
                    .commit();
        }
        SupportUtils.sendRefreshBroadcast(this);
    }
}
