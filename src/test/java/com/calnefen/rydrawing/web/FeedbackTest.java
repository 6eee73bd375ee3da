/*
 * Checks the feedback screen. A long enough message opens a TipDialog and reaches the account
 * server, and one second of main-looper time later the dialog is gone and the screen is finishing.
 * A message that is too short, such as " ok ", shows a toast, opens no dialog and keeps the screen
 * open.
 */
package com.calnefen.rydrawing.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.activity.AdviceActivity;
import com.calnefen.rydrawing.widget.dialog.TipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import localserver.AccountServer;

/**
 * Feedback from the settings' route "/login/advice" to the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends WebTestSupport {

    @Test
    public void feedbackIsSentAndTheScreenClosesAfterThanks() {
        // The route starts AdviceActivity from the application; openStarted then opens it from
        // that queued intent.
        ARouter.getInstance().build("/login/advice").navigation(RuntimeEnvironment.getApplication());
        AdviceActivity advice = openStarted(AdviceActivity.class);

        type(advice, R.id.advice_edit, "The pen skips at the edge of the board");
        tap(advice, R.id.submit_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> AccountServer.feedbackReceived().contains("The pen skips at the edge of the board"));

        // Advancing the main looper by 1000 ms lets the delayed close run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(advice.isFinishing());
    }

    @Test
    public void tooShortFeedbackIsNotSent() {
        AdviceActivity advice = open(AdviceActivity.class, new Intent());
        type(advice, R.id.advice_edit, " ok ");
        tap(advice, R.id.submit_btn);

        assertTrue(toastShown(string(R.string.settings_feedback_less_content)));
        // No dialog at all was created, so the length check ran before anything was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(advice.isFinishing());
    }
}
