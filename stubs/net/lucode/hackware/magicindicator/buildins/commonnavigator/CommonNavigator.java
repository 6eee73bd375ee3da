/*
 * Small replacement of MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * a row of titles from an adapter with an indicator under them, following the page events, with
 * only the members this app calls. In adjust mode the titles share the width by their weights;
 * otherwise they keep their width and scroll sideways.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds, on attach and on each adapter change, a row of the adapter's titles over its
 * indicator, scrolling sideways unless in adjust mode, and passes page events to both.
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final List<PositionData> positions = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            init();
        }
    };
    private CommonNavigatorAdapter adapter;
    private boolean adjustMode;
    private LinearLayout titleContainer;
    private HorizontalScrollView scrollView;
    private IPagerIndicator indicator;
    private int selected;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        if (this.adapter == adapter) {
            return;
        }
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        init();
    }

    /** Takes effect when the navigator is attached to its MagicIndicator or its data changes. */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    private void init() {
        removeAllViews();
        titleContainer = null;
        scrollView = null;
        indicator = null;
        if (adapter == null) {
            return;
        }
        Context context = getContext();
        int count = adapter.getCount();
        selected = Math.max(0, Math.min(selected, count - 1));
        FrameLayout content = new FrameLayout(context);
        indicator = adapter.getIndicator(context);
        if (indicator instanceof View) {
            content.addView((View) indicator, new LayoutParams(MATCH, MATCH));
        }
        titleContainer = new LinearLayout(context);
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(context, i);
            if (title instanceof View) {
                titleContainer.addView((View) title, adjustMode
                        ? new LinearLayout.LayoutParams(0, MATCH, adapter.getTitleWeight(context, i))
                        : new LinearLayout.LayoutParams(WRAP, MATCH));
            }
        }
        content.addView(titleContainer, new LayoutParams(adjustMode ? MATCH : WRAP, MATCH));
        if (adjustMode) {
            addView(content, new LayoutParams(MATCH, MATCH));
        } else {
            scrollView = new HorizontalScrollView(context);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.addView(content, new LayoutParams(WRAP, MATCH));
            addView(scrollView, new LayoutParams(MATCH, MATCH));
        }
        updateTitles(selected, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (titleContainer == null) {
            return;
        }
        positions.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            PositionData data = new PositionData();
            // Only each title's outer bounds are set here; the library also fills the content
            // bounds (from titles that measure their content), which this stub leaves unset.
            data.mLeft = title.getLeft();
            data.mTop = title.getTop();
            data.mRight = title.getRight();
            data.mBottom = title.getBottom();
            positions.add(data);
        }
        if (indicator != null) {
            indicator.onPositionDataProvide(positions);
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                indicator.onPageScrolled(selected, 0, 0);
            }
        }
    }

    /** The title at position leaves the selection and the next one enters it by offset. */
    private void updateTitles(int position, float offset) {
        int total = titleContainer.getChildCount();
        for (int i = 0; i < total; i++) {
            IPagerTitleView title = (IPagerTitleView) titleContainer.getChildAt(i);
            if (i == position && offset == 0) {
                title.onSelected(i, total);
            } else if (i == position) {
                // leftToRight is always true here, even when the pager scrolls back; the library
                // works out the direction from successive scroll offsets.
                title.onLeave(i, total, offset, true);
            } else if (i == position + 1 && offset > 0) {
                title.onEnter(i, total, offset, true);
            } else {
                title.onDeselected(i, total);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (titleContainer == null) {
            return;
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        updateTitles(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        if (titleContainer == null) {
            return;
        }
        if (indicator != null) {
            indicator.onPageSelected(position);
        }
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            updateTitles(position, 0);
        }
        if (scrollView != null && position >= 0 && position < positions.size()) {
            scrollView.smoothScrollTo(positions.get(position).horizontalCenter() - getWidth() / 2, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (indicator != null) {
            indicator.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onAttachToMagicIndicator() {
        init();
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    @Override
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
