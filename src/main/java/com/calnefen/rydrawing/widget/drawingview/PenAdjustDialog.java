/*
 * Lets the user tune a pen's stroke width and transparency with two seek bars and a live preview,
 * or an eraser's size with an erase-all action. onCreate inflates the layout and registers the
 * dialog as listener for both bars and the erase-all text. showMode then switches between the pen
 * and eraser layouts and fills in the labels. Bar changes flow through onProgressChanged, which
 * updates the preview and, for user drags, the stored width and alpha. The setters write to views
 * found in onCreate, so they work only after creation, which show and showMode trigger through
 * Dialog.show.
 */
package com.calnefen.rydrawing.widget.drawingview;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.seekbar.BaseSeekBar;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;
import com.calnefen.rydrawing.widget.seekbar.SeekBarTrans;

public class PenAdjustDialog extends Dialog implements BaseSeekBar.OnProgressChangeListener, View.OnClickListener {
    /**
     * Tracks which bar's label follows its progress. It starts as the size bar.
     */
    private int lastSeekBarId = R.id.seekbar_size;
    /**
     * These are the committed values: alpha uses the 0 to 255 scale that the percentage labels
     * assume, and penWidth is the size bar's value.
     */
    private int alpha;
    private float penWidth;
    private boolean eraser;

    private String sizeFormat;
    private String transFormat;
    private TextView eraseAllText;

    protected SeekBarSize seekBarSize;
    protected SeekBarTrans seekBarTrans;
    protected PenIndicatorView penIndicator;
    protected TextView sizeText;
    protected TextView transText;

    protected Context context;
    private ConfirmListener confirmListener;

    public interface ConfirmListener {
        void onConfirmed();
    }

    public PenAdjustDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }
    public PenAdjustDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public int getAlpha() {
        return alpha;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public void setAlpha(int alpha) {
        updateAlpha(alpha, true);
    }

    /**
     * With needSave false, only the preview, the bar and its label move and the stored alpha keeps
     * its old value. This lets a caller show passing values without committing them.
     */
    public void updateAlpha(int alpha, boolean needSave) {
        if (needSave) {
            this.alpha = alpha;
        }
        // The label shows alpha as a truncated percentage: 128 gives 128/255*100 = 50.2, shown as
        // 50%.
        transText.setText(String.format(transFormat, (int) (alpha / 255f * 100) + "%"));
        penIndicator.setPaintAlpha(alpha);
        seekBarTrans.setProgress(alpha);
    }

    public void setPenColor(int color) {
        penIndicator.setPaintColor(color);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setPenWidth(float penWidth, int max, int min) {
        updatePenWidth(penWidth, max, min, true);
    }

    /**
     * Works like updateAlpha: with needSave false, only the preview and the bar move and the
     * stored width stays. The bar's range is passed with max before min.
     */
    public void updatePenWidth(float penWidth, int max, int min, boolean needSave) {
        if (needSave) {
            this.penWidth = penWidth;
        }
        penIndicator.setPaintWidth(penWidth);
        seekBarSize.setProgressRange(penWidth, max, min);
    }

    public void showMode(boolean eraser) {
        // super.show() runs first so that, on the first show, onCreate has found the views before
        // they are touched.
        super.show();
        this.eraser = eraser;
        penIndicator.setIsEraser(eraser);
        // Eraser mode hides the transparency bar and label and shows erase-all. The transparency
        // format is loaded in both modes because updateAlpha may still use it.
        if (eraser) {
            sizeFormat = context.getString(R.string.drawboard_rubber_size);
            eraseAllText.setVisibility(View.VISIBLE);
            transText.setVisibility(View.GONE);
            seekBarTrans.setVisibility(View.GONE);
        } else {
            sizeFormat = context.getString(R.string.drawboard_set_pen_line_width_android);
            eraseAllText.setVisibility(View.GONE);
            transText.setVisibility(View.VISIBLE);
            seekBarTrans.setVisibility(View.VISIBLE);
        }
        transFormat = context.getString(R.string.drawboard_set_pen_line_alpha_android);
        // The width is truncated for the label, so 12.7 shows as 12.
        sizeText.setText(String.format(sizeFormat, String.valueOf((int) penWidth)));
        transText.setText(String.format(transFormat, (int) (alpha / 255f * 100) + "%"));
    }

    /**
     * A label follows a bar only while that bar is the one the user last dragged; at the start
     * that is the size bar. Programmatic changes to the other bar still move the preview; updateAlpha
     * writes the transparency label itself.
     */
    @Override
    public void onProgressChanged(View seekbar, float progress, boolean fromUser) {
        if (seekbar.getId() == R.id.seekbar_size) {
            if (fromUser) {
                lastSeekBarId = seekbar.getId();
                penWidth = progress;
                sizeText.setText(String.format(sizeFormat, String.valueOf((int) progress)));
            } else if (lastSeekBarId == R.id.seekbar_size) {
                sizeText.setText(String.format(sizeFormat, String.valueOf((int) progress)));
            }
            penIndicator.setPaintWidth(progress);
        } else if (seekbar.getId() == R.id.seekbar_trans) {
            // In eraser mode the hidden transparency bar changes nothing, not even the preview.
            if (eraser) {
                return;
            }
            if (fromUser) {
                lastSeekBarId = seekbar.getId();
                // The float progress is truncated to an int alpha.
                alpha = (int) progress;
                transText.setText(String.format(transFormat, (int) (progress / 255f * 100) + "%"));
            } else if (lastSeekBarId == R.id.seekbar_trans) {
                transText.setText(String.format(transFormat, (int) (progress / 255f * 100) + "%"));
            }
            penIndicator.setPaintAlpha((int) progress);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the erase-all text is wired to this handler. Without a confirm listener the click
        // does nothing and the dialog stays open. With one, the dialog closes before the listener
        // runs.
        if (confirmListener != null) {
            dismiss();
            confirmListener.onConfirmed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.note_layout_adjust_pen);
        eraseAllText = findViewById(R.id.tv_erase_all);
        penIndicator = findViewById(R.id.pen_indicator_view);
        seekBarSize = findViewById(R.id.seekbar_size);
        seekBarTrans = findViewById(R.id.seekbar_trans);
        sizeText = findViewById(R.id.tv_size);
        transText = findViewById(R.id.tv_trans);
        seekBarSize.setOnProgressChangeListener(this);
        seekBarTrans.setOnProgressChangeListener(this);
        eraseAllText.setOnClickListener(this);
        // Tapping outside the dialog or pressing back closes it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * A plain show always opens the dialog in pen mode.
     */
    @Override
    public void show() {
        showMode(false);
    }
}
