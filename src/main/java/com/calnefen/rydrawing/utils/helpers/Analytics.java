/*
 * Reports the app's usage events to Umeng analytics through one shared instance that holds the
 * application context. init creates that instance once under double-checked locking. getInstance
 * calls init with the application from AppGlobals, so callers need not run init first, but
 * whichever context arrives first is the one kept. Most methods pass a fixed id to logEvent; the
 * tab switch, tab click and background methods call MobclickAgent directly with attributes or a
 * label, and flush hands the context to onKillProcess.
 */
package com.calnefen.rydrawing.utils.helpers;

import android.content.Context;

import com.calnefen.rydrawing.base.AppGlobals;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's usage events, reported through Umeng analytics (MobclickAgent). Each named method
 * reports one event; its id is the method's name without the verb, in lower case with
 * underscores (trackCreatePage reports "create_page").
 */
public final class Analytics {

    /**
     * Volatile, so a thread that sees it non-null outside the lock also sees the constructed
     * context field; it is set once and never cleared.
     */
    private static volatile Analytics instance;

    private final Context context;

    private Analytics(Context context) {
        // Only the application context is kept, so the process-wide instance does not hold on to
        // an activity passed to init.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the facade to the application; later calls keep the first binding.
     */
    public static void init(Context context) {
        // Checked once without the lock so that calls after the first skip locking, and again
        // inside it so that two threads racing here create only one instance.
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics(context);
                }
            }
        }
    }

    /**
     * The facade, bound to the application when init has not run yet.
     */
    public static Analytics getInstance() {
        // After the first call, this init is one volatile read and returns at once.
        init(AppGlobals.getApplication());
        return instance;
    }

    /**
     * Sends the id with no attributes or label; every fixed-id method below goes through here.
     */
    public void logEvent(String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * A home tab change that also changed the screen density, with both tabs and both densities.
     */
    public void trackFragmentSwitch(String fromFragment, String toFragment, float fromDpi, float toDpi) {
        // These are four string attributes; the densities are sent as Java float text, so 2.0f
        // becomes "2.0" and 2.625f becomes "2.625".
        Map<String, String> attributes = new HashMap<>();
        attributes.put("from", fromFragment);
        attributes.put("to", toFragment);
        attributes.put("from_dpi", String.valueOf(fromDpi));
        attributes.put("to_dpi", String.valueOf(toDpi));
        MobclickAgent.onEvent(context, "fragment_switch", attributes);
    }

    public void trackTabClick(int index) {
        // The index goes as the event's label text, so clicks on tab 2 are counted under
        // "tab_click" with the label "2".
        MobclickAgent.onEvent(context, "tab_click", String.valueOf(index));
    }

    public void trackBackgroundChanged(int backgroundType) {
        // The type number is sent as the label, as with the tab index.
        MobclickAgent.onEvent(context, "background_changed", String.valueOf(backgroundType));
    }

    /**
     * Saves the events not yet sent, so none is lost if the process ends.
     */
    public void flush() {
        MobclickAgent.onKillProcess(context);
    }

    /**
     * Each id is a literal fixed here; changing one makes the reports count it as a new event,
     * apart from the old id's history.
     */
    public void trackCreatePage() {
        logEvent("create_page");
    }

    public void trackDeleteSingle() {
        logEvent("delete_single");
    }

    public void trackDeleteMulti() {
        logEvent("delete_multi");
    }

    public void trackExportGranted() {
        logEvent("export_granted");
    }

    public void trackExportDenied() {
        logEvent("export_denied");
    }

    public void trackDeleteConfirm() {
        logEvent("delete_confirm");
    }

    public void trackSyncDone() {
        logEvent("sync_done");
    }

    public void trackPreviewOpen() {
        logEvent("preview_open");
    }

    public void trackBatchStart() {
        logEvent("batch_start");
    }

    public void trackHistoryClick() {
        logEvent("history_click");
    }

    public void trackDateSearchClick() {
        logEvent("date_search_click");
    }

    public void trackDeleteClick() {
        logEvent("delete_click");
    }

    public void trackCancelClick() {
        logEvent("cancel_click");
    }

    public void trackConfirmClick() {
        logEvent("confirm_click");
    }

    public void trackResetClick() {
        logEvent("reset_click");
    }

    public void trackRotateClick() {
        logEvent("rotate_click");
    }

    public void trackAddImageClick() {
        logEvent("add_image_click");
    }

    public void trackRemoveClick() {
        logEvent("remove_click");
    }

    /**
     * permission_granted and permission_denied are ids of their own, not shared with the storage
     * and camera pairs below, so each pair is counted separately.
     */
    public void logPermissionGranted() {
        logEvent("permission_granted");
    }

    public void logPermissionDenied() {
        logEvent("permission_denied");
    }

    public void trackStoragePermissionGranted() {
        logEvent("storage_permission_granted");
    }

    public void trackStoragePermissionDenied() {
        logEvent("storage_permission_denied");
    }

    /**
     * storage_requested is a separate id from the storage outcome events above.
     */
    public void trackStorageRequested() {
        logEvent("storage_requested");
    }

    public void trackCameraPermissionGranted() {
        logEvent("camera_permission_granted");
    }

    public void trackCameraPermissionDenied() {
        logEvent("camera_permission_denied");
    }

    public void onCategoryDragStarted() {
        logEvent("category_drag_started");
    }

    public void trackDateFilterSubmit() {
        logEvent("date_filter_submit");
    }

    public void markNoteCreated() {
        logEvent("note_created");
    }

    public void trackCreateCategoryExit() {
        logEvent("create_category_exit");
    }

    public void trackEditCategoryExit() {
        logEvent("edit_category_exit");
    }

    public void trackDefaultToggle() {
        logEvent("default_toggle");
    }

    public void trackCoverSelect() {
        logEvent("cover_select");
    }

    public void trackDeleteCategory() {
        logEvent("delete_category");
    }

    public void trackCreateCategory() {
        logEvent("create_category");
    }

    public void trackEditCategory() {
        logEvent("edit_category");
    }

    public void onCategoryManageStart() {
        logEvent("category_manage_start");
    }

    public void onCategoriesModified() {
        logEvent("categories_modified");
    }

    public void trackBackClick() {
        logEvent("back_click");
    }

    public void trackStampEditClick() {
        logEvent("stamp_edit_click");
    }

    public void trackPlaceholderClick() {
        logEvent("placeholder_click");
    }

    public void trackStarredNotesClick() {
        logEvent("starred_notes_click");
    }

    public void trackCategoryTitleClick() {
        logEvent("category_title_click");
    }

    public void trackNoteOpen() {
        logEvent("note_open");
    }

    public void trackCategorySelected() {
        logEvent("category_selected");
    }

    public void trackCategoryChanged() {
        logEvent("category_changed");
    }

    public void trackMoreClicked() {
        logEvent("more_clicked");
    }

    public void trackShareSuccess() {
        logEvent("share_success");
    }

    public void trackCalendarSubmit() {
        logEvent("calendar_submit");
    }

    public void reportMergeConfirm() {
        logEvent("merge_confirm");
    }

    public void reportMergeCancel() {
        logEvent("merge_cancel");
    }

    public void reportSplitConfirm() {
        logEvent("split_confirm");
    }

    /**
     * This is the last fixed-id event; a new event follows the same pattern, a method that passes
     * its literal id to logEvent.
     */
    public void onSearchClicked() {
        logEvent("search_clicked");
    }
}
