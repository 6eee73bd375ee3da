/*
 * A WebView that draws a thin horizontal progress bar across its top edge and reports page
 * progress and 404 titles. Its own chrome client sends each progress change either to a registered
 * ProgressListener or, when none is set, to updateProgress, which shows the bar and hides it at
 * 100. A page title containing "404" calls the Error404Listener if one is registered. Only the
 * constructor taking an AttributeSet sets up the bar and the chrome client; the one-argument
 * constructor leaves progressBar null, so the progress methods then do nothing.
 */
package com.calnefen.rydrawing.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.calnefen.base.R;
import com.calnefen.rydrawing.utils.LogUtils;

public class ExtendWebView extends WebView {

    private static final String TAG = "ExtendWebView";

    private ProgressBar progressBar;

    private ProgressListener progressListener;

    private Error404Listener error404Listener;

    public ExtendWebView(Context context) {
        super(context);
    }

    public ExtendWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bar creation is guarded so that a failure to build or style it is only logged;
        // progressBar then stays null and every later progress call skips it.
        try {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 6, 0, 0));
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.note_webview_progress));
            addView(progressBar);
        } catch (Exception e) {
            LogUtils.error(TAG, "ExtendWebView: error = " + e.getMessage());
        }

        setWebChromeClient(new ExtendChromeClient());

        getSettings().setJavaScriptEnabled(true);
    }

    public void updateProgress(int progress) {
        if (progress == 100) {
            hideProgress();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(progress);
            }
        }
    }


    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(GONE);
        }
    }

    public void setError404Listener(Error404Listener error404Listener) {
        this.error404Listener = error404Listener;
    }

    public void setProgressChangeListener(ProgressListener listener) {
        this.progressListener = listener;
    }


    public interface ProgressListener {
        void onProgress(int progress);
    }

    public interface Error404Listener {
        void onError404();
    }


    public class ExtendChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // A registered progress listener takes over from the built-in bar, because
            // updateProgress is then not called by this client.
            if (progressListener != null) {
                progressListener.onProgress(newProgress);
            } else {
                updateProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title.contains("404")) {
                if (error404Listener != null) {
                    error404Listener.onError404();
                }
            }
            super.onReceivedTitle(view, title);
        }
    }


}
