/*
 * Lets the user pick a category and move a list of notes into it. The constructor binds a
 * presenter to this popup and asks it to load categories. showCategories then wraps them in
 * MoveToAdapter, which marks the notes' current category as both the original and the selected
 * row. Tapping a row only moves the check mark. The save-default view either closes the popup when
 * the choice is unchanged or hands the notes and the chosen category to the presenter, whose
 * onNotesMoved callback shows a toast, notifies the listener and closes the popup.
 */
package com.calnefen.rydrawing.widget.popup;

import androidx.annotation.NonNull;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.adapter.GenericListAdapter;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.move.MoveToContract;
import com.calnefen.rydrawing.ui.category.move.MoveToPresenterImpl;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.util.List;

public class MoveToPopup extends BasePopupWindow implements View.OnClickListener
        , MoveToContract.MoveToView {

    private RecyclerView recyclerView;

    private MoveToListener listener;

    private MoveToAdapter adapter;

    private MoveToPresenterImpl presenter;

    private List<Note> notes;

    /**
     * True when the first note's parent uuid is null or empty; MoveToAdapter then treats the
     * default category as the notes' current one.
     */
    private boolean isRootNote;

    public interface MoveToListener {
        void onMoved();
    }

    public MoveToPopup(Context context, List<Note> notes) {
        super(context);

        setOutsideTouchable(false);
        setFocusable(true);

        presenter = new MoveToPresenterImpl(this);

        this.notes = notes;
        // Only the first note is checked, so notes must be non-empty, and all of them are taken to
        // share that one parent.
        isRootNote = TextUtils.isEmpty(notes.get(0).getParentUuid());

        // recyclerView is already set here because initViews ran inside super(context), and that
        // is where it is looked up.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        // Categories arrive later through showCategories, and adapter stays null until then.
        presenter.loadCategories();
    }

    @Override
    protected void initViews() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        TextView saveDefaultTextView = getContentView().findViewById(R.id.tv_save_default);
        recyclerView = getContentView().findViewById(R.id.rv_move_to_list);

        saveDefaultTextView.setOnClickListener(this);
    }

    public void setListener(MoveToListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // The presenter is disposed and the listener dropped on every dismiss, including the one
        // after a successful move, so nothing reaches the listener once the popup has closed.
        presenter.dispose();
        listener = null;
        super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_move_to;
    }

    @Override
    public void showCategories(List<Category> categories) {
        adapter = new MoveToAdapter(categories);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_save_default) {
            // An unchanged choice needs no move, so the popup just closes.
            if (adapter.originalIndex == adapter.selectedIndex) {
                dismiss();
                return;
            }
            // The move itself runs in the presenter, and onNotesMoved finishes the flow.
            presenter.moveNotes(notes, adapter.getItems().get(adapter.selectedIndex));
        }
    }

    @Override
    public void onNotesMoved(Category category) {
        String msg = getContext().getString(R.string.notelist_already_move_to_android);
        // The format placeholder in the string resource is filled with the target category's name.
        msg = String.format(msg, category.getName());
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        Analytics.getInstance().logEvent("note_move_successful");

        // The listener is called before dismiss because dismiss clears it.
        if (listener != null) {
            listener.onMoved();
        }
        dismiss();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        private ImageView checkedView;

        private CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_name);
            checkedView = itemView.findViewById(R.id.iv_selected);
        }
    }

    class MoveToAdapter extends GenericListAdapter<Category> {

        /**
         * Index of the category the notes are in now. It stays -1 when no category matches.
         */
        private int originalIndex = -1;

        private int selectedIndex = -1;

        private MoveToAdapter(List<Category> items) {
            String parentUuid = notes.get(0).getParentUuid();
            int total = ListUtils.sizeOf(items);
            for (int i = 0; i < total; i++) {
                Category category = items.get(i);
                // Example: with categories [Default, Work, Home] and notes whose parent uuid is
                // Home's uuid, both indices become 2. For root notes, the default category matches
                // and gives 0. When several categories match, the last one wins.
                if ((isRootNote && category.isDefault())
                        || category.getUuid().equals(parentUuid)) {
                    originalIndex = i;
                    selectedIndex = i;
                }
            }
            setItems(items);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent
                , int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.note_item_move_to, parent, false);

            return new CategoryViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            viewHolder.nameView.setText(getItems().get(position).getName());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the old row and the new row are refreshed so the check mark moves.
                    // position is the value captured when this row was bound.
                    int lastSelectedIndex = selectedIndex;
                    selectedIndex = position;

                    notifyItemChanged(lastSelectedIndex);
                    notifyItemChanged(selectedIndex);
                }
            });

            viewHolder.checkedView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
