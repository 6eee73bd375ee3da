/*
 * Dialog that pages between a preset palette (page 0) and a custom palette (page 1) in a
 * SlideViewPager. Each palette's listener records the color and index, passes them to the outside
 * listener, and pushes them into the other palette so both agree. setColor feeds both palettes
 * directly, and show opens the page that matches the last index. The window is offset in the
 * constructor, while the views are looked up only in onCreate.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.pinchview.SlideViewPager;

public class ColorPanelDialog extends Dialog implements ColorPicker {
    private View panelRoot;
    private View pageIndicator;
    private View leftArrow;
    private View rightArrow;

    // 颜色选择器要控制自定义颜色和预设颜色的ViewPager
    private SlideViewPager pager;
    private PaletteAdapter pagerAdapter;

    private int color;
    private int paletteIndex;

    /**
     * Read by PaletteAdapter.getCount: the value 2 shrinks the pager to one page, and the default
     * -1 gives two.
     */
    private int paletteType = -1;

    // 颜色选择器要管理的两个
    private CustomPalette customPalette;
    private PresetPalette presetPalette;

    private ColorChangeListener colorChangeListener;

    public ColorPanelDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }

    public ColorPanelDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setupPalettes(context);
    }

    /**
     * Sets the window attributes to fresh LayoutParams whose y offset is minus the x90 dimension.
     * This runs from the constructor, before any content is set.
     */
    private void applyWindowLayout(Context context) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.y -= context.getResources().getDimensionPixelOffset(R.dimen.x90);
        window.setAttributes(layoutParams);
    }

    private void setupPalettes(Context context) {
        applyWindowLayout(context);

        customPalette = new CustomPalette(context);
        // Custom palette changes are recorded and passed on, then mirrored into the preset grid,
        // which highlights the color only when index is 0.
        customPalette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                notifyColorChanged(color, index);
                presetPalette.setColor(color, index);
            }
        });
        presetPalette = new PresetPalette(context);
        // Preset changes are mirrored into the custom palette the same way. PresetColorView can
        // also raise this callback from its own setColor when a color is not in its list.
        presetPalette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int index) {
                notifyColorChanged(color, index);
                customPalette.setColor(color, index);
            }
        });
    }

    /**
     * Keeps color and paletteIndex in step with the last palette change so getColor and show see
     * it, then tells the outside listener if one is set.
     */
    private void notifyColorChanged(int color, int index) {
        this.color = color;
        this.paletteIndex = index;
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(color, index);
        }
    }

    /**
     * Sets the root's height to twice color_panel_half_height by editing its existing
     * LayoutParams. It runs in onCreate, before the panel is first laid out.
     */
    private void adjustPanelHeight() {
        Context context = getContext();
        int halfHeight = context.getResources().getDimensionPixelOffset(R.dimen.color_panel_half_height);
        if (panelRoot != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panelRoot.getLayoutParams();
            layoutParams.height = halfHeight * 2;
        }
    }

    /**
     * Pushes an outside color into both palettes without calling the outside listener directly.
     * The preset grid may still call back if the color is unknown there.
     */
    @Override
    public void setColor(int color, int index) {
        this.color = color;
        this.paletteIndex = index;
        presetPalette.setColor(color, index);
        customPalette.setColor(color, index);
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        pageIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getColor() {
        return this.color;
    }

    public int getPaletteIndex() {
        return this.paletteIndex;
    }

    public int getPaletteType() {
        return this.paletteType;
    }

    /**
     * Views are looked up here, so pager, pageIndicator and the arrows stay null until the dialog
     * is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout_color_panel);

        panelRoot = findViewById(R.id.parent);
        pageIndicator = findViewById(R.id.fl_page_indicator);
        leftArrow = findViewById(R.id.ll_page_left);
        rightArrow = findViewById(R.id.ll_page_right);

        pager = findViewById(R.id.vp_colors);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.addOnPageChangeListener(new PageChangeListener());
        pagerAdapter = new PaletteAdapter();
        if (pagerAdapter != null) {
            pager.setAdapter(pagerAdapter);
            setIndicatorVisible(pagerAdapter.getCount() > 1); // 详见getCount方法的判断
        }

        adjustPanelHeight();
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    @Override
    public void show() {
        super.show();
        int item = 1;
        if (paletteIndex == PaletteMode.MODE_FIRST) {
            item = 0;
        }
        pager.setCurrentItem(item);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            boolean isLeft = position == 0;
            leftArrow.setVisibility(isLeft ? View.VISIBLE : View.GONE);
            rightArrow.setVisibility(isLeft ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public interface PaletteMode {
        int MODE_FIRST = 0;
        int MODE_SECOND = 1;
        int MODE_THIRD = 2;
    }

    /**
     * Serves the two palettes created in the constructor as pages: position 0 is the preset
     * palette and position 1 the custom one. The same view objects are added and removed rather
     * than rebuilt.
     */
    class PaletteAdapter extends PagerAdapter {

        public PaletteAdapter() {
        }

        @Override
        public int getCount() {
            return paletteType == 2 ? 1 : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = presetPalette;
            } else if (position == 1) {
                view = customPalette;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
