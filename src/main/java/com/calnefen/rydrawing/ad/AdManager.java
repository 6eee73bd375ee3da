/*
 * Decides whether to show a pop-up ad or a floating ad for the device's country. Each ad's server
 * record is cached in preferences under its own key set, and shown, dismissed and error events go
 * to one OnLoadingListener. The pop path first tries the cached record and asks the server only
 * when the cache does not qualify; the float path always asks the server. After a server reply,
 * showAdByNet keeps the record with the higher version and saves the newer one. A qualifying pop
 * ad's image is loaded by Glide and shown in a static AdView whose buttons save, share or open the
 * ad; the float path only reports through the listener and tracks show counts and the closed
 * version.
 */
package com.calnefen.rydrawing.ad;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.calnefen.rydrawing.component.WebService;

/**
 * Loads, caches and displays pop-up and floating ads.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    /**
     * Created lazily by getDefault; the context passed on later calls is not used.
     */
    private static AdManager instance;

    /**
     * Holds the application context rather than the argument, so the long-lived instance keeps no
     * activity alive.
     */
    private Context mContext;

    private DrawingApplication mApplication;

    /**
     * Static so that isShowAd and onConfigurationChanged can reach the overlay without an
     * instance; set by init and cleared by dismiss.
     */
    private static AdView adView;
    /**
     * Sent to the server as advertiseFlag and passed to listener callbacks to tell the two ads
     * apart.
     */
    public static final int AD_TYPE_POP = 0;
    public static final int AD_TYPE_FLOAT = 1;
    /**
     * Only one listener is held; setOnLoadingListener replaces it, and each notify helper skips
     * the call when it is null.
     */
    public OnLoadingListener onLoadingListener;
    /**
     * Bound to the activity current at init; onDismiss nulls it, so the next init builds a new
     * one, and onShow does nothing while it is null.
     */
    private CommonDialog.CustomProgressDialog mMergeDialog;

    /**
     * Receives progress and results from the pop ad's download and share actions; toasts and
     * clipboard writes are posted to the main handler so they run on the UI thread whatever thread
     * reports.
     */
    ShareFragment.ShareListener loadingListener = new ShareFragment.ShareListener() {
        @Override
        public void onResult(boolean success, String msg) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onShow() {
            if (mMergeDialog != null) {
                mMergeDialog.setMessage(AppGlobals.getAppContext().getResources().getString
                        (R.string.split_drawing_generating));
                mMergeDialog.show();
            }
            LogUtils.error(TAG, "onShow");
        }

        @Override
        public void onDismiss() {
            if (mMergeDialog != null && mMergeDialog.isShowing()) {
                mMergeDialog.dismiss();
                // Nulling after dismissal means each dialog serves a single save or share run.
                mMergeDialog = null;
            }
            LogUtils.error(TAG, "onDismiss");
        }

        @Override
        public void onCopyLine(boolean success, final String shareCodeForWordMail, final String msg) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(mContext, msg, Toast.LENGTH_LONG).show();
                    // The message is toasted either way, but the share code is copied to the
                    // clipboard only on success.
                    if (success) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(shareCodeForWordMail);
                    }
                }
            });
        }
    };

    private AdManager(Context context) {
        mContext = context.getApplicationContext();
        mApplication = AppGlobals.getApplication();
    }

    public static AdManager getDefault(Context context) {
        if (instance == null) {
            instance = new AdManager(context);

        }
        return instance;
    }

    public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
        this.onLoadingListener = onLoadingListener;
    }

    /**
     * Always fetches the float ad from the server for the current country; a reply without data or
     * a request error ends with only a log line and no listener call.
     */
    private void handleFloatAd() {
        LogUtils.debug(TAG, "handleFloatAd: download AD");
        AdService webService =
                RyHttpClient.getInstance().getService(AdService.class);

        // The request runs on the IO scheduler and the reply is handled on the main thread, where
        // showAdByNet and the listener callbacks then run.
        webService.requestAdInfo(CommonUtils.getCountry(), AD_TYPE_FLOAT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<AdResponse>() {
                            @Override
                            public void accept(AdResponse adResponse) throws Exception {
                                LogUtils.info(TAG, "handleFloatAd: adResponse = " + adResponse);
                                AdInfo adInfo = adResponse.data;
                                if (adInfo != null) {
                                    showAdByNet(adInfo, AD_TYPE_FLOAT);
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LogUtils.error(TAG, "throwable: " + throwable.getMessage());
                            }
                        }
                );
    }

    /**
     * Prefers the cached pop record: if it was saved for this country (ignoring case) and
     * isNeedShow allows it, its image is loaded with no server call. Otherwise the server is
     * asked.
     */
    private void handlePopAd() {
        AdInfo adInfoLocal = getPopAdInfoFromCache();

        if (CommonUtils.getCountry().equalsIgnoreCase(adInfoLocal.country) && adInfoLocal
                .isNeedShow()) {
            showPopAd(adInfoLocal, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                            Object model, Target<Bitmap> target, boolean
                                                    isFirstResource) {
                    // A failed image load replaces the cached pop record with an empty AdInfo
                    // tagged with the current country; returning false leaves Glide's own failure
                    // handling in place.
                    savePopAdInfoToDisk(new AdInfo());
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {
                    // Glide reports on its own thread; the overlay is added on the main thread.
                    DrawingApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopAdView(adInfoLocal, resource);
                        }
                    });
                    return false;
                }
            });

        } else {
            // Listeners hear onDismiss for the pop type before the request is made; a server ad
            // that qualifies still reports onShown later.
            notifyOnDismiss(AD_TYPE_POP);
            AdService webService =
                    RyHttpClient.getInstance().getService(AdService.class);

            webService.requestAdInfo(CommonUtils.getCountry(), AD_TYPE_POP)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<AdResponse>() {
                                @Override
                                public void accept(AdResponse adResponse) throws Exception {
                                    LogUtils.info(TAG, "handlePopAd: adResponse = " + adResponse);
                                    AdInfo adInfo = adResponse.data;
                                    if (adInfo != null) {
                                        showAdByNet(adInfo, AD_TYPE_POP);
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    LogUtils.error(TAG, "throwable: " + throwable.getMessage());
                                }
                            }
                    );
        }

    }

    /**
     * Without a network, listeners get onError and no float ad is requested.
     */
    public void showFloatAdIfNeed() {

        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            notifyOnError();
            return;
        }
        handleFloatAd();
    }

    /**
     * Builds an AdInfo from the float keys; localVersion is the only field remapped, a stored -1
     * becoming -2 while any other stored value is kept.
     */
    public AdInfo getFloatAdInfoFromCache() {
        AdInfo adInfoLocal = new AdInfo();
        adInfoLocal.version = PreferenceHelper.getDefault().getLong("ad_float_net_version");
        adInfoLocal.localVersion =
                PreferenceHelper.getDefault().getLong("ad_float_local_version") == -1 ? -2 :
                        PreferenceHelper.getDefault().getLong("ad_float_local_version");
        adInfoLocal.urlImgNet = PreferenceHelper.getDefault().getString("ad_float_url_img");
        adInfoLocal.country = PreferenceHelper.getDefault().getString("ad_float_current_country");
        adInfoLocal.urlJump = PreferenceHelper.getDefault().getString("ad_float_url_jump");
        adInfoLocal.startTime = PreferenceHelper.getDefault().getLong("ad_float_start_time");
        adInfoLocal.endTime = PreferenceHelper.getDefault().getLong("ad_float_end_time");
        adInfoLocal.frequency = PreferenceHelper.getDefault().getInt("ad_float_frequency");
        adInfoLocal.showCount = PreferenceHelper.getDefault().getInt("ad_float_show_count");
        adInfoLocal.title = PreferenceHelper.getDefault().getString("ad_float_title");
        return adInfoLocal;
    }

    /**
     * Pop counterpart of getFloatAdInfoFromCache over the ad_* keys, with the same -1 to -2
     * mapping of the local version.
     */
    private AdInfo getPopAdInfoFromCache() {
        AdInfo adInfoLocal = new AdInfo();
        adInfoLocal.version = PreferenceHelper.getDefault().getLong("ad_net_version");

        adInfoLocal.localVersion =
                PreferenceHelper.getDefault().getLong("ad_local_version") == -1 ? -2 :
                        PreferenceHelper.getDefault().getLong("ad_local_version");
        adInfoLocal.urlImgNet = PreferenceHelper.getDefault().getString("ad_url_img");
        adInfoLocal.country = PreferenceHelper.getDefault().getString("ad_current_country");
        adInfoLocal.urlJump = PreferenceHelper.getDefault().getString("ad_url_jump");
        adInfoLocal.startTime = PreferenceHelper.getDefault().getLong("ad_start_time");
        adInfoLocal.endTime = PreferenceHelper.getDefault().getLong("ad_end_time");
        adInfoLocal.frequency = PreferenceHelper.getDefault().getInt("ad_frequency");
        adInfoLocal.showCount = PreferenceHelper.getDefault().getInt("ad_show_count");
        adInfoLocal.title = PreferenceHelper.getDefault().getString("ad_title");
        return adInfoLocal;
    }

    /**
     * The network is checked even when a cached pop record could be shown, so offline this reports
     * onError instead of showing it.
     */
    public void showPopAdIfNeed() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            notifyOnError();
            return;
        }
        handlePopAd();
    }

    /**
     * Merges a server record with the cache by version: a strictly higher server version replaces
     * the cache and is the one checked, while an equal or lower one leaves the cached record to be
     * checked. Example: cached 3, server 4 saves and checks 4; cached 4, server 4 checks the
     * cached copy with its stored show count and local version.
     */
    private void showAdByNet(final AdInfo adInfo, final int adType) {

        if (adType == AD_TYPE_POP) {
            // Same handling as the cached-path listener in handlePopAd; posting keeps
            // showPopAdView on the main thread.
            RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e,
                                            Object model, Target<Bitmap> target, boolean
                                                    isFirstResource) {
                    savePopAdInfoToDisk(new AdInfo());
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {
                    DrawingApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopAdView(adInfo, resource);
                        }
                    });
                    return false;
                }
            };

            AdInfo oldAdInfo = getPopAdInfoFromCache();
            if (oldAdInfo.version < adInfo.version) {
                savePopAdInfoToDisk(adInfo);
                checkAndShowPopAd(adInfo, requestListener);
            } else {
                checkAndShowPopAd(oldAdInfo, requestListener);
            }
        } else if (adType == AD_TYPE_FLOAT) {
            AdInfo oldAdInfo = getFloatAdInfoFromCache();
            if (oldAdInfo.version < adInfo.version) {
                saveFloatAdInfoToDisk(adInfo);
                // true marks a newly saved version, which also logs the show analytics event if
                // the ad qualifies.
                checkAndShowFloatAd(adInfo, true);
            } else {
                checkAndShowFloatAd(oldAdInfo, false);
            }
        }
    }

    /**
     * Image address of the cached float ad, resolved through ServerSetting; preferences are read
     * on every call.
     */
    public String getFloatAdUrl() {
        return ServerSetting.resolve(getFloatAdInfoFromCache().urlImgNet);
    }

    /**
     * Clearing the static reference makes isShowAd false, which lets the next showPopAdView run.
     */
    public void dismiss() {
        if (adView != null) {
            LogUtils.info(TAG, "dismiss: adView = " + adView);
            adView.dismiss();
            adView = null;
        }
    }

    /**
     * Shows the pop ad only when the record's country equals the current one exactly and
     * isNeedShow allows it; otherwise nothing is notified.
     */
    private void checkAndShowPopAd(AdInfo adInfo, RequestListener<Bitmap> listener) {
        if (CommonUtils.getCountry().equals(adInfo.country) && adInfo.isNeedShow()) {
            showPopAd(adInfo, listener);
        }
    }

    /**
     * Writes every server field of a float record except localVersion, which only
     * handleCloseFloatAd writes. The argument's country is first overwritten with the current
     * country, so the cache is tagged with the country at save time. The result is always 1 and
     * callers ignore it.
     */
    private int saveFloatAdInfoToDisk(AdInfo adInfo) {
        PreferenceHelper prefs = PreferenceHelper.getDefault();
        adInfo.country = CommonUtils.getCountry();
        prefs.putLong("ad_float_net_version", adInfo.version);
        prefs.putString("ad_float_url_img", adInfo.urlImgNet);
        prefs.putString("ad_float_url_jump", adInfo.urlJump);
        prefs.putLong("ad_float_start_time", adInfo.startTime);
        prefs.putLong("ad_float_end_time", adInfo.endTime);
        prefs.putString("ad_float_current_country", adInfo.country);
        prefs.putInt("ad_float_frequency", adInfo.frequency);
        prefs.putInt("ad_float_show_count", adInfo.showCount);
        prefs.putString("ad_float_title", adInfo.title);
        return 1;
    }

    /**
     * Same as saveFloatAdInfoToDisk over the pop keys; the pop local version is written only by
     * showPopAdView.
     */
    private int savePopAdInfoToDisk(AdInfo adInfo) {
        PreferenceHelper prefs = PreferenceHelper.getDefault();
        adInfo.country = CommonUtils.getCountry();
        prefs.putLong("ad_net_version", adInfo.version);
        prefs.putString("ad_url_img", adInfo.urlImgNet);
        prefs.putString("ad_url_jump", adInfo.urlJump);
        prefs.putLong("ad_start_time", adInfo.startTime);
        prefs.putLong("ad_end_time", adInfo.endTime);
        prefs.putString("ad_current_country", adInfo.country);
        prefs.putInt("ad_frequency", adInfo.frequency);
        prefs.putInt("ad_show_count", adInfo.showCount);
        prefs.putString("ad_title", adInfo.title);
        return 1;
    }

    /**
     * Always reports the float ad dismissed. With needSaveToLocal, the ad's version is stored as
     * the local version, and checkAndShowFloatAd closes any ad whose version is not above it.
     * Example: version 5 and local -2 stores 5; the next check finds 5 < 5 false and closes, until
     * the server sends version 6.
     */
    public void handleCloseFloatAd(AdInfo adInfoLocal, boolean needSaveToLocal) {

        notifyOnDismiss(AD_TYPE_FLOAT);

        if (needSaveToLocal && adInfoLocal.localVersion < adInfoLocal.version) {
            adInfoLocal.localVersion = adInfoLocal.version;
            PreferenceHelper prefs = PreferenceHelper.getDefault();
            prefs.putLong("ad_float_local_version", adInfoLocal.localVersion);
        }
    }

    /**
     * Logs the tap and opens the jump address of the cached float record, not one passed in.
     */
    public void handleFloatAdContentClick() {
        Analytics.getInstance().logEvent("tap_float_ads_details");
        AdInfo adInfoLocal = getFloatAdInfoFromCache();
        gotoWebPage(adInfoLocal);
    }

    /**
     * Does nothing when urlJump is empty or no service is registered under /web/service; the title
     * is passed on as given.
     */
    private void gotoWebPage(AdInfo adInfo) {
        if (!TextUtils.isEmpty(adInfo.urlJump)) {
            WebService webService =
                    (WebService) ARouter.getInstance().build("/web/service").navigation();
            if (webService != null) {
                webService.openWebPage(adInfo.urlJump, adInfo.title);
            }
        }
    }

    /**
     * User-initiated close: loads the cached float record and saves its version as closed.
     */
    public void handleCloseFloatAd() {
        Analytics.getInstance().logEvent("tap_float_ads_close_button");
        AdInfo adInfoLocal = getFloatAdInfoFromCache();
        handleCloseFloatAd(adInfoLocal, true);

    }

    /**
     * onShown and onDismiss receive AD_TYPE_POP or AD_TYPE_FLOAT; onError is raised only when the
     * network is unavailable.
     */
    public interface OnLoadingListener {
        void onShown(int adType);

        void onDismiss(int adType);

        void onError();
    }

    /**
     * The float ad qualifies when its country matches ignoring case, the current time in seconds
     * lies strictly between startTime and endTime, and the stored local version, read raw without
     * the -1 mapping, is below its version. Example: start 1000 and end 2000 qualifies at 1500 but
     * not at 2000. A qualifying ad is only reported through onShown and has its show count
     * incremented and stored; otherwise it is closed without saving.
     */
    private void checkAndShowFloatAd(AdInfo adInfo, boolean needSaveToLocal) {
        long currentTime = System.currentTimeMillis() / 1000;
        long localVersion = PreferenceHelper.getDefault().getLong("ad_float_local_version");
        if (CommonUtils.getCountry().equalsIgnoreCase(adInfo.country) && currentTime >
                adInfo.startTime && currentTime < adInfo.endTime && localVersion < adInfo
                .version) {

            notifyOnShown(AD_TYPE_FLOAT);
            adInfo.showCount++;
            PreferenceHelper.getDefault().putInt("ad_float_show_count", adInfo.showCount);

            if (needSaveToLocal) {
                Analytics.getInstance().logEvent("show_float_ads_times");
            }
        } else {
            handleCloseFloatAd(adInfo, false);
        }
    }

    /**
     * Returns a new bitmap of src's size with src drawn at the origin and the watermark at the
     * given offset; RGB_565 keeps no alpha channel, and a null src gives null.
     */
    private Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark,
                                         int paddingLeft, int paddingTop) {
        if (src == null) {
            return null;
        }
        Paint paint = BitmapUtils.createPaint();
        //创建一个bitmap
        Bitmap newb = Bitmap.createBitmap(src.getWidth(),
                src.getHeight(), Bitmap.Config.RGB_565);//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        //在 0，0坐标开始画入src
        cv.drawBitmap(src, 0, 0, paint);
        //在src的右下角画入水印
        cv.drawBitmap(watermark, paddingLeft, paddingTop, paint);
        //保存 所有图层
        cv.save();
        //存储新合成的图片
        cv.restore();
        return newb;
    }

    /**
     * Places the watermark 30 pixels in from the right and bottom edges. Example: a 1080x1920
     * image with a 200x100 watermark puts it at left 850, top 1790.
     */
    private Bitmap createWaterMaskRightBottom(Bitmap bmp, Bitmap waterBmp) {
        int paddingRight = 30;
        int paddingBottom = 30;
        return createWaterMaskBitmap(bmp, waterBmp,
                bmp.getWidth() - waterBmp.getWidth() - paddingRight,
                bmp.getHeight() - waterBmp.getHeight() - paddingBottom);
    }


    /**
     * Creates a new AdView for the current activity with a black backdrop at alpha b3 of ff, about
     * 70% opaque. With no current activity it returns early and leaves adView as it was.
     */
    private void init() {
        BaseActivity context =
                mApplication.getCurrentActivity();
        if (context == null) {
            return;
        }
        adView =
                AdView.getInstance(context)
                        .setBackViewColor(Color.parseColor("#b3000000"));
        // An existing dialog is reused even if it was built for an earlier activity.
        if (mMergeDialog == null) {
            mMergeDialog = new CommonDialog.CustomProgressDialog(context, true);
            mMergeDialog.setCancelable(false);
        }
    }

    /**
     * False when no overlay exists or it has not been made visible yet.
     */
    public static boolean isShowAd() {
        if (adView != null) {
            return adView.isShow();
        }
        return false;
    }

    /**
     * submit starts the load with no view target, so the bitmap reaches the caller only through
     * the listener.
     */
    private void showPopAd(AdInfo adInfo, RequestListener<Bitmap> listener) {
        GlideApp.with(mContext)
                .asBitmap()
                .load(ServerSetting.resolve(adInfo.urlImgNet))
                .listener(listener)
                .submit();
    }

    /**
     * Skips when an overlay is already visible. The show count, local version and onShown are
     * recorded before init, so they are kept even if no activity is available and nothing appears.
     * The image is saved to ad.jpg before show because the download and share buttons hand on that
     * file.
     */
    private void showPopAdView(final AdInfo adInfo, Bitmap bitmap) {
        if (isShowAd()) {
            return;
        }
        // record show count
        adInfo.showCount++;
        PreferenceHelper.getDefault().putInt("ad_show_count", adInfo.showCount);

        // record local version
        adInfo.localVersion = adInfo.version;
        PreferenceHelper.getDefault().putLong("ad_local_version", adInfo.localVersion);
        notifyOnShown(AD_TYPE_POP);

        init();
        if (adView == null) {
            return;
        }
        LogUtils.info(TAG, "showPopAdView: adView = " + adView);
        // init inflates and attaches the hidden overlay; setBitmap, show and setOnClickListener
        // rely on the views it creates.
        adView.init();

        adView.setBitmap(bitmap);
        saveAdImage(bitmap);
        adView.show();
        adView.setOnClickListener(new AdView.OnClickListener() {
            @Override
            public void onCloseBtnClick() {
                Analytics.getInstance().logEvent("tap_popup_close_button");
                notifyOnDismiss(AD_TYPE_POP);
                dismiss();
            }

            @Override
            public void onDownloadBtnClick() {
                Analytics.getInstance().logEvent("tap_poster_download_times");
                // A one-item list whose note names ad.jpg, the file saveAdImage wrote, goes to the
                // gallery saver with a count of 1; progress and results come back through
                // loadingListener.
                ArrayList<GalleryItem> shareList = new ArrayList<>(1);
                GalleryItem mItem = new GalleryItem();
                Note note = new Note();
                note.setImageFileName("ad.jpg");
                mItem.setNote(note);
                shareList.add(mItem);
                ShareHelper.setUseAppName(true);
                ShareHelper.saveToGallery(mApplication.getCurrentActivity(), shareList,
                        1, loadingListener);
            }

            @Override
            public void onShareBtnClick() {
                Analytics.getInstance().logEvent("tap_poster_share_times");
                // Same one-item ad.jpg list as the download button, shown in a share sheet tagged
                // ad_fragment on the current activity.
                ShareFragment shareFragment = new ShareFragment();
                ArrayList<GalleryItem> shareList = new ArrayList<>(1);
                GalleryItem mItem = new GalleryItem();
                Note note = new Note();
                note.setImageFileName("ad.jpg");
                mItem.setNote(note);
                shareList.add(mItem);
                shareFragment.show(shareList, mApplication.getCurrentActivity(),
                        mApplication.getCurrentActivity().getSupportFragmentManager(),
                        "ad_fragment", loadingListener, true);
            }

            // Uses the record this overlay was shown for rather than rereading the cache.
            @Override
            public void onAdImageClick() {
                Analytics.getInstance().logEvent("tap_popup_details");
                gotoWebPage(adInfo);
            }
        });
    }

    /**
     * Keeps the shown pop ad's image as filesDir/RoWrite/ad.jpg, the file that its download and
     * share buttons hand on.
     */
    private void saveAdImage(Bitmap bitmap) {
        // If the parent folder cannot be created, the image is not written.
        File file = MediaStoreUtils.getRoWriteFile("ad.jpg");
        if (FileUtils.createOrExistsDir(file.getParentFile())) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG setting; a write error is only logged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                LogUtils.error(TAG, "saveAdImage: " + e.getMessage());
            }
        }
    }

    /**
     * Forwarded only while the overlay is visible, so it can resize its views for the new
     * configuration.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (AdManager.isShowAd()) {
            adView.onConfigurationChanged(newConfig);
        }
    }

    private void notifyOnError() {
        if (onLoadingListener != null) {
            onLoadingListener.onError();
        }
    }

    private void notifyOnShown(int adType) {
        if (onLoadingListener != null) {
            onLoadingListener.onShown(adType);
        }
    }

    private void notifyOnDismiss(int adType) {
        if (onLoadingListener != null) {
            onLoadingListener.onDismiss(adType);
        }
    }
}
