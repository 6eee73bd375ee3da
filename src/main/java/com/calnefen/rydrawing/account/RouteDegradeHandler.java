/*
 * ARouter degrade service registered at "/rowrite/degrade". When a route lookup finds no target,
 * onLost shows a toast naming the missing path. It uses the context saved by init, so init must
 * run before any lookup fails.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.DegradeService;

import com.calnefen.rydrawing.widget.ToastUtil;

/**
 * 路由失败时的处理，提示无法找到页面
 */
@Route(path = "/rowrite/degrade")
public class RouteDegradeHandler implements DegradeService {

    private static final String TAG = "DegradeServiceImpl";

    private Context context;

    @Override
    public void onLost(Context context, Postcard postcard) {
        // The toast uses the context stored in init rather than the context parameter; if init has
        // not run, that field is still null.
        ToastUtil.makeToastFromText(this.context, postcard.getPath() + " NOT found!!", 0).show();
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }
}
