/*
 * Variant of the update dialog that the user cannot dismiss. The close button is hidden, and the
 * back key never closes it: the first press shows a toast, and a second press within two seconds
 * exits the whole app, timed through lastClickTime.
 */
package com.calnefen.rydrawing.update.dialog;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtil;

public class ForceUpdateDialog extends UpdateDialog {
    /**
     * Time in milliseconds of the last back press that showed the toast. It starts at zero, so the
     * first press always shows the toast.
     */
    long lastClickTime;

    public ForceUpdateDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        super(context, listener);
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        closeBtn.setVisibility(View.INVISIBLE);

        updateDialogLayout.setBackgroundResource(R.drawable.force_update_dialog_bg);
    }

    // A second back press within two seconds exits the app
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 2000) {
            AppGlobals.getApplication().exitApp();
        } else {
            lastClickTime = currentTime;
            ToastUtil.makeToastFromResource(getContext(), R.string.notelist_double_click_exit_android, Toast.LENGTH_SHORT).show();
        }
    }
}
