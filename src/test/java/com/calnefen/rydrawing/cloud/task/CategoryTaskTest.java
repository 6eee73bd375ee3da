/*
 * Checks that a category task blocks editing of its category between onPrepare and onComplete, as
 * CloudSyncChecker.canEditItem reports for a gallery item that wraps that category.
 */
package com.calnefen.rydrawing.cloud.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.utils.CloudSyncChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryTaskTest {

    @Test
    public void aCategoryBeingSyncedCannotBeEdited() {
        Context context = RuntimeEnvironment.getApplication();
        Category travel = new Category("Travel");
        GalleryItem item = new GalleryItem();
        item.setCategory(travel);
        // Only the task's onPrepare and onComplete hooks are called directly; the executor itself
        // never runs the task.
        CategoryTask<Category> task = new CategoryTask<>(new TaskExecutor(1, true), travel, null);

        task.onPrepare(travel);
        assertFalse(CloudSyncChecker.canEditItem(context, item));

        task.onComplete(travel);
        assertTrue(CloudSyncChecker.canEditItem(context, item));
    }
}
