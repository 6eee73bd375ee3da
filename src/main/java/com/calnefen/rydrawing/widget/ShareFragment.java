package com.calnefen.rydrawing.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The share panel for one or several notes, shown from the bottom of the screen. The user picks
 * what to share (the picture with the watermark, the original picture, one PDF of all notes, a
 * link to them, or the replay video of the first note) and then where: a social platform, Douyin
 * or Kuaishou (video), the system chooser, the device (save), or the clipboard (copy the link).
 * A pick closes the panel and hands the notes to ShareHelper with the host's listener, which hears
 * the progress (onShow/onDismiss), the outcome (onResult) and the link (onCopyLine). Closing the
 * panel without a pick reports onDismiss.
 */
public class ShareFragment extends DialogFragment implements View.OnClickListener {

    /**
     * What is shared. The first three are ShareHelper's positions; the link is its type 3, and the
     * video is its position 3 for the video paths.
     */
    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_ORIGINAL = 1;
    public static final int TYPE_PDF = 2;
    public static final int TYPE_LINK = 3;
    public static final int TYPE_VIDEO = 4;

    private static final int[] TAB_IDS = {R.id.share_tab_picture, R.id.share_tab_original,
            R.id.share_tab_pdf, R.id.share_tab_link, R.id.share_tab_video};

    /**
     * The platform buttons with ShareHelper's media index of each (6 is not a platform).
     */
    private static final int[] PLATFORM_IDS = {R.id.share_moments, R.id.share_wechat,
            R.id.share_facebook, R.id.share_messenger, R.id.share_twitter, R.id.share_instagram,
            R.id.share_qq, R.id.share_weibo, R.id.share_whatsapp, R.id.share_evernote,
            R.id.share_yinxiang};
    private static final int[] PLATFORM_INDEXES = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11};

    private List<GalleryItem> items = new ArrayList<>();

    private Activity activity;

    private ShareListener listener;

    private boolean imageOnly;

    private int type = TYPE_PICTURE;

    private View rootView;

    private boolean picked;

    /**
     * Told how a share started from the panel goes. onShow and onDismiss frame the work (a host
     * shows and hides its progress with them; onDismiss may come more than once); onResult gives
     * the outcome as a message to show; onCopyLine gives a link to put on the clipboard (success)
     * or why there is none. They may come on a worker thread.
     */
    public interface ShareListener {
        void onShow();

        void onDismiss();

        void onResult(boolean isSuccess, String message);

        void onCopyLine(boolean isSuccess, String line, String message);
    }

    /**
     * A listener that ignores everything; hosts override what they need.
     */
    public static class EmptyShareListener implements ShareListener {
        @Override
        public void onShow() {
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onResult(boolean isSuccess, String message) {
        }

        @Override
        public void onCopyLine(boolean isSuccess, String line, String message) {
        }
    }

    public void show(List<GalleryItem> items, Activity activity, FragmentManager manager, String tag,
                     ShareListener listener) {
        show(items, activity, manager, tag, listener, false);
    }

    /**
     * @param imageOnly the items are pictures, not notes (e.g. an ad): only the original picture
     *                  is offered
     */
    public void show(List<GalleryItem> items, Activity activity, FragmentManager manager, String tag,
                     ShareListener listener, boolean imageOnly) {
        this.items = new ArrayList<>(items);
        this.activity = activity;
        this.listener = listener != null ? listener : new EmptyShareListener();
        this.imageOnly = imageOnly;
        this.type = imageOnly ? TYPE_ORIGINAL : TYPE_PICTURE;
        this.picked = false;
        show(manager, tag);
    }

    public int getType() {
        return type;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.note_fragment_share, container, false);
        for (int id : TAB_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        for (int id : PLATFORM_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        rootView.findViewById(R.id.share_douyin).setOnClickListener(this);
        rootView.findViewById(R.id.share_kuaishou).setOnClickListener(this);
        rootView.findViewById(R.id.share_system).setOnClickListener(this);
        rootView.findViewById(R.id.share_save).setOnClickListener(this);
        rootView.findViewById(R.id.share_copy_link).setOnClickListener(this);
        rootView.findViewById(R.id.share_cancel).setOnClickListener(this);
        CheckBox allowSave = rootView.findViewById(R.id.cb_share_allow_save);
        allowSave.setChecked(ShareHelper.hasSaveFlag(TYPE_LINK));
        allowSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShareHelper.saveShareFlag(TYPE_LINK, isChecked);
            }
        });
        // A panel brought back by the system has lost its notes and host; it closes.
        if (activity == null) {
            dismissAllowingStateLoss();
            return rootView;
        }
        selectType(type);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows the targets that fit the type: platforms for pictures and links, Douyin and Kuaishou
     * for the video, the chooser and saving for all but links, copying for links. The video is
     * that of one note only.
     */
    private void selectType(int type) {
        this.type = type;
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = rootView.findViewById(TAB_IDS[i]);
            tab.setSelected(i == type);
            boolean offered = imageOnly ? i == TYPE_ORIGINAL : i != TYPE_VIDEO || items.size() == 1;
            tab.setVisibility(offered ? View.VISIBLE : View.GONE);
        }
        boolean platforms = type == TYPE_PICTURE || type == TYPE_ORIGINAL || type == TYPE_LINK;
        rootView.findViewById(R.id.ll_share_platforms).setVisibility(platforms ? View.VISIBLE : View.GONE);
        setShown(R.id.share_douyin, type == TYPE_VIDEO);
        setShown(R.id.share_kuaishou, type == TYPE_VIDEO);
        setShown(R.id.share_system, type != TYPE_LINK);
        setShown(R.id.share_save, type != TYPE_LINK);
        setShown(R.id.share_copy_link, type == TYPE_LINK);
        setShown(R.id.cb_share_allow_save, type == TYPE_LINK);
    }

    private void setShown(int id, boolean visible) {
        rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (id == TAB_IDS[i]) {
                selectType(i);
                return;
            }
        }
        if (id == R.id.share_cancel) {
            dismissAllowingStateLoss();
            listener.onDismiss();
            return;
        }
        picked = true;
        dismissAllowingStateLoss();
        // ShareHelper's position for this type: the video is its position 3.
        int position = type == TYPE_VIDEO ? 3 : type;
        for (int i = 0; i < PLATFORM_IDS.length; i++) {
            if (id == PLATFORM_IDS[i]) {
                Analytics.getInstance().logEvent("tap_share_platform_" + PLATFORM_INDEXES[i]);
                String path = MediaStoreUtils.getRoWritePath(items.get(0).getNote().getImageFileName());
                ShareHelper.shareToMedia(activity, path, position, listener, PLATFORM_INDEXES[i], items);
                return;
            }
        }
        if (id == R.id.share_douyin) {
            ShareHelper.shareVideoToPlatform(activity, items, position, listener);
        } else if (id == R.id.share_kuaishou) {
            ShareHelper.shareVideoToApp(activity, items, position, listener);
        } else if (id == R.id.share_system) {
            ShareHelper.shareBySystem(activity, items, position, listener);
        } else if (id == R.id.share_save) {
            if (type == TYPE_VIDEO) {
                ShareHelper.exportVideo(activity, items.get(0).getNote(), listener, false);
            } else {
                ShareHelper.saveToGallery(activity, items, position, listener);
            }
        } else if (id == R.id.share_copy_link) {
            ShareHelper.shareAsLink(activity, TYPE_LINK, listener, items);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (!picked && listener != null) {
            listener.onDismiss();
        }
    }
}
