/*
 * Checks that the count behind default note names is kept per signed-in user id: user 1001 counts
 * to 2, user 1002 starts at 0 and its own increment leaves 1001's count at 2, and with no user
 * signed in the count reads 0.
 */
package com.calnefen.rydrawing.utils;

import static org.junit.Assert.assertEquals;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteOrderHelperTest {

    /**
     * Sign-in is simulated by handing LoginHelper a UserInfo that carries only the id.
     */
    private static void signIn(long uid) {
        UserInfo user = new UserInfo();
        user.setUserId(uid);
        LoginHelper.setUserInfo(user);
    }

    @Test
    public void defaultNoteNamesAreCountedPerUser() {
        com.calnefen.rydrawing.TestStatics.reset();
        signIn(1001);
        NoteOrderHelper.incrementNoteOrder();
        NoteOrderHelper.incrementNoteOrder();
        assertEquals(2, NoteOrderHelper.getNoteOrder());

        signIn(1002);
        assertEquals(0, NoteOrderHelper.getNoteOrder());
        NoteOrderHelper.incrementNoteOrder();

        signIn(1001);
        assertEquals(2, NoteOrderHelper.getNoteOrder());
        LoginHelper.setUserInfo(null);
        assertEquals(0, NoteOrderHelper.getNoteOrder());
    }
}
