/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls.
 */
package com.umeng.socialize.utils;

import android.app.Dialog;

public class SocializeUtils {

    /** Dismisses the dialog when there is one and it is showing. */
    public static void safeCloseDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
