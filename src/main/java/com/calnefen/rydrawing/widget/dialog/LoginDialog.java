/*
 * Dialog activity that asks the user to log in before a note is copied. It records the app's
 * current activity as hostActivity. On login it stores the note request as a LinkItem on
 * NoteCopyManager. If the login service does not report hostActivity as a login activity, it opens
 * the login screen, finishes hostActivity 500 ms later on the main thread, and turns auto login
 * off. Both buttons close the dialog.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.data.model.LinkItem;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.NoteCopyManager;
import com.calnefen.rydrawing.note.R;

import io.reactivex.functions.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.calnefen.rydrawing.component.LoginService;

import java.util.concurrent.TimeUnit;

public class LoginDialog extends AbstractCopyNoteDialogActivity implements View.OnClickListener {

  private Button leftButton;
  private Button rightButton;
  private BaseActivity hostActivity;

  /**
   * Set only in the login branch of onClick; kept so onDestroy can cancel the pending finish of
   * hostActivity.
   */
  Disposable loginTimer;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The timer is disposed on destroy only when hostActivity no longer needs the pending finish.
    if (loginTimer != null && !loginTimer.isDisposed()
        && (hostActivity == null || hostActivity.isFinishing())) {
      loginTimer.dispose();
    }
  }

  @Override
  int getDialogType()
  {
    return TYPE_LOGIN;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    // Captured before super.onCreate and the lifecycle callbacks it dispatches, so it refers to
    // the activity that was current before this dialog.
    hostActivity = AppGlobals.getApplication().getCurrentActivity();

    super.onCreate(savedInstanceState);
    setContentView(R.layout.note_layout_login_dialog);

    initButtons();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Only the base class's re-read of the extras happens here; the buttons are not rebuilt.
    super.onNewIntent(intent);
  }

  private void initButtons() {

    leftButton = findViewById(R.id.btn_left);
    leftButton.setSelected(true);
    leftButton.setText(R.string.social_share_login);
    leftButton.setOnClickListener(this);

    rightButton = findViewById(R.id.btn_right);
    rightButton.setOnClickListener(this);
    rightButton.setText(R.string.common_cancel);
  }

  /**
   * Returns true only when hostActivity is not null, the service is found, and it reports
   * hostActivity as a login activity.
   */
  private boolean loginViaService(BaseActivity hostActivity) {
    if (hostActivity == null) {
      return false;
    }

    boolean success = false;
    LoginService loginService = (LoginService) ARouter.getInstance().build(
        "/login/service").navigation();
    if (loginService != null) {
      success = loginService.isLoginActivity(hostActivity);
    }

    return success;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_left) {

      LinkItem linkItem = new LinkItem(sign, noteId, oprNo);

      // The request is handed over before the login screen opens, since this dialog finishes right
      // after.
      NoteCopyManager.requireInstance().setEventSubscriber(linkItem);

      if(!loginViaService(hostActivity)){
        // navigation(this) starts the login screen from this dialog's context.
        ARouter.getInstance().build("/login/login")
            .withInt("from_ac", 101).withBoolean("keep_alive", true).navigation(this);
        // hostActivity is finished after a 500 ms delay, not at once, and the Disposable is kept
        // so onDestroy can cancel it.
        loginTimer = Observable.timer(500, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
              @Override
              public void accept(Long aLong){
                if (hostActivity != null) {
                  hostActivity.finish();
                }
              }
            }, new Consumer<Throwable>(){
              // Timer errors are swallowed so they do not reach RxJava's global error handler.
              @Override
              public void accept(Throwable throwable){
                //do nothing.
              }
            });

        LoginService loginService = (LoginService) ARouter.getInstance().build(
            "/login/service").navigation();
        if (loginService != null) {
          loginService.setAutoLogin(false);
        }
      }

      // The dialog closes in both branches, whether or not the login screen was opened.
      finish();

    } else if (v.getId() == R.id.btn_right) {
      finish();
    }
  }
}
