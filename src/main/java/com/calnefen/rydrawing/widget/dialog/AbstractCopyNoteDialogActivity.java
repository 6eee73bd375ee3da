/*
 * Base for dialog-styled activities that act on a note-copy request. On create and on each new
 * intent it reads a sign, a note id and an operation number from the intent extras into protected
 * fields that subclasses use. It also listens on the shared RxBus for ValueHolder events and
 * finishes itself when an event's value equals the subclass's getDialogType(). The subscription
 * ends at the DESTROY lifecycle event and delivers on the main thread. The Back key is ignored.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;

import app.data.model.RxBus;
import app.data.model.ValueHolder;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;

public abstract class AbstractCopyNoteDialogActivity extends BleBaseActivity {

  public static final String KEY_SIGN = "key_sign";
  public static final String KEY_NOTE_ID = "key_note_id";
  public static final String KEY_OPR_NO = "key_opr_no";

  protected String sign;
  protected String noteId;
  protected int oprNo;

  public static final int TYPE_PREVIEW = 0;
  public static final int TYPE_LOGIN = 1;

  /**
   * Package-private, so subclasses must sit in this package; the returned TYPE_PREVIEW or
   * TYPE_LOGIN is matched against bus events.
   */
  abstract int getDialogType();

  /**
   * The empty body keeps Back from closing the dialog.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    readIntent(getIntent());
    observeCloseEvents();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // getIntent() is not replaced here, so the fields hold the newest extras while getIntent()
    // still holds the first intent.
    readIntent(intent);
  }

  private void readIntent(Intent intent) {
    sign = intent.getStringExtra(KEY_SIGN);
    noteId = intent.getStringExtra(KEY_NOTE_ID);
    // A missing operation number becomes 0; missing strings become null.
    oprNo = intent.getIntExtra(KEY_OPR_NO, 0);
  }

  // Closes this dialog when an event carrying its dialog type is posted on the bus.
  private void observeCloseEvents() {
    RxBus.getInstance().toObservable(ValueHolder.class)
            .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ValueHolder>() {
              @Override
              public void accept(ValueHolder valueHolder) throws Exception {
                 // Every open dialog of this family receives each ValueHolder, and only those
                 // whose type equals the value finish, so one event can close all preview dialogs
                 // and leave login dialogs open.
                 if (valueHolder.value == getDialogType()) {
                   finish();
                 }
              }
            });
  }
}
