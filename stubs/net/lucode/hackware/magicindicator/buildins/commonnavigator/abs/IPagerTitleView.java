/*
 * Small replacement of MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * one title of a CommonNavigator, told how selected it is.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** Leaving the selection; leavePercent goes from 0 (selected) to 1 (not selected). */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** Entering the selection; enterPercent goes from 0 (not selected) to 1 (selected). */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
