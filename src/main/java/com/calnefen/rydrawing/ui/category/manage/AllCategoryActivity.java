/*
 * Shows the categories in a four-column grid, opens a gallery for a tapped category, and offers a
 * manage mode for reordering, checking and deleting them. On create it builds the adapter and asks
 * the presenter to load categories. The presenter answers through showCategories, which wraps the
 * categories as gallery items between two header rows. Adapter callbacks queue changed categories
 * in the presenter, which writes them when manage mode is left or on back, and back finishes the
 * screen only from that save's completion callback. Bus events remove or refresh single rows by
 * uuid, and manage mode survives recreation through the saved-state bundle.
 */
package com.calnefen.rydrawing.ui.category.manage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.model.RxBus;
import app.data.model.TextWithType;

import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.adapter.CategoryManageAdapter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class AllCategoryActivity extends BaseActivity<CategoryManagePresenter> implements View.OnClickListener, CategoryManageContract.View {

    /**
     * Holds gallery items, header rows included, so every position passed around this class is an
     * adapter position that counts the headers.
     */
    private CategoryManageAdapter adapter;
    private TextView manageButton;
    private RecyclerView categoryList;
    /**
     * Set by showLoading and cleared by dismissLoading; null means no progress dialog is showing.
     */
    private CommonDialog.CustomProgressDialog loadingDialog;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_all_category);
        // The adapter must exist before listeners are attached to it and before the grid uses it.
        // The presenter's load result arrives later on the main thread, and it fills this same
        // adapter.
        initViews();
        initAdapter();
        initListeners();
        initRecyclerView();
        observeCategoryEvents();
    }

    /**
     * Bundle key for the manage-mode flag written in onSaveInstanceState.
     */
    private static final String KEY_MANAGE_MODE = "k_m_f";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter can only toggle, so it toggles just when the restored flag differs from the
        // adapter's current state. This runs after onCreate, so the adapter already exists.
        if (adapter.isInManageMode() != savedInstanceState.getBoolean(KEY_MANAGE_MODE)) {
            adapter.toggleManageMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_MANAGE_MODE, adapter.isInManageMode());
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        manageButton = findViewById(R.id.tv_manage);
        categoryList = findViewById(R.id.rv_all_category);
        backButton = findViewById(R.id.iv_back);
    }

    private void initAdapter() {
        adapter = new CategoryManageAdapter();
        // Starts an asynchronous load whose result reaches showCategories.
        presenter.loadCategories();
    }

    private void initListeners() {
        manageButton.setOnClickListener(this);
        adapter.setActionListener(new CategoryManageAdapter.CategoryActionListener() {

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(AllCategoryActivity.this, NoteGalleryActivity.class);
                Category category = adapter.getItem(position).getCategory();
                // Items without a category or id are skipped. The header rows from
                // buildGalleryItems get text but no category.
                if (category == null || category.getId() == null) {
                    return;
                }

                intent.putExtra("KEY_CATEGORY_ID", category.getId());
                startActivity(intent);
            }

            @Override
            public void onCategoryReordering(Category category) {
                // Only queues the category; nothing is written until saveSortChanges runs.
                presenter.addPendingUpdate(category);
            }

            @Override
            public void onDeleteClick(Category category, int position) {
                showDeleteConfirm(category, position);
            }

            @Override
            public void onManageModeChanged(boolean manageMode) {
                // The button reads "complete" while managing and "manage" otherwise.
                manageButton.setText(getString(manageMode ? R.string.common_complete : R.string.notebook_manage));
            }

            @Override
            public void onCategoryChecked(Category category) {
                // Checking a category is queued the same way as a reorder, so it is saved with the
                // sort changes.
                onCategoryReordering(category);
            }
        });
        // The back icon goes through onBackPressed so pending changes are saved before the screen
        // closes.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void observeCategoryEvents() {
        // Listens on the shared bus until destroy and handles events on the main thread. The event
        // text is a category uuid.
        RxBus.getInstance().toObservable(TextWithType.class)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TextWithType>() {
                    @Override
                    public void accept(TextWithType event) throws Exception {
                        if (event.getType() == 2) { // delete category

                            int position = adapter.indexOfUuid(event.getText());
                            // -1 means the category is not in the list, so the event is ignored.
                            if (position != -1) removeCategoryAt(position);

                        } else if (event.getType() == 1) { // modify category

                            // Reads the current row through the presenter on the main thread. The
                            // copy is wrapped in a new item that replaces the old one at the same
                            // position.
                            Category changedCategory =
                                presenter.findCategory(event.getText());
                            GalleryItem item = new GalleryItem();
                            item.setCategory(changedCategory);

                            int position = adapter.indexOfUuid(event.getText());
                            if (position != -1) {
                                adapter.setItemAt(position, item);
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                });
    }

    private void initRecyclerView() {
        // Four spans per row.
        categoryList.setLayoutManager(new GridLayoutManager(this, 4));
        categoryList.setAdapter(adapter);
    }

    /**
     * The position is captured now and travels through the presenter's deleteCategory back to
     * removeCategoryAt.
     */
    private void showDeleteConfirm(final Category category, final int position) {
        CommonDialog dialog = new CommonDialog.Builder(this)
                .setMessage(R.string.notebook_alert_delete)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The presenter shows a progress dialog and removes the row only after the
                        // database write succeeds.
                        presenter.deleteCategory(category, position);
                    }
                })
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    @Override
    public void showCategories(List<Category> categories) {
        // need to wrap an GalleryItem here
        adapter.replaceItems(buildGalleryItems(categories));
    }

    /**
     * Builds a "frequently used" header, then the categories, with an "other" header inserted
     * before the first non-favorite. Example: A and B favorites, then C and D, gives [frequent, A,
     * B, other, C, D]. Two favorites gives [frequent, A, B, other], and no categories gives
     * [frequent, other]. Any favorite after the first non-favorite would still sit below the
     * "other" header.
     */
    private List<GalleryItem> buildGalleryItems(List<Category> categories) {
        List<GalleryItem> items = new ArrayList<>();
        GalleryItem item = new GalleryItem();
        GalleryItem otherNotebooks = new GalleryItem();
        item.setContent(getResources()
            .getString(R.string.notebook_frequently_notebooks));
        otherNotebooks.setContent(getResources().getString(
            R.string.notebook_other_notebooks));
        items.add(item);
        // 0 until the "other" header has been added, then 1, so it is added once.
        int flag = 0;
        int size = ListUtils.sizeOf(categories);
        for (int i = 0; i < size; i++) {
            GalleryItem generaGalleryItem = new GalleryItem();
            if (flag == 0) {
                if (!categories.get(i).isFavorite()) {
                    items.add(otherNotebooks);
                    flag = 1;
                }
            }
            generaGalleryItem.setCategory(categories.get(i));
            items.add(generaGalleryItem);
        }
        // No non-favorite was found, so the "other" header goes last.
        if (flag == 0) {
            items.add(otherNotebooks);
        }
        return items;
    }

    @Override
    public void removeCategoryAt(int position) {
        // Removes the item and animates just that row, leaving the headers where they are.
        adapter.removeAt(position);
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void dismissLoading() {
        // The null check lets repeated calls do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void showLoading() {
        // Not cancelable, so the dialog stays until dismissLoading runs.
        loadingDialog = new CommonDialog.CustomProgressDialog(this, true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Saves queued changes first. The result is set and the screen closes only when the save
        // completes on the main thread, and an error only logs, leaving the screen open.
        presenter.saveSortChanges(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, getIntent());
                // Calls the superclass directly; calling this class's onBackPressed would start
                // another save.
                AllCategoryActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_manage) {
            // need to update categories in database then
            if (adapter.isInManageMode()) {
                presenter.saveSortChanges(null);
            } else {
                Analytics.getInstance().onCategoryManageStart();
            }

            adapter.toggleManageMode();

        }
    }
}
