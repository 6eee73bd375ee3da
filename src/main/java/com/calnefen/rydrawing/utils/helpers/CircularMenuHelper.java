package com.calnefen.rydrawing.utils.helpers;

import android.app.Activity;
import android.view.View;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

/**
 * The search results' item menu: the same circular menu as MenuHelper's.
 */
public class CircularMenuHelper extends MenuHelper {

    public FloatingActionMenu show(Activity activity, View anchor, View.OnClickListener listener) {
        return createMenu(activity, anchor, listener);
    }
}
