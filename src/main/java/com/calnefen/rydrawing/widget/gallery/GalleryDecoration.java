/*
 * Sets item offsets for a gallery RecyclerView where adapter position 0 gets no offset and later
 * positions alternate between a left and a right column. Each item's top gap comes from dimension
 * resources, with positions 1 and 2 using a first-row dimension. Each column gets its own left
 * inset, and right and bottom offsets are always zero.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.calnefen.rydrawing.R;

public class GalleryDecoration extends RecyclerView.ItemDecoration {
    private Context context;

    public GalleryDecoration(Context context) {
        this.context = context;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        parent.getLayoutManager().getItemCount();
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int top = context.getResources().getDimensionPixelSize(R.dimen.gallery_top);
        if (position == 1 || position == 2) {
            top = context.getResources().getDimensionPixelSize(R.dimen.gallery_first_line_top);
        }
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        float density = metrics.density;
        float width = metrics.widthPixels;
        // Screen width in dp; only exactly 360 dp uses the fixed column dimension resources.
        int dpWidth = (int) (width / density);
        int left = 0;
        int right = 0;
        //        分别是 项之间步左距离  和 第二列的左边距离
        int leftPositionLeft;
        int rightPositionLeft;

        if (dpWidth != 360) {
            // Spreads the width beyond 314 dp into thirds: at 411 dp itemWidth is 32, so the left
            // column gets (32 + 6) dp and the right column 16 dp, each converted back to pixels by
            // density.
            int itemWidth = (dpWidth - 314) / 3;
            leftPositionLeft = (int) ((itemWidth + 6) * density);
            rightPositionLeft = (int) (itemWidth * density / 2);
        } else {
            //      分别是 左边列 右边列的左滑动边距
            leftPositionLeft = context.getResources().getDimensionPixelSize(R.dimen
                    .gallery_left_left);
            rightPositionLeft =
                    context.getResources().getDimensionPixelSize(R.dimen.gallery_right_left);
        }

        // Odd positions (1, 3, 5, ...) take the left-column inset and even positions take the
        // right-column one.
        if ((position - 1) % 2 == 0) {
            left = leftPositionLeft;
            right = 0;
        } else {
            left = rightPositionLeft;
            right = 0;
        }
        outRect.set(left, top, right, 0);

    }

}
