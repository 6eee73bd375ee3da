/*
 * Shows the list of handwriting-recognition languages. The user can pick the active language,
 * download or update a language's resource, or delete a downloaded one. onCreate binds the views,
 * builds the list from the recognition manager with a numeric state on each entry, and wires the
 * click handlers. It also sets three listeners on the shared update-manager singleton: the update
 * check, the download-URL lookup and the resource download. A download runs in two steps: the URL
 * lookup completes, then its listener starts the transfer, whose progress and result update the
 * row at downloadPosition. Adapter changes from callbacks are posted to the application's main
 * handler, and onDestroy clears the listeners.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.recokit.RecognitionLanguageManager;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.update.LangResourceInfo;
import com.calnefen.rydrawing.update.LangUpdateInfo;
import com.calnefen.rydrawing.update.LangUpdateManager;
import com.calnefen.rydrawing.update.LanguageItem;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.languageview.LanguageAdapter;
import com.calnefen.rydrawing.widget.languageview.LanguageRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers the screen under this route path so other screens can open it by path rather than by
 * class reference.
 */
@Route(path = "/hwr/language")
public class RecoLanguageActivity extends BaseActivity {
    public static final String TAG = "RecoLanguageActivity";
    /**
     * Singleton that stores the saved version of each language and the current language; read and
     * written throughout the class.
     */
    private RecognitionLanguageManager recoManager;
    /**
     * downloadPosition is the index in languages of the row the running download belongs to, and
     * every download and URL callback reads it. selectedPosition is the index of the row last
     * clicked.
     */
    private int downloadPosition, selectedPosition;
    /**
     * Key of the language currently used for recognition; the row whose key matches gets state 1
     * or 5 instead of 0 or 4.
     */
    private String currentLangKey;
    /**
     * Entries carry a state code: 0 downloaded, 1 downloaded and current, 2 not downloaded, 3
     * downloading, 4 downloaded with a version differing from the latest, 5 the same as 4 but
     * current.
     */
    private List<RecoLanguage> languages = new ArrayList();
    private LanguageAdapter adapter;
    private LanguageRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RelativeLayout titleLayout;
    private ImageView btnBack;
    private TextView titleText;
    /**
     * Last whole percentage sent to the adapter, kept so repeated callbacks within the same
     * percent cause no redraw.
     */
    private long lastProgress;

