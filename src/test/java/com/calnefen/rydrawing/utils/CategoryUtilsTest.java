/*
 * Checks how CategoryUtils orders categories and which ones it returns as favourites and as
 * defaults, using five categories with set types and sort times.
 */
package com.calnefen.rydrawing.utils;

import static org.junit.Assert.assertEquals;

import com.calnefen.rydrawing.model.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CategoryUtilsTest {

    /**
     * Builds a category with the only three fields the checks depend on: name, type and sort time.
     */
    private static Category category(String name, int type, long sortTime) {
        Category category = new Category(name);
        category.setCategoryType(type);
        category.setSortTimeStamp(sortTime);
        return category;
    }

    @Test
    public void categoriesSortBySortTimeAndTheFirstThreeFavouritesAreShown() {
        Category home = category("home", 1, 100);
        Category a = category("a", 2, 400);
        Category b = category("b", 2, 300);
        Category c = category("c", 3, 500);
        Category d = category("d", 2, 200);
        List<Category> categories = new ArrayList<>(Arrays.asList(d, home, c, a, b));

        CategoryUtils.sortCategories(categories, true);
        // With true passed, the list is sorted by sort time from low to high whatever the types:
        // home 100, d 200, b 300, a 400, c 500.
        assertEquals(Arrays.asList(home, d, b, a, c), categories);

        // Newest first, ordinary categories (type 3) left out, at most three.
        assertEquals(Arrays.asList(a, b, d), CategoryUtils.getFavoriteCategories(categories));
        // Only home has type 1, and it alone is returned as a default category.
        assertEquals(Collections.singletonList(home), CategoryUtils.getDefaultCategories(categories));
    }
}
