/*
 * Declares the paired presenter and view interfaces for moving notes into a category, each typed
 * to the other through the MVP base generics.
 */
package com.calnefen.rydrawing.ui.category.move;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;

import java.util.List;

public class MoveToContract {
    /**
     * With no access modifier this nested interface is package-private, so only this package can
     * name it, while MoveToView below is public.
     */
    interface MoveToPresenter extends MvpPresenter<MoveToContract.MoveToView> {

        void moveNotes(List<Note> list, Category category);

        void loadCategories();

        void dispose();

        void chooseCategory(List<Note> list);
    }

    public interface MoveToView extends MvpView {

        void showCategories(List<Category> list);

        void onNotesMoved(Category category);
    }
}
