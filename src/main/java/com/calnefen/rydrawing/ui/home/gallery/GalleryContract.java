/*
 * Declares the contract between the gallery screen and its presenter, split into two interfaces.
 * GalleryView lists what the presenter may ask of the screen: loading and refresh state, edit and
 * selection state, category pages, list scrolling, dialogs, toasts and progress. GalleryPresenter
 * lists what the screen forwards: lifecycle calls, pager and category events, note and category
 * actions, selection and activity results. Both interfaces are package-private, so only gallery
 * classes can implement them.
 */
package com.calnefen.rydrawing.ui.home.gallery;

import android.content.Intent;
import android.graphics.Bitmap;

import app.listener.ProgressListener;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import java.util.List;

public class GalleryContract {

    /**
     * The screen side. By extending ProgressListener, an implementation also has to provide
     * whatever progress callbacks that interface declares.
     */
    interface GalleryView extends MvpView, ProgressListener {

        void setMenuVisible(boolean visible);

        void setColumnCount(int columnCount);
        void setLoading(boolean loading);

        void setEditable(boolean editable);

        void setRefreshing(boolean refreshing);

        void clearSelection();

        void setSelectedCount(int count);
        void setSelectAllEnabled(boolean enabled);
        void setDeleteEnabled(boolean enabled);

        /**
         * Queries back to the screen, so selection and edit state live in the view and the
         * presenter asks for them.
         */
        boolean isAllSelected();
        boolean isEditMode();

        void setCoverBitmap(Bitmap bitmap);
        /**
         * Passes the whole category list together with the page to show first.
         */
        void showCategories(List<Category> categories, int initialPosition);
        /**
         * Updates one category in place at the given position without resending the list.
         */
        void updateCategory(Category category, int position);

        void notifyDataChanged();
        void refreshList();
        void scrollToTop();
        void scrollTo(int position, int offset);

        void setEmptyViewVisible(boolean visible);

        void showGuide();
        void hideGuide();
        void showError(String message);
        void showToast(String message);

        void showEmptyState();
        void showRenameDialog();

        /**
         * Lets the presenter ask about permissions without holding a Context itself.
         */
        boolean hasPermissions(String[] perms);
        /**
         * Gives the presenter a fragment to attach dialogs to.
         */
        BaseFragment getDialogHost();
        void dismissProgress();
        void hideProgress();
        void finishActivity();

        void hideKeyboard();

        void showLastModified(long lastModified);

        /** Shows the message (a string resource) as a toast of the given length. */
        void showMessage(int message, int duration);

        /** The board's stored pages are synced. */
        void onSyncCompleted();

        /** The search button: opens the search screen. */
        void showMorePanel();
    }

    /**
     * The presenter side, bound to a GalleryView through MvpPresenter.
     */
    interface GalleryPresenter extends MvpPresenter<GalleryView> {

        void loadCategories();

        void onAttached();

        void exitSelectionMode();

        void syncNotes();
        void release();
        void refreshGallery();
        void dismissDialog();

        void onPause();

        void onCategoryChanged(int currentPosition);

        void moveNote(int fromSeq, int toSeq);
        void setEditMode(boolean editable);

        void onNewNote();

        /**
         * Takes a BLE event and a device state event and returns a yes or no, so the decision
         * stays out of the screen.
         */
        boolean canOpenDrawing(BleEvent event);
        boolean canPreviewNote(DeviceStateEvent status);

        /**
         * Boxed Integer rather than int, so an implementation can return null.
         */
        Integer getSelectedCategoryId();

        /**
         * selectCategory takes a position and getCurrentPosition returns one.
         */
        void selectCategory(int position);
        int getCurrentPosition();

        void deleteCategory(Category category);
        void createCategory();
        void showCategorySettings();
        void clearRecycleBin();

        /**
         * Takes the raw activity-result arguments so the screen can pass them on unchanged.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onPageSelected(int position);

        /**
         * Takes both the target category and a position.
         */
        void moveNotesTo(Category category, int position);

        void deleteSelected();

        int getSelectedCount();
        List<Note> getSelectedNotes();

        void selectAll();

        void openNoteById(Long id);
    }
}
