/*
 * Shows a selection marker over a gallery item by inflating a check layout into itself and
 * switching its background and check image between a selected and an unselected look. It starts
 * unselected. setCheckedState selects it for any non-negative position and unselects it for a
 * negative one, and isChecked reports the last state set.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.calnefen.rydrawing.note.R;

public class GalleryItemCheck extends RelativeLayout {

    private AppCompatImageView checkImage;
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    private boolean checked;

    private View checkBackground;
    private View itemContainer;

    public GalleryItemCheck(Context context) {
        this(context, null);
    }

    public GalleryItemCheck(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryItemCheck(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Every shorter constructor delegates here, passing null attributes and zero style values.
     */
    public GalleryItemCheck(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        // With attachToRoot true, inflate returns this view itself, so the ids are looked up among
        // the inflated children.
        itemContainer = LayoutInflater.from(getContext()).inflate(R.layout.note_item_gallery_check, this, true);
        checkImage = (AppCompatImageView) itemContainer.findViewById(R.id.iv_checked);
        checkBackground = itemContainer.findViewById(R.id.gallery_check_bg);
        checkedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.multiple_selection);
        uncheckedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.multiple_selection_unchecked);
        uncheck();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only the sign of the position matters: any index of 0 or above marks the item checked and
     * returns true, and a negative one unchecks it and returns false.
     */
    public boolean setCheckedState(int checkPosition) {
        if (checkPosition < 0) {
            uncheck();
            return false;
        }
        checked = true;
        // A color resource used as the background tints the item to mark the selection.
        checkBackground.setBackground(ContextCompat.getDrawable(getContext(), R.color.color_7ff8f8f8));
        checkImage.setBackgroundResource(R.drawable.item_checked);
        return true;
    }

    /**
     * Also the initial state, set by initViews.
     */
    public void uncheck() {
        checked = false;
        checkBackground.setBackground(ContextCompat.getDrawable(getContext(), R.color.transparent));
        checkImage.setBackgroundResource(R.drawable.item_unchecked);
    }
}
