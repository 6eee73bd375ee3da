/*
 * Skin picker screen that lists two built-in skins in a RecyclerView. Tapping a row's check mark
 * only records a pending choice in skinId and skinName through the adapter's listener; the OK
 * button applies it. The pending choice survives recreation through onSaveInstanceState.
 * buildSkinList uses it to mark the selected row and falls back to the stored "app_skin"
 * preference when nothing is pending. Applying a skin writes its id and title to preferences
 * (AppSettingActivity displays the title), switches the theme through SkinCompatManager, and
 * restarts GalleryActivity in a fresh task.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import skin.support.SkinCompatManager;

public class AppSkinActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AppSkinActivity";
    private static final int TYPE_STANDARD = 0;
    private static final int TYPE_YOUNG = 1;
    /**
     * Item types below this limit count as built-in and show drawable previews. TYPE_STANDARD (0)
     * and TYPE_YOUNG (1) both qualify.
     */
    private static final int PREVIEW_TYPE_LIMIT = 100;
    /**
     * These ids are what gets stored under "app_skin" and passed to SkinCompatManager.loadSkin.
     * The standard id instead restores the default theme.
     */
    private static final String STANDARD_SKIN = "standard.skin";
    private static final String YOUNG_SKIN = "young.skin";
    private static final String KEY_SKIN_ID = "skin_id";
    private static final String KEY_SKIN_NAME = "skin_name";
    private RecyclerView skinList;
    /**
     * The pending selection, empty until the user taps a check mark. It reaches preferences only
     * through confirmSkin.
     */
    private String skinId;
    private String skinName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_skin);

        initViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SKIN_ID, skinId);
        outState.putString(KEY_SKIN_NAME, skinName);
    }

    private List<SkinItem> buildSkinList() {
        // A pending choice wins over the stored one, so an unconfirmed tap stays marked after
        // rotation. For example, with "standard.skin" stored and "young.skin" pending, the young
        // row is selected. If neither id matches, no row is selected.
        String skinId=TextUtils.isEmpty(this.skinId) ? PreferenceHelper.getDefault().getStringOrDefault("app_skin", STANDARD_SKIN) : this.skinId;
        List<SkinItem> list = new ArrayList<>();
        int[] standardSkins = new int[]{R.drawable.note_skin_preview01, R.drawable.note_skin_preview02, R.drawable.note_skin_preview03};
        SkinItem skinItem = new SkinItem(STANDARD_SKIN,
                getResources().getString(R.string.app_skin_standard), standardSkins, TYPE_STANDARD);
        skinItem.setSelected(skinItem.getId().equals(skinId));
        int[] youngSkins = new int[]{R.drawable.note_skin_preview11, R.drawable.note_skin_preview12, R.drawable.note_skin_preview13};
        SkinItem youngSkinItem = new SkinItem(YOUNG_SKIN, getResources().getString(R.string.app_skin_young), youngSkins, TYPE_YOUNG);
        youngSkinItem.setSelected(youngSkinItem.getId().equals(skinId));
        list.add(skinItem);
        list.add(youngSkinItem);
        return list;
    }

    @NonNull
    private SkinAdapter createAdapter() {
        // The listener only records the choice; nothing is applied until OK is pressed.
        SkinAdapter skinAdapter = new SkinAdapter(this, buildSkinList());
        skinAdapter.setOnSkinChangeListener(new SkinAdapter.OnSkinChangeListener() {
            @Override
            public void onSkinChanged(String skinId, String skinName) {
                AppSkinActivity.this.skinId = skinId;
                AppSkinActivity.this.skinName = skinName;
            }
        });
        return skinAdapter;
    }

    private void initViews(Bundle savedInstanceState) {
        // On first launch both fields start empty, so buildSkinList reads the preference. After
        // recreation they come from the Bundle; TextUtils.isEmpty treats null and empty the same
        // in both places they are checked.
        skinId = savedInstanceState != null ? savedInstanceState.getString(KEY_SKIN_ID) : "";
        skinName = savedInstanceState != null ? savedInstanceState.getString(KEY_SKIN_NAME) : "";
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        skinList = (RecyclerView) findViewById(R.id.rv_skins);

        skinList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        skinList.setAdapter(createAdapter());
        // Gives every row, including the first, a top gap taken from the x42 dimension.
        skinList.addItemDecoration(new SkinSpaceDecoration(this));
    }

    private void applySkin(String skinUrl, final String title) {
        // Both preferences are written before the theme changes, so they are stored even if
        // loadSkin later reports failure.
        PreferenceHelper.getDefault().putString("app_skin", skinUrl);
        PreferenceHelper.getDefault().putString("app_skin_title", title);
        // The standard skin restores the default theme and leaves at once. Any other skin leaves
        // only from onSuccess; if loading fails, the failure is logged and the user stays on this
        // screen.
        if (STANDARD_SKIN.equals(skinUrl)) {
            SkinCompatManager.getInstance().restoreDefaultTheme();
            returnToGallery();
        } else {
            SkinCompatManager.getInstance().loadSkin(skinUrl, new SkinCompatManager.SkinLoaderListener() {
                @Override
                public void onFailed(String errMsg) {
                    LogUtils.info(TAG, "onFailed:");
                }

                @Override
                public void onStart() {
                    LogUtils.info(TAG, "onStart:");
                }

                @Override
                public void onSuccess() {
                    LogUtils.info(TAG, "onSuccess:");
                    returnToGallery();
                }
            }, 0);
        }
    }

    private void confirmSkin() {
        String skinUrl = PreferenceHelper.getDefault().getStringOrDefault("app_skin", STANDARD_SKIN);
        // Does nothing when no row was tapped or the pending skin is already stored. For example,
        // with "young.skin" stored and "young.skin" pending, pressing OK leaves the screen open.
        if (!TextUtils.isEmpty(skinId) && !skinUrl.equals(skinId)) {
            applySkin(skinId, skinName);
        }
    }

    private void returnToGallery() {
        Intent intent = new Intent(AppSkinActivity.this, GalleryActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, including the
        // settings screens, so GalleryActivity starts fresh under the new skin.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (R.id.btn_back == v.getId()) {
            onBackPressed();
        } else if (R.id.tv_ok == v.getId()) {
            confirmSkin();
        }
    }

    /**
     * One skin row. The adapter reads and writes selected directly, and type decides whether
     * previews come from drawable ids or URLs.
     */
    static class SkinItem {
        private int[] previewResources;
        private String[] previewUrls;
        private String id;
        private String title;
        private boolean selected;
        private int type;

        public SkinItem(String id, String title, int[] previewResources, int type) {
            this.id = id;
            this.title = title;
            this.previewResources = previewResources;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public int[] getPreviewResources() {
            return previewResources;
        }

        public String[] getPreviewUrls() {
            return previewUrls;
        }

        public String getTitle() {
            return title;
        }

        /**
         * For example, type 1 is below 100, so the young skin counts as built-in.
         */
        public boolean isBuiltin() {
            return type < PREVIEW_TYPE_LIMIT;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    protected static class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.SkinViewHolder> {

        private Context context;
        private List<SkinItem> skins;
        /**
         * Maps an adapter position to the check-mark view currently bound there, so a click can
         * clear the previously selected row's view without rebinding it.
         */
        private SparseArray<ImageView> checkedViews = new SparseArray<>();
        private OnSkinChangeListener skinChangeListener;

        public SkinAdapter(Context context, List<SkinItem> skins) {
            this.context = context;
            this.skins = skins;
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         *
         * @param holder   The ViewHolder which should be updated to represent the contents of the
         *                 item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
        public void onBindViewHolder(@NonNull SkinViewHolder holder, int position) {
            SkinItem item = skins.get(position);
            holder.titleText.setText(item.title);
            if (item.isBuiltin()) {
                // Bounded by both arrays, so an item with fewer than three previews leaves the
                // remaining image views showing whatever they held before.
                for (int i = 0; i < holder.previewImages.length && i < item.previewResources.length; i++) {
                    ImageView imageView = holder.previewImages[i];
                    imageView.setImageResource(item.previewResources[i]);
                }
            } else {
                for (int i = 0; i < holder.previewImages.length && i < item.previewResources.length; i++) {
                    ImageView imageView = holder.previewImages[i];
                    String url = item.previewUrls[i];
                    // Glide loads each URL asynchronously into its image view.
                    GlideApp.with(context).asDrawable().load(url)
                            .into(imageView);
                }
            }
            // Sets the check mark from the model, so a recycled view does not keep another row's
            // state.
            holder.checkedImage.setSelected(item.selected);
            checkedViews.put(position, holder.checkedImage);
        }

        /**
         * Called when RecyclerView needs a new {@link SkinViewHolder} of the given type to
         * represent an item.
         *
         * @param parent   The ViewGroup into which the new View will be added after it is bound to
         *                 an adapter position.
         * @param viewType The view type of the new View.
         */
        @NonNull
        @Override
        public SkinViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.note_activity_skin_item, parent, false);
            SkinViewHolder skinViewHolder = new SkinViewHolder(view);
            return skinViewHolder;
        }

        @Override
        public void onViewRecycled(@NonNull SkinViewHolder holder) {
            super.onViewRecycled(holder);
            // Removes the entry by the holder's current position; if that position has no entry,
            // nothing changes.
            checkedViews.remove(holder.getAdapterPosition());
        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            // A null list yields zero rows rather than an exception.
            return skins != null ? skins.size() : 0;
        }

        public void setOnSkinChangeListener(OnSkinChangeListener skinChangeListener) {
            this.skinChangeListener = skinChangeListener;
        }

        interface OnSkinChangeListener {
            void onSkinChanged(String id, String title);
        }

        class SkinViewHolder extends RecyclerView.ViewHolder {

            /**
             * Three slots, one for each preview view id looked up in bindViews.
             */
            ImageView[] previewImages = new ImageView[3];
            TextView titleText;
            ImageView checkedImage;

            public SkinViewHolder(@NonNull View itemView) {
                super(itemView);
                bindViews(itemView);
            }

            private void bindViews(View itemView) {
                titleText = (TextView) itemView.findViewById(R.id.tv_title);

                previewImages[0] = (ImageView) itemView.findViewById(R.id.iv_skin_preview1);
                previewImages[1] = (ImageView) itemView.findViewById(R.id.iv_skin_preview2);
                previewImages[2] = (ImageView) itemView.findViewById(R.id.iv_skin_preview3);

                checkedImage = (ImageView) itemView.findViewById(R.id.iv_checked);
                checkedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than bind time, so it follows
                        // any later moves of this holder.
                        int position = getAdapterPosition();
                        SkinItem skinItem = skins.get(position);
                        // Tapping the row that is already selected does nothing, so onSkinChanged
                        // fires only when the choice actually changes.
                        if (!skinItem.selected) {
                            // Scans every item and keeps the index of the last selected one. For
                            // example, with young at index 1 selected, tapping standard at index 0
                            // gives same = 1; item 1 is cleared and item 0 is set.
                            int same = -1;
                            for (int i = 0; i < ListUtils.sizeOf(skins); i++) {
                                if (skins.get(i).selected) {
                                    same = i;
                                }
                            }
                            if (same != -1) {
                                skins.get(same).selected = false;
                                ImageView sameView = checkedViews.get(same);
                                // The previously selected row may not be bound right now. In that
                                // case only its model flag is cleared, and onBindViewHolder
                                // redraws it later.
                                if (sameView != null) {
                                    sameView.setSelected(false);
                                }
                            }

                            skinItem.selected = true;
                            checkedImage.setSelected(true);
                            if (skinChangeListener != null) {
                                skinChangeListener.onSkinChanged(skinItem.id, skinItem.title);
                            }
                        }
                    }
                });
            }
        }
    }

    static class SkinSpaceDecoration extends RecyclerView.ItemDecoration {
        private Context context;

        public SkinSpaceDecoration(Context context) {
            this.context = context;
        }

        /**
         * Retrieve any offsets for the given item.
         *
         * @param outRect Rect to receive the output.
         * @param view    The child view to decorate
         * @param parent  RecyclerView this ItemDecoration is decorating
         * @param state   The current state of RecyclerView.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the top offset is set; left, right and bottom stay zero.
            outRect.set(0, context.getResources().getDimensionPixelOffset(R.dimen.x42), 0, 0);
        }
    }
}
