/*
 * Lets the user edit the stored default pen for each pen type: a tab view picks the pen and color,
 * two seek bars set line width and transparency, and a preview indicator mirrors each change. The
 * activity keeps a list of pens indexed by selectedIndex, the handlers edit the pen at that index
 * in place, and applyPen pushes that pen's values into all the views. Confirm clamps, saves and
 * logs the selected pen, and reset swaps in a fresh list of reset pens and saves it. finish
 * returns RESULT_OK only after a save has happened.
 */
package com.calnefen.rydrawing.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.drawingview.PenIndicatorView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;
import com.calnefen.rydrawing.widget.pentab.PenTabUtils;
import com.calnefen.rydrawing.widget.pentab.PenTabView;
import com.calnefen.rydrawing.widget.seekbar.BaseSeekBar;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;
import com.calnefen.rydrawing.widget.seekbar.SeekBarTrans;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.model.DefaultColors;

import java.util.HashMap;
import java.util.List;

@Route(path = "/note/pen/default")
public class DefaultPenActivity extends BleBaseActivity implements PenTabListener,
        BaseSeekBar.OnProgressChangeListener, View.OnClickListener {

    private static final String TAG = "DefaultPenActivity";

    /**
     * Keys for the instance-state Bundle; only the currently selected pen is stored, under
     * KEY_PEN_CONFIG.
     */
    private static final String KEY_PEN_CONFIG = "pen_config";
    private static final String KEY_PEN_TYPE = "pen_type";
    private static final String KEY_PEN_CHANGED = "pen_changed";
    private static final String KEY_SIZE_CHANGED = "size_changed";
    private static final String KEY_COLOR_INDEX = "color_index";

    private RelativeLayout adjustLayout;
    private PenIndicatorView penIndicator;
    private SeekBarTrans transSeekBar;
    private SeekBarSize sizeSeekBar;
    private PenTabView penTabView;

    private ImageView confirmButton;
    private ImageView cancelButton;

    private ImageView resetButton;

    private TextView sizeText;
    private TextView transText;

    /**
     * One Pen per index; selectedIndex picks the one every handler edits.
     */
    private List<Pen> pens;
    private int selectedIndex;
    /**
     * Width limits indexed by pen type, four entries each, so pen types 0 to 3 are the only valid
     * ones.
     */
    private float[] minLineWidths;
    private float[] maxLineWidths;
    /**
     * Pen read back from the saved Bundle; null on a fresh start.
     */
    private Pen savedPen;

    /**
     * Set when the user drags the size bar, and carried across recreation through the Bundle.
     */
    private boolean sizeChanged;

    /**
     * Set by saveAndReport; finish turns it into RESULT_OK, otherwise RESULT_CANCELED.
     */
    private boolean penChanged;

    /**
     * Built lazily on the first reset tap and reused afterwards.
     */
    private CommonDialog resetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_activity_default_pen);

        // Views must exist first: initPens uses penTabView, and initPenState calls applyPen, which
        // writes to every view.
        findViews();

        // Must run before initPenState, which needs the pen list and the width limits.
        initPens();

        initPenState(savedInstanceState);

        bindListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PEN_TYPE, selectedIndex);
        outState.putBoolean(KEY_SIZE_CHANGED, sizeChanged);
        outState.putBoolean(KEY_PEN_CHANGED, penChanged);
        // Only the selected pen is saved, so after recreation the other pens come again from
        // setUpDefaultPens and lose any unsaved edits.
        Pen pen = pens.get(selectedIndex);
        outState.putParcelable(KEY_PEN_CONFIG, pen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.note_up_slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        penTabView.showPenTabIfFirst(selectedIndex);
    }

    private void saveAndReport() {
        Pen pen = pens.get(selectedIndex);
        // Clamping before the save keeps the stored width inside its pen type's range.
        clampLineWidth(pen);
        DefaultPenUtils.saveDefaultPen(pen);

        HashMap<String, String> map = new HashMap<>();
        map.put("color", "tap_color_" + PenTabUtils.colorName(pen.getLineColor()));
        map.put("alpha", String.valueOf(pen.getAlpha()));
        map.put("penType", String.valueOf(pen.getType()));
        map.put("width", String.valueOf(pen.getLineWidth()));
        MobclickAgent.onEvent(this, "tap_default_brush_save", map);
        // Marks a save so finish reports RESULT_OK to the caller.
        penChanged = true;
    }

    private void findViews() {
        adjustLayout = findViewById(R.id.rlyt_adjust_pen);
        penIndicator = findViewById(R.id.pen_indicator_view);
        transSeekBar = findViewById(R.id.seekbar_trans);
        sizeSeekBar = findViewById(R.id.seekbar_size);
        sizeText = findViewById(R.id.tv_size);
        transText = findViewById(R.id.tv_trans);
        penTabView = findViewById(R.id.pen_tab_view);
        adjustLayout.setBackground(null);

        cancelButton = findViewById(R.id.iv_cancel);
        confirmButton = findViewById(R.id.iv_confirm);
        resetButton = findViewById(R.id.iv_reset);
    }

    /**
     * Not used in the default pen settings.
     */
    @Override
    public void onPenTypeChanged(int penType) {

    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    @Override
    public void onCategoryChanged(int colorIndex) {
        // The index passed in is used directly as the pen list index; the pen is clamped before
        // being shown.
        selectedIndex = colorIndex;
        Pen pen = pens.get(selectedIndex);
        clampLineWidth(pen);
        applyPen(pen);
    }

    @Override
    public void onColorChanged(int color, int colorIndex) {
        Pen pen = pens.get(selectedIndex);
        pen.setLineColor(color);
        pen.setColorCategory(colorIndex);
        applyPen(pen);
    }

    @Override
    public void finish() {
        // The result is set first, but the real finish only runs in the animation callback, so the
        // activity stays open until the pen tab has animated in.
        setResult(penChanged ? RESULT_OK : RESULT_CANCELED);
        penTabView.animatePenTabIn(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                DefaultPenActivity.super.finish();
            }
        });
    }

    @Override
    public void onPenListEnabledChanged(boolean hasFocus) {

    }

    @Override
    public void onProgressChanged(View bar, float progress, boolean fromUser) {
        // applyPen sets the bars programmatically; skipping non-user changes keeps those from
        // marking sizeChanged or rewriting the pen.
        if (!fromUser) {
            return;
        }
        Pen pen = pens.get(selectedIndex);
        if (bar.getId() == R.id.seekbar_size) {
            sizeChanged = true;
            pen.setLineWidth(progress);
            penIndicator.setPaintWidth(progress);
            // The width is truncated for display, so a width of 12.7 shows as 12.
            sizeText.setText(String.format(getString(R.string.drawboard_set_pen_line_width_android)
                    , String.valueOf((int) progress)));
        } else if (bar.getId() == R.id.seekbar_trans) {
            pen.setAlpha((int) progress);
            penIndicator.setPaintAlpha((int) progress);
            // Alpha runs 0 to 255 and is shown as a truncated percent: 128 gives 128 / 255 * 100 =
            // 50.19, shown as "50%".
            transText.setText(String.format(getString(R.string.drawboard_set_pen_line_alpha_android)
                    , ((int) (progress / 255.0f * 100)) + "%"));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_cancel) {
            finish();
        } else if (view.getId() == R.id.iv_reset) {
            Analytics.getInstance().logEvent("tap_reset_default_pen");
            showResetDialog();
        } else if (view.getId() == R.id.iv_confirm) {
            // Saving before finish makes penChanged true by the time finish picks the result code.
            saveAndReport();
            finish();
        }
    }

    /**
     * Forces the width into its type's range; for example, type 2 with width 5 becomes 10, and
     * type 0 with width 120 becomes 40.
     */
    private void clampLineWidth(Pen pen) {
        int penType = pen.getType();
        float width = pen.getLineWidth();
        // A pen type outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
        float maxWidth = maxLineWidths[penType];
        if (width > maxWidth) {
            pen.setLineWidth(maxWidth);
        } else {
            float minWidth = minLineWidths[penType];
            if (width < minWidth) {
                pen.setLineWidth(minWidth);
            }
        }
    }

    private void initPens() {
        maxLineWidths = new float[]{40, 125, 100, 100};
        minLineWidths = new float[]{1, 1, 10, 5};
        pens = DefaultPenUtils.setUpDefaultPens();
        penTabView.setTabListener(this);
        penTabView.setColorPanelType(2);
    }

    private void applyPen(Pen pen) {
        penTabView.updateColor(pen.getLineColor(), pen.getColorCategory());
        penIndicator.setPaintColor(pen.getLineColor());
        penIndicator.setPaintWidth(pen.getLineWidth());
        penIndicator.setPaintAlpha(pen.getAlpha());

        // Passes the current width, then the type's maximum and minimum, all truncated to int.
        sizeSeekBar.setRange((int) pen.getLineWidth(), (int) maxLineWidths[pen.getType()]
                , (int) minLineWidths[pen.getType()]);
        transSeekBar.setProgress(pen.getAlpha());
        sizeText.setText(String.format(getString(R.string.drawboard_set_pen_line_width_android)
                , String.valueOf((int) pen.getLineWidth())));
        transText.setText(String.format(getString(R.string.drawboard_set_pen_line_alpha_android)
                , ((int) (pen.getAlpha() / 255.0f * 100)) + "%"));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        sizeSeekBar.setOnProgressChangeListener(this);
        transSeekBar.setOnProgressChangeListener(this);
    }

    /**
     * Restores the pen from a recreated state, or else starts on the pen matching the stored
     * default pen's type.
     */
    private void initPenState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            if (savedPen != null) {
                applyPen(savedPen);
                // The list was rebuilt by initPens, so the saved pen replaces the fresh entry to
                // keep the user's edits.
                pens.set(selectedIndex, savedPen);
            }
        } else {
            Pen current = DefaultPenUtils.getDefaultPen();
            // The default pen's type doubles as the list index.
            selectedIndex = current.getType();
            applyPen(pens.get(selectedIndex));
        }
    }

    private void showResetDialog() {
        if (resetDialog == null) {
            resetDialog = new CommonDialog.Builder(this)
                    .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .setMessage(getString(R.string.app_setting_default_pen_reset_alert))
                    .setNegativeButton(R.string.common_cancel
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.common_ok
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Analytics.getInstance().
                                            logEvent("tap_reset_default_pen_ok");
                                    selectedIndex = 0;
                                    // Replaces the whole list, so edits to every pen are
                                    // discarded, and pen 0 is then overwritten with fixed color,
                                    // category, width 5 and full alpha.
                                    pens = DefaultPenUtils.getResetPens();
                                    Pen pen = pens.get(selectedIndex);
                                    pen.setLineColor(DefaultColors.DEFAULT_PEN_COLOR);
                                    pen.setColorCategory(0);
                                    pen.setLineWidth(5);
                                    pen.setAlpha(255);
                                    penTabView.restorePen();
                                    // Saves the reset pen at once; saveAndReport clamps its width
                                    // and sets penChanged, so closing afterwards returns
                                    // RESULT_OK.
                                    saveAndReport();
                                    // Runs after the save so the views show the clamped width.
                                    applyPen(pen);
                                    dialog.dismiss();
                                }
                            }).create();
        }
        resetDialog.show();
    }

    private void restoreState(Bundle savedInstanceState) {
        // Missing keys give 0, false and null, so a Bundle without them starts on pen 0 with no
        // saved pen.
        selectedIndex = savedInstanceState.getInt(KEY_PEN_TYPE);
        sizeChanged = savedInstanceState.getBoolean(KEY_SIZE_CHANGED);
        penChanged = savedInstanceState.getBoolean(KEY_PEN_CHANGED);
        savedPen = savedInstanceState.getParcelable(KEY_PEN_CONFIG);
    }
}
