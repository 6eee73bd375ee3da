/*
 * Describes one pen entry: its pen type, normal and selected icon resources, and dimension
 * resource ids for padding, height and width, which are resolved to pixels on demand through the
 * stored Context. The getters turn those ids into pixel sizes, and the package-private fields can
 * be read and written directly by other classes in this package.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;

import com.calnefen.rydrawing.utils.UiUtils;

public class PenItem {
    /**
     * Package-private, like index, selected, sortOrder and maxWidth, so other classes in this
     * package can use it without getters.
     */
    int penType;
    private int iconRes;
    int index;
    boolean selected;
    int sortOrder;
    private Context context;
    private int paddingRes;
    private int heightRes;
    private int widthRes;
    int maxWidth;
    private int selectedIconRes;

    public PenItem(Context context, int penType, int iconRes, int paddingRes,
                   int heightRes, int widthRes,
                   int maxWidth) {
        this.penType = penType;
        this.iconRes = iconRes;
        this.context = context;
        this.paddingRes = paddingRes;
        this.heightRes = heightRes;
        this.widthRes = widthRes;
        this.maxWidth = maxWidth;
    }

    /**
     * The selected icon is set after the delegated constructor; the other constructor leaves it 0.
     */
    public PenItem(Context context, int penType, int iconRes, int selectedIconRes, int paddingRes,
                   int heightRes, int widthRes,
                   int maxWidth) {
        this(context,penType,iconRes,paddingRes,heightRes,widthRes,maxWidth);
        this.selectedIconRes=selectedIconRes;
    }

    /**
     * A positive value is treated as a dimension resource id and resolved, with the float
     * truncated by the int cast; zero or a negative value is returned unchanged as a raw size.
     */
    public int getWidth() {
        int width = widthRes;
        if (widthRes > 0) {
            width = (int) UiUtils.getDimension(context, widthRes);
        }
        return width;
    }

    /**
     * Unlike width and height, any nonzero id is resolved, and 0 means no padding, so getPadding
     * returns 0.
     */
    public int getPadding() {
        int width = 0;
        if (paddingRes != 0) {
            width = (int) UiUtils.getDimension(context, paddingRes);
        }
        return width;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getHeight() {
        int height = heightRes;
        if (heightRes > 0) {
            height = (int) UiUtils.getDimension(context, heightRes);
        }
        return height;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setSelectedIconRes(int selectedIconRes) {
        this.selectedIconRes = selectedIconRes;
    }
}
