/*
 * Sorts category lists with one shared comparator, either in its own order or reversed, and picks
 * categories out of them: the first default one, or up to three favourites. Both pickers sort the
 * caller's list in place before scanning, so the caller sees the new order afterwards. Two switch
 * tables map a category id to a cover drawable and to a gallery cover drawable, using the same ids
 * and the same kind of fallback.
 */
package com.calnefen.rydrawing.utils;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.CategorySortComparator;
import com.calnefen.rydrawing.note.R;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 分类相关的工具类.
 */
public class CategoryUtils {

    /**
     * Built once and shared; the reversed form wraps this same instance, so both always order by
     * one rule, forwards and backwards.
     */
    private static final Comparator<Category> sortComparator = new CategorySortComparator();
    private static final Comparator<Category> reverseSortComparator = Collections.reverseOrder(sortComparator);

    /**
     * 获取排序了的默认分类集合.
     *
     * @param categories 分类的集合
     * @return 默认的分类列表
     */
    @Nullable
    public static List<Category> getDefaultCategories(List<Category> categories) {
        // Returned empty, not null, when ListUtils.isEmpty holds for the input or when no category
        // is marked default.
        List<Category> result = new ArrayList<>();

        if (ListUtils.isEmpty(categories)) {
            return result;
        }

        // Sorting first makes the result the earliest default category in comparator order; the
        // loop stops at that one, so the list holds at most one item.
        Collections.sort(categories, sortComparator);

        for (Category category : categories) {
            if(category.isDefault()) {
                result.add(category);
                break;
            }
        }

        return result;
    }

    /**
     * 获取经降序排列后的排名前3个收藏的分类列表.
     *
     * @param categories 分类的集合
     * @return 排名前3个收藏的分类列表
     */
    public static List<Category> getFavoriteCategories(List<Category> categories) {
        List<Category> result = new ArrayList<>();

        if (ListUtils.isEmpty(categories)) {
            return result;
        }

        // order by DESC
        Collections.sort(categories, reverseSortComparator);

        // Counts favourites taken; with five favourites in the descending order, the first three
        // are kept and the loop breaks at the third.
        int favoriteCount = 0;
        for (Category category : categories) {
            if (category.isFavorite()) {
                result.add(category);
                favoriteCount++;

                if (favoriteCount >= 3) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 获取分类封面的图片资源id.
     *
     * @param categoryId 分类id
     * @return 封面的图片资源id
     */
    public static int getCoverResId(int categoryId) {
        // Ids without a case, such as 3001, fall to default and get cover7.
        switch (categoryId) {
            case 1001:
                return R.drawable.cover1;
            case 1002:
                return R.drawable.cover2;
            case 1003:
                return R.drawable.cover3;
            case 2001:
                return R.drawable.cover4;
            case 2002:
                return R.drawable.cover5;
            case 2003:
                return R.drawable.cover6;
            case 3002:
                return R.drawable.cover8;
            case 3003:
                return R.drawable.cover9;
            default:
                return R.drawable.cover7;
        }
    }

    /**
     * 获取分类封面的图片资源id.
     *
     * @param categoryId 分类id
     * @return 封面的图片资源id
     */
    public static int getGalleryCoverResId(int categoryId) {
        switch (categoryId) {
            case 1001:
                return R.drawable.gallery_cover1;
            case 1002:
                return R.drawable.gallery_cover2;
            case 1003:
                return R.drawable.gallery_cover3;
            case 2001:
                return R.drawable.gallery_cover4;
            case 2002:
                return R.drawable.gallery_cover5;
            case 2003:
                return R.drawable.gallery_cover6;
            case 3002:
                return R.drawable.gallery_cover8;
            case 3003:
                return R.drawable.gallery_cover9;
            default:
                return R.drawable.gallery_cover7;
        }
    }

    /**
     * 分类进行排序.
     *
     * @param categoryList 分类列表
     * @param isDbOrder    true 按正序排序，false 按倒序排序
     */
    public static void sortCategories(List<Category> categoryList, boolean isDbOrder) {
        // Sorts the given list in place; true uses the comparator's own order, false its reverse.
        Collections.sort(categoryList, isDbOrder ? sortComparator : reverseSortComparator);
    }
}
