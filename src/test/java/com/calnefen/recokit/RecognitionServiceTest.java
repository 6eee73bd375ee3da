package com.calnefen.recokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calnefen.recokit.aidl.HwrService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hwr.RecoListener;

/**
 * Asking to recognise binds the recognition service, whose engine refuses the certificate (no
 * licence certificate is in this build): the refusal comes back to the caller as the client's
 * onProgress, then the binding as onFinish.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void freshClient() throws Exception {
        // a process singleton; the service it was bound to belonged to an earlier test's app
        Field instance = HwrServiceClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void recognisingBindsTheServiceAndStopsAtTheLicenceCheck() {
        HwrServiceClient client = HwrServiceClient.getInstance();
        client.recognizeImage(app, null, "en_US");
        client.registerOnResultListener(new RecoListener() {
            public void onStart() { heard.add("disconnected"); }
            public void onProgress(String message) { heard.add("engine: " + message); }
            public void onFailure(Exception e) { heard.add("failure: " + e); }
            public void onFinish() { heard.add("bound"); }
            public void onSuccess(String text) { heard.add("text: " + text); }
            public void onError() { heard.add("error"); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(HwrService.class.getName(), bound.getComponent().getClassName());
        assertEquals("en_US", bound.getStringExtra("lan"));
        assertNull(bound.getByteArrayExtra("certificate"));
        assertEquals(List.of("engine: invalid certificate", "bound"), heard);
        assertTrue(client.isHwrReady());
    }
}
