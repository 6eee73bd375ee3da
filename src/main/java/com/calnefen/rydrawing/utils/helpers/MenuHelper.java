package com.calnefen.rydrawing.utils.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnefen.rydrawing.note.R;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

/**
 * The circular menu of a gallery item: edit, share and delete buttons around the item's menu
 * button, tagged "TAG_EDIT", "TAG_SHARE" and "TAG_DELETE" for the listener. The menu takes over
 * the clicks of the view it is attached to, so it is attached to a stand-in view laid over the
 * anchor, which goes away when the menu closes; the anchor keeps its own click.
 */
public class MenuHelper {

    private FloatingActionMenu menu;

    public FloatingActionMenu createMenu(Activity activity, View anchor, View.OnClickListener listener) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final View standIn = new View(activity);
        int[] anchorPos = new int[2];
        int[] contentPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        content.getLocationInWindow(contentPos);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(anchor.getWidth(), anchor.getHeight());
        params.leftMargin = anchorPos[0] - contentPos[0];
        params.topMargin = anchorPos[1] - contentPos[1];
        content.addView(standIn, params);

        // fans upward where the buttons fit above the anchor, else downward (a note in the top row)
        boolean up = params.topMargin + anchor.getHeight() / 2 >= activity.getResources().getDimensionPixelSize(
                R.dimen.action_menu_radius) + activity.getResources().getDimensionPixelSize(R.dimen.sub_action_button_size);
        SubActionButton.Builder builder = new SubActionButton.Builder(activity);
        menu = new FloatingActionMenu.Builder(activity)
                .addSubActionView(button(builder, activity, R.drawable.note_menu_edit, "TAG_EDIT", listener))
                .addSubActionView(button(builder, activity, R.drawable.note_menu_share, "TAG_SHARE", listener))
                .addSubActionView(button(builder, activity, R.drawable.note_menu_delete, "TAG_DELETE", listener))
                .setStartAngle(up ? 180 : 90)
                .setEndAngle(up ? 270 : 180)
                .setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
                    @Override
                    public void onMenuOpened(FloatingActionMenu floatingActionMenu) {
                    }

                    @Override
                    public void onMenuClosed(FloatingActionMenu floatingActionMenu) {
                        content.removeView(standIn);
                    }
                })
                .attachTo(standIn)
                .build();
        return menu;
    }

    /** Closes the last menu made, without animation. */
    public void dismiss() {
        if (menu != null && menu.isOpen()) {
            menu.close(false);
        }
    }

    private static View button(SubActionButton.Builder builder, Activity activity, int icon, String tag,
                               View.OnClickListener listener) {
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        View button = builder.setContentView(image).build();
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }
}
