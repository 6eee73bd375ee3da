package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.note.R;

/**
 * The galleries' sync toast: a bar near the top of the screen with a done or a warning mark and
 * the message.
 */
public final class SeekBarToast {

    private SeekBarToast() {
    }

    /**
     * @param success the done mark (true) or the warning mark (false)
     */
    public static Toast makeToast(Context context, int resId, int duration, boolean success) {
        Context appContext = context.getApplicationContext();
        View view = LayoutInflater.from(appContext).inflate(R.layout.note_seekbar_toast, null);
        ((TextView) view.findViewById(R.id.tv_toast_message)).setText(resId);
        ((ImageView) view.findViewById(R.id.iv_toast_icon)).setImageResource(
                success ? R.drawable.note_toast_success : R.drawable.note_toast_warning);
        Toast toast = new Toast(appContext);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        return toast;
    }
}
