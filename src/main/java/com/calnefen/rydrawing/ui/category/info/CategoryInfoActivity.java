/*
 * Shows a screen that creates a new category or edits an existing one, using a grid that holds a
 * name header, three titled groups of selectable covers and, when editing, a footer with a delete
 * button. Changes to the name, the cover and the default switch go straight into the category the
 * presenter holds, and the OK button asks the presenter to save that category. The presenter
 * answers through onCreateSuccess, onDeleteSuccess or onCreateFailed. Each success path posts a
 * bus event, sets RESULT_OK with extras and finishes. Every call to finish also logs analytics
 * based on resultState and the presenter's change flags.
 */
package com.calnefen.rydrawing.ui.category.info;

import androidx.annotation.NonNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.home.gallery.GalleryFragment;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.utils.CategoryUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.SlideTwinklingRefreshLayout;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;

import app.data.model.RxBus;
import app.data.model.TextWithType;

@Route(path = "/note/category/create")
public class CategoryInfoActivity extends BaseActivity<CategoryInfoPresenter>
    implements CategoryInfoContract.View {

  private RecyclerView coverList;
  private TextView okButton;
  private ImageView backButton;
  /**
   * Assigned only when the header holder is created, because the name field lives in the list
   * header and not in the activity layout.
   */
  private AppCompatEditText nameEdit;
  /**
   * Like defaultLayout, this is assigned by HeaderHolder, and the row it sits in is hidden for a
   * type 1 category.
   */
  private ImageView defaultSwitch;
  private RelativeLayout defaultLayout;
  private CoverAdapter coverAdapter;
  private SlideTwinklingRefreshLayout refreshLayout;

  /**
   * Replaced on every showLoading and set back to null by hideLoading.
   */
  private CommonDialog.CustomProgressDialog loadingDialog;
  /**
   * Built on first use and reused for later delete requests.
   */
  private CommonDialog deleteDialog;
  /**
   * Becomes RESULT_OK only after a successful save or delete, and trackExitEvents reads it to tell
   * an abandoned creation from a finished one.
   */
  private int resultState = RESULT_CANCELED;

  /**
   * Finds only views in the activity layout; the name field and the default switch are bound in
   * HeaderHolder.
   */
  private void bindViews() {
    coverList = findViewById(R.id.rv_cover);
    okButton = findViewById(R.id.tv_ok);
    backButton = findViewById(R.id.iv_back);
    refreshLayout = findViewById(R.id.parent_layout);
  }

  private void setupListeners() {
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty name blocks the save and shows a toast; the header's text watcher already
        // stores empty text as a null name.
        if (TextUtils.isEmpty(nameEdit.getText())) {
          ToastUtil
              .showToast(CategoryInfoActivity.this,
                  R.string.notebook_create_notebook_name_not_null, 0);
          return;
        }
        // The result comes back later through onCreateSuccess or onCreateFailed.
        presenter.saveCategory();
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaving by this button reports RESULT_CANCELED, and the exit tracking in finish still
        // runs.
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    // Needs the presenter's category to be loaded already, and onDestroy clears this path again.
    NoteUtils.setLastSavedPath(presenter.getCategory().getUuid());
  }

  private void setupRecycler() {
    TextView title = findViewById(R.id.tv_title);
    title.setText(
        presenter.isNew() ? getText(R.string.notebook_create_notebook)
            : getText(R.string.notebook_edit_notebook));
    // The category's current cover id decides which cell starts checked.
    coverAdapter = new CoverAdapter(presenter.getCategory().getCoverId());
    // The three columns match CoverAdapter.SPAN_COUNT, which the decoration and the span lookup
    // also rely on.
    coverList.setLayoutManager(new WrapContentGridLayoutManager(this, 3));
    coverList.setAdapter(coverAdapter);
    coverList.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
          @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = coverList.getChildAdapterPosition(view);
        // Header, title and footer rows get no offsets; only cover cells are spaced.
        if (CoverAdapter.TYPE_COVER != coverAdapter.getItemViewType(position)) {
          return;
        }
        // the last digit of a cover id gives its column: 1 left, 2 center, 0 right
        int type = coverAdapter.coverIds.get(position) % 1000 % CoverAdapter.SPAN_COUNT;

        // For example, cover 2003 gives 2003 % 1000 = 3 and 3 % 3 = 0, so it gets the right
        // margin, while 3001 gives 1 and gets the left margin.
        if (1 == type) {
          outRect.set(
              getResources()
                  .getDimensionPixelSize(R.dimen.note_category_cover_holder_margin_horizontal), 0,
              0, 0);

        } else if (2 == type) {
          outRect.set(
              getResources()
                  .getDimensionPixelSize(R.dimen.note_category_cover_holder_center_margin), 0, 0,
              0);

        } else if (0 == type) {
          outRect.set(0, 0,
              getResources()
                  .getDimensionPixelSize(R.dimen.note_category_cover_holder_margin_horizontal), 0);
        }
      }
    });
    okButton.setText(okButton.getText().toString());
    SimpleItemAnimator animator = (SimpleItemAnimator) coverList.getItemAnimator();
    // With change animations off, the notifyItemChanged calls in selectCover rebind a cell in
    // place instead of cross-fading it.
    animator.setSupportsChangeAnimations(false);
    refreshLayout.setOverScrollRefreshShow(false);
    refreshLayout.enableSlide();
  }

  private void trackExitEvents() {
    // A create exit is counted only when a new category leaves without a successful save or
    // delete.
    if (presenter.isNew() && resultState == RESULT_CANCELED) {
      Analytics.getInstance().trackCreateCategoryExit();
    }

    // Both flags stay false until an edit save has merged the category in the presenter.
    if (presenter.isNameChanged()) {
      Analytics.getInstance().trackEditCategoryExit();
    }

    if (presenter.isDefaultChanged()) {
      Analytics.getInstance().trackDefaultToggle();
    }
  }

  /**
   * Posts the category uuid with a type code on the shared bus: 1 after a save and 2 after a
   * delete. Nothing is posted when the presenter holds no category.
   */
  private void postCategoryEvent(int type) {
    Category category = presenter.getCategory();
    if (category != null) {
      RxBus.getInstance().post(new TextWithType(category.getUuid(), type));
    }
  }

  private void showDeleteDialog() {

    // The listeners dismiss the dialog through this field, which is already set by the time either
    // button can be clicked.
    if (deleteDialog == null) {
      deleteDialog = new CommonDialog.Builder(this)
          .setMessage(R.string.notebook_alert_delete)
          .setPositiveButton(R.string.common_ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  deleteDialog.dismiss();
                  // The presenter shows loading and calls onDeleteSuccess only if the category was
                  // marked deleted.
                  presenter.deleteCategory();
                }
              })
          .setNegativeButton(R.string.common_cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  deleteDialog.dismiss();
                }
              })
          .create();
    }

    // Stops a repeated tap from showing the same dialog again.
    if (deleteDialog.isShowing()) {
      return;
    }

    deleteDialog.show();
  }

  @Override
  public void onCreateSuccess() {

    postCategoryEvent(1);

    Intent intent = new Intent(this, GalleryFragment.class);
    // The result carries the presenter's source index: 0 when the saved category is default,
    // otherwise 1 for a new category, or the launch index when editing.
    intent.putExtra(CategoryInfoPresenter.EXTRA_SOURCE_INDEX, presenter.getSourceIndex());

    // Set before finish so that trackExitEvents does not count this as an abandoned creation.
    resultState = RESULT_OK;
    setResult(RESULT_OK, intent);

    // The toast uses the application context, which outlives this activity as it finishes next.
    ToastUtil.showToast(AppGlobals.getAppContext(),
        presenter.isNew() ? R.string.notebook_create_notebook_success
            : R.string.notebook_modifying_notebook_success, 0);

    finish();
  }

  @Override
  public void onDeleteSuccess() {
    postCategoryEvent(2);
    Intent intent = new Intent();
    // A delete always returns source index 2 together with the deleted flag, whatever index the
    // screen was opened with.
    intent.putExtra(CategoryInfoPresenter.EXTRA_SOURCE_INDEX, 2);
    intent.putExtra(CategoryInfoPresenter.EXTRA_CATEGORY_DELETED, true);

    resultState = RESULT_OK;
    setResult(RESULT_OK, intent);

    finish();
  }

  @Override
  public void hideLoading() {
    // A successful delete calls this twice, once on the item and once on completion, and the null
    // check makes the second call do nothing.
    if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }

  @Override
  public void showLoading() {
    loadingDialog = new CommonDialog.CustomProgressDialog(this, true);
    // Not cancelable, so the user cannot dismiss it while the presenter is working.
    loadingDialog.setCancelable(false);
    loadingDialog.show();
  }

  @Override
  public AppCompatActivity getActivity() {
    return this;
  }

  @Override
  public void finish() {
    super.finish();
    // Runs after super.finish on every call, including the save and delete paths, so resultState
    // must be set before finish is called.
    trackExitEvents();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.note_activity_create_category);
    // Views must be bound before setupListeners and setupRecycler use them, and both of those read
    // the presenter's category.
    bindViews();
    setupListeners();
    setupRecycler();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with setLastSavedPath in setupListeners.
    NoteUtils.clearLastSavedPath();
    if (refreshLayout != null) {
      refreshLayout.setOnRefreshListener(null);
    }
  }

  @Override
  public void onCreateFailed() {
    // Shows only a toast; the screen stays open with its edits, so OK can be pressed again.
    ToastUtil.showToast(AppGlobals.getAppContext(),
        presenter.isNew() ? R.string.notebook_create_notebook_failed
            : R.string.notebook_modifying_notebook_failed, 0);
  }

  /**
   * Serves a fixed list keyed by position: a header, three titled groups of three covers, and a
   * footer when editing.
   */
  private class CoverAdapter extends RecyclerView.Adapter {

    /**
     * Matches the three-column grid; titles, the header and the footer span the whole width.
     */
    public static final int SPAN_COUNT = 3;

    private static final int TYPE_TITLE = 1;
    private static final int TYPE_COVER = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_FOOTER = 4;

    // position -> cover id: 0 for header and footer, negative for a title, positive for a cover
    private SparseIntArray coverIds;
    /**
     * Adapter position of the checked cover, replaced in the constructor by the position that
     * holds the category's cover id.
     */
    private int selectedCover = 2;
    private boolean dirty;

    CoverAdapter(int coverId) {
      coverIds = new SparseIntArray(12);
      // Keys run 0, 1, 2 and so on, so each key equals its index and its adapter position, which
      // keeps keyAt, get and the positions in step.
      coverIds.append(0, 0);
      coverIds.append(1, -1);
      coverIds.append(2, 3001);
      coverIds.append(3, 3002);
      coverIds.append(4, 3003);
      coverIds.append(5, 1001);
      coverIds.append(6, 1002);
      coverIds.append(7, 1003);
      coverIds.append(8, -2);
      coverIds.append(9, 2001);
      coverIds.append(10, 2002);
      coverIds.append(11, 2003);
      coverIds.append(12, -3);
      if (!presenter.isNew()) {
        // Appended at the next key, 13, only for an existing category, so a new category has no
        // footer and no delete button.
        coverIds.append(coverIds.size(), 0);
      }
      // Takes the first position whose value is the given id; for cover 1002, indexOfValue gives 6
      // and keyAt(6) is 6.
      selectedCover = coverIds.keyAt(coverIds.indexOfValue(coverId));
    }

    private void selectCover(int index) {
      // Tapping the already checked cover changes nothing and logs nothing.
      if (selectedCover == index) {
        return;
      }
      Analytics.getInstance().trackCoverSelect();
      int last = selectedCover;
      selectedCover = index;
      // Both cells are rebound so the old check mark hides and the new one shows.
      notifyItemChanged(last);
      notifyItemChanged(index);
      // The choice goes straight into the presenter's category and is saved only when OK is
      // pressed; moving from position 2 to position 9 sets cover 2001.
      presenter.getCategory().setCoverId(coverIds.get(index));
    }

    @Override
    public int getItemCount() {
      return coverIds.size();
    }

    @Override
    public int getItemViewType(int position) {
      // Position 0 is tested first because its value is 0, which would otherwise make it a footer.
      if (position == 0) {
        return TYPE_HEADER;
      } else if (coverIds.get(position) < 0) {
        return TYPE_TITLE;
      } else if (coverIds.get(position) > 0) {
        return TYPE_COVER;
      } else {
        // Only the edit-mode entry appended at position 13 reaches this branch.
        return TYPE_FOOTER;
      }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
      RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
      if (manager instanceof GridLayoutManager) {
        GridLayoutManager layoutManager = (GridLayoutManager) manager;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
          @Override
          public int getSpanSize(int position) {
            // A cover takes one of the three columns; every other row fills the width.
            return getItemViewType(position) == TYPE_COVER ? 1 : SPAN_COUNT;
          }
        });
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      final int viewType = getItemViewType(position);
      if (TYPE_TITLE == viewType) {
        TitleHolder titleHolder = (TitleHolder) holder;
        // Each negative id starts a group, and the three positions after it hold that group's
        // covers.
        switch (coverIds.get(position)) {
          case -1:
            titleHolder.setTitle("商务风");
            break;
          case -2:
            titleHolder.setTitle("宇宙风");
            break;
          case -3:
            titleHolder.setTitle("艺术风");
            break;
          default:
        }

      } else if (TYPE_COVER == viewType) {
        CoverHolder coverHolder = (CoverHolder) holder;
        int id = CategoryUtils.getCoverResId(coverIds.get(position));
        coverHolder.getCoverView().setBackgroundResource(id);
        // The listener keeps this bind's position, which stays valid because coverIds is not
        // changed after construction.
        coverHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectCover(position);
          }
        });
        // Rebinding after selectCover updates this mark.
        coverHolder.setChecked(position == selectedCover);

      }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // The header and footer do all their setup in their constructors, so onBindViewHolder binds
      // only titles and covers.
      RecyclerView.ViewHolder holder;
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      if (TYPE_TITLE == viewType) {
        holder = new TitleHolder(
            inflater.inflate(R.layout.note_rv_holder_title, parent, false));

      } else if (TYPE_COVER == viewType) {
        holder = new CoverHolder(
            inflater.inflate(R.layout.note_rv_holder_cover, parent, false));

      } else if (TYPE_HEADER == viewType) {
        holder = new HeaderHolder(
            inflater.inflate(R.layout.note_category_cover_list_header, parent, false));
      } else {
        holder = new FooterHolder(
            inflater.inflate(R.layout.note_category_cover_list_footer, parent, false));
      }

      return holder;
    }
  }

  private class FooterHolder extends RecyclerView.ViewHolder {

    FooterHolder(@NonNull View itemView) {
      super(itemView);
      setupDeleteButton();
    }

    private void setupDeleteButton() {
      AppCompatTextView deleteButton = itemView.findViewById(R.id.btn_delete);
      deleteButton
          .setVisibility(1 == presenter.getCategoryType() ? View.GONE : View.VISIBLE);
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showDeleteDialog();
        }
      });

    }
  }

  private class HeaderHolder extends RecyclerView.ViewHolder {

    HeaderHolder(@NonNull View itemView) {
      super(itemView);
      setupHeaderViews();
    }

    private void setupHeaderViews() {
      // Sets the activity's field that the OK button checks for an empty name.
      nameEdit = itemView.findViewById(R.id.et_name);
      if (presenter.getCategory() != null) {
        nameEdit.setText(presenter.getCategory().getName());
      }

      // Caps the name at 24 bytes as measured by ByteLengthFilter and shows a toast when input
      // reaches the cap.
      nameEdit.setFilters(new InputFilter[]{new ByteLengthFilter(24).setListener(
          new ByteLengthFilter.OnLimitListener() {
            @Override
            public void onLimitReached() {
              ToastUtil.showToast(CategoryInfoActivity.this,
                  R.string.notelist_rename_view_name_too_long, 0);
            }
          })});

      defaultSwitch = itemView.findViewById(R.id.switch_set_default);
      defaultLayout = itemView.findViewById(R.id.rl_set_default);

      // For a type 1 category the default row is hidden and no toggle is wired.
      if (1 == presenter.getCategoryType()) {
        defaultLayout.setVisibility(View.GONE);
      } else {
        defaultSwitch.setBackgroundResource(presenter.getCategory().isDefault()
            ? R.drawable.checked
            : R.drawable.unchecked);
        defaultSwitch.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Analytics.getInstance().trackDefaultToggle();
            // Turning default on calls setDefault; turning it off restores the type the presenter
            // recorded at load. The icon is then redrawn from isDefault.
            if (!presenter.getCategory().isDefault()) {
              presenter.getCategory().setDefault();
            } else {
              presenter.getCategory().setCategoryType(presenter.getCategoryType());
            }
            defaultSwitch.setBackgroundResource(presenter.getCategory().isDefault()
                ? R.drawable.checked
                : R.drawable.unchecked);

          }
        });
      }

      nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // The hint is hidden while the field has focus and restored when focus leaves.
          if (hasFocus) {
            nameEdit.setHint(null);
          } else {
            nameEdit.setHint(R.string.notebook_create_notebook_name);
          }
        }
      });

      nameEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // Every edit is written into the category at once, and empty text becomes a null name.
          presenter.getCategory()
              .setName(TextUtils.isEmpty(s) ? null : s.toString());
        }
      });

      nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

          // Returning true consumes every editor action, so the keyboard's action key does nothing
          // further.
          return true;
        }
      });

    }
  }

  private class CoverHolder extends RecyclerView.ViewHolder {

    CoverHolder(@NonNull View itemView) {
      super(itemView);
    }

    /**
     * Looks the view up on each call instead of caching it.
     */
    private ImageView getCoverView() {
      return itemView.findViewById(R.id.iv_cover);
    }

    private void setChecked(boolean checked) {
      itemView.findViewById(R.id.iv_checked).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private class TitleHolder extends RecyclerView.ViewHolder {

    TitleHolder(@NonNull View itemView) {
      super(itemView);
    }

    private void setTitle(String title) {
      TextView titleView = itemView.findViewById(R.id.tv_title);
      titleView.setText(title);
    }
  }
}
