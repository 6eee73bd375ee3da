/*
 * Hosts a WebView-based support page and connects its file upload requests to the device camera
 * and gallery. Showing the page sets up the WebView, with a no-network screen if offline, and then
 * loads the URL passed to newInstance. When the page asks for a file, onShowFileChooser stores the
 * WebView callback. It then asks for any camera permissions not yet granted, or opens a chooser
 * offering camera and gallery at once. onRequestPermissionsResult and onActivityResult finish that
 * flow: each hands the chosen URIs, the camera output URI or null to the stored callback and then
 * clears it, so every request is answered once.
 */
package com.calnefen.rydrawing.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.chat.EchatJsBridge;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PermissionUtils;
import com.calnefen.rydrawing.utils.UriUtils;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.web.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Echat webview fragment
 */
public class BrowserFragment extends BaseWebFragment {

    public static final String TAG = "SupportBrowser";
    /**
     * Request code matched in onRequestPermissionsResult so other permission results are ignored.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 2;
    /**
     * Request code that handleFileChooserResult requires before it answers the stored callback.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 10000;

    private RelativeLayout mParentView;
    private ImageView mNoNetworkImage;
    private TextView mNoNetworkText;
    private WebView mWebView;
    private boolean mNetworkError;
    /**
     * Output location of the last camera capture, replaced each time a chooser intent is built;
     * used as the result when the camera app returns no data.
     */
    private PathUri mCameraImageUri;
    /**
     * Pending WebView callback for the current file request; set in onShowFileChooser and nulled
     * after each answer so it is never invoked twice.
     */
    private ValueCallback<Uri[]> mFilePathCallbacks;
    private ValueCallback<Uri> mFilePathCallback;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    /**
     * Below Android M permissions are granted at install, so the chooser opens directly. Otherwise
     * only the ungranted permissions are requested, and the chooser waits for
     * onRequestPermissionsResult.
     */
    private void requestFilePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissions = new ArrayList<>();
            String[] cameraPermissions = PermissionUtils.cameraPermissions;
            for (int i = 0; i < cameraPermissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getHostActivity(), cameraPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(cameraPermissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {
                startActivityForResult(createFileChooserIntent(), REQUEST_CODE_FILE_CHOOSER);
            } else {
                String[] permissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);
                requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
            }
        } else {
            startActivityForResult(createFileChooserIntent(), REQUEST_CODE_FILE_CHOOSER);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mFilePathCallbacks = filePathCallback;
        requestFilePermissions();
        // Returning true tells the WebView the callback will be answered later, with URIs or with
        // null on cancel or denial.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFilePathCallbacks == null) {
            return;
        }
        Uri result = null;
        if ((data != null) && (resultCode == Activity.RESULT_OK)) {
            result = data.getData();
        }

