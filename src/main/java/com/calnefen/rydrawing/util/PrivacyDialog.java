/*
 * Builds a non-cancelable consent dialog, opened through show, whose confirm button stays disabled
 * until the user ticks the privacy row. Confirming persists the choice through PermissionManager,
 * starts the application services for the current process, dismisses and calls onConfirm;
 * rejecting dismisses and calls onReject. The policy name in the text is a link that asks, through
 * a CommonDialog, before opening the browser activity. Taps on the text outside the link are
 * passed to the parent view.
 */
package com.calnefen.rydrawing.util;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.ProcessUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.UrlUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;

public class PrivacyDialog extends Dialog {

    private PrivacyDialog(@NonNull Activity activity, ConfirmCallback callback) {
        super(activity, R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_permission_confirm_layout, null, false);
        TextView confirmContent = view.findViewById(R.id.message);
        confirmContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        Button positiveButton = view.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation is stored before services start and before the dialog closes,
                // so the flag already reads true when onConfirm runs.
                PermissionManager.getInstance().setPermissionConfirmed();
                AppGlobals.getApplication().initServices(ProcessUtils.getCurrentProcessName(activity));
                dismiss();
                if (callback != null) callback.onConfirm();
            }
        });
        Button negativeButton = view.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting stores nothing, so isPermissionConfirmed keeps returning false and the
                // dialog can be shown again.
                dismiss();
                if (callback != null) {
                    callback.onReject();
                }

            }
        });

        // For Japanese or languages RegionUtils reports as supported, the reject label takes its
        // size from a dimension resource, applied as raw pixels because of COMPLEX_UNIT_PX.
        if (RegionUtils.isJapanese() || RegionUtils.isLanguageSupported()) {
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(activity, R.dimen.login_third_part_european_title_text_size));
        }

        ImageView checkView = view.findViewById(R.id.iv_check);
        // The whole privacy row acts as the checkbox: each tap flips the check image's selected
        // state and enables confirm only while it is selected.
        view.findViewById(R.id.privacy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkView.setSelected(!checkView.isSelected());
                positiveButton.setEnabled(checkView.isSelected());
            }
        });
        // Matches the initial enabled state to the check image, so confirm starts disabled unless
        // the layout starts it selected.
        positiveButton.setEnabled(checkView.isSelected());

        setContentView(view);
        // Back presses and outside taps cannot close the dialog; only the two buttons dismiss it.
        setCancelable(false);

        TextView tvPrivacyInfo = view.findViewById(R.id.tv_privacy_info);
        tvPrivacyInfo.setText(buildPolicyText(activity));
        // The custom movement method keeps the link clickable while taps elsewhere on the text
        // reach the parent view's click handling.
        tvPrivacyInfo.setMovementMethod(ParentClickMovementMethod.sharedInstance());

        //set width
        int width = getContext().getResources().getDimensionPixelOffset(R.dimen.x774);
        // The cast expects the root's layout params to be FrameLayout.LayoutParams once
        // setContentView has attached it; the width is written into that object directly.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
    }

    private CharSequence buildPolicyText(final Activity activity) {
        String prefixString = activity.getString(R.string.flexpai_view_private_policy_prefix);
        String policyName = activity.getString(R.string.app_settings_privacy_policy);
        String textShow = new StringBuilder(prefixString.length() + policyName.length() + 1).append(prefixString).append(" ").append(policyName).toString();
        // The span runs from the end of the prefix to the end, so it includes the joining space:
        // prefix "Read" and name "Policy" give "Read Policy" with the link over indices 4 to 11.
        int spanStart = prefixString.length();
        int spanEnd = textShow.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(textShow);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Link taps do not open the policy directly; they go through the network prompt
                // first.
                showNetworkPrompt(activity);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF007AFF);
                ds.setUnderlineText(false);
            }
        }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private void showNetworkPrompt(final Activity activity) {
        // Cancel only closes the prompt; the confirm button opens the policy page and then closes
        // the prompt.
        new CommonDialog.Builder(activity)
                .setMessage(R.string.flexpai_use_network_to_view_private_policy)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.flexpai_use_network_to_view_private_policy_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPrivacyPolicy(activity);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void openPrivacyPolicy(@NonNull final Activity activity) {
        String url = UrlUtils.getPrivacyUrl(AppConfig.isCrashReportEnabled());
        String title = activity.getResources().getString(R.string.app_settings_privacy_policy);
        Intent intent = new Intent();
        // NEW_TASK with an explicit package and class name targets the browser activity directly;
        // the policy URL and title travel as the "url" and "title" extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.calnefen.rydrawing", "com.calnefen.rydrawing.web.BrowserActivity");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * Link movement method that forwards taps outside any link span to the parent view.
     */
    private static class ParentClickMovementMethod extends LinkMovementMethod {
        private static ParentClickMovementMethod instance = null;

        public static ParentClickMovementMethod sharedInstance() {
            if (instance == null) {
                instance = new ParentClickMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // LinkMovementMethod handles touches on the link span; when it reports an event
            // unhandled, a finger lift becomes a click on the parent, so tapping plain text
            // behaves like tapping the surrounding row.
            boolean linkEventResult = super.onTouchEvent(widget, buffer, event);
            if (!linkEventResult) {//not click link span
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ViewParent parent = widget.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).performClick();
                    }
                }
            }
            return linkEventResult;
        }
    }

    /**
     * The constructor is private, so this is the only way to open the dialog from outside the
     * class.
     */
    public static void show(Activity context, ConfirmCallback callback) {
        PrivacyDialog dialog = new PrivacyDialog(context, callback);
        dialog.show();
    }

    public interface ConfirmCallback {
        void onConfirm();

        void onReject();
    }
}
