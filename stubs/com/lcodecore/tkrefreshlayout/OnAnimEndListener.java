/*
 * Small replacement of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry
 * serves: told by a header view that its finishing animation is done.
 */
package com.lcodecore.tkrefreshlayout;

public interface OnAnimEndListener {
    void onAnimEnd();
}
