package com.calnefen.rydrawing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannedString;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Names of notes, categories and the board are limited by weighted length: wide characters count two. */
@RunWith(RobolectricTestRunner.class)
public class ByteLengthFilterTest {

    @Test
    public void wideCharactersWeighTwiceAndInputIsCutAtTheLimit() {
        assertEquals(2, ByteLengthFilter.calcLength("ab中", false));
        assertEquals(4, ByteLengthFilter.calcLength("ab中", true));
        assertEquals(2, ByteLengthFilter.getFitLength("ab中", 3));

        AtomicBoolean limited = new AtomicBoolean();
        ByteLengthFilter filter = new ByteLengthFilter(4).setListener(() -> limited.set(true));
        // fits: accepted unchanged
        assertNull(filter.filter("c", 0, 1, new SpannedString("ab"), 2, 2));
        assertTrue(!limited.get());
        // "ab" + "中文" weighs 6: only "中" is kept and the listener hears of it
        assertEquals("中", filter.filter("中文", 0, 2, new SpannedString("ab"), 2, 2).toString());
        assertTrue(limited.get());
    }

    @Test
    public void aCharacterReplacedInAFullNameIsNotCounted() {
        ByteLengthFilter filter = new ByteLengthFilter(4);
        // "abcd" is full: its "d" replaced by "e" still weighs 4, so the input is kept
        assertNull(filter.filter("e", 0, 1, new SpannedString("abcd"), 3, 4));
    }
}