        // The camera writes its image to EXTRA_OUTPUT, so a successful capture can return no
        // intent at all; in that case the URI prepared in createCameraIntent is the result.
        if ((result == null) && (data == null) && (resultCode == Activity.RESULT_OK)) {
            Uri cameraUri = mCameraImageUri.getUri();
            if (mFilePathCallbacks != null) {
                mFilePathCallbacks.onReceiveValue(new Uri[]{cameraUri});
                mFilePathCallbacks = null;
            } else if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(cameraUri);
                mFilePathCallback = null;
            }
            return;
        }
        // Any other result, including cancel, goes to handleFileChooserResult, which passes null
        // for a non-OK result.
        if (mFilePathCallbacks != null) {
            handleFileChooserResult(requestCode, resultCode, data);
        } else if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        }
    }

    /**
     * Hides the WebView and shows the offline image and text in its place; the page is still set
     * up and loaded afterwards.
     */
    private void showNoNetworkView() {
        mParentView.setBackgroundColor(getResources().getColor(R.color.status_text));
        mWebView.setVisibility(View.GONE);
        mNoNetworkImage.setVisibility(View.VISIBLE);
        mNoNetworkText.setVisibility(View.VISIBLE);
        mNetworkError = true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment_echat_webview, container, false);
        mParentView = view.findViewById(R.id.parent_view);
        mNoNetworkImage = view.findViewById(R.id.no_network_bg_img);
        mNoNetworkText = view.findViewById(R.id.no_network_tv);
        return view;
    }

    private void showPermissionDeniedToast(List<String> deniedPermissions) {
        // A list of three denied permissions gets the combined storage-and-camera message;
        // otherwise only the first denied entry picks the message, and no toast appears if it is
        // neither storage nor camera.
        if (deniedPermissions.size() == 3) {
            ToastUtil.makeToastFromResource(getHostActivity(),
                    R.string.system_msg_open_storage_camera_permission_android, Toast.LENGTH_LONG)
                    .show();
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(deniedPermissions.get(0))) {
            ToastUtil.makeToastFromResource(getHostActivity(), R.string.system_msg_open_storage_permission_android, Toast
                    .LENGTH_LONG).show();
        } else if (Manifest.permission.CAMERA.equals(deniedPermissions.get(0))) {
            ToastUtil.makeToastFromResource(getHostActivity(), R.string.system_msg_open_camera_permission_android, Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * The camera and gallery intents go in EXTRA_INITIAL_INTENTS so both show first, and the
     * gallery intent is also the chooser's main EXTRA_INTENT.
     */
    private Intent createFileChooserIntent() {
        Intent cameraIntent = createCameraIntent();
        Intent galleryIntent = createGalleryIntent();
        Intent chooserIntent = createChooserIntent(cameraIntent, galleryIntent);
        // Without EXTRA_INTENT the chooser has no main intent to list targets for.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        return chooserIntent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // An empty result means the request was interrupted; nothing is launched then.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        ArrayList<String> disablePermissions = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                disablePermissions.add(permissions[i]);
            }
        }

        if (disablePermissions.isEmpty()) {
            Intent intent = createFileChooserIntent();
            startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
        } else {
            // Answering with null tells the page no file was picked and frees it to ask again.
            showPermissionDeniedToast(disablePermissions);
            if (mFilePathCallbacks != null) {
                mFilePathCallbacks.onReceiveValue(null);
                mFilePathCallbacks = null;
            }
        }

    }

    private Intent createCameraIntent() {
        // 保存照片pathUri
        mCameraImageUri = UriUtils.getDefaultAppPathUri(getContext(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI grant flags let the camera app write the full image to the output URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri.getUri());
        intent.putExtra("other", mCameraImageUri.getUri());
        return intent;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return chooser;
    }

    private Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static BrowserFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("URL", url);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String getHelpUrl() {
        if (AppConfig.isCrashReportEnabled()) {
            if (RegionUtils.isChinese()) {
                return "https://dev.vendor.example/user/help?osType=android&language=zh";
            } else {
                return "https://dev.vendor.example/user/help?osType=android&language=en";
            }
        } else {
            if (RegionUtils.isChinese()) {
                return "https://download.vendor.example/user/help?osType=android&language=zh";
            } else {
                return "https://download.vendor.example/user/help?osType=android&language=en";
            }
        }
    }

    /**
     * Order of precedence for an OK result: clip data items, then a non-null data string, which
     * replaces the clip list, then getData, then the camera URI. For example, a gallery pick with
     * a data string gives a one-element array. A non-OK result passes null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFilePathCallbacks == null) {
            return;
        }
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                if ((results == null) && (data.getData() != null)) {
                    results = new Uri[]{data.getData()};
                }
                // Fall back to the photo taken by the camera
                if ((results == null) && (mCameraImageUri != null)) {
                    results = new Uri[]{mCameraImageUri.getUri()};
                }
            }
        }
        mFilePathCallbacks.onReceiveValue(results);
        mFilePathCallbacks = null;
    }

    private void initWebView() {
        mWebView = getWebView();

        // Only checked once, when setup begins; the settings below are applied either way.
        if (!NetworkUtils.isNetworkAvailable(getHostActivity())) {
            showNoNetworkView();
        }
        // 获取webview 的属性
        WebSettings webSettings = getWebView().getSettings();
        // 可以打开js 的弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置js可用
        webSettings.setJavaScriptEnabled(true);
        //设置开启本地DOM存储
        webSettings.setDomStorageEnabled(true);
        // Mixed http content: passive (images) only, no script in a page that holds the bridge
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Every load goes to the network and skips the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page scripts can call the bridge object under the global name "EchatJsBridge".
        mWebView.addJavascriptInterface(new EchatJsBridge(getHostActivity()), "EchatJsBridge");
        // webViewClient帮助WebView去处理一些页面控制和请求通知
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone and mail links go to the dialer and mail apps; every other link goes
                // through ServerSetting.resolve and loads in this same WebView. Returning true
                // stops the WebView loading the original URL itself.
                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivitySafely(intent);
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivitySafely(intent);
                } else {
                    view.loadUrl(ServerSetting.resolve(url));
                }
                return true;
            }
        });
    }

    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app available to handle this link
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the URL stored under "URL" by newInstance.
        String url = getArguments().getString("URL");

        // Setup must come first so that the settings, bridge and link handling apply to the first
        // load; an empty URL leaves the page blank.
        initWebView();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

}
