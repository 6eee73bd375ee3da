/*
 * Shows search results as a grid and reloads them whenever the query changes or a delete confirms.
 * Each load cancels the previous one and builds the list on the io thread from name matches and
 * handwriting recognition matches, depending on `type`. It then adds headers and spacers and hands
 * the list to the adapter on the main thread. A tap on a row's menu shows a circular floating menu
 * with rename, share and delete, and `floatingMenu` stays non-null until dismissMenu runs. Opening
 * an item uses REQUEST_CODE_OPEN_ITEM, and on return the current query is pushed to `querySubject`
 * for whoever listens. initArguments needs the views that initView finds, and initData needs the
 * adapter that initArguments creates.
 */
package com.calnefen.rydrawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.activity.SearchedNoteNameSalonActivity;
import com.calnefen.rydrawing.adapter.GalleryAdapter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CloudSyncChecker;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.utils.helpers.CircularMenuHelper;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.GalleryItemDecoration;
import com.calnefen.rydrawing.widget.popup.RenamePopup;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import hwr.HwrService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultFragment extends BaseFragment implements GalleryItem.GalleryItemClickListener {
    private static final String TAG = "c";
    public static final String QUERY_ARG = "query";
    public static final String TYPE_ARG = "type";
    /**
     * onActivityResult republishes the query only for results carrying this code.
     */
    private static final int REQUEST_CODE_OPEN_ITEM = 4001;
    /**
     * Emits the current query each time an opened item returns; outside code subscribes through
     * getQuerySubject.
     */
    private final PublishSubject<String> querySubject = PublishSubject.create();
    /**
     * Picks the loader branch. Types 0 and 1 merge name and recognition matches, type 2 uses names
     * only and type 3 uses recognized text only. It also picks the header text.
     */
    private int type;
    /**
     * The last query loaded; setQuery compares against it to skip repeating the same search.
     */
    private String query;
    /**
     * Created on first rename and reused afterwards, with a new listener set on each show.
     */
    private RenamePopup popupEditor;
    private CircularMenuHelper menuHelper;
    private GalleryAdapter adapter;
    private LinearLayout emptyLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Non-null from the moment a menu is shown until dismissMenu; it blocks a second menu and
     * drives onMenuTouch.
     */
    private FloatingActionMenu floatingMenu;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();
    /**
     * The current load subscription; cancelQuery disposes it so only the newest load reaches the
     * adapter.
     */
    private Disposable disposable;
    private OnResultsUpdatedListener resultsListener;
    /**
     * Folder scope for type 0 searches; a value equal to the top favorite's uuid is treated as
     * null, meaning top level.
     */
    private String parentUuid;

    /**
     * Only the spinner stays visible until updateEmptyState runs with the result count.
     */
    private void showLoading() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.emptyLayout.setVisibility(View.INVISIBLE);
    }

    private void addDefaultHeader(List<GalleryItem> items) {
        // -1 means no recognized-text section header is inserted.
        addHeaders(items, -1);
    }

    // Adds the result header, an optional recognized-text section header and two bottom spacers
    private void addHeaders(List<GalleryItem> items, int noteListPosition) {
        Context ctx = getContext();
        // With no context or no matches the list is left untouched, so an empty result stays at
        // size 0 and updateEmptyState shows the empty layout.
        if (ctx != null && !ListUtils.isEmpty(items)) {
            GalleryItem headerItem = new GalleryItem();
            if (this.type == 1 || this.type == 0) {
                // The count is taken before any header is inserted, so 3 name matches plus 2
                // recognized matches show 5.
                headerItem.setHeader(ctx.getResources().getString(R.string.notelist_search_bar_result_all_android, items.size()));
            } else if (this.type == 2) {
                headerItem.setHeader(ctx.getResources().getString(R.string.notelist_search_bar_result_page_name_android, items.size()));
            } else if (this.type == 3) {
                headerItem.setHeader(ctx.getResources().getString(R.string.notelist_search_bar_result_page_content_title_android));
            }

            // A position equal to the size is allowed and appends the section header. For example,
            // with 3 name matches and 2 recognized ones the section header goes to index 3,
            // between the two groups.
            if (noteListPosition >= 0 && noteListPosition <= items.size()) {
                GalleryItem recognizedText = new GalleryItem();
                recognizedText.setHeader(ctx.getResources().getString(R.string.notelist_search_bar_result_page_content_title_android));
                items.add(noteListPosition, recognizedText);
            }

            // The main header is inserted last, at index 0, so noteListPosition, measured on the
            // bare results, is still correct when used. The section header from the example then
            // ends up at index 4.
            items.add(0, headerItem);
            // Two items of type 3 are appended after all results and headers.
            GalleryItem footerItem = new GalleryItem();
            footerItem.setType(3);
            GalleryItem bottomSpace = new GalleryItem();
            bottomSpace.setType(3);
            items.add(footerItem);
            items.add(bottomSpace);
        }

    }

    private void deleteItem(final GalleryItem item, final int position) {
        // The menu is closed before the confirm dialog; `position` is passed on but the dialog
        // reloads the whole list instead of using it.
        this.dismissMenu();
        this.showDeleteDialog(item, position);
        if (item.getType() == 1) {
            MobclickAgent.onEvent(this.context, "tap_delete");
        }

    }

    private void cancelQuery() {
        // Disposing stops a stale load from reaching the accept callback and overwriting newer
        // results.
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }

    }

    private void renameItem(final GalleryItem item, final int position) {
        this.dismissMenu();
        this.showRenameDialog(position, item);
    }

    private void loadItems() {
        // The previous load is cancelled first, so a fast run of queries only ever shows the last
        // one.
        this.cancelQuery();
        this.showLoading();
        // Loading runs on the io thread because it queries the database and the recognition
        // service. Results are observed on the main thread because the callback touches views.
        this.disposable = this.createLoader().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<GalleryItem>>() {
            @Override
            public void accept(List<GalleryItem> items) throws Exception {
                // The old list is read before setItems replaces it, so the diff compares old
                // against new.
                List<GalleryItem> oldList = SearchResultFragment.this.adapter.getItems();
                // The size includes headers and spacers, but an empty match list gets none of
                // them, so 0 still means no matches.
                SearchResultFragment.this.updateEmptyState(items.size());
                SearchResultFragment.this.adapter.setKeyword(SearchResultFragment.this.query);
                if (SearchResultFragment.this.resultsListener != null) {
                    // The listener receives the same list the adapter shows, headers and spacers
                    // included.
                    SearchResultFragment.this.resultsListener.onResultsUpdated(SearchResultFragment.this.type, items);
                }

                SearchResultFragment.this.adapter.setItems(items);
                // The diff is computed with move detection enabled.
                DiffUtil.calculateDiff(new GalleryDiffCallback(oldList, items), true).dispatchUpdatesTo(SearchResultFragment.this.adapter);
                SearchResultFragment.this.adapter.notifyDataSetChanged();
            }
        }, Functions.ON_ERROR_MISSING);
    }

    /**
     * The argument keys match the ones initArguments reads back.
     */
    public static SearchResultFragment newInstance(@SearchResultFragment.SearchMarker int type, String query, String uuid) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("query", query);
        args.putString("KEY_PARENT_UUID", uuid);
        fragment.setArguments(args);
        return fragment;
    }

    private List<GalleryItem> searchRecognizedNotes() {
        // The recognition service is looked up by route path; if none is found the result list
        // stays null and an empty list is returned.
        HwrService hwrService = (HwrService) ARouter.getInstance().build("/hwr/service").navigation();
        List<RecoResult> results = null;
        if (hwrService != null) {
            results = hwrService.getRecoResults(this.query);
        }

        List<GalleryItem> notes = new ArrayList();
        if (ListUtils.isEmpty(results)) {
            return notes;
        } else {
            String parent = this.parentUuid;
            // For type 0 the arguments must carry a non-null parent uuid, because equals is called
            // on it. Searching from the top favorite means searching the top level.
            if (this.type == 0 && parent.equals(CategoryDBHelper.getTopFavorite().getUuid())) {
                parent = null;
            }

            for (RecoResult reco : results) {
                // Results whose note no longer exists or has status 4 are dropped.
                Note note = NoteDbHelper.getNoteByUuid(reco.getNoteUuid());
                // For type 0 only notes in the searched folder (or at top level when there is none) count
                if (note != null && note.getStatus() != 4 && (this.type != 0
                        || (!TextUtils.isEmpty(note.getParentUuid()) || parent == null)
                        && (TextUtils.isEmpty(note.getParentUuid()) || parent != null)
                        && (TextUtils.isEmpty(note.getParentUuid()) || note.getParentUuid().equals(parent)))) {
                    GalleryItem item = new GalleryItem();
                    item.setNote(note);
                    // The recognized text is stored as the item's content for the adapter to show.
                    item.setContent(reco.getRecoText());
                    notes.add(item);
                }
            }

            if (!ListUtils.isEmpty(notes)) {
                // Recognized matches are sorted with the same default order as name matches.
                Collections.sort(notes, GalleryItem.SORT_DEFAULT);
            }

            return notes;
        }
    }

    private List<GalleryItem> loadNotes() {
        List<Note> results = null;
        List<GalleryItem> notes = new ArrayList();
        String parent = this.parentUuid;
        // Type 0 searches inside the parent folder; every other type searches note names across
        // all folders.
        if (this.type == 0) {
            if (parent.equals(CategoryDBHelper.getTopFavorite().getUuid())) {
                parent = null;
            }

            results = NoteDbHelper.searchNotesInParent(this.query, parent);
        } else {
            results = NoteDbHelper.searchNotesByName(this.query);
        }

        for (Note note : results) {
            GalleryItem item = new GalleryItem();
            item.setNote(note);
            notes.add(item);
        }

        // Sorted so name matches come in the default gallery order.
        Collections.sort(notes, GalleryItem.SORT_DEFAULT);
        return notes;
    }

    private Observable<List<GalleryItem>> createLoader() {
        // The body runs once per subscription, on the io thread chosen in loadItems.
        return Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<GalleryItem>> emitter) {
                List<GalleryItem> items = new ArrayList();
                if (SearchResultFragment.this.type == 1 || SearchResultFragment.this.type == 0) {
                    List<GalleryItem> notes = SearchResultFragment.this.loadNotes();
                    List<GalleryItem> recoItem = SearchResultFragment.this.searchRecognizedNotes();
                    items.addAll(notes);
                    items.addAll(recoItem);
                    // The section header index is the count of name matches, but only when both
                    // groups are non-empty. With 0 name matches and 2 recognized ones it is -1,
                    // and only the main header is added.
                    SearchResultFragment.this.addHeaders(items, !ListUtils.isEmpty(recoItem) && !ListUtils.isEmpty(notes) ? ListUtils.sizeOf(notes) : -1);
                }

                if (SearchResultFragment.this.type == 2) {
                    // Types 2 and 3 replace the list outright rather than merging into it.
                    items = SearchResultFragment.this.loadNotes();
                    SearchResultFragment.this.addDefaultHeader(items);
                }

                if (SearchResultFragment.this.type == 3) {
                    items = SearchResultFragment.this.searchRecognizedNotes();
                    SearchResultFragment.this.addDefaultHeader(items);
                }

                // Exactly one list is emitted per load; a type outside 0–3 emits an empty list.
                emitter.onNext(items);
                emitter.onComplete();
            }
        });
    }

    private void dismissMenu() {
        // Does nothing until the first menu has been shown and created the helper.
        if (this.menuHelper != null) {
            this.menuHelper.dismiss();
            // Clearing the field lets the next menu tap show a fresh menu.
            this.floatingMenu = null;
            this.setHostMenuVisible(false);
            StatusBarUtils.setStatusBarColor(this.activity, R.color.alertview_bgColor_alert);
        }
    }

    private void shareItem(final GalleryItem item) {
        this.dismissMenu();
        // On Android 13 or later the storage permission check is skipped. Otherwise sharing waits
        // for the runtime request, and a denial ends with a toast instead of a share.
        if (CommonUtils.isAndroid13OrLater() | AndPermission.hasPermissions(this.context, CommonUtils.getStoragePermissions())) {
            this.copyItem(item);
        } else {
            AndPermission.with(this.context).runtime().permission(CommonUtils.getStoragePermissions()).onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    Analytics.getInstance().logPermissionGranted();
                    SearchResultFragment.this.copyItem(item);
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    Analytics.getInstance().logPermissionDenied();
                    StatusBarUtils.setStatusBarColor(SearchResultFragment.this.activity, R.color.alertview_bgColor_alert);
                    ToastUtil.makeToastFromResource(SearchResultFragment.this.getActivity(), R.string.system_msg_open_storage_permission_android, Toast.LENGTH_SHORT).show();
                }
            }).start();
        }

    }

    private void showDeleteDialog(final GalleryItem item, final int position) {
        // Notes (type 1) get the note delete message; every other type gets the folder message.
        Dialog dialog = (new CommonDialog.Builder(this.context)).setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title).setMessage(getString(item.getType() == 1 ? R.string.notelist_alert_delete_mesg : R.string.notelist_delete_folder)).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (item.getType() == 1) {
                    // Notes are removed through the async helper, while categories are only given
                    // a delete status.
                    NoteDbHelper.removeNoteAsync(item.getNote());
                } else if (item.getType() == 2) {
                    CategoryDBHelper.setDeleteStatus(item.getCategory());
                }

                // After deleting, the whole query runs again rather than removing a single row.
                SearchResultFragment.this.loadItems();
            }
        }).create();
        // The dialog cannot be cancelled by back or an outside tap, so one of the two buttons must
        // be pressed.
        dialog.setCancelable(false);
        dialog.show();

    }

    private void setHostMenuVisible(boolean visible) {
        BaseActivity hostActivity = this.activity;
        // Only a SearchActivity host has a mask to toggle; other hosts are left unchanged.
        if (hostActivity instanceof SearchActivity) {
            ((SearchActivity) hostActivity).setMaskVisible(visible);
        }

    }

    public boolean onMenuTouch(View v, MotionEvent event) {
        // Returning true consumes the touch. An open menu is dismissed. A menu that exists but is
        // not yet open, during the 300 ms delay, still swallows touches. With no menu the touch
        // passes through.
        if (this.floatingMenu != null && this.floatingMenu.isOpen()) {
            this.dismissMenu();
            return true;
        } else {
            return this.floatingMenu != null;
        }
    }

    private void showRenameDialog(final int position, final GalleryItem item) {
        // Items that may not be edited get no rename popup at all.
        if (CloudSyncChecker.canEditItem(this.getActivity(), item)) {
            MobclickAgent.onEvent(this.context, "tap_rename");
            if (this.popupEditor == null) {
                this.popupEditor = new RenamePopup(this.context);
            }

            this.popupEditor.setListener(new RenamePopup.RenameListener() {
                @Override
                public void onConfirm() {
                    String text = SearchResultFragment.this.popupEditor.getInputText();
                    // An empty name keeps the popup open and shows a toast; nothing is saved.
                    if (text.length() > 0) {
                        SearchResultFragment.this.renameItemTo(position, item, text);
                        SearchResultFragment.this.popupEditor.dismiss();
                    } else {
                        ToastUtil.makeToastFromResource(SearchResultFragment.this.getActivity(), R.string.notelist_rename_view_name_nil, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onDismiss() {
                }
            });
            // Type 1 starts from the note name and anything else from the category name, so
            // non-note items must carry a category.
            if (item.getType() == 1) {
                this.popupEditor.setInitialText(item.getNote().getNoteName());
            } else {
                this.popupEditor.setInitialText(item.getCategory().getName());
            }

            // Gravity 17 is Gravity.CENTER; the popup is then moved up by the x246 dimension.
            this.popupEditor.showAtLocation(this.recyclerView, 17, 0, -((int) this.getResources().getDimension(R.dimen.x246)));
        }
    }

    private void updateEmptyState(int totalItems) {
        // The spinner from showLoading is hidden in both outcomes.
        this.progressBar.setVisibility(View.INVISIBLE);
        if (totalItems > 0) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            this.recyclerView.setVisibility(View.INVISIBLE);
            this.emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    private void copyItem(final GalleryItem item) {
        // The export dialog opens 300 ms after the tap, once the menu has been dismissed.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SearchResultFragment.this.setHostMenuVisible(false);
                StatusBarUtils.setStatusBarColor(SearchResultFragment.this.activity, R.color.alertview_bgColor_alert);
                ShareHelper.createExportDialog(SearchResultFragment.this.getActivity(), item, new ShareFragment.ShareListener() {
                    @Override
                    public void onResult(boolean success, final String msg) {
                        // Results are posted to the main handler before any toast is shown.
                        DrawingApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A detached fragment shows no toast.
                                if (SearchResultFragment.this.getActivity() == null) {
                                    return;
                                }
                                ToastUtil.makeToastFromText(SearchResultFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onCopyLine(boolean success, final String text, final String msg) {
                        DrawingApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A fragment already detached shows no toast and writes nothing.
                                if (SearchResultFragment.this.getActivity() == null) {
                                    return;
                                }
                                ToastUtil.makeToastFromText(SearchResultFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                                // Text goes to the clipboard only when the copy succeeded; a
                                // failure still shows its message.
                                if (success) {
                                    ClipboardManager clipboard = (ClipboardManager) SearchResultFragment.this.getActivity().getSystemService("clipboard");
                                    clipboard.setText(text);
                                }

                            }
                        });
                    }
                });
            }
        }, 300L);
    }

    private void renameItemTo(int position, GalleryItem item, String name) {
        if (item.getType() == 1) {
            Note note = item.getNote();
            // The object is refreshed from the database before the new name is set, so the saved
            // record starts from stored values. markModified then flags it.
            NoteDbHelper.refreshNote(note);
            note.setNoteName(name);
            NoteDbHelper.markModified(note);
        } else if (item.getType() == 2) {
            Category category = item.getCategory();
            CategoryDBHelper.refreshCategory(category);
            category.setName(name);
            CategoryDBHelper.setModifyStatus(category);
        }

        // Only the row at `position` is redrawn; the list is not re-sorted. A type other than 1 or
        // 2 saves nothing but still refreshes the row.
        this.adapter.notifyItemChanged(position);
    }

    public PublishSubject<String> getQuerySubject() {
        return this.querySubject;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_search_result;
    }

    @Override
    protected void initData() {
        super.initData();
        // The adapter must already exist, so initArguments has to run first. The subscription ends
        // when the fragment is destroyed.
        this.adapter.getClickSubject().compose(this.bindUntilEvent(FragmentEvent.DESTROY)).subscribe(new Consumer<GalleryItem>() {
            @Override
            public void accept(GalleryItem item) {
                Intent intent;
                // Types 1 and 5 open the note screen with the query and type; any other type opens
                // the category gallery by category id.
                if (item.getType() != 1 && item.getType() != 5) {
                    intent = new Intent(SearchResultFragment.this.context, NoteGalleryActivity.class);
                    intent.putExtra("KEY_CATEGORY_ID", item.getCategory().getId());
                    SearchResultFragment.this.startActivityForResult(intent, REQUEST_CODE_OPEN_ITEM);
                } else {
                    intent = new Intent(SearchResultFragment.this.context, SearchedNoteNameSalonActivity.class);
                    intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                    // The parent uuid is added only when the note sits inside a folder.
                    if (!TextUtils.isEmpty(item.getNote().getParentUuid())) {
                        intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
                    }

                    intent.putExtra("isFromGallery", true);
                    intent.putExtra("KEY_IS_FROM_GALLERY", 0);
                    intent.putExtra("query", SearchResultFragment.this.query);
                    intent.putExtra("type", SearchResultFragment.this.type);
                    // Both branches use REQUEST_CODE_OPEN_ITEM, so returning from either one
                    // republishes the query in onActivityResult.
                    SearchResultFragment.this.startActivityForResult(intent, REQUEST_CODE_OPEN_ITEM);
                }

            }
        });
    }

    public void searchFor(String query) {
        // A non-urgent call, so repeating the current query does nothing.
        this.setQuery(query, false);
    }

    public void setQuery(String query, boolean isUrgent) {
        // The query must be non-null because equals is called on it. isUrgent forces a reload even
        // when the text is unchanged.
        if (!query.equals(this.query) || isUrgent) {
            this.query = query;
            this.loadItems();
        }

    }

    public void setResultsListener(OnResultsUpdatedListener listener) {
        this.resultsListener = listener;
    }

    @Override
    protected void initView() {
        super.initView();
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_view);
        // Three columns on large screens, two otherwise; the decoration below uses the same rule.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), UiUtils.isLargeScreen(this.getResources()) ? 3 : 2));
        this.recyclerView.addItemDecoration(new GalleryItemDecoration(this.getActivity(), new GalleryItemDecoration.SpanSizeProvider() {
            @Override
            public int getSpanSize(int i) {
                // The adapter's view type is used directly as the span value for the decoration.
                return SearchResultFragment.this.adapter.getItemViewType(i);
            }

            @Override
            public boolean shouldOffset(int pos) {
                // Negative positions are always offset.
                if (pos < 0) {
                    return true;
                } else {
                    int span = this.getSpanSize(pos);
                    boolean result;
                    // View types 4, 0 and 5 count as header rows and are always offset.
                    if (span != 4 && span != 0 && span != 5) {
                        if (pos > 0) {
                            // Count the items back to the nearest header to find the column
                            int step = 0;

                            do {
                                if (pos <= 0) {
                                    break;
                                }

                                span = this.getSpanSize(pos);
                                if (span == 4 || span == 0 || span == 5) {
                                    break;
                                }

                                ++step;
                                --pos;
                            } while(true);

                            // `step` counts pos and the items before it, back to the nearest
                            // header. In two columns with a header at 0, pos 1 gives step 1 and is
                            // offset, while pos 2 gives step 2 and is not. The scan stops at
                            // position 0 without counting it.
                            result = step % (UiUtils.isLargeScreen(SearchResultFragment.this.getResources()) ? 3 : 2) == 1;
                            return result;
                        } else {
                            // A non-header item at position 0 is always offset.
                            return true;
                        }
                    } else {
                        LogUtils.info(TAG, "header");
                        result = true;
                        return result;
                    }
                }
            }
        }, this.getActivity().getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding), this.getResources().getDimensionPixelOffset(R.dimen.search_result_padding_top)));
        // loadItems and updateEmptyState rely on these two views being found here first.
        this.emptyLayout = (LinearLayout) this.rootView.findViewById(R.id.empty_layout);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_ITEM) {
            // The fragment does not reload by itself here; it republishes the current query for
            // subscribers to act on.
            this.querySubject.onNext(this.query);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy");
        // Cancelling stops a pending load from touching views after the fragment is gone.
        this.cancelQuery();
    }

    @Override
    protected void initArguments(Bundle args) {
        super.initArguments(args);
        // The host activity must be a BleBaseActivity, and recyclerView must already be set by
        // initView.
        this.adapter = new GalleryAdapter((BleBaseActivity) this.getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // the rows' menu (rename, share, delete) and name taps come here
        this.adapter.setItemClickListener(this);
        this.query = args.getString("query");
        this.type = args.getInt("type");
        this.parentUuid = args.getString("KEY_PARENT_UUID");
        // The first search starts here with the query from the arguments.
        this.loadItems();
    }

    @Override
    public void onGalleryItemMenuClickListener(final int position, final GalleryItem item, View view) {
        if (this.menuHelper == null) {
            this.menuHelper = new CircularMenuHelper();
        }

        // While a menu is shown, further menu taps are ignored; items that may not be edited get
        // no menu.
        if (this.floatingMenu == null) {
            if (CloudSyncChecker.canEditItem(this.getActivity(), item)) {
                this.floatingMenu = this.menuHelper.show(this.getActivity(), view, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag().equals("TAG_EDIT")) {
                            SearchResultFragment.this.renameItem(item, position);
                        } else if (v.getTag().equals("TAG_SHARE")) {
                            SearchResultFragment.this.shareItem(item);
                        } else if (v.getTag().equals("TAG_DELETE")) {
                            SearchResultFragment.this.deleteItem(item, position);
                        }

                    }
                });
                // The menu opens after 300 ms, and the null check covers a dismiss that happens
                // during that delay.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchResultFragment.this.floatingMenu != null) {
                            SearchResultFragment.this.floatingMenu.open(true);
                        }

                    }
                }, 300L);
                // The host mask and a half-transparent status bar mark the menu as open until
                // dismissMenu restores them.
                this.setHostMenuVisible(true);
                StatusBarUtils.setStatusBarColor(this.activity, R.color.half_transparent);
            }
        }
    }

    @Override
    public void onGalleryItemNameClickListener(int position, GalleryItem item) {
        // A tap on the name goes straight to the rename popup, without the floating menu.
        this.showRenameDialog(position, item);
    }

    /**
     * Source-only marker for int arguments holding a search type; it declares no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchMarker {
    }

    /**
     * Receives each finished load together with the type that produced it.
     */
    public interface OnResultsUpdatedListener {
        void onResultsUpdated(@SearchResultFragment.SearchMarker int type, List<GalleryItem> items);
    }
}
