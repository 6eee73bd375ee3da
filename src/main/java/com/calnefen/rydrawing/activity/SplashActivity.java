/*
 * Shows the splash layout while the app's login state is read on an I/O thread. At least 800 ms
 * after onCreate, it opens either the login screen or the gallery screen and finishes. If it was
 * launched by a link with an ids query parameter, the first note in that link goes to the note
 * service after the next screen starts. Back presses are swallowed, so the splash stays until
 * navigation happens.
 */
package com.calnefen.rydrawing.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.activity.ThirdPartLoginActivity;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.component.NoteService;
import com.alibaba.android.arouter.launcher.ARouter;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends BaseActivity{


    /**
     * Count of one-second ticks. It starts at 1, so the first message brings it to 0 and nothing
     * more is scheduled.
     */
    private int pendingCount = 1;
    /**
     * Setting this after subscribing still comes in time: the result is delivered on the main
     * thread, which cannot run it until onCreate returns.
     */
    private long startTime;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            pendingCount --;
            if (pendingCount != 0){
                handler.sendEmptyMessageDelayed(1000, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobclickAgent.enableEncrypt(true);

        // Message code 1000 is the one navigateByLoginState removes.
        handler.sendEmptyMessageDelayed(1000, 0L);
        checkLoginState();
        startTime = System.currentTimeMillis();
    }

    private void checkLoginState() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> e) throws Exception {
                // Read off the main thread, so any slow work it does doesn't freeze the splash.
                int loginState = app.getLoginState();
                e.onNext(loginState);
                e.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        onStateLoaded((Integer) o);
                    }

                    public void onStateLoaded(final Integer state) throws Exception {
                        // Example: a result at 300 ms delays navigation by the remaining 500 ms,
                        // while a result at 900 ms navigates at once.
                        long time = System.currentTimeMillis() - startTime;

                        // keep the splash screen visible for at least 800 ms
                        if (time < 800L) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigateByLoginState(state);
                                }
                            }, 800L - time);
                        } else {
                            navigateByLoginState(state);
                        }
                    }
                }));

    }

    void navigateByLoginState(int state) {
        handler.removeMessages(1000);
        Intent intent = null;
        // Codes 112 and 113 open login, and 110, 111, 114 and 115 open the gallery. Any other code
        // starts nothing, but the activity still finishes below.
        switch (state){
            case 112:
            case 113:
                 intent = new Intent(SplashActivity.this, ThirdPartLoginActivity.class);
                 intent.putExtra("from_ac", 100);
                 intent.putExtra("login_state", state);
                 startActivity(intent);
                 break;
            case 110:
            case 111:
            case 114:
            case 115:
                intent = new Intent(SplashActivity.this, GalleryActivity.class);
                // a home screen already running (a link opened from outside) comes to the front
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_ac", 100);
                intent.putExtra("login_state", state);
                startActivity(intent);
                break;
            default:
                break;
        }
        Uri link = getIntent().getData();
        if (link != null && link.getQueryParameter("ids") != null) {
            // A shared-note link (ids "noteId-oprNo,..."): its first note goes sticky to the login
            // or home screen just opened, which offers to save it.
            String note = link.getQueryParameter("ids").split(",")[0];
            Integer oprNo = null;
            try {
                // A non-numeric suffix throws, and the swallowed exception leaves oprNo null, so
                // nothing is posted.
                oprNo = Integer.valueOf(note.substring(note.lastIndexOf('-') + 1));
            } catch (NumberFormatException ignored) {
            }
            // The dash check rejects a note with no '-'. In that case the whole string was parsed,
            // so a numeric id alone must not count as a number.
            if (note.lastIndexOf('-') >= 0 && oprNo != null) {
                NoteService noteService = (NoteService) ARouter.getInstance().build("/note/service").navigation();
                noteService.postNoteEvent(link.getQueryParameter("sign"), note.substring(0, note.lastIndexOf('-')),
                        oprNo, true);
            }
        }
        // Finishing after starting the next screen takes the splash off the back stack.
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
