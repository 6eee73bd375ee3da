/*
 * Adds a pen list to the adjust dialog. Picking another pen animates the width and transparency
 * controls from the old pen's values to the new one's, and dragging a bar writes the value into
 * the current Pen and notifies the pen-change listener. Before showing, callers must supply the
 * pens, per-pen maximum and minimum widths indexed alike, and the starting index, since showMode
 * reads them through applyPen. The animation runs on a Handler in 20 steps 5 ms apart. It shows
 * interim values without saving them and commits the targets on the last step. A user drag, a new
 * pen choice or dismissal cancels the pending steps.
 */
package com.calnefen.rydrawing.widget.drawingview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.pentab.PenListView;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;

import java.util.List;

public class PenSelectDialog extends PenAdjustDialog {

    /**
     * 切换画笔之后，调整宽度、透明度动画步数，调整根据步数进行
     * **/
    private static final int ANIM_STEPS = 20;

    private static final int MSG_ANIMATE = 1;

    private PenChangeListener penChangeListener;

    private View adjustDialogView;
    private PenListView penListView;
    private int defaultPenIndex;
    private int currentPenIndex;
    private List<Pen> pens;
    /**
     * These are width ranges per pen index. They are cast to int when passed to the size bar.
     */
    private float[] maxValues;
    private float[] minValues;

    private DialogInterface.OnDismissListener dismissListener;

    /***********    AnimParams     ************************/
    private int animStep;
    private float animStartWidth;
    private float targetWidth;
    private float widthStep;

    private int startAlpha;
    private int targetAlpha;
    private float alphaStep;

    private PenTabListener penTabListener = new PenTabListener() {
        @Override
        public void onPenTypeChanged(int penType) {

        }

        @Override
        public void onColorChanged(int penType, int penColor) {

        }

        @Override
        public void onCategoryChanged(int category) {
            // Reselecting the current pen does nothing.
            if (category != currentPenIndex) {
                // 初始化动画参数
                animStep = 0;
                animHandler.removeMessages(MSG_ANIMATE);
                Pen fromPen = getPen(currentPenIndex);
                float fromStartVal = minValues[currentPenIndex];
                float fromEndVal = maxValues[currentPenIndex];
                // factor gives the old pen's width as a position within its own range, and the
                // animation starts from the same relative position in the new pen's range. For
                // example, an old range of 2 to 10 with width 6 gives 0.5, and a new range of 4 to
                // 20 then starts at 12. Each pen's max must differ from its min for this ratio to
                // be finite.
                float factor = (fromPen.getLineWidth() - fromStartVal) / (fromEndVal - fromStartVal);
                // 当前钢笔下标
                currentPenIndex = category;
                // 最近钢笔
                Pen toPen = getPen(currentPenIndex);

                float toStartVal = minValues[currentPenIndex];
                float toEndVal = maxValues[currentPenIndex];
                // Listeners hear of the switch at once, before any animation step runs.
                notifyPenChanged(currentPenIndex);

                setPenColor(toPen.getLineColor());

                animStartWidth = factor * (toEndVal - toStartVal) + toStartVal;

                startAlpha = fromPen.getAlpha();
                targetWidth = toPen.getLineWidth();
                targetAlpha = toPen.getAlpha();

                // These are the increments per step. For example, a width going from 12 to a
                // target of 16 moves 0.2 each step, and an alpha going from 255 to 128 moves -6.35
                // each step.
                widthStep = (targetWidth - animStartWidth) / ANIM_STEPS;
                alphaStep = (float) (targetAlpha - startAlpha) / ANIM_STEPS;

                animHandler.sendEmptyMessage(MSG_ANIMATE);
            }
        }

        @Override
        public void onPenListEnabledChanged(boolean enabled) {

        }
    };

    public PenSelectDialog(@NonNull Context context) {
        super(context);
    }

    public PenSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    private void notifyPenChanged(int index) {
        if (penChangeListener != null) {
            penChangeListener.onPenChanged(index);
        }
    }

