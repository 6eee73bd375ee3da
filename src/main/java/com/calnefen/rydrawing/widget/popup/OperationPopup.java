/*
 * Shows a full-width menu of actions for a note and forwards each tap to an OperationListener.
 * Cancel only closes the popup. Every other tap first reports to the listener and then closes the
 * popup. The star button also flips its own state and icon before reporting the new value.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnefen.rydrawing.note.R;

public class OperationPopup extends BasePopupWindow implements View.OnClickListener {

    private ImageView starView;

    private boolean starred;

    private OperationListener listener;

    public OperationPopup(Context context) {
        super(context);

        setOutsideTouchable(false);
        setFocusable(true);
    }

    @Override
    protected void initViews() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        getContentView().findViewById(R.id.tv_cancel).setOnClickListener(this);

        getContentView().findViewById(R.id.iv_reset_pen).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_split).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_move_to).setOnClickListener(this);
        getContentView().findViewById(R.id.ll_delete).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_note_memo).setOnClickListener(this);
        starView = getContentView().findViewById(R.id.iv_star);
        starView.setOnClickListener(this);
    }

    /**
     * Sets the state and the icon without calling the listener, so it can show the note's current
     * star. starView exists once initViews has run.
     */
    public void setStarred(boolean starred) {
        this.starred = starred;
        starView.setBackgroundResource(starred ? R.drawable.note_star_checked : R.drawable.note_star_uncheck);
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else {
            // The listener is called without a null check, so setListener has to be called before
            // any tap other than cancel.
            if (v.getId() == R.id.iv_star) {
                // The local state and the icon change before the listener hears the new value; for
                // example, false becomes true and the checked star is shown.
                starred = !starred;
                starView.setBackgroundResource(starred ? R.drawable.note_star_checked : R.drawable.note_star_uncheck);
                listener.onStarChanged(starred);
            } else if (v.getId() == R.id.iv_reset_pen) {
                listener.onResetPen();
            } else if (v.getId() == R.id.iv_split) {
                listener.onSplit();
            } else if (v.getId() == R.id.iv_move_to) {
                listener.onMoveTo();
            } else if (v.getId() == R.id.ll_delete) {
                listener.onDelete();
            } else if (v.getId() == R.id.iv_note_memo) {
                listener.onNoteMemo();
            }

            // Reached for any id other than cancel, including an unmatched one, so every such tap
            // closes the popup.
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_operation;
    }

    public interface OperationListener {

        void onStarChanged(boolean starred);

        void onResetPen();

        void onSplit();

        void onMoveTo();

        void onDelete();

        void onNoteMemo();
    }
}
