/*
 * Robolectric tests of SalonActivity, the note viewer, driven through its buttons, its more menu,
 * and the screens and dialogs it opens. Each test starts from setUp's folder of two notes, Monday
 * with strokes and Tuesday, in a database of its own, and opens the viewer with open or
 * openFolderAt. Helpers cover what Robolectric does not do alone: tap clears the fast-click guard
 * and runs queued work, endScaleOut ends the page animation by hand, and stored reads a note
 * afresh from the database. The screens' private fields are reached by reflection, so renaming
 * them breaks these tests.
 */
package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.cloud.CloudTestSupport;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.dialog.SaveVideoDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.pinchview.PinchImageView;
import com.calnefen.rydrawing.widget.popup.MoveToPopup;
import com.calnefen.rydrawing.widget.popup.OperationPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.data.model.LegacyRxBus;
import app.data.model.ModeData;
import app.data.model.RxBus;
import app.data.model.TextData;
import com.calnefen.videokit.VideoGenerateHelper;

/**
 * The note viewer (SalonActivity) over a folder's notes or the starred ones: browsing, opening a
 * note for editing, playing its strokes, splitting it, the more menu (star, move, memo, change
 * pen) and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class SalonJobsTest extends CloudTestSupport {

    /**
     * The folder setUp creates; it holds both notes unless a test moves, splits or deletes one.
     */
    private Category folder;

    /**
     * Monday, given a stroke by addStroke; the split and pen tests expect it to hold two strokes
     * in all.
     */
    private Note first;

    private Note second;

    @Before
    public void aFolderWithTwoNotes() {
        // Routing is torn down and the services are set up again, so each test runs against its
        // own ARouter state.
        ARouter.getInstance().destroy();
        ((DrawingApplication) RuntimeEnvironment.getApplication()).initServices("");
        // a phone (database) of its own: the databases of earlier tests stay on the disk
        signIn("5001", "phone-" + System.nanoTime());
        BleManager.initialize(RuntimeEnvironment.getApplication());
        PreferenceHelper.getDefault().putBoolean("guide_left_right_slide_note_detail", true);
        // the buses live as long as the process: screens of earlier tests leave a split result
        RxBus.getInstance().removeStickyEvent(TextData.class);
        LegacyRxBus.getInstance().unregisterAll(ModeData.class);
        folder = category("Diary");
        first = note("Monday", folder);
        addStroke(first);
        second = note("Tuesday", folder);
    }

    private SalonActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalonActivity.class).putExtras(extras);
        SalonActivity salon = Robolectric.buildActivity(SalonActivity.class, intent).setup().get();
        // Runs the work the viewer queued while starting, so its pages and title are in place when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return salon;
    }

    private SalonActivity openFolderAt(Note note) {
        return open(new Intent().putExtra(SalonActivity.PARENT_UUID_KEY, folder.getUuid())
                .putExtra(SalonActivity.NOTE_UUID_KEY, note.getUuid()));
    }

    /** A tap as a user makes it, not within 800 ms of the one before. */
    private static void tap(View view) {
        // Clearing the guard's static lastCallTime lets several taps in a row within one test all
        // get through.
        ReflectionHelpers.setStaticField(FastClickUtils.class, "lastCallTime", 0L);
        view.performClick();
        // Runs what the click queued, such as a popup or dialog it shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static OperationPopup moreMenu(SalonActivity salon) {
        tap(salon.findViewById(R.id.salon_menu));
        // Read after the tap that shows the menu; the menu's content view holds its buttons.
        return ReflectionHelpers.getField(salon, "mMorePopup");
    }

    /** The current page's scale-out animation ends, as it does after its 200 ms on a screen. */
    private static void endScaleOut(SalonActivity salon) {
        // Calls the listener's onAnimationEnd directly on the current page's animation; the edit
        // and reset-pen tests look for the started screen only after this call.
        PinchImageView page = ReflectionHelpers.getField(salon, "mCurrentPhotoView");
        Animation animation = page.getAnimation();
        ((Animation.AnimationListener) ReflectionHelpers.getField(animation, "mListener")).onAnimationEnd(animation);
    }

    private static Note stored(Note note) {
        // Cleared first so the lookup reads the note from the database afresh; it returns null for
        // a note the split removed.
        NoteDbHelper.clearDao();
        return NoteDbHelper.getNoteByUuid(note.getUuid());
    }

    @Test
    public void browsesAFoldersNotesAndTheStarredOnes() {
        SalonActivity salon = openFolderAt(second);
        ViewPager pager = salon.findViewById(R.id.view_pager);
        // Both of the folder's notes are pages, and opening at Tuesday shows Tuesday's title.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Tuesday", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());
        // to the next page, and the pager lays its pages out again as after a swipe
        pager.setCurrentItem(1, false);
        pager.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The page after Tuesday's is Monday.
        assertEquals("Monday", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());

        // Importance type 1 is what marks a note starred here; markModified stores it before the
        // starred view opens.
        first.setImportanceType(1);
        NoteDbHelper.markModified(first);
        SalonActivity starred = open(new Intent().putExtra(SalonActivity.IS_STAR_NOTES_KEY, true));
        // Only Monday is starred, so the starred view has a single page, whose PinchImageView
        // carries that note as its extra.
        assertEquals(1, ((ViewPager) starred.findViewById(R.id.view_pager)).getAdapter().getCount());
        PinchImageView page = starred.findViewById(R.id.photo_view);
        assertEquals(first.getUuid(), ((Note) page.getExtra()).getUuid());
    }

    @Test
    public void opensANoteForEditingAndPlaysItsStrokes() {
        SalonActivity salon = openFolderAt(first);
        tap(salon.findViewById(R.id.salon_edit));
        endScaleOut(salon);
        // The editor receives the note through the "uuid" extra.
        Intent editor = shadowOf(salon).getNextStartedActivity();
        assertEquals(DrawingMvpActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(first.getUuid(), editor.getStringExtra("uuid"));

        tap(salon.findViewById(R.id.salon_play));
        View display = salon.findViewById(R.id.display_view);
        // Playback shows its view only after queued work runs, so the test waits for it.
        idleUntil(() -> display.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, salon.findViewById(R.id.fl_display).getVisibility());
        // while playing, playback's button shows Stop
        ImageView playButton = salon.findViewById(R.id.iv_display);
        assertEquals(R.drawable.btn_playback_stop_normal,
                shadowOf(playButton.getDrawable().getCurrent()).getCreatedFromResId());
        // its progress bar shows whole beside it
        View bar = salon.findViewById(R.id.display_progress);
        Rect shown = new Rect();
        // The call returns true with the full width only when no part of the bar is clipped.
        assertTrue(bar.getGlobalVisibleRect(shown) && shown.width() == bar.getWidth());
        salon.onBackPressed();
        // Back during playback hides the display view instead of leaving the screen.
        assertEquals(View.INVISIBLE, display.getVisibility());
    }

    @Test
    public void splitsANoteInTwo() {
        SalonActivity salon = openFolderAt(first);
        // The split guide is the private mSplitGuideDialog; its message view is compared with the
        // split alert string.
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_split));
        // the notice says what the split does; the bar to drag is on the screen
        assertEquals(salon.getString(R.string.drawboard_split_alert_split),
                ((TextView) ReflectionHelpers.<android.app.Dialog>getField(salon, "mSplitGuideDialog")
                        .findViewById(R.id.message)).getText().toString());
        // Dismissed as the user would, before the split bar is used.
        ShadowDialog.getLatestDialog().dismiss();
        View progress = salon.findViewById(R.id.display_progress_view);
        SeekBar splitBar = ReflectionHelpers.getField(progress, "splitProgressBar");
        // The bar's listener is set only once split mode is ready, so the drag below waits for it.
        idleUntil(() -> ReflectionHelpers.getField(progress, "splitSeekListener") != null);
        assertTrue(splitBar.isShown() && salon.findViewById(R.id.display_view).isShown());
        // the split point after the first of the two strokes
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(progress, "splitSeekListener");
        // The listener gets the start and stop calls that a finger drag makes, around a progress
        // value set from code.
        drag.onStartTrackingTouch(splitBar);
        // Halfway along a note of two strokes; the checks below expect this to put one stroke on
        // each side.
        splitBar.setProgress(50);
        drag.onStopTrackingTouch(splitBar);
        // Once a split point is chosen, the confirm button shows.
        assertEquals(View.VISIBLE, salon.findViewById(R.id.split_ok).getVisibility());
        tap(salon.findViewById(R.id.split_ok));
        // Waits for the preview dialog, recognised by its front preview image, before confirming
        // it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.preview_split_front_img) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));

        // The folder goes from two notes to three: Monday is replaced by two notes, and Tuesday
        // stays.
        idleUntil(() -> NoteDbHelper.getNotesByParent(folder.getUuid()).size() == 3);
        assertEquals(null, stored(first));
        int strokes = 0;
        for (Note note : NoteDbHelper.getNotesByParent(folder.getUuid())) {
            // Both parts keep a name starting with Monday, and each has one stroke.
            if (note.getNoteName().startsWith("Monday")) {
                assertEquals(1, DrawingPathDbHelper.getDrawingPaths(note.getUuid()).size());
                strokes++;
            }
        }
        assertEquals(2, strokes);
        // the done message says so in words, not only with its icon
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TipDialog);
        TextView done = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "messageView");
        // messageView is read by reflection; a null view becomes null text, so the check fails
        // without an exception.
        assertEquals(salon.getString(R.string.drawboard_split_success), done == null ? null : done.getText().toString());
    }

    @Test
    public void starsAndUnstarsANote() {
        SalonActivity salon = openFolderAt(second);
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_star));
        // Each star tap reopens the more menu and reads its buttons afresh from the screen.
        assertTrue(stored(second).isImportant());
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_star));
        assertFalse(stored(second).isImportant());
    }

    @Test
    public void movesANoteToAnotherFolder() {
        // Created before the viewer opens, so the move list can offer it.
        Category work = category("Work");
        SalonActivity salon = openFolderAt(second);
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_move_to));
        // The move popup's field is set only after the tap's work runs, so the test waits for it
        // and then for its list's adapter.
        idleUntil(() -> ReflectionHelpers.getField(salon, "mMoveToPopup") != null);
        MoveToPopup popup = ReflectionHelpers.getField(salon, "mMoveToPopup");
        RecyclerView list = popup.getContentView().findViewById(R.id.rv_move_to_list);
        idleUntil(() -> list.getAdapter() != null);
        View content = popup.getContentView();
        // The popup's content is measured and laid out by hand, 1080 wide and at most 1920 high,
        // so the list has row views to search.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 1080, content.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the row named Work is tapped; save then moves the note there.
            if ("Work".equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                tap(row);
            }
        }
        tap(content.findViewById(R.id.tv_save_default));
        ViewPager pager = salon.findViewById(R.id.view_pager);
        // Tuesday leaves the folder, so the pager drops to Monday alone.
        idleUntil(() -> pager.getAdapter().getCount() == 1);
        assertEquals(work.getUuid(), stored(second).getParentUuid());
    }

    @Test
    public void writesAMemoAndChangesThePen() {
        SalonActivity salon = openFolderAt(first);
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_note_memo));
        // The memo screen is started for a result; instead of being run, its result is handed back
        // with the new text.
        Intent memo = shadowOf(salon).getNextStartedActivityForResult().intent;
        assertEquals(MemoActivity.class.getName(), memo.getComponent().getClassName());
        shadowOf(salon).receiveResult(memo, android.app.Activity.RESULT_OK,
                new Intent().putExtra(MemoActivity.KEY_MEMO, "call Bob"));
        // The memo reaches the database only after queued work runs, so the test waits for it.
        idleUntil(() -> "call Bob".equals(stored(first).getMemo()));

        // Kept so the test can show that the pen change renders a new image file.
        String oldImage = stored(first).getImageFileName();
        tap(moreMenu(salon).getContentView().findViewById(R.id.iv_reset_pen));
        endScaleOut(salon);
        Intent reset = shadowOf(salon).getNextStartedActivity();
        // The reset-pen screen is built from the viewer's intent and run here.
        ResetDrawingActivity pens = Robolectric.buildActivity(ResetDrawingActivity.class, reset).setup().get();
        tap(pens.findViewById(R.id.reset_pen_3));
        tap(pens.findViewById(R.id.iv_reset_ok));
        assertTrue(pens.isFinishing());
        List<DrawingPath> strokes = DrawingPathDbHelper.getDrawingPaths(first.getUuid());
        // Both of Monday's strokes now use pen type 3, the one chosen.
        assertEquals(2, strokes.size());
        for (DrawingPath stroke : strokes) {
            assertEquals(3, stroke.getPaintType());
        }
        assertFalse(oldImage.equals(stored(first).getImageFileName()));
    }

    @Test
    public void savesANotesVideoOnceTheMediaPermissionIsAllowed() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        // The manifest must declare READ_MEDIA_VIDEO for the request below.
        assertTrue(java.util.Arrays.asList(declared).contains(android.Manifest.permission.READ_MEDIA_VIDEO));
        SalonActivity salon = openFolderAt(first);
        tap(salon.findViewById(R.id.salon_share));
        // Gives the share panel 100 ms of looper time to come up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ShareFragment panel = ReflectionHelpers.getField(salon, "mShareFragment");
        tap(panel.getView().findViewById(R.id.share_tab_video));
        tap(panel.getView().findViewById(R.id.share_save));
        // Saving a video first asks for media permission, using VideoGenerateHelper's request
        // code.
        ShadowActivity.PermissionsRequest asked = shadowOf(salon).getLastRequestedPermission();
        assertEquals(VideoGenerateHelper.PERMISSION_REQUEST_CODE, asked.requestCode);

        // the system's dialog: the user allows it, and the export starts
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The result is delivered by hand, with 0 being PackageManager.PERMISSION_GRANTED; the
        // save-video dialog then shows at once.
        salon.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SaveVideoDialog && progress.isShowing());
        // The test ends once the export is done and its dialog is gone.
        idleUntil(() -> !progress.isShowing());
    }

    @Test
    public void deletesANoteAfterAsking() {
        SalonActivity salon = openFolderAt(first);
        tap(salon.findViewById(R.id.salon_delete));
        // Delete asks first; only the dialog's positive button removes the note.
        Dialog ask = ShadowDialog.getLatestDialog();
        tap(ask.findViewById(R.id.positiveButton));
        idleUntil(() -> NoteDbHelper.getNotesByParent(folder.getUuid()).size() == 1);
        assertEquals(1, ((ViewPager) salon.findViewById(R.id.view_pager)).getAdapter().getCount());
        // The viewer moves to the remaining note.
        assertEquals("Tuesday", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());
    }
}
