/*
 * Runs one of two update flows on a single screen: an app APK download or a board firmware (DFU)
 * flash, picked by the mode extra that the static start methods set. In app mode,
 * refreshUpdateStatus shows UpdateManager's cached or freshly checked UpdateInfo. The update
 * button, after storage and network checks, starts an APK download whose events arrive in
 * mUpdateEventListener. In DFU mode, a confirmed download fetches a zip to a cache path;
 * FileDownloadListener then asks for DFU mode, DfuModeListener calls startDfuTransfer, and
 * DfuProgressHandler reports the flash. Progress, layout and back-button updates are posted to
 * handler, and onDestroy detaches the listeners.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class UpdateActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = "UpdateActivity";

    /**
     * Intent extra keys, written only by the static start methods below and read in onCreate and
     * showAlreadyLatest.
     */
    public static final String MODE_EXTRA = "mode";
    public static final String DFU_VERSION_EXTRA = "dfu_v";
    public static final String FORCE_UPDATE_EXTRA = "force_update";
    /**
     * Values of MODE_EXTRA. Most branches test only for MODE_DFU and treat anything else as the
     * app flow, while showProgressLayout and resetToIdleLayout test for MODE_APP.
     */
    public static final int MODE_DFU = 1;
    public static final int MODE_APP = 2;
    private ImageView backButton;
    private View loadingLayout;
    private ProgressBar updateProgressBar;
    private TextView updateButton;
    private TextView checkUpdateText;
    private ImageView updateIcon;
    private TextView updateTips;
    private TextView updateInfoText;
    private View updateInfoLayout;
    private ProgressBar progressView;
    /**
     * Package-private because DfuModeListener sets its text when the board starts switching to DFU
     * mode.
     */
    TextView progressTips;
    private View progressLayout;
    private TextView titleView;
    private TextView cancelButton;
    /**
     * Defaults to the app flow and is replaced by the intent extra in onCreate.
     */
    private int mode = MODE_APP;
    /**
     * Set from FORCE_UPDATE_EXTRA; it hides the back button and keeps the cancel button out of
     * view in both the idle and progress layouts.
     */
    private boolean forceUpdate;

    /**
     * Created with the activity, so its posts run on the activity's UI thread; download and DFU
     * callbacks use it to touch views whatever thread they arrive on.
     */
    private Handler handler = new Handler();

    /**
     * Attached to UpdateManager only around an app download, in startAppDownload or when
     * refreshUpdateStatus finds one running. It is detached in onCancel and onDestroy.
     */
    private UpdateManager.UpdateEventListener mUpdateEventListener =
        new UpdateManager.UpdateEventListener() {
            @Override public void onStart() {

            }

            @Override
            public void onProgress(long bytesRead, long totalSize, boolean done) {
                if (AppConfig.isDebugMode()) {
                    Log.d(TAG, "update: bytesRead" + bytesRead + ", contentLength : " + totalSize);
                }
                // Sizes are narrowed to int and used as max and position; for example, 5,000,000
                // total and 1,250,000 read fill a quarter of the bar.
                updateProgress((int) totalSize, (int) bytesRead);
            }

            @Override public void onComplete() {
                resetToIdleLayout();
            }

            @Override public void onError(Throwable e) {
                if (AppConfig.isDebugMode()) {
                    Log.d(TAG, "onError: " + e.getMessage());
                }
                BleManager.getInstance().getDrawingManager().switchToDFUMode(null);

                ToastUtil.makeToastFromResource(UpdateActivity.this,
                                                R.string.app_settings_new_app_version_download_failed, Toast.LENGTH_SHORT).show();
            }

            @Override public void onCancel() {
                // Detached before the layout reset; a new download attaches it again in
                // startAppDownload.
                UpdateManager.getInstance().setUpdateEventListener(null);
                BleManager.getInstance().getDrawingManager().switchToDFUMode(null);
                resetToIdleLayout();
            }
        };

    /**
     * Extras are read before initViews, which hides buttons according to forceUpdate. initViews
     * must run before refreshUpdateStatus, which writes into the looked-up views.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_update);

        Intent intent = getIntent();
        // getIntExtra falls back to MODE_APP when the extra is missing, and getBooleanExtra falls
        // back to false.
        mode = intent.getIntExtra(MODE_EXTRA, MODE_APP);
        forceUpdate = intent.getBooleanExtra(FORCE_UPDATE_EXTRA, false);
        initViews();
        refreshUpdateStatus();
        CommonUtils.setupWindow(this);

    }

    /**
     * Removes the cached firmware zip at getFrameworkFilePath when it exists.
     */
    private void deleteFrameworkFile() {
        File file = new File(getFrameworkFilePath());
        if (FileUtils.isExists(file)) {
            file.delete();
        }
    }

    /**
     * Gate before any download: with no network it shows a toast and stops, on a non-Wi-Fi network
     * it asks for OK first, and on Wi-Fi it goes straight to startUpdateByMode.
     */
    private void startUpdateIfAllowed() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.makeToastFromResource(this,
                                            R.string.system_msg_no_network,
                                            Toast.LENGTH_SHORT)
                .show();
        } else if (!NetworkUtils.isWifiConnected(this)) {
            new CommonDialog.Builder(this).setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.board_settings_dfu_view_not_wifi_tip_message)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startUpdateByMode();
                    }
                })
                .create()
                .show();
        } else {
            startUpdateByMode();
        }
    }

    /**
     * Firmware needs one more confirmation in showDfuConfirmDialog, while the app flow downloads
     * at once.
     */
    private void startUpdateByMode() {
        if (mode == MODE_DFU) {
            showDfuConfirmDialog();
        } else {
            startAppDownload();
        }
    }

    /**
     * Uses the UpdateInfo already cached by UpdateManager's check. The event listener is attached
     * before downloadApk so the download's first events reach this screen.
     */
    private void startAppDownload() {
        Analytics.getInstance().logEvent("tap_app_update");
        showProgressLayout();
        UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
        if (updateInfo == null) {
            return;
        }
        UpdateManager.getInstance().setUpdateEventListener(mUpdateEventListener);
        String apkPath = UpdateManager.getInstance().getDownloadApkPath();
        UpdateManager.getInstance().downloadApk(updateInfo.app.apkUrl, apkPath, false);
    }

    /**
     * Built on first use in showDfuConfirmDialog and reused on later taps.
     */
    private CommonDialog confirmDialog;
    /**
     * Created lazily in startDfuTransfer and kept so the same object is registered and later
     * unregistered.
     */
    private DfuProgressHandler dfuProgressHandler;
    /**
     * Matched in onRequestPermissionsResult to resume a pending DFU transfer.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 0x65;
    /**
     * Device and zip are held while the BLUETOOTH_CONNECT request is pending, so the transfer can
     * resume afterwards.
     */
    private BluetoothDevice dfuDevice;
    private File dfuFile;

    /**
     * Not cancelable, so only its buttons close it; only OK calls startDfuDownload, and Cancel
     * just dismisses.
     */
    private void showDfuConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new CommonDialog.Builder(this).setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.board_settings_dfu_view_new_version_alert_clear_mesg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        startDfuDownload();
                        dialog.dismiss();
                    }
                })
                .create();
            confirmDialog.setCancelable(false);
        }
        confirmDialog.show();
    }

    private void startDfuDownload() {
        showProgressLayout();
        final DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
        if (updateInfo == null) {
            return;
        }
        // Disabling back also blocks the system back key through onBackPressed. It stays off until
        // enableBackButton runs after a download error, DFU switch error, flash error, abort,
        // completion or refused permission.
        backButton.setEnabled(false);
        updateButton.setEnabled(false);

        // The same cache path goes to the downloader and, via FileDownloadListener and
        // DfuModeListener, to startDfuTransfer for flashing.
        File file = new File(getFrameworkFilePath());
        progressTips.setText(R.string.board_settings_dfu_view_downloading);

        // Progress and completion reach FileDownloadListener; the Observer here reacts only to
        // errors, by restoring back and showing a toast.
        DfuUpdateManager.getInstance()
            .downloadFramework(updateInfo.data.downloadUrl,
                               new FileDownloadListener(this, file),
                               getFrameworkFilePath(), new Observer() {
                        @Override public void onComplete() {

                        }

                        @Override public void onError(
                            @NonNull Throwable throwable) {
                            enableBackButton();
                            ToastUtil.makeToastFromResource(
                                UpdateActivity.this,
                                R.string.app_settings_new_app_version_download_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override public void onNext(@NonNull Object o) {

                        }

                        @Override public void onSubscribe(
                            @NonNull Disposable d) {

                        }
                    });

    }

    /**
     * One fixed file name in the app cache dir, so every firmware download and flash uses the same
     * path.
     */
    private String getFrameworkFilePath() {
        return getApplication().getCacheDir() + "/framework_update.zip";
    }


    /**
     * DFU mode only reads the info DfuUpdateManager already holds and never checks online here.
     * App mode shows cached info at once when it has a new version; otherwise it shows the loading
     * spinner, asks UpdateManager to check, and treats an error like no update.
     */
    private void refreshUpdateStatus() {
        if (mode == MODE_DFU) {
            titleView.setText(R.string.board_settings_dfu_view_title);
            DfuUpdateInfo info = DfuUpdateManager.getInstance().getUpdateInfo();
            if (info == null) {
                showAlreadyLatest();
            } else {
                showNewDfuVersion(info);
            }
        } else {
            titleView.setText(R.string.app_settings_check_app_version_android);
            if (CommonUtils.useSmallTitleText()) {
                titleView.setTextSize(14f);
            }
            // Only the app flow sets this text here; in DFU mode, startDfuDownload and
            // DfuModeListener set it as each stage starts.
            progressTips.setText(R.string.app_settings_update_downloading_android);
            UpdateInfo info = UpdateManager.getInstance().getUpdateInfo();
            if (info != null && info.hasNew) {
                showNewAppVersion(info);
                // A download already in progress gets this screen's listener and progress layout
                // instead of a second download.
                if (UpdateManager.getInstance().isDownloading()) {
                    UpdateManager.getInstance().setUpdateEventListener(mUpdateEventListener);
                    showProgressLayout();
                }
            } else {
                // The spinner stays until the check callback calls showAlreadyLatest or
                // showNewAppVersion, both of which hide it.
                loadingLayout.setVisibility(View.VISIBLE);
                UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
                    @Override public void onCheckComplete(UpdateInfo info) {
                        if (info == null || !info.hasNew) {
                            showAlreadyLatest();
                        } else {
                            showNewAppVersion(info);
                        }
                    }

                    @Override public void onError() {
                        showAlreadyLatest();
                    }
                });
            }
        }
    }

    /**
     * Looks up and wires the views, starts the loading animation, and applies locale and
     * forceUpdate tweaks; it relies on forceUpdate already being read from the intent.
     */
    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        loadingLayout = findViewById(R.id.loading_layout);
        updateProgressBar = (ProgressBar) findViewById(R.id.update_progressbar);
        Animation progressAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_drawable);
        // Linear interpolation keeps the loading animation at an even pace through each cycle.
        progressAnimation.setInterpolator(new LinearInterpolator());
        updateProgressBar.startAnimation(progressAnimation);
        updateButton = findViewById(R.id.update_btn);
        updateButton.setOnClickListener(this);

        // German and French use a pixel dimension from resources for the update button text
        // instead of the layout's size.
        if (RegionUtils.isGermanLocale() || RegionUtils.isFrenchLocale()) {
            float textSize = UiUtils.getDimension(this, R.dimen.login_third_part_european_title_text_size);
            updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        checkUpdateText = findViewById(R.id.tv_check_update);
        updateIcon = findViewById(R.id.update_icon);

        updateTips = findViewById(R.id.update_tips);
        updateInfoLayout = findViewById(R.id.update_info_layout);
        updateInfoText = findViewById(R.id.update_info);

        titleView = findViewById(R.id.title_view);

        progressLayout = findViewById(R.id.progress_layout);
        progressView = findViewById(R.id.progress_view);
        progressTips = findViewById(R.id.progress_tips_view);

        if (forceUpdate) {
            // INVISIBLE keeps the back button's space in the layout, while GONE drops the cancel
            // button's space.
            backButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the loading spinner for the icon, tips, button and release notes. The tips string gets
     * one argument, the version name followed by the formatted size in brackets; for example,
     * "2.3.0" with size text S gives "2.3.0 (S)". Release notes are Chinese or English according
     * to CommonUtils.isChinese.
     */
    private void showNewAppVersion(UpdateInfo info) {
        loadingLayout.setVisibility(View.GONE);
        updateIcon.setVisibility(View.VISIBLE);
        updateTips.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        updateInfoText.setVisibility(View.VISIBLE);

        updateIcon.setBackgroundResource(R.drawable.app_update_icon);
        updateTips.setText(String.format(getResources()
                                             .getString(R.string.app_settings_new_app_version_available_android),
                                         info.app.versionName + " (" + CommonUtils.formatSize(info.app.size)
                                             + ")"
        ));

        updateInfoText.setText(
            CommonUtils.isChinese() ? info.app.updateInfo : info.app.englishUpdate);
    }

    /**
     * Only OK calls cancelUpdate. The layout is put back when UpdateManager reports onCancel to
     * mUpdateEventListener, not here.
     */
    private void showCancelDownloadDialog() {
        new CommonDialog.Builder(this).setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
            .setMessage(R.string.update_dialog_cancel_download_android)
            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UpdateManager.getInstance().cancelUpdate();
                }
            })
            .create()
            .show();
    }

    /**
     * Info without data counts as no update. Otherwise it fills the same views as
     * showNewAppVersion with the firmware version, package size and package notes.
     */
    private void showNewDfuVersion(DfuUpdateInfo info) {
        if (info.data == null) {
            showAlreadyLatest();
        } else {
            loadingLayout.setVisibility(View.GONE);
            updateIcon.setVisibility(View.VISIBLE);
            updateTips.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            updateInfoText.setVisibility(View.VISIBLE);

            updateIcon.setBackgroundResource(R.drawable.note_skin_bg_cover_connected);
            updateTips.setText(String.format(getResources()
                                                 .getString(R.string.board_settings_dfu_view_new_version_android),
                                             info.data.versionName
                                                 + " ("
                                                 + CommonUtils.formatSize(
                                                 info.data.packageSize)
                                                 + ")"
            ));

            updateInfoText.setText(info.data.packageInfo);
        }
    }

    /**
     * Hides the spinner and shows the icon and tips but not the update button. DFU mode names the
     * version passed in DFU_VERSION_EXTRA, and app mode names the installed app version.
     */
    private void showAlreadyLatest() {
        loadingLayout.setVisibility(View.GONE);
        updateIcon.setVisibility(View.VISIBLE);
        updateTips.setVisibility(View.VISIBLE);
        if (mode == MODE_DFU) {
            updateIcon.setBackgroundResource(R.drawable.note_skin_bg_cover_connected);
            updateTips.setText(String.format(getResources().getString(R.string.board_settings_dfu_view_already_latest_android),
                                             getIntent().getStringExtra(DFU_VERSION_EXTRA)));
        } else {
            updateIcon.setBackgroundResource(R.drawable.app_update_icon);
            updateTips.setText(String.format(getResources().getString(R.string.app_settings_new_app_version_already_android),
                                             AppGlobals.VERSION.getVersionName()));
        }
    }

    /**
     * Opens the firmware flow; version is shown only by showAlreadyLatest, when no newer firmware
     * is cached.
     */
    public static void startForDfuUpdate(Activity activity, String version) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(MODE_EXTRA, MODE_DFU);
        intent.putExtra(DFU_VERSION_EXTRA, version);
        activity.startActivity(intent);
    }

    public static void startForAppUpdate(Activity activity) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(MODE_EXTRA, MODE_APP);
        activity.startActivity(intent);
    }

    /**
     * Opens the app flow with back and cancel hidden.
     */
    public static void startForForceUpdate(Activity activity) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(MODE_EXTRA, MODE_APP);
        intent.putExtra(FORCE_UPDATE_EXTRA, true);
        activity.startActivity(intent);
    }

    /**
     * Runs once the board reports it is in DFU mode. With a null device it returns before anything
     * is registered. The progress handler is registered before the BLUETOOTH_CONNECT check; without
     * that permission it is asked for, and onRequestPermissionsResult runs this again once allowed.
     */
    void startDfuTransfer(BluetoothDevice bluetoothDevice, File file) {
        if (bluetoothDevice == null) {
            return;
        }
        // Created once; later calls, such as the retry from onRequestPermissionsResult, register
        // the same object again.
        if (dfuProgressHandler == null) {
            dfuProgressHandler = new DfuProgressHandler();
        }
        RyDrawingManager.getInstance()
            .registerProgressListener(dfuProgressHandler);

        // BLUETOOTH_CONNECT exists from Android 12 (API 31) on; earlier systems have none to grant.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            // Kept for onRequestPermissionsResult, which calls this method again with them.
            dfuDevice = bluetoothDevice;
            dfuFile = file;
            requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, REQUEST_BLUETOOTH_CONNECT);
            return;
        }
        // Hands the device name, address and absolute zip path to the drawing manager to begin
        // flashing; progress then arrives in dfuProgressHandler.
        BleManager.getInstance()
            .getDrawingManager()
            .startUpdate(bluetoothDevice.getName(),
                         bluetoothDevice.getAddress(),
                         file.getAbsolutePath());
    }

    /**
     * Re-checks the permission itself rather than reading grantResults. A refusal goes through
     * dfuProgressHandler.onError with empty arguments, which unregisters it, shows the failure
     * toast and text, drops the cached DFU info and re-enables back. The handler is non-null here
     * because startDfuTransfer creates it before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_CONNECT) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                startDfuTransfer(dfuDevice, dfuFile);
            } else {
                dfuProgressHandler.onError(null, 0, 0, null);
            }
        }
    }

    /**
     * Posted so DFU and download callbacks can call it whatever thread they run on.
     */
    void enableBackButton() {
        handler.post(new Runnable() {
            @Override public void run() {
                backButton.setEnabled(true);
            }
        });
    }

    /**
     * The system back key is ignored while the back button is disabled during a firmware download
     * or flash.
     */
    @Override public void onBackPressed() {
        if (backButton.isEnabled()) {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.update_btn) {
            // From Android 13 on, storage permission is not required. The non-short-circuit |
            // still calls hasPermissions, and either side being true proceeds. Otherwise
            // AndPermission asks, and only a grant continues to startUpdateIfAllowed.
            if (CommonUtils.isAndroid13OrLater() | AndPermission.hasPermissions(this, CommonUtils.getStoragePermissions())) {
                startUpdateIfAllowed();
            } else {
                AndPermission.with(this)
                    .runtime()
                    .permission(CommonUtils.getStoragePermissions())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().logPermissionGranted();
                            startUpdateIfAllowed();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().logPermissionDenied();
                        }
                    })
                    .start();
            }
        } else if (v.getId() == R.id.cancel_btn) {
            showCancelDownloadDialog();
            // Logged on every tap, whatever the user then picks in the dialog.
            MobclickAgent.onEvent(this, "tap_version_update_cancel");
        }
    }

    /**
     * Re-reads size dimensions for the new configuration and applies them to the views, which
     * otherwise keep the values they got when the layout was inflated.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        // keys pick the dimension to set: 0 left, 1 top, 2 right, 4 width, 5 height
        Map<Integer, Integer> rules = new HashMap<>();
        rules.put(4, R.dimen.note_update_back_btn_width);
        rules.put(5, R.dimen.note_update_back_btn_height);
        LayoutParamsUtils.updateLayoutParams(resources, backButton, rules);

        // Small-title devices get 14 in the default sp unit, as in refreshUpdateStatus; others get
        // the pixel dimension.
        int textSize = resources.getDimensionPixelSize(R.dimen.note_update_title_text_size);
        if (CommonUtils.useSmallTitleText()) {
            titleView.setTextSize(14f);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // The map is cleared before each view so earlier keys don't carry over; without it,
        // loadingLayout would also get backButton's width and height from keys 4 and 5.
        rules.clear();
        rules.put(1, R.dimen.note_update_loading_layout_top);
        LayoutParamsUtils.updateLayoutParams(resources, loadingLayout, rules);

        textSize = resources.getDimensionPixelSize(R.dimen.note_update_check_update_text_size);
        checkUpdateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        rules.clear();
        rules.put(4, R.dimen.note_update_loading_progress_bar_width);
        rules.put(5, R.dimen.note_update_loading_progress_bar_height);
        rules.put(0, R.dimen.note_update_loading_progress_bar_left);
        LayoutParamsUtils.updateLayoutParams(resources, updateProgressBar, rules);

        rules.clear();
        rules.put(4, R.dimen.note_update_icon_width);
        rules.put(5, R.dimen.note_update_icon_height);
        rules.put(1, R.dimen.note_update_icon_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateIcon, rules);

        rules.clear();
        rules.put(1, R.dimen.note_update_update_tips_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateTips, rules);
        // Only horizontal padding comes from resources; top and bottom are set to 0.
        int padding = resources.getDimensionPixelSize(R.dimen.note_update_update_tips_horizontal_padding);
        updateTips.setPadding(padding, 0, padding, 0);
        textSize = resources.getDimensionPixelSize(R.dimen.note_update_update_tips_text_size);
        updateTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        rules.clear();
        rules.put(4, R.dimen.note_update_update_btn_width);
        rules.put(5, R.dimen.note_update_update_btn_height);
        rules.put(1, R.dimen.note_update_update_btn_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateButton, rules);


        rules.clear();
        rules.put(1, R.dimen.note_update_progress_layout_top);
        LayoutParamsUtils.updateLayoutParams(resources, progressLayout, rules);

        rules.clear();
        rules.put(5, R.dimen.note_update_progress_bar_height);
        // Keys 0 and 2 use one dimension, so the left and right margins stay equal.
        rules.put(0, R.dimen.note_update_progress_bar_horizontal_margin);
        rules.put(2, R.dimen.note_update_progress_bar_horizontal_margin);
        LayoutParamsUtils.updateLayoutParams(resources, progressView, rules);

        textSize = resources.getDimensionPixelSize(R.dimen.note_update_progress_tips_text_size);
        progressTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        rules.clear();
        rules.put(4, R.dimen.note_update_cancel_btn_width);
        rules.put(5, R.dimen.note_update_cancel_btn_height);
        rules.put(1, R.dimen.note_update_cancel_btn_top);
        LayoutParamsUtils.updateLayoutParams(resources, cancelButton, rules);


        rules.clear();
        rules.put(1, R.dimen.note_update_info_layout_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateInfoLayout, rules);
        padding = resources.getDimensionPixelSize(R.dimen.note_update_info_text_horizontal_padding);
        updateInfoText.setPadding(padding, 0, padding, 0);
        textSize = resources.getDimensionPixelSize(R.dimen.note_update_info_text_size);
        updateInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Detaches the app download listener and DFU progress handler so running work stops calling
     * into this destroyed screen. It then calls switchToDFUMode with no listener, as the other
     * exits do.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        UpdateManager.getInstance().setUpdateEventListener(null);
        if (dfuProgressHandler != null) {
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
        }
        BleManager.getInstance().getDrawingManager().switchToDFUMode(null);
    }

    /**
     * Posted so download and flash callbacks on any thread can move the bar. total becomes the
     * max, so a byte count and a 100-scale percentage both work. In DFU mode each update also
     * hides the update button.
     */
    void updateProgress(final int total, final int current) {
        handler.post(new Runnable() {
            @Override public void run() {
                progressView.setMax(total);
                progressView.setProgress(current);
                if (mode == MODE_DFU) {
                    updateButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Posted like updateProgress. The cancel button appears only in the app flow and not under
     * forceUpdate, and the update button is hidden whenever progress shows.
     */
    void showProgressLayout() {
        handler.post(new Runnable() {
            @Override public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                if (mode == MODE_APP) {
                    if (forceUpdate) {
                        cancelButton.setVisibility(View.GONE);
                    } else {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }
                updateButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Not posted, unlike the two methods above, so callers must already be on the UI thread; it
     * undoes showProgressLayout.
     */
    void resetToIdleLayout() {
        progressLayout.setVisibility(View.GONE);
        if (mode == MODE_APP) {
            cancelButton.setVisibility(View.GONE);
        }
        updateButton.setVisibility(View.VISIBLE);
    }


    /**
     * Inner class so callbacks can reach this activity's views and handler. Only progress,
     * completion, abort and error do anything; the other stages are left empty.
     */
    public class DfuProgressHandler implements DfuProgressListener {
        @Override public void onDeviceConnecting(String s) {

        }

        @Override public void onDeviceConnected(String s) {

        }

        @Override public void onDfuProcessStarting(String s) {

        }

        @Override public void onDfuProcessStarted(String s) {

        }

        @Override public void onEnablingDfuMode(String s) {

        }

        /**
         * For example, percent 5 shows 0, 50 shows 45 and 100 shows 95; a value under 5 gives a
         * negative progress, which ProgressBar clamps to 0.
         */
        @Override
        public void onProgressChanged(String deviceAddress,
                                      int percent,
                                      float speed,
                                      float avgSpeed,
                                      int currentPart,
                                      int partsTotal) {
            // the reported percentage is shifted down by 5
            updateProgress(100, percent - 5);
        }

        @Override public void onFirmwareValidating(String s) {

        }

        @Override public void onDeviceDisconnecting(String s) {

        }

        @Override public void onDeviceDisconnected(String s) {

        }

        /**
         * Unregisters first so no later callback reaches this handler, fills the bar, shows and
         * toasts success, then opens GalleryActivity with the n_s extra. CLEAR_TOP with SINGLE_TOP
         * brings an existing GalleryActivity in the task forward and finishes the activities above
         * it, this screen included.
         */
        @Override public void onDfuCompleted(String s) {
            RyDrawingManager.getInstance()
                .unregisterProgressListener(dfuProgressHandler);
            BleManager.getInstance().getDrawingManager().switchToDFUMode(null);
            updateProgress(100, 100);
            updateTips.setText(R.string.board_settings_dfu_view_update_success);
            ToastUtil.makeToastFromResource(UpdateActivity.this,
                                            R.string.board_settings_dfu_view_update_success, Toast.LENGTH_SHORT).show();

            handler.post(new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent(UpdateActivity.this, GalleryActivity.class);
                    intent.putExtra("n_s", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            // Cleared so DFU mode reports no newer firmware next time, until the info is fetched
            // again.
            DfuUpdateManager.getInstance().setUpdateInfo(null);
            enableBackButton();
        }

        /**
         * An aborted flash detaches the listener and re-enables back. The cached update info is kept.
         */
        @Override public void onDfuAborted(String s) {
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
            enableBackButton();
        }

        /**
         * Also called by onRequestPermissionsResult with null and zero arguments, which this body
         * never reads. Clearing the cached info means reopening the DFU screen shows the
         * already-latest view until new info is fetched.
         */
        @Override
        public void onError(String s, int i, int i1, String s1) {
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
            ToastUtil.makeToastFromResource(UpdateActivity.this,
                                            R.string.board_settings_dfu_view_update_failed, Toast.LENGTH_SHORT).show();
            progressTips.setText(R.string.board_settings_dfu_view_update_failed);
            DfuUpdateManager.getInstance().setUpdateInfo(null);
            enableBackButton();
        }
    }
}
