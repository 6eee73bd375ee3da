/*
 * Shows up to four login icons in a row and chooses which ones appear, and in what order, from the
 * device locale and the installed login apps. The constructor inflates the layout.
 * checkInstalledApps then probes the package manager and calls updateVisibleItems, which builds an
 * ordered list of item constants and binds each of the four icon views to one position in that
 * list. The icon views act as positions rather than fixed items: the view held in wechatIcon shows
 * whatever item comes first in the list. A tap reports the item constant of the tapped position to
 * the registered listener.
 */
package com.calnefen.rydrawing.account.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.DeviceUtils;

import com.calnefen.rydrawing.login.R;

import java.util.ArrayList;

/**
 * 此class用于展示不同地区第三方登录的图标以及顺序
 */
public class ThirdPartLogIconView extends LinearLayout implements View.OnClickListener {
    /**
     * Item constants stored in visibleItems and passed to the listener. Their values also equal
     * the slot positions 0 to 3 used in bindIcon.
     */
    private static final int WECHAT_INDEX = 0;
    private static final int QQ_INDEX = 1;
    private static final int FACEBOOK_INDEX = 2;
    private static final int GOOGLE_INDEX = 3;

    private ImageView wechatIcon;
    private ImageView qqIcon;
    private ImageView facebookIcon;
    private ImageView googleIcon;
    /**
     * Ordered item constants. Its size, from 2 to 4, decides how many slots get filled.
     */
    private ArrayList<Integer> visibleItems;
    private OnThirdPartLogListener listener;
    private boolean hasWechat;
    private boolean hasQq;
    private boolean hasFacebook;
    private boolean hasGoogle;

    public ThirdPartLogIconView(Context context) {
        this(context, null);
    }

    public ThirdPartLogIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews must run before checkInstalledApps, because binding needs the four icon views
     * already found.
     */
    public ThirdPartLogIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        checkInstalledApps();
    }

    /**
     * 如果判断是中国地区 则在facebook 和google栏目之前添加 微信和QQ login栏目 否则排列顺序为facebook google 微信 QQ
     */
    private void updateVisibleItems() {
        // In the China locale, WECHAT_INDEX and QQ_INDEX are always listed whatever is installed,
        // and only the other two depend on the installed apps; elsewhere the reverse holds.
        // Example: outside China with only hasQq set, the list is [2, 3, 1], so the first three
        // slots show the FACEBOOK_INDEX, GOOGLE_INDEX and QQ_INDEX drawables and the fourth slot
        // is left as inflated.
        visibleItems.clear();
        if (DeviceUtils.isChinaLocale()) {
            visibleItems.add(WECHAT_INDEX);
            visibleItems.add(QQ_INDEX);
            if (hasFacebook) {
                visibleItems.add(FACEBOOK_INDEX);
            }
            if (hasGoogle) {
                visibleItems.add(GOOGLE_INDEX);
            }
        } else {
            visibleItems.add(FACEBOOK_INDEX);
            visibleItems.add(GOOGLE_INDEX);
            if (hasWechat) {
                visibleItems.add(WECHAT_INDEX);
            }
            if (hasQq) {
                visibleItems.add(QQ_INDEX);
            }
        }
        // Each call binds one view slot to the item at that position in the list.
        bindIcon(wechatIcon, WECHAT_INDEX);
        bindIcon(qqIcon, QQ_INDEX);
        bindIcon(facebookIcon, FACEBOOK_INDEX);
        bindIcon(googleIcon, GOOGLE_INDEX);
    }

    /**
     * 检查是否安装第三方登录应用
     *
     * @param packageName
     * @return
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo = null;
        // A missing package raises NameNotFoundException, which is turned into false.
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;

    }

    /*
     *设置图片显示位置以及图片资源
     */
    private void bindIcon(final ImageView view, final int index) {
        // Slots past the end of the list return early, without changing visibility, drawable or
        // click handler.
        if (index >= visibleItems.size() || visibleItems.get(index) == null) {
            return;
        }
        // The slot number, not the item, picks which view is made visible. For the four calls in
        // updateVisibleItems this is the same view as the one passed in.
        switch (index) {
            case 0:
                wechatIcon.setVisibility(VISIBLE);
                break;
            case 1:
                qqIcon.setVisibility(VISIBLE);
                break;
            case 2:
                facebookIcon.setVisibility(VISIBLE);
                break;
            case 3:
                googleIcon.setVisibility(VISIBLE);
                break;
        }
        // The item stored in the slot picks the drawable. The click handler reads the list again
        // at tap time and passes that item constant to the listener, which must already be set
        // through setOnThirdPartLogViewListener.
        switch (visibleItems.get(index)) {
            case WECHAT_INDEX:
                view.setImageDrawable(getResources().getDrawable(R.drawable.wechat_log_icon));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onLoginIconClick(visibleItems.get(index));
                    }
                });
                break;
            case QQ_INDEX:
                view.setImageDrawable(getResources().getDrawable(R.drawable.qq_log_icon));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onLoginIconClick(visibleItems.get(index));
                    }
                });
                break;
            case FACEBOOK_INDEX:
                view.setImageDrawable(getResources().getDrawable(R.drawable.facebook_log_icon));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onLoginIconClick(visibleItems.get(index));
                    }
                });
                break;
            case GOOGLE_INDEX:
                view.setImageDrawable(getResources().getDrawable(R.drawable.google_log_icon));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       listener.onLoginIconClick(visibleItems.get(index));
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * 初始化view
     *
     * @param context
     */
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.login_third_part_item, this, true);
        wechatIcon = findViewById(R.id.third_part_iv_item_0);
        qqIcon = findViewById(R.id.third_part_iv_item_1);
        facebookIcon = findViewById(R.id.third_part_iv_item_2);
        googleIcon = findViewById(R.id.third_part_iv_item_3);
    }

    public void checkInstalledApps() {
        hasWechat = isAppInstalled("com.tencent.mm");
        // QQ counts as present if either of two packages is installed.
        hasQq = isAppInstalled("com.tencent.qqlite") || isAppInstalled("com.tencent.mobileqq");
        hasFacebook = isAppInstalled("com.facebook.katana");
        hasGoogle = isAppInstalled("com.google.android.gm");
        // The list is created here, before updateVisibleItems fills it. Calling this method again
        // re-probes the packages and rebinds the slots.
        visibleItems = new ArrayList<>();
        updateVisibleItems();
    }

    @Override
    public void onClick(View v) {
    }

    public void setOnThirdPartLogViewListener(OnThirdPartLogListener listener) {
        this.listener = listener;
    }

    public interface OnThirdPartLogListener {
        void onLoginIconClick(int i);
    }
}
