/*
 * Dialog activity that shows a note thumbnail and lets the user save a copy of the note. Confirm
 * logs an analytics event, asks NoteCopyManager to copy the note named by the sign, note id and
 * operation number that the base class read, then restarts cloud syncing with the current
 * SyncSettings and closes. The confirm button is enabled only while autoSync is on. When autoSync
 * is already on, the checkbox is hidden. Otherwise the checkbox is shown and checked, and its
 * listener then turns autoSync on.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSyncStatus;
import com.calnefen.rydrawing.cloud.NoteCopyManager;
import com.calnefen.rydrawing.cloud.SyncSettings;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.umeng.analytics.MobclickAgent;

public class CopyNotePreviewDialog extends AbstractCopyNoteDialogActivity implements
    View.OnClickListener {

  private static final String TAG = "CopyNotePreviewDialog";

  private NoteCopyManager noteService;
  private CloudManager cloudManager;

  private TextView titleView;
  private ImageView noteView;
  private LoadingButton2 confirmButton;
  private Button closeButton;
  private CheckBox syncCheckBox;
  private SyncSettings pageState;

  @Override
  int getDialogType()
  {
    return TYPE_PREVIEW;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_confirm) {
      MobclickAgent.onEvent(this, "tap_save_page_list");

      // sign, noteId and oprNo come from the intent extras read by the base class.
      noteService.copyNote(sign, noteId, oprNo);
      // Runs after the copy is requested and before finish(), so the new settings reach
      // CloudManager while this activity still exists.
      syncAndUpload(cloudManager);

      finish();
    } else if (v.getId() == R.id.btn_close) {
      finish();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view must be set before initViews looks up its views.
    setContentView(R.layout.note_layout_copy_note_dialog);

    initViews();
    refreshPreview();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // super.onNewIntent re-reads the extras first; only the thumbnail is refreshed, the views keep
    // their state.
    refreshPreview();
  }

  @Override
  public void setTitle(CharSequence title) {
    // Sends titles to the dialog's own tv_title rather than the window title; titleView exists
    // only after initViews.
    titleView.setText(title);
  }

  @Override
  public void setTitle(int titleId) {
    setTitle(getString(titleId));
  }

  private void initViews() {
    cloudManager = CloudManager.getInstance();
      noteService = NoteCopyManager.requireInstance();
      pageState = SyncSettings.load();

    titleView = findViewById(R.id.tv_title);
    noteView = findViewById(R.id.iv_note);
    confirmButton = findViewById(R.id.btn_confirm);
    confirmButton.setOnClickListener(this);
    confirmButton.setContentText(R.string.social_share_save_page);
    if(CommonUtils.isLanguageSupported()){
      confirmButton.setContentTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.x32));
    }
    // The starting state mirrors the loaded setting; the checkbox listener keeps the two in step
    // afterwards.
    confirmButton.setEnabled(pageState.autoSync);

    closeButton = findViewById(R.id.btn_close);
    closeButton.setOnClickListener(this);

    syncCheckBox = findViewById(R.id.cb_cloud_sync);

    syncCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        confirmButton.setEnabled(enabled);
        // Only the in-memory pageState changes; it reaches CloudManager through updateSettings
        // only when confirm is pressed.
        pageState.autoSync = enabled;

        if (enabled) {
          MobclickAgent.onEvent(CopyNotePreviewDialog.this, "tap_save_sync");
        }
      }
    });

    if (pageState.autoSync) {
      syncCheckBox.setVisibility(View.INVISIBLE);
    } else {
      syncCheckBox.setVisibility(View.VISIBLE);
      // setChecked fires the listener above when the box was unchecked, turning autoSync on and
      // enabling confirm.
      syncCheckBox.setChecked(true);
    }
  }

  private void syncAndUpload(CloudManager cloudService) {
    // A running sync is stopped before a delayed one is scheduled.
    if (cloudService.getSyncState() == CloudSyncStatus.STATE_SYNCING) {
      cloudService.stopSync(true);
    }

    cloudService.scheduleDelayedSync();

    cloudManager.updateSettings(pageState);
    cloudManager.dismissDialog();
  }

  private void refreshPreview() {
    Bitmap bitmap = noteService.getThumbnail();
    // A null thumbnail leaves the image view as it was.
    if (bitmap != null) {
      noteView.setImageBitmap(bitmap);
    }
  }
}