    /**
     * Converts byte counts to a whole percent on the main thread and redraws only the downloading
     * row, with payload 1 as updateItemProgress also passes.
     */
    private void showDownloadProgress(final long pro, final long total) {
        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Integer division truncates, e.g. pro 1023 and total 2048 give 102300 / 2048 =
                // 49.
                long progress = pro * 100 / total;
                // Many progress callbacks map to the same percent; only a change reaches the
                // adapter and the log.
                if (lastProgress != progress) {
                    LogUtils.info(TAG, "setDownloadResourceListener onProgress: " + progress + "%");
                    adapter.setProgress(progress);
                    adapter.notifyItemChanged(downloadPosition, 1);
                    lastProgress = progress;
                }
            }
        });
    }

    /**
     * Posts a full redraw to the main thread, so it may be called from a callback thread.
     */
    private void refreshList() {
        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posts a single-row redraw to the main thread, so it may be called from a callback thread.
     */
    private void notifyItemChanged(final int position) {
        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Deleting the current language (state 1 or 5) makes the manager reset and re-detect it, so
     * currentLangKey follows whatever the manager now reports. refreshLanguageStates then moves
     * the current marker to that row.
     */
    private void deleteLanguage(String key) {
        RecoLanguage language = findLanguage(key);
        // An empty saved version is what loadLanguages and the download error handler read as not
        // downloaded.
        recoManager.saveLanguageVersion(language.getKey(), "");
        if (language.getState() == 1 || language.getState() == 5) {
            recoManager.resetLanguage();
            currentLangKey = recoManager.getLanguageCode(recoManager.detectCurrentLanguage());
        }
        // The deleted row goes back to state 2, not deletable, with no version.
        language.setState(2);
        language.setDeleteable(false);
        language.setVersion("");
        reportLanguageEvent(key, 2);
        refreshLanguageStates();
    }

    /**
     * Marks the row as downloading, shows 0% and asks for the URL of the latest version. The
     * transfer itself starts in the URL listener's onComplete. The caller must set
     * downloadPosition first, because updateItemProgress redraws that row.
     */
    private void downloadLanguage(String key) {
        RecoLanguage language = findLanguage(key);
        language.setState(3);
        updateItemProgress(0);
        LangUpdateManager.getInstance().getLangUpdateInfoHasUrl(getLatestLangVersion(language.getKey()),language.getKey());
    }
    /**
     * Looks up the key in the last update-check result and returns its latest version. It returns
     * an empty string when there is no result yet or the key is not listed, e.g. data listing
     * de_DE with version V gives V for "de_DE".
     */
    private String getLatestLangVersion(String lang) {
        LangUpdateInfo info = LangUpdateManager.getInstance().getLangUpdateInfo();
        if (info == null || info.getData() == null) {
            return "";
        }
        for (LanguageItem data:info.getData()) {
            LogUtils.info(TAG, "getLatestLangVersion LANG："+data.getLang()+ " v:" + data.getVersion()+"cur lang:"+lang);
            if (data.getLang().equals(lang)) {
                return data.getVersion();
            }
        }
        return "";
    }

    /**
     * Linear search by key; returns null when no entry matches.
     */
    private RecoLanguage findLanguage(String key) {
        for (RecoLanguage l : languages) {
            if (l.getKey().equals(key)) {
                return l;
            }
        }
        return null;
    }

    /**
     * currentLangKey must be set before loadLanguages, since that compares each key against it to
     * choose state 1 or 0. The update-check result arrives through the check-update listener set
     * in initListeners.
     */
    private void initData() {
        recoManager = RecognitionLanguageManager.getInstance();
        currentLangKey = recoManager.getLanguageCode(recoManager.detectCurrentLanguage());
        loadLanguages();
        //检测更新
        LangUpdateManager.getInstance().checkUpdate();

        // A download started on an earlier visit may still be running. Its row is put back to
        // state 3 and downloadPosition points at it, so progress and completion callbacks reach
        // the right row.
        if(LangUpdateManager.getInstance().isDownloading()){
            String curDownloadLangKey = LangUpdateManager.getInstance().getCurrentDownloadLangKey();
            for(RecoLanguage recoLanguage : languages){
                if(recoLanguage.getKey().equals(curDownloadLangKey)){
                    recoLanguage.setState(3);
                    downloadPosition = languages.indexOf(recoLanguage);
                    LogUtils.info(TAG, "curDownloadResposition :"+downloadPosition+"lang:"+recoLanguage.getKey());
                }
            }
        }

        // Created after the states are final, so the first bind already shows them.
        adapter = new LanguageAdapter(this, languages);

    }

    /**
     * One click listener serves three views of every row, told apart by view id. Afterwards the
     * download, URL and update-check listeners, the list and the back button are wired.
     */
    private void initListeners() {
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter must tag each clickable view with its language key; the row is found
                // by that key, not by adapter position.
                final String key = view.getTag().toString();
                final RecoLanguage language = findLanguage(key);
                selectedPosition = languages.indexOf(language);
                // Delete asks for confirmation; deleteLanguage runs only on the positive button.
                if (view.getId() == R.id.rl_reco_item_delete) {
                    CommonDialog dialog = new CommonDialog.Builder(RecoLanguageActivity.this).setTitle
                            (R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                            .setMessage(R.string
                                    .app_setting_recognition_language_delete_doublecheck)
                            .setNegativeButton(R.string.common_cancel, new DialogInterface
                                    .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton(R.string.common_ok, new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteLanguage(key);

                                            dialog.dismiss();
                                        }
                                    }).create();
                    dialog.show();
                } else if (view.getId() == R.id.iv_reco_lan_res_status) {
                    LogUtils.info(TAG, "curposition:"+selectedPosition+"language.state"+language.getState());
                    // The status icon acts only for rows not downloaded (2) or with a differing
                    // version (4); other states ignore the tap.
                    if (language.getState() == 2 ||
                            language.getState() == 4) {
                        if (NetworkUtils.isNetworkAvailable(RecoLanguageActivity.this)) {
                            // Only one download runs at a time. The update manager tracks it, and
                            // a second request is refused with a toast.
                            if (LangUpdateManager.getInstance().isDownloading()) {
                                Toast.makeText(getApplicationContext(), R.string.app_setting_recognition_language_downloading, Toast
                                        .LENGTH_LONG).show();
                                return;
                            }
                            // On Wi-Fi the download starts at once. Otherwise a dialog asks before
                            // using mobile data, and only OK starts it.
                            if (NetworkUtils.isWifiConnected(RecoLanguageActivity.this)) {
                                LogUtils.info(TAG, "getLangUpdateInfoHasUrl :version:"+language.getVersion()+" key: "+language.getKey());
                                // Set before updateItemProgress, which redraws the row at
                                // downloadPosition.
                                downloadPosition =selectedPosition ;

                                language.setState(3);
                                updateItemProgress(0);
                                LangUpdateManager.getInstance().getLangUpdateInfoHasUrl(
                                        getLatestLangVersion(language.getKey()),language.getKey());

                            } else {
                                CommonDialog dialog = new CommonDialog.Builder
                                        (RecoLanguageActivity.this)
                                        .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                        .setMessage(R.string
                                                .app_setting_recognition_language_download_data)
                                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setPositiveButton(R.string.common_ok, new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadPosition = selectedPosition;
                                                downloadLanguage(key);
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dialog.show();
                            }
                        } else {
                            // No network at all: only a toast, and the row keeps its state.
                            Toast.makeText(getApplicationContext(), R.string
                                    .cloud_storage_sync_content1, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (view.getId() == R.id.rl_reco_lan_item) {
                    // Row taps select the language. Rows not downloaded or still downloading
                    // cannot be selected.
                    if (language.getState() == 2 || language.getState() == 3) {
                        return;
                    }
                    // Selecting keeps the differing-version mark: 4 becomes 5 and 0 becomes 1,
                    // while 1 and 5 stay as they are.
                    if (language.getState() == 4) {
                        language.setState(5);
                    } else if (language.getState() == 0) {
                        language.setState(1);
                    }
                    // The manager saves the selection by display name and maps that name back to
                    // the key.
                    recoManager.saveCurrentLanguage(language.getName());
                    currentLangKey = recoManager.getLanguageCode(language.getName());
                    reportLanguageEvent(currentLangKey, 0);
                    refreshLanguageStates();
                }
            }
        });
        //设置下载监听
        LangUpdateManager.getInstance().setDownloadResourceListener(new LangUpdateManager.LangUpdateEventListener() {
            @Override
            public void onStart() {
                //开始下载
                LogUtils.info(TAG,"onStart");

            }

            @Override
            public void onComplete() {
                //下载完成
                LogUtils.info(TAG,"下载结束");
                // Callers may be off the main thread; onDownloadSuccess posts its work to the main
                // handler.
                onDownloadSuccess();
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.info(TAG,"下载失败");
                // Posted to the main thread because it shows a toast and touches the adapter.
                DrawingApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppGlobals.getAppContext(), R.string
                                .app_setting_recognition_language_download_failure, Toast
                                .LENGTH_LONG).show();


                        //获取之前记录的版本

                        RecoLanguage recoLanguage = languages.get(downloadPosition);
                        // The state after a failed download depends on the version saved before
                        // it. With none the row is not downloaded (2); with one, e.g. a failed
                        // update of an installed language, the older resource stays usable as 4
                        // and deletable.
                        String versionString = RecognitionLanguageManager.getInstance()
                                .getLanguageVersion(recoLanguage.getKey());
                        if (versionString.isEmpty()) {
                            recoLanguage.setState(2);
                            recoLanguage.setDeleteable(false);
                        } else {
                            recoLanguage.setState(4);
                            recoLanguage.setDeleteable(true);
                        }
                        adapter.notifyItemChanged(downloadPosition);
                    }
                });
            }

            @Override
            public void onProgress(long progress, long total, boolean done) {
                // Forwards raw byte counts; showDownloadProgress turns them into a percent.
                showDownloadProgress(progress,total);
            }

            @Override
            public void onCancel() {

            }
        });

        //获取url
        LangUpdateManager.getInstance().setGetUrlEventListener(new LangUpdateManager.LangUpdateEventListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                LangResourceInfo info = LangUpdateManager.getInstance().getLangResourceInfo();
                LogUtils.info(TAG,"setGetUrlEventListener onComplete ");
                if (info == null || info.getData()==null ||info.getData().getUrl() == null){
                    // The row goes back to state 2, not deletable, with a failure toast.
                    DrawingApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppGlobals.getAppContext(), R.string
                                    .app_setting_recognition_language_download_failure, Toast
                                    .LENGTH_LONG).show();
                            RecoLanguage recoLanguage = languages.get(downloadPosition);
                            recoLanguage.setState(2);
                            recoLanguage.setDeleteable(false);
                            adapter.notifyItemChanged(downloadPosition);
                        }
                    });
                } else {
                    LogUtils.info(TAG,"setGetUrlEventListener onComplete URL:"+info.getData().getUrl());
                    //获取到url，可以发起下载

                    LangUpdateManager.getInstance().doDownloadResource(LangUpdateManager.getInstance().getLangResourceInfo().getData());
                    // The download event (type 1) is reported when the transfer starts, not when
                    // it finishes.
                    reportLanguageEvent(info.getData().getLang(), 1);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failure to get the URL resets the row to 2 and not deletable, on the main
                // thread.
                DrawingApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppGlobals.getAppContext(), R.string
                                .app_setting_recognition_language_download_failure, Toast
                                .LENGTH_LONG).show();
                        RecoLanguage recoLanguage = languages.get(downloadPosition);

                        recoLanguage.setState(2);
                        recoLanguage.setDeleteable(false);
                        adapter.notifyItemChanged(downloadPosition);
                    }
                });
            }

            @Override
            public void onProgress(long progress, long total, boolean done) {

            }

            @Override
            public void onCancel() {

            }
        });

        //检查更新
        LangUpdateManager.getInstance().setCheckUpdateEventListener(new LangUpdateManager.LangUpdateEventListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                refreshLanguageStates();
            }

            @Override
            public void onError(Throwable e) {
                refreshLanguageStates();
            }

            @Override
            public void onProgress(long progress, long total, boolean done) {

            }

            @Override
            public void onCancel() {

            }
        });

        // layoutManager comes from initViews, and adapter from initData, which must run first.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The item listener does nothing; row clicks are handled through the adapter's click
        // listener above.
        recyclerView.setListener(new LanguageRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overridden finish sets RESULT_OK before closing.
                finish();
            }
        });
    }

    /**
     * Rebuilds languages from the manager's list. The keys zh_CN, en_US and en_GB are treated as
     * always installed and never deletable. Every other key counts as downloaded only if a version
     * was saved for it.
     */
    private void loadLanguages() {
        languages.clear();
        List<RecoLanguage> systemLanguages = RecognitionLanguageManager.getInstance().getLanguages();
        for (RecoLanguage l : systemLanguages) {
            // Built-in rows take their version from the manager's list entry, not from the saved
            // versions.
            if ("zh_CN".equals(l.getKey()) || "en_US".equals(l.getKey()) || "en_GB".equals(l.getKey())) {
                languages.add(new RecoLanguage(l.getKey(), l.getName(), l.getVersion(),
                        currentLangKey.equals(l.getKey()) ? 1 : 0, false,l.getLogoId()));
                continue;
            }
            String ver = recoManager.getLanguageVersion(l.getKey());
            boolean deleteable = !ver.isEmpty();
            RecoLanguage language = new RecoLanguage(l.getKey(), l.getName(), ver,
                    deleteable ? currentLangKey.equals(l.getKey()) ? 1 : 0 : 2, deleteable,l.getLogoId());
            languages.add(language);
        }
    }

    /**
     * Only looks views up; layoutManager is attached to the list later in initListeners.
     */
    private void initViews(){
        layoutManager = new LinearLayoutManager(this);
        btnBack = findViewById(R.id.btn_reco_lan);
        titleLayout = findViewById(R.id.rl_reco_lan_title);
        titleText = findViewById(R.id.title_reco_lan);
        recyclerView = findViewById(R.id.rv_reco_lang);
    }

    /**
     * 事件上报
     * @param key 语言的key
     * @param type 0：选择， 1：下载， 2：删除
     */
    private void reportLanguageEvent(String key, int type) {
        // Two events go out for each action. The track methods send a generic event with the
        // country code, and the switch below sends a per-language event.
        if (type == 1) {
            trackLanguageDownload(key);
        } else if (type == 2) {
            trackLanguageDelete(key);
        } else {
            trackLanguageSelect(key);
        }
        // For zh_CN, en_US and en_GB only type 0 sends a per-language event; download and delete
        // send nothing here.
        switch (key) {
            case "zh_CN":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_chinese");
                }
                break;
            case "zh_HK":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_traditional");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_traditional_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_traditional_delete");
                }
                break;
            case "en_US":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_us");
                }
                break;
            case "en_GB":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_uk");
                }
                break;
            case "de_DE":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_german");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_german_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_german_delete");
                }
                break;
            case "es_ES":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_spanish");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_spanish_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_spanish_delete");
                }
                break;
            case "fi_FI":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_finnish");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_finnish_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_finnish_delete");
                }
                break;
            case "fr_FR":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_french");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_french_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_french_delete");
                }
                break;
            case "it_IT":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_italian");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_italian_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_italian_delete");
                }
                break;
            case "ja_JP":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_japanese");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_japanese_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_japanese_delete");
                }
                break;
            case "nl_NL":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_dutch");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_dutch_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_dutch_delete");
                }
                break;
            case "no_NO":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_norge");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_norge_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_norge_delete");
                }
                break;
            case "sv_SE":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_swedish");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_swedish_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_swedish_delete");
                }
                break;
            case "da_DK":
                if (type == 0) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_danish");
                } else if (type == 1) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_danish_download");
                } else if (type == 2) {
                    MobclickAgent.onEvent(this, "tap_recognition_language_danish_delete");
                }
                break;
            default:
                // Unlisted keys get a name built from the country code. E.g. "pt_BR" becomes tag
                // "pt-BR", country "BR", name part "br"; type 1 gives
                // "tap_recognition_language_br_download" and type 0 no suffix.
                String op = "";
                if (type == 1) {
                    op = "_download";
                } else if (type == 2) {
                    op = "_delete";
                }
                MobclickAgent.onEvent(this, "tap_recognition_language_"
                        + Locale.forLanguageTag(key.replace('_', '-')).getCountry().toLowerCase() + op);
        }

    }

    /**
     * Runs directly rather than posted, so it must be called on the main thread, as the click
     * handlers do.
     */
    private void updateItemProgress(int progress) {
        adapter.setProgress(progress);
        adapter.notifyItemChanged(downloadPosition, 1);
    }

    /**
     * 请求更新成功失败都会刷新列表,只会修改当前页面的状态。
     */
    private void refreshLanguageStates() {
        // Without update info only the current marker moves. The current row goes 0→1 and 4→5, and
        // the others go 1→0 and 5→4. Rows in 2 or 3 stay unchanged.
        LangUpdateInfo info = LangUpdateManager.getInstance().getLangUpdateInfo();
        if (info == null || info.getData() == null) {
            for (RecoLanguage l : languages) {
                if (currentLangKey.equalsIgnoreCase(l.getKey())) {
                    if (l.getState() == 0) {
                        l.setState(1);
                    }
                    if (l.getState() == 4) {
                        l.setState(5);
                    }
                } else {
                    if (l.getState() == 1) {
                        l.setState(0);
                    }
                    if (l.getState() == 5) {
                        l.setState(4);
                    }
                }
            }
        } else {
            LogUtils.info(TAG, "curRecoLanguageCode :"+currentLangKey);
            // With update info each row is recomputed against the latest versions.
            for (RecoLanguage l : languages) {
                // Built-in rows only get the current marker and are never deletable.
                if ("zh_CN".equals(l.getKey()) || "en_US".equals(l.getKey()) || "en_GB".equals(l.getKey())) {
                    l.setState(currentLangKey.equalsIgnoreCase(l.getKey())?1:0);
                    l.setDeleteable(false);
                    continue;
                }
                // Downloading rows are skipped so a check result cannot overwrite their progress
                // state.
                if (l.getState() == 3) {
                    continue;
                }
                // Keys absent from the update data keep their state.
                for (LanguageItem ld : info.getData()) {
                    if (l.getKey().equals(ld.getLang())) {

                        if (l.getVersion().isEmpty()) {
                            l.setState(2);
                            l.setDeleteable(false);
                        } else if (!l.getVersion().equalsIgnoreCase(ld.getVersion())) {
                            l.setDeleteable(true);
                            l.setState(currentLangKey.equalsIgnoreCase(l.getKey())?5 : 4);
                        } else {
                            l.setDeleteable(true);
                            l.setState(currentLangKey.equalsIgnoreCase(l.getKey())?1:0);
                        }
                        break;
                    }
                }
            }
        }

        // Posted because this runs from update-check callbacks as well as on the main thread.
        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * The row becomes 0 and deletable, and its version is taken from the last update-check result.
     */
    private void onDownloadSuccess() {
        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RecoLanguage recoLanguage = languages.get(downloadPosition);
                recoLanguage.setState(0);
                recoLanguage.setDeleteable(true);
                recoLanguage.setVersion(getLatestLangVersion(recoLanguage.getKey()));
                adapter.notifyItemChanged(downloadPosition);
                // Persisted after setVersion, so the saved version matches the row. The next
                // loadLanguages then treats the language as downloaded.
                recoManager.saveLanguageVersion(recoLanguage.getKey(), recoLanguage.getVersion());
            }
        });
    }


    @Override
    public void finish() {
        // Every exit through finish, including the back button, reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same map is reused, so the second call gets both entries, 5 and 4. It is cleared at
        // the end.
        Map map = new HashMap();
        map.put(5, R.dimen.back_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), titleLayout, map);
        map.put(4, R.dimen.back_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), btnBack, map);
        map.clear();

        // Dimension values are read again so sizes follow the new configuration.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.rec_lang_title_text));
        // Setting the adapter again makes every row rebind with the new resources.
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views first, since initData and initListeners use them. initData creates the adapter
        // that initListeners attaches and registers clicks on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_reco_language2);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // Clears the singleton's listeners so later callbacks do not reach this destroyed activity
        // or its adapter.
        super.onDestroy();
        LangUpdateManager.getInstance().setCheckUpdateEventListener(null);
        LangUpdateManager.getInstance().setGetUrlEventListener(null);
        LangUpdateManager.getInstance().setDownloadResourceListener(null);
    }

    public void trackLanguageDelete(String key) {
        // Turns the key into a locale tag and sends only its country, e.g. "de_DE" gives "de-DE"
        // and then "DE".
        Locale loc = Locale.forLanguageTag(key.replace('_', '-'));
        String country = loc.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language_delete", country);
    }

    public void trackLanguageDownload(String key) {
        // Same conversion as trackLanguageDelete, sent under the download event name.
        Locale loc = Locale.forLanguageTag(key.replace('_', '-'));
        String country = loc.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language_download", country);
    }
    public void trackLanguageSelect(String key) {
        // Same conversion, sent under the selection event name.
        Locale loc = Locale.forLanguageTag(key.replace('_', '-'));
        String country = loc.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language", country);
    }
}
