/*
 * Lets the user pick a target category for a set of notes whose IDs arrive in KEY_MOVE_NOTE_IDS.
 * onCreate sets up the grid and loads the notes, then onResume finishes at once if none were
 * found, or else loads every category except the notes' current one on an IO thread. The first
 * note alone sets the current category: its parent UUID, or the top favorite's UUID when that note
 * is a default one. Tapping a category moves the notes, posts the target ID on the bus, returns
 * RESULT_MOVED and finishes.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.widget.HeaderFooterAdapter;
import com.calnefen.rydrawing.widget.gallery.GalleryItemDecoration;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.data.model.LongArrayData;
import app.data.model.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoveToActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = MoveToActivity.class.getName();
    public static final int REQUEST_CODE = 2323;
    public static final String KEY_MOVE_NOTE_IDS = "KEY_MOVE_NOTE_IDS";
    /**
     * Custom result code sent to the caller after a move; it is also passed up when a child
     * activity returns it.
     */
    public static final int RESULT_MOVED = 100;

    private TextView cancelView;

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    /**
     * Loaded once in initAdapter; only the first element decides the source category.
     */
    private List<Note> notes;
    private long[] noteIds;

    private void initAdapter() {
        noteIds = getIntent().getLongArrayExtra(KEY_MOVE_NOTE_IDS);
        notes = NoteDbHelper.getNotesByIds(noteIds);
        // With no matching notes the method returns before creating the adapter, so adapter stays
        // null; onResume then finishes before loadCategories would use it.
        if (ListUtils.sizeOf(notes) == 0) {
            return;
        }
        adapter = new CategoryAdapter();
        adapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener<GalleryItem>() {
            @Override
            public void onItemClick(View view, int position, final GalleryItem galleryItem) {
                // The source category is worked out the same way as in loadCategories, so the
                // notes leave the category that was left out of the list.
                final Category category = galleryItem.getCategory();
                Note firstNote = notes.get(0);
                String oldCategoryUuId = firstNote.getParentUuid();
                if (firstNote.isDefault()) {
                    Category topFavorite = CategoryDBHelper.getTopFavorite();
                    if (topFavorite != null) {
                        oldCategoryUuId = topFavorite.getUuid();
                    }
                }

                // The move runs through NoteDbHelper, and its result is handled on the main
                // thread, where the toast and finish need to run.
                NoteDbHelper.moveNotesToCategory(oldCategoryUuId, notes, category)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                final String alterStr = String.format(getString(R.string.notelist_already_move_to_android), category.getName());
                                Toast.makeText(MoveToActivity.this, alterStr, Toast.LENGTH_LONG).show();

                                // Posts the target category ID wrapped in LongArrayData for bus
                                // subscribers, then returns the launching intent with
                                // RESULT_MOVED.
                                RxBus.getInstance().post(new LongArrayData(new long[]{category.getId()}));
                                setResult(RESULT_MOVED, getIntent());
                                finish();
                            }
                        });

            }

            @Override
            public boolean onItemLongClick(int position, GalleryItem item) {
                return false;
            }
        });

        // Inflated with the RecyclerView as parent only for layout params; the false argument
        // leaves attaching to the adapter's header slot.
        View headerView = LayoutInflater.from(this).inflate(R.layout.note_recycle_header_view, recyclerView, false);
        adapter.setHeaderView(headerView);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        // Three columns on large screens, two otherwise. The adapter's span lookup only applies
        // because this is a GridLayoutManager.
        int spanCount = UiUtils.isLargeScreen(getResources()) ? 3 : 2;
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.addItemDecoration(new GalleryItemDecoration(this));

        cancelView = findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
    }

    private void loadCategories() {
        // Builds the item list on the IO scheduler because it queries the database, then replaces
        // the adapter's items on the main thread. A null result from the query becomes an empty
        // list, so an empty list is emitted instead of failing.
        Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<GalleryItem>> emitter) throws Exception {
                List<GalleryItem> items = new ArrayList<>();
                String oldCategoryUuId = notes.get(0).getParentUuid();
                if (notes.get(0).isDefault()) {
                    Category topFavorite = CategoryDBHelper.getTopFavorite();
                    if (topFavorite != null) {
                        oldCategoryUuId = topFavorite.getUuid();
                    }
                }
                List<Category> categories = CategoryDBHelper.getCategoriesExceptUuid(oldCategoryUuId);
                if (categories == null) {
                    categories = new ArrayList<>();
                }

                for (Category category : categories) {
                    GalleryItem item = new GalleryItem();
                    item.setCategory(category);
                    items.add(item);
                }

                emitter.onNext(items);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(List<GalleryItem> galleryItems) throws Exception {
                        adapter.replaceItems(galleryItems);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity that moved notes makes this one finish with the same result, so the
        // move is reported to this activity's caller too.
        if (resultCode == RESULT_MOVED) {
            setResult(RESULT_MOVED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_moveto);
        initViews();
        initAdapter();
    }

    @Override
    protected void onResume() {
        LogUtils.error(TAG, "onResume");
        super.onResume();
        // Finishing here keeps loadCategories, which reads notes.get(0) and uses the adapter, from
        // running with no notes.
        if (notes == null || notes.size() == 0) {
            MobclickAgent.reportError(this, "MoveToActivity_mNotes == null");
            finish();
            return;
        }
        loadCategories();
    }

    /**
     * One card per category. Every content item reports view type 0, and the span lookup below
     * sizes items by that type.
     */
    private class CategoryAdapter extends HeaderFooterAdapter<GalleryItem> {
        @Override
        public int getContentViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int contentViewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.note_item_category, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void bindContentViewHolder(RecyclerView.ViewHolder holder, int position, GalleryItem item) {
            Category category = item.getCategory();
            CategoryViewHolder vh = (CategoryViewHolder) holder;
            // The stacked-paper background is set on every bind, whether or not there is an image
            // to show.
            vh.imageLayout.setBackgroundResource(com.calnefen.rydrawing.note.R.drawable.a_dozen_of_paper);
            vh.nameView.setText(category.getName());
            vh.countView.setText("" + category.getCount());

            // The image file, background type and background file all come from the top note when
            // there is one, and otherwise all from the category, so the three never mix sources.
            Note topNote = item.getTopNote();
            String fileName;
            if (topNote != null) {
                fileName = topNote.getImageFileName();
            } else {
                fileName = category.getCoverImageFileName();
            }

            int bgImgType = topNote != null ? topNote.getBgImgType() : category.getBgImgType();
            String bgFileName = topNote != null ? topNote.getBgFileName() : category.getBgFileName();

            // With a file, Glide loads it and the note background is applied on top. Without one,
            // the Glide request is cleared and the image and background reset, so a recycled
            // holder does not keep a previous category's picture.
            if (fileName != null) {
                File file = MediaStoreUtils.getRoWriteFile(fileName);
                vh.imageView.setBackground(null);
                GlideApp.with(MoveToActivity.this)
                        .load(file)
                        .into(vh.imageView);

                NoteUtils.setBackgroundImage(MoveToActivity.this, vh.imageView, bgImgType, bgFileName);
            } else {
                GlideApp.with(MoveToActivity.this).clear(vh.imageView);
                vh.imageView.setImageDrawable(null);
                vh.imageView.setBackground(null);
            }

            vh.imageView.setVisibility(View.VISIBLE);
            vh.countView.setVisibility(View.VISIBLE);
        }

        /**
         * Positions whose view type is 0 take the whole row and other types take one column; with
         * spanCount 3, a type-0 item is 3 spans wide.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return CategoryAdapter.this.getItemViewType(position) == 0 ? gridManager.getSpanCount() : 1;
                    }
                });
            }
        }

        /**
         * Holds the card's views, looked up once when the holder is created and reused on each
         * bind.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView imageView;
            View imageLayout;
            TextView countView;

            CategoryViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name);
                imageView = view.findViewById(R.id.image);
                imageLayout = view.findViewById(R.id.image_layout);
                countView = view.findViewById(R.id.tv_num);
            }
        }
    }
}
