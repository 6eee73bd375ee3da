package com.calnefen.rydrawing.widget.gallery;

/**
 * A 2D vector of DragRecyclerView's hit test: a finger lies inside an image's (widened) rectangle
 * when its offsets from the top-left and to the bottom-right corner both point along the
 * rectangle's two edge vectors.
 */
class Vector2 {

    final float x;
    final float y;

    Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The projection of this vector on the other one (x * other.x + y * other.y): not negative
     * when the two point the same way along the other's axis, which is what the hit test asks.
     */
    float cross(Vector2 other) {
        return x * other.x + y * other.y;
    }
}
