/*
 * Lets the user pick the app language from a fixed list and restarts the app in that language.
 * onCreate finds the views, reads the saved locale, builds the adapter, which preselects the row
 * matching that locale, and wires up the list with the confirm button off. Tapping a row moves the
 * check mark and logs an analytics event for that row. It turns confirm on only while the selected
 * locale differs from the saved one. Confirm applies the new locale on a background thread, then
 * relaunches GalleryActivity as a fresh task on the main thread. The selected row survives
 * recreation through the saved instance state.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.component.NoteService;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AppLanguageActivity
        extends BaseActivity {
    public static final String TAG = "AppLanguageActivity";

    /**
     * Bundle key for the adapter's selected row; -1 is stored when no row is selected.
     */
    private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";

    ImageView  backButton;
    RecyclerView languageList;
    TextView confirmButton;
    LanguageAdapter adapter;

    /**
     * Locale code loaded at start. It is compared with the selected row to decide whether confirm
     * is enabled.
     */
    private String originalLanguage;

    /**
     * The work runs only once the chain is subscribed at its end. subscribeOn moves locale
     * application, the note service callback and the update resets to an IO thread, and observeOn
     * brings the result back to the main thread for starting activities. bindUntilEvent(DESTROY)
     * ends the subscription if the activity is destroyed first.
     */
    private void restartWithLocale(String newLocaleCode) {
        LogUtils.info(TAG, "changeLanguageRestart: newLocaleCode = " + newLocaleCode);

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                AppGlobals.getApplication();
                RegionUtils.applyAppLocale(newLocaleCode, true);
                // The note service comes from the "/note/service" route and may be null, in which
                // case only the locale is applied.
                NoteService noteService = (NoteService)com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/note/service")
                                                                              .navigation();
                if (noteService != null) {
                    noteService.onLanguageChanged();
                }

                // Both update managers have their stored update info set to null before the
                // restart.
                DfuUpdateManager.getInstance().setUpdateInfo(null);
                UpdateManager.getInstance().setUpdateInfo(null);
                emitter.onNext(true);
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        // NEW_TASK combined with CLEAR_TASK removes every activity in the current
                        // task, so GalleryActivity becomes the only one; this screen is finished
                        // as well.
                        Intent intent = new Intent(AppLanguageActivity.this, GalleryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error in the background work just closes the screen without
                        // restarting.
                        finish();
                    }
                });
    }

    /**
     * Enabling means attaching or removing the click listener; the button's look is not changed
     * here. The listener reads the selection at tap time. It is attached only after
     * isLanguageChanged returned true, so selectedIndex is a real row by then.
     */
    private void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartWithLocale(adapter.getSelectedLocale());
                }
            });
        } else {
            confirmButton.setOnClickListener(null);
        }
    }

    private void initLanguage() {
        // originalLanguage has to be set before the adapter is built, because the adapter's
        // constructor matches rows against it.
        originalLanguage = RegionUtils.loadAppLocale();
        adapter = new LanguageAdapter(this, buildLanguageList());
    }

    private void initRecyclerView() {
        languageList.setLayoutManager(new LinearLayoutManager(this));
        languageList.setAdapter(adapter);

        // Starts disabled, because the preselected row is the saved locale and nothing has changed
        // yet.
        setConfirmEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * Row order matters. The analytics switch in onBindViewHolder maps positions 0 to 11 to events
     * in exactly this order, and the saved state stores a position, so reordering or inserting
     * rows requires both to stay in step.
     */
    private List<LanguageItem> buildLanguageList() {
        List<LanguageItem> recognitionLanguages = new ArrayList<>();

        recognitionLanguages.add(new LanguageItem("zh_CN", R.drawable.chinese_language_logo));
        recognitionLanguages.add(new LanguageItem("en_GB", R.drawable.american_language_logo));
        recognitionLanguages.add(new LanguageItem("fr_FR", R.drawable.francais_language_logo));
        recognitionLanguages.add(new LanguageItem("de_DE", R.drawable.deutsch_language_logo));
        recognitionLanguages.add(new LanguageItem("nl_NL", R.drawable.nederlands_language_logo));
        recognitionLanguages.add(new LanguageItem("es_ES", R.drawable.espanol_language_logo));
        recognitionLanguages.add(new LanguageItem("it_IT", R.drawable.italiano_language_logo));
        recognitionLanguages.add(new LanguageItem("nb_NO", R.drawable.norway_language_logo));
        recognitionLanguages.add(new LanguageItem("sv_SE", R.drawable.sverige_language_logo));
        recognitionLanguages.add(new LanguageItem("fi_FI", R.drawable.finland_language_logo));
        recognitionLanguages.add(new LanguageItem("da_DK", R.drawable.denmark_language_logo));
        recognitionLanguages.add(new LanguageItem("ja_JP", R.drawable.japanese_language_logo));

        return recognitionLanguages;
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        languageList = findViewById(R.id.rv_reco_lang);
        confirmButton = findViewById(R.id.tv_ok);
    }

    /**
     * Returns false when there is no adapter or no selection. Example: with saved locale "en_GB",
     * tapping row 0 selects "zh_CN", which differs, so the result is true; tapping row 1 again
     * gives "en_GB" and false.
     */
    private boolean isLanguageChanged() {
        if (adapter == null) return false;

        if (adapter.selectedIndex == -1) return false;

        boolean changed = !adapter.getSelectedLocale().equals(originalLanguage);

        return changed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_language);
        // Order matters: the views must exist before initRecyclerView uses them, and initLanguage
        // creates the adapter that initRecyclerView attaches.
        initViews();
        initLanguage();
        initRecyclerView();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called after onCreate, so the adapter already exists. A stored -1 leaves the
        // constructor's preselection in place; any other value replaces it, redraws all rows and
        // recomputes the confirm state.
        super.onRestoreInstanceState(savedInstanceState);
        LogUtils.info("AppLanguageActivity", "SELECTED_INDEX");
        int selectedIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX, -1);
        if (-1 != selectedIndex) {
            adapter.selectedIndex = selectedIndex;
            adapter.notifyDataSetChanged();
            setConfirmEnabled(isLanguageChanged());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the row position, not the locale code, so restoring relies on the same list order
        // from buildLanguageList.
        outState.putInt(KEY_SELECTED_INDEX, adapter.selectedIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the selection as a row index. -1 means no row is selected, which is the case when the
     * saved locale matches none of the codes.
     */
    private class LanguageAdapter
            extends RecyclerView.Adapter {
        private List<LanguageItem> languages;
        private LayoutInflater inflater;
        private int selectedIndex = -1;


        /**
         * Only valid while selectedIndex is a real row; callers check isLanguageChanged first.
         */
        private String getSelectedLocale() {
            return languages.get(selectedIndex).languageCode;
        }

        private void selectCurrentLanguage() {
            // Takes the first row whose code equals the saved locale exactly, region included, so
            // a saved "en_US" would match no row.
            for (int i = 0; i < languages.size(); i++) {
                if (originalLanguage.equals(languages.get(i).languageCode)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        private LanguageAdapter(Context context, List<LanguageItem> recognitionLanguages) {
            inflater = LayoutInflater.from(context);
            languages = recognitionLanguages;
            selectCurrentLanguage();
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(languages);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     final int adapterPosition) {
            LanguageViewHolder viewHolder = (LanguageViewHolder) holder;
            // The click handler captures this layout position, so each bound row reports the
            // position it had when it was bound.
            final int position = viewHolder.getLayoutPosition();
            LanguageItem item = languages.get(position);
            viewHolder.nameView.setText(item.getDisplayName());
            viewHolder.selectedIcon.setVisibility(
                    selectedIndex == position ? View.VISIBLE : View.GONE);
            viewHolder.flagView.setImageResource(item.getFlagResId());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws only the previously checked row and the newly checked one, not the
                    // whole list.
                    int previousSelectedIndex = selectedIndex;
                    selectedIndex = position;
                    LanguageAdapter.this.notifyItemChanged(previousSelectedIndex);
                    LanguageAdapter.this.notifyItemChanged(selectedIndex);

                    // Positions outside 0 to 11 log no event.
                    switch (selectedIndex) {
                        case 0:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_chinese");
                            break;
                        case 1:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_english");
                            break;
                        case 2:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_french");
                            break;
                        case 3:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_germany");
                            break;
                        case 4:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_dutch");
                            break;
                        case 5:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_spanish");
                            break;
                        case 6:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_italian");
                            break;
                        case 7:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_norge");
                            break;
                        case 8:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_swedish");
                            break;
                        case 9:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_finnish");
                            break;
                        case 10:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_danish");
                            break;
                        case 11:
                            MobclickAgent.onEvent(AppLanguageActivity.this, "tap_app_language_japanese");
                            break;
                        default:
                            break;
                    }

                    // Compares with the saved locale. Confirm is on only while the selected row
                    // differs from it.
                    setConfirmEnabled(isLanguageChanged());
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.note_app_language_list_item,
                    parent, false);
            return new LanguageViewHolder(itemView);
        }
    }

    /**
     * Pairs a locale code with a flag drawable; the displayed name depends only on the language
     * that RegionUtils extracts from the code.
     */
    private class LanguageItem {
        private String languageCode;
        private int    flagResId;

        private int getFlagResId() {
            return flagResId;
        }

        public String getDisplayName() {
            // A null result from RegionUtils gives an empty name, and so does any value not
            // matched by the cases below.
            String language = RegionUtils.getLanguageFromCode(languageCode);
            if (language == null) return "";

            String displayName = "";

            switch (language) {
                case "zh": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_Chinese);
                    break;
                }

                case "en": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_us);
                    break;
                }

                case "fr": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_french);
                    break;
                }

                case "de": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_german);
                    break;
                }

                case "nl": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_dutch);
                    break;
                }

                case "es": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_spanish);
                    break;
                }

                case "it": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_italian);
                    break;
                }

                case "nb": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_norge);
                    break;
                }

                case "sv": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_swedish);
                    break;
                }

                case "fi": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_finnish);
                    break;
                }

                case "da": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_danish);
                    break;
                }

                case "ja": {
                    displayName = getResources().getString(R.string.app_setting_recognition_language_English_japanese);
                    break;
                }
            }

            return displayName;
        }

        private LanguageItem(String languageCode, int flagResId) {
            this.languageCode = languageCode;
            this.flagResId = flagResId;
        }
    }

    /**
     * Keeps the three child views of one row so that binding does not search the layout again.
     */
    private class LanguageViewHolder
            extends RecyclerView.ViewHolder {
        private TextView  nameView;
        private ImageView selectedIcon;
        private ImageView flagView;

        private LanguageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_language_name);
            selectedIcon = itemView.findViewById(R.id.iv_select_status);
            flagView = itemView.findViewById(R.id.iv_lan_logo);
        }
    }
}
