/*
 * Builds toasts that show a message in the custom_toast_layout view near the bottom of the screen,
 * raised by 150px. The context passed in is checked for null, and in makeToastFromResource it is
 * also used to look up the string. The toast itself is always inflated with the application
 * context from AppGlobals.
 */
package com.calnefen.rydrawing.widget;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.base.R;
import com.calnefen.rydrawing.base.AppGlobals;

public final class ToastUtil {
    private ToastUtil() {

    }

    public static Toast makeToastFromResource(Context ctx, int resId, int duration) {
        if (ctx == null) {
            return null;
        }
        String text = ctx.getResources().getString(resId);
        return createToast(duration, text, AppGlobals.getAppContext());
    }

    public static Toast makeToastFromText(Context ctx, String text, int duration) {
        if (ctx == null) {
            return null;
        }
        return createToast(duration, text, AppGlobals.getAppContext());
    }

    @NonNull
    private static Toast createToast(int duration, String text, Context ctx) {
        Toast result = new Toast(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent; the view becomes the toast's content through setView.
        View view = inflater.inflate(R.layout.custom_toast_layout, null);
        TextView message = view.findViewById(R.id.message);
        message.setText(text);
        result.setView(view);
        result.setGravity(Gravity.BOTTOM, 0, 150);
        result.setDuration(duration);
        return result;
    }

    /**
     * Returns without showing anything when context is null. Otherwise the string is resolved and
     * the toast is built with the application context, not the one passed in.
     */
    public static void showToast(@NonNull Context context, int resId, int duration) {
        if (context == null) {
            return;
        }

        Toast toast = makeToastFromResource(AppGlobals.getAppContext(), resId, duration);
        toast.show();
    }
}
