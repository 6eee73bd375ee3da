/*
 * Builds small tip dialogs that cannot be cancelled by touch or back press and whose window is
 * stretched to full screen width. Builder fills a shared container layout with an optional status
 * icon chosen by type and an optional message of up to two lines; CustomBuilder fills the same
 * container with a caller-supplied layout instead. A message view is kept on the dialog only when
 * Builder created one, and setMessage works through that view.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.LayoutRes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calnefen.base.R;
import com.calnefen.rydrawing.utils.CommonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TipDialog extends Dialog {

    private TextView messageView;

    public TipDialog(Context context) {
        this(context, R.style.QMUI_TipDialog);
    }

    /**
     * Both constructors pass through here, so every TipDialog starts non-cancelable; callers must
     * dismiss it in code.
     */
    public TipDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Runs from onCreate, when the window exists; the null check covers a dialog that has no
     * window.
     */
    private void matchWindowWidth() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    private void setMessageView(TextView messageView) {
        this.messageView = messageView;
    }

    /**
     * Does nothing when the dialog came from CustomBuilder or from a Builder without a message,
     * because then messageView was never set.
     */
    public void setMessage(String string) {
        if (messageView != null) {
            messageView.setText(string);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        matchWindowWidth();
    }

    public static class Builder {

        @Retention(RetentionPolicy.SOURCE)
        public @interface IconType {
        }

        /**
         * TYPE_NONE and TYPE_LOADING add no icon; any value other than the listed ones also leaves
         * iconId at 0, so no icon is shown.
         */
        public static final int TYPE_NONE = 0;
        @Deprecated
        public static final int TYPE_LOADING = 1;
        public static final int TYPE_SUCCESS = 2;
        public static final int TYPE_ERROR = 3;
        public static final int TYPE_INFO = 4;

        private Context context;
        @IconType
        private int type = TYPE_NONE;
        private CharSequence message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Each call makes a new dialog, adding the icon first and the message second, so the icon
         * sits above the text inside contentWrap.
         */
        public TipDialog create() {
            TipDialog dialog = new TipDialog(context);
            dialog.setContentView(R.layout.qmui_tip_dialog_layout);
            ViewGroup contentWrap = (ViewGroup) dialog.findViewById(R.id.contentWrap);

            // init icon
            if (type != TYPE_LOADING) {
                int iconId = 0;
                if (type == TYPE_SUCCESS) {
                    iconId = R.drawable.qmui_icon_notify_done;
                } else if (type == TYPE_ERROR) {
                    iconId = R.drawable.qmui_icon_notify_error;
                } else if (type == TYPE_INFO) {
                    iconId = R.drawable.qmui_icon_notify_info;
                }
                if (iconId != 0) {
                    ImageView imageView = new ImageView(context);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, iconId));
                    contentWrap.addView(imageView);
                }
            }

            // init message
            if (message != null && message.length() > 0) {
                TextView messageText = new TextView(context);
                LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                        .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 12 dp gap is added for every type except TYPE_NONE, so a TYPE_LOADING
                // message also gets it even though no icon was added above it.
                if (type != TYPE_NONE) {
                    messageParams.topMargin = CommonUtils.dpToPx(context, 12);
                }
                messageText.setLayoutParams(messageParams);
                messageText.setEllipsize(TextUtils.TruncateAt.END);
                messageText.setGravity(Gravity.CENTER);
                // Two lines at most; longer text is cut with an ellipsis at the end.
                messageText.setMaxLines(2);
                messageText.setTextColor(Color.WHITE);
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                messageText.setText(message);
                dialog.setMessageView(messageText);
                contentWrap.addView(messageText);
            }

            return dialog;
        }
    }

    /**
     * Reuses the same container as Builder but adds no icon and no message, so setMessage has no
     * effect on these dialogs.
     */
    public static class CustomBuilder {

        private int customLayoutRes;

        private Context context;

        public CustomBuilder(Context context) {
            this.context = context;
        }

        /**
         * Must be called before create(), since the field starts at 0 and create() inflates
         * whatever id it holds.
         */
        public CustomBuilder setCustomLayoutRes(@LayoutRes int customLayoutRes) {
            this.customLayoutRes = customLayoutRes;
            return this;
        }

        public TipDialog create() {
            TipDialog dialog = new TipDialog(context);
            dialog.setContentView(R.layout.qmui_tip_dialog_layout);
            ViewGroup contentWrap = (ViewGroup) dialog.findViewById(R.id.contentWrap);
            // Passing true attaches the inflated layout to contentWrap, so its root gets layout
            // params from contentWrap and no separate addView call is needed.
            LayoutInflater.from(context).inflate(customLayoutRes, contentWrap, true);
            return dialog;
        }
    }
}