    /**
     * Loads a pen's color, alpha and width into the preview and the bars, and saves them as the
     * dialog's committed values.
     */
    private void applyPen(int currentPenIndex) {
        Pen pen = getPen(currentPenIndex);
        setPenColor(pen.getLineColor());
        setAlpha(pen.getAlpha());
        setPenWidth(pen.getLineWidth(),
                (int) maxValues[currentPenIndex],
                (int) minValues[currentPenIndex]);
    }

    public Pen getPen(int index) {
        return pens.get(index);
    }

    public int getDefaultPenIndex() {
        return defaultPenIndex;
    }

    public void setMaxValues(float[] maxValues) {
        this.maxValues = maxValues;
    }

    public void setMinValues(float[] minValues) {
        this.minValues = minValues;
    }

    /**
     * Also resets the current pen, so the next show opens on this index.
     */
    public void setDefaultPenIndex(int defaultPenIndex) {
        this.defaultPenIndex = defaultPenIndex;
        currentPenIndex = defaultPenIndex;
    }

    public void setPens(List<Pen> pens) {
        this.pens = pens;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void showMode(boolean eraser) {
        super.showMode(eraser);
        // The list selection and the controls follow currentPenIndex, which persists across shows.
        penListView.selectPen(currentPenIndex);
        applyPen(currentPenIndex);
    }

    @Override
    public void onProgressChanged(View seekbar, float progress, boolean fromUser) {
        super.onProgressChanged(seekbar, progress, fromUser);

        // Only user drags are written back. Programmatic updates, including animation steps, stop
        // here.
        if (!fromUser) return;

        // A drag cancels the running animation so its later steps cannot overwrite the user's
        // value. The Pen is changed in place inside the list given to setPens.
        animHandler.removeMessages(MSG_ANIMATE);
        Pen pen = getPen(currentPenIndex);
        if (seekbar.getId() == R.id.seekbar_size) {
            pen.setLineWidth(getPenWidth());
            notifyPenChanged(currentPenIndex);
        } else if (seekbar.getId() == R.id.seekbar_trans) {
            pen.setAlpha(getAlpha());
            notifyPenChanged(currentPenIndex);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        adjustDialogView = findViewById(R.id.adjust_dialog);

        penListView = findViewById(R.id.plv_pens);
        penListView.setVisibility(View.VISIBLE);
        penListView.setPenTabListener(penTabListener);
        // The initial selection is 0, and showMode later moves it to currentPenIndex.
        penListView.selectPen(0);

        // This wrapper takes the base dismiss listener. It stops the animation and then forwards
        // to the listener stored by the overridden setOnDismissListener, so callers cannot replace
        // the cleanup.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animHandler.removeMessages(MSG_ANIMATE);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        int halfHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.select_pen_dialog_half_height);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adjustDialogView.getLayoutParams();
        // The panel's height is set to twice the half-height dimension.
        layoutParams.height = halfHeight * 2;
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnPenChangeListener(PenChangeListener listener) {
        this.penChangeListener = listener;
    }

    public interface PenChangeListener {
        void onPenChanged(int currentPenIndex);
    }

    /**
     * Built with the no-argument constructor, the Handler uses the Looper of the thread that
     * creates the dialog.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_ANIMATE == msg.what) {
                animStep++;
                // Steps 1 to 19 show interpolated values without saving them. Step 20 jumps to the
                // exact targets and saves them, so no step's rounding is ever stored.
                if (animStep < ANIM_STEPS) {
                    updatePenWidth(animStartWidth + widthStep * animStep,
                            (int) maxValues[currentPenIndex],
                            (int) minValues[currentPenIndex],
                            false
                    );

                    updateAlpha((int) (startAlpha + alphaStep * animStep), false);
                    sendEmptyMessageDelayed(MSG_ANIMATE, 5);
                } else {
                    removeMessages(MSG_ANIMATE);
                    updatePenWidth(targetWidth,
                            (int) maxValues[currentPenIndex],
                            (int) minValues[currentPenIndex],
                            true
                    );
                    updateAlpha(targetAlpha, true);
                }
            }
        }
    };
}
