/*
 * Scales ViewPager pages toward 0.9 as they move off center and shifts them sideways, while pages
 * lying fully past the left edge are made transparent; pages beyond position 1 are left unchanged.
 */
package com.calnefen.rydrawing.widget.pinchview;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.utils.LogUtils;

/**
 * This class is provided to the ViewPager to play animation.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final String TAG = "ZoomOutPageTransformer";
    private static final float MIN_SCALE = 0.9f;
    private static final float MID_FACTOR = 0.5f;

    @SuppressLint("NewApi")
    @Override
    public void transformPage(View page, float position) {
        LogUtils.debug(TAG, "position" + position);
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        Log.e("TAG", page + " , " + position);
        if (position < -1) { // [-Infinity,-1)
            page.setAlpha(0);
        } else if (position <= 1) {
            // Scale falls with the offset but never below MIN_SCALE: position -0.05 gives 0.95 and
            // -0.5 gives 0.9. With a 1000x2000 page at 0.9, vertMargin is 100 and horMargin is 50,
            // so the left-side translation is 50 - 50 = 0.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2.0f;
            float horMargin = pageWidth * (1 - scaleFactor) / 2.0f;
            if (position < 0) {
                page.setTranslationX(horMargin - vertMargin / 2.0f);
            } else {
                page.setTranslationX(-horMargin + vertMargin / 2.0f);
            }

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(1);
        }
    }
}
