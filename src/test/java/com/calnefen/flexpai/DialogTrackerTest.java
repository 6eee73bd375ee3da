/*
 * Checks that a configuration change delivered to the application reaches every observer added to
 * DialogTracker, and stops reaching one after it is unregistered.
 */
package com.calnefen.flexpai;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.calnefen.rydrawing.base.AppGlobals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTrackerTest {

    @Test
    public void configurationChangesReachObserversUntilUnregistered() {
        final List<Integer> orientations = new ArrayList<>();
        FlexpaiObserver popup = new FlexpaiObserver() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                orientations.add(newConfig.orientation);
            }
        };
        DialogTracker.addObserver(popup);
        // A copy of the current configuration, so only the orientation differs.
        Configuration landscape = new Configuration(AppGlobals.getApplication().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        AppGlobals.getApplication().onConfigurationChanged(landscape);

        DialogTracker.unregister(popup);
        // This second change comes after unregistering, so it must not be recorded.
        AppGlobals.getApplication().onConfigurationChanged(landscape);

        // Exactly one entry proves that the first change arrived and the second did not.
        assertEquals(1, orientations.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) orientations.get(0));
    }
}
