/*
 * Builds a horizontal row of tabs from TabItem descriptions, inflating one icon-and-label view per
 * tab and swapping each tab's icon and text colour between its normal and selected values.
 * tabViews and tabItems are parallel lists indexed by tab position, and each tab view's tag stores
 * that same index so a click can find its entry. Callers add tabs with addTab, then pick the
 * starting tab with setCurrentItem. Later clicks go through onClick, which notifies the
 * OnTabCheckListener and then moves the highlight through updateSelection. On attach and on
 * configuration changes every tab is sized to an equal share of the screen width.
 */
package com.calnefen.rydrawing.widget;

import androidx.annotation.Nullable;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomTabView extends LinearLayout implements View.OnClickListener {

    /**
     * Inflated tab views in the order they were added; position i matches tabItems position i and
     * the tag of view i.
     */
    private List<View> tabViews;
    private List<TabItem> tabItems;
    private OnTabCheckListener tabCheckListener;
    /**
     * Index of the highlighted tab, or -1 before any tab has been selected.
     */
    private int selectedIndex = -1;

    public CustomTabView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        tabViews = new ArrayList<>();
        tabItems = new ArrayList<>();
    }

    /**
     * Unhighlights the previous tab before highlighting the new one, and only then records the new
     * index; choosing the tab already selected does nothing. It expects selectedIndex to already
     * hold a real tab index, which setCurrentItem provides on its first call.
     */
    private void updateSelection(int index) {
        if (index == selectedIndex) {
            return;
        }
        setTabChecked(selectedIndex, false);
        setTabChecked(index, true);
        selectedIndex = index;
    }


    /**
     * Fluent builder describing one tab; every setter returns the same item so calls can be
     * chained, and fields left unset stay 0 or null.
     */
    public static class TabItem {
        private int normalIconRes;
        private int selectedIconRes;
        private String text;
        private int normalTextColor;
        private int selectedTextColor;

        public TabItem setSelectedIconRes(int selectedIconRes) {
            this.selectedIconRes = selectedIconRes;
            return this;
        }

        public TabItem setNormalTextColor(int normalTextColor) {
            this.normalTextColor = normalTextColor;
            return this;
        }

        public TabItem setNormalIconRes(int normalIconRes) {
            this.normalIconRes = normalIconRes;
            return this;
        }

        public TabItem setSelectedTextColor(int selectedTextColor) {
            this.selectedTextColor = selectedTextColor;
            return this;
        }

        public TabItem setText(String text) {
            this.text = text;
            return this;
        }
    }

    /**
     * Inflates the tab with no parent, shows its normal icon and colour, and tags it with its
     * position, which is the list size before it is appended: the first tab gets 0, the second 1.
     * Its width is assigned later in onAttachedToWindow.
     */
    public void addTab(TabItem tabItem) {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.note_custom_tab_item_layout, null);
        TextView customTabText = mView.findViewById(R.id.custom_tab_text);
        ImageView customTabIcon = mView.findViewById(R.id.custom_tab_icon);

        customTabIcon.setImageResource(tabItem.normalIconRes);
        customTabText.setText(tabItem.text);
        customTabText.setTextColor(tabItem.normalTextColor);
        mView.setTag(tabViews.size());
        mView.setOnClickListener(this);

        tabViews.add(mView);
        tabItems.add(tabItem);
        addView(mView);
    }

    /**
     * Out-of-range indexes fall back to the first tab, e.g. 7 with three tabs selects tab 0. On
     * the first call nothing is highlighted yet, so only the new tab is checked; after that,
     * updateSelection also unchecks the old one. No listener is notified here.
     */
    public void setCurrentItem(int index) {
        if (index >= tabItems.size() || index < 0) {
            index = 0;
        }
        if (selectedIndex == -1) {
            setTabChecked(index, true);
            selectedIndex = index;
        } else {
            updateSelection(index);
        }
    }

    /**
     * Applies the selected or normal icon and text colour from the tab's TabItem; the index must
     * lie within the added tabs.
     */
    public void setTabChecked(int index, boolean checked) {
        View tabView = tabViews.get(index);
        ImageView customTabIcon = tabView.findViewById(R.id.custom_tab_icon);
        TextView customTabText = tabView.findViewById(R.id.custom_tab_text);
        TabItem tabItem = tabItems.get(index);
        customTabIcon.setImageResource(checked ? tabItem.selectedIconRes : tabItem.normalIconRes);
        customTabText.setTextColor(checked ? tabItem.selectedTextColor : tabItem.normalTextColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        for (int i = 0; i < tabViews.size(); i++) {
            View child = tabViews.get(i);
            // Integer share of the full screen width, e.g. 1080 px over 4 tabs gives 270 px each;
            // the loop only runs when tabs exist, so the divisor is never zero here.
            int width = dm.widthPixels / tabItems.size();
            LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            child.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in addTab holds the tab position as an Integer.
        int index = (int) v.getTag();

        if (index == selectedIndex) {
            return;
        }

        // The listener hears of the new index before the highlight moves, so during the callback
        // selectedIndex still names the previous tab.
        if (tabCheckListener != null) {
            tabCheckListener.onTabChecked(index);
        }

        updateSelection(index);
    }

    /**
     * Reloads size-dependent resources after a configuration change: the icon margin, text size
     * and text margin come from the dimension resources for the new configuration, and each tab's
     * width is recomputed from the current screen width. The highlighted tab keeps its selected
     * icon.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (int i = 0; i < tabViews.size(); i++) {
            View itemView = tabViews.get(i);
            TabItem tabItem = tabItems.get(i);
            ImageView customTabIcon = itemView.findViewById(R.id.custom_tab_icon);
            customTabIcon.setImageResource(selectedIndex == i ? tabItem.selectedIconRes : tabItem.normalIconRes);

            // The same map is reused for the text view after being cleared, so each
            // updateLayoutParams call sees only its own entry.
            Map<Integer, Integer> dimens = new HashMap<>();
            dimens.put(1, R.dimen.tab_icon_margin_top);
            LayoutParamsUtils.updateLayoutParams(getResources(), customTabIcon, dimens);

            TextView customTabText = itemView.findViewById(R.id.custom_tab_text);
            customTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                    getDimensionPixelSize(R.dimen.bottom_tab_view_text_size));

            dimens.clear();
            dimens.put(1, R.dimen.tab_text_margin_top);
            LayoutParamsUtils.updateLayoutParams(getResources(), customTabText, dimens);

            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Changing the width field alone does not relayout the view, hence the requestLayout
            // call that follows.
            params.width = getResources().getDisplayMetrics().widthPixels / tabViews.size();
            itemView.requestLayout();
        }
    }

    /**
     * Empties both lists when detached; the inflated child views stay added to the layout.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tabViews != null) {
            tabViews.clear();
        }
        if (tabItems != null) {
            tabItems.clear();
        }
    }

    public void setOnTabCheckListener(OnTabCheckListener tabCheckListener) {
        this.tabCheckListener = tabCheckListener;
    }

    /**
     * Passes the enabled state to every tab, so disabled tabs stop firing their click handler as
     * well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (View view : tabViews) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Receives the index of a tab the user clicks; it is not called for setCurrentItem or for a
     * click on the tab already selected.
     */
    public interface OnTabCheckListener {
        void onTabChecked(int tabIndex);
    }

    public CustomTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
