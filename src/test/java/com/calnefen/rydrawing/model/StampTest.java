/*
 * Writes a Stamp carrying only a path and a scale to a Parcel, reads it back through CREATOR, and
 * checks both values survive while the bitmap stays null.
 */
package com.calnefen.rydrawing.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    @Test
    public void stampReadFromJsonWithoutItsBitmapSurvivesAParcel() {
        Stamp stamp = new Stamp();
        stamp.setImgPath("/stamp/note/1.png");
        stamp.setInitialScale(0.5f);
        Parcel parcel = Parcel.obtain();
        stamp.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from where writeToParcel began.
        parcel.setDataPosition(0);

        Stamp read = Stamp.CREATOR.createFromParcel(parcel);
        assertEquals("/stamp/note/1.png", read.getImgPath());
        assertEquals(0.5f, read.getInitialScale(), 0f);
        assertNull(read.getBitmap());
    }
}
