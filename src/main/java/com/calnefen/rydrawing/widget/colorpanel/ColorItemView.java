/*
 * Image view whose drawing step is overridden with an empty body that never calls the superclass,
 * so its image drawable is not painted; both constructors only forward to the superclass.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ColorItemView extends AppCompatImageView {

    public ColorItemView(Context context) {
        super(context);
    }

    public ColorItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
    }
}
