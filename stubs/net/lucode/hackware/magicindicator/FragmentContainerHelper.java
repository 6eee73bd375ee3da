/*
 * Small replacement of MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * drives MagicIndicators from tab switches when no ViewPager is used (fragments in one container),
 * with only the members this app calls. The indicator moves to the new tab at once (no slide).
 */
package net.lucode.hackware.magicindicator;

import androidx.viewpager.widget.ViewPager;

public class FragmentContainerHelper {

    private final MagicIndicator[] indicators;
    private int lastSelectedIndex;

    public FragmentContainerHelper(MagicIndicator... magicIndicators) {
        indicators = magicIndicators;
    }

    public void handlePageSelected(int selectedIndex) {
        if (selectedIndex == lastSelectedIndex) {
            return;
        }
        lastSelectedIndex = selectedIndex;
        for (MagicIndicator indicator : indicators) {
            indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
            indicator.onPageSelected(selectedIndex);
            indicator.onPageScrolled(selectedIndex, 0, 0);
        }
    }
}
