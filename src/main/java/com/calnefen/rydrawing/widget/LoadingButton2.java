/*
 * Switches a button between a content state, with a text label and optionally an icon, and a
 * loading state that shows a progress view. Clickability is turned off while loading and back on
 * in showContent. Click handlers set through setProxyOnClickListener are wrapped so each click
 * first checks network availability; when offline a no-network toast is shown and the handler is
 * not run.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.base.R;
import com.calnefen.rydrawing.utils.NetworkUtils;

public class LoadingButton2 extends RelativeLayout {

    private TextView contentText;
    private ImageView contentIcon;
    private ProgressBar loadingProgress;

    /**
     * Only this constructor marks the view clickable; the attribute constructor leaves
     * clickability to the layout or to a click listener.
     */
    public LoadingButton2(Context context) {
        this(context, null);
        setClickable(true);
    }

    public LoadingButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_button_layout2, this);
        contentText = findViewById(R.id.content_view);
        contentIcon = findViewById(R.id.icon_img);
        loadingProgress = findViewById(R.id.loading_view);
    }

    public void setContentTextSize(int unit, float size) {
        contentText.setTextSize(unit, size);
    }

    /**
     * Showing text hides the progress view but leaves the icon's visibility unchanged.
     */
    public void setContentText(int resid) {
        contentText.setText(resid);
        contentText.setVisibility(VISIBLE);
        loadingProgress.setVisibility(GONE);
    }

    public void setContentText(String text) {
        contentText.setText(text);
        contentText.setVisibility(VISIBLE);
        loadingProgress.setVisibility(GONE);
    }

    public void setContentImg(int resid) {
        contentIcon.setImageResource(resid);
        contentIcon.setVisibility(VISIBLE);
    }

    public void setContentImg(Drawable drawable) {
        contentIcon.setImageDrawable(drawable);
        contentIcon.setVisibility(VISIBLE);
    }

    /**
     * The label goes INVISIBLE rather than GONE, so it still takes up its space and the button
     * keeps its size while the spinner shows; disabling clicks blocks repeat presses during
     * loading.
     */
    public void showLoading() {
        loadingProgress.setVisibility(VISIBLE);
        contentIcon.setVisibility(GONE);
        contentText.setVisibility(INVISIBLE);
        setClickable(false);
    }

    /**
     * Also hides the icon, so an icon set with setContentImg must be shown again after loading
     * ends.
     */
    public void showContent() {
        loadingProgress.setVisibility(GONE);
        contentIcon.setVisibility(GONE);
        contentText.setVisibility(VISIBLE);
        setClickable(true);
    }

    /**
     * Registers a wrapper through super.setOnClickListener, so the given listener only runs behind
     * the network check.
     */
    public void setProxyOnClickListener(OnClickListener listener) {
        super.setOnClickListener(new ProxyClickListener(listener));
    }

    /**
     * Delegating click listener: when no network is available it shows the no-network toast and
     * stops, otherwise it forwards the click; a null wrapped listener is allowed.
     */
    class ProxyClickListener implements OnClickListener {

        private OnClickListener wrappedListener;

        public ProxyClickListener(OnClickListener listener) {
            this.wrappedListener = listener;
        }

        @Override
        public void onClick(View view) {

            if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
                ToastUtil.makeToastFromResource(view.getContext(), R.string.system_msg_no_network, Toast.LENGTH_LONG).show();
                return;
            }

            if (null != wrappedListener) {
                wrappedListener.onClick(view);
            }
        }
    }

}
