/*
 * Full-screen dialog that shows a recognition notice with a highlighted keyword, a background
 * image chosen by UI language, a jump button and a close icon. The jump button forwards to the
 * DialogInterface.OnClickListener given to the constructor with which set to 0. The close icon
 * only dismisses the dialog.
 */
package com.calnefen.recokit;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.utils.KeywordHighlighter;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.UiUtils;

public class LinkBoardDialog extends Dialog implements View.OnClickListener {

    private View rootView;
    private Button jumpButton;
    private TextView titleView;
    private TextView detailView;
    private ImageView closeButton;
    private RelativeLayout backgroundLayout;
    private DialogInterface.OnClickListener clickListener;

    /**
     * Calls initViews after the chained constructor has run, so the listener is stored before the
     * views are set up again.
     */
    public LinkBoardDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        this(context, R.style.UpdateDialog);

        this.clickListener = listener;
        initViews();
    }
    public LinkBoardDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initViews();
    }

    /**
     * The window size is set to MATCH_PARENT in both directions before the content is inflated.
     * setContentView is called last, after all child views are configured.
     */
    private void initViews() {
        /*
         *  设置全屏显示
         */
        WindowManager.LayoutParams layoutParams = getWindow()
                .getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        rootView = getLayoutInflater().inflate(R.layout.note_link_board_dialog, null);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.link_board_dialog);
        titleView = (TextView) rootView.findViewById(R.id.link_board_dialog_title);
        detailView = (TextView) rootView.findViewById(R.id.link_board_dialog_detail);
        String str = getContext().getString(R.string.drawboard_recognition_close_window_detail);
        String keyword = getContext().getString(R.string.drawboard_recognition_close_window_keyword);
        // KeywordHighlighter colours the keyword string inside the detail string with
        // guide_highlight_text, and the resulting spannable becomes the detail text.
        KeywordHighlighter highlighter = new KeywordHighlighter(getContext(), str, keyword, R.color.guide_highlight_text).highlight();
        detailView.setText(highlighter.getSpannable());

        jumpButton = (Button) rootView.findViewById(R.id.link_board_btn_jump);
        // When RegionUtils.isLanguageSupported() is true, the button text size is replaced with
        // the european_text_size dimension in raw pixels.
        if (RegionUtils.isLanguageSupported()) {
            jumpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(getContext(), R.dimen.european_text_size));
        }
        jumpButton.setOnClickListener(this);

        closeButton = (ImageView) rootView.findViewById(R.id.link_board_close);
        closeButton.setOnClickListener(this);

        updateBackground();
        setContentView(rootView);
    }


    /**
     * Public so callers can switch the image after the UI language changes. Only "zh" selects the
     * Chinese image, and every other value, including null, selects the English one.
     */
    public void updateBackground() {
        if ("zh".equals(RegionUtils.getLanguage())) {
            backgroundLayout.setBackgroundResource(R.drawable.handwritten_recognition_popup_ch);
        } else {
            backgroundLayout.setBackgroundResource(R.drawable.handwritten_recognition_popup_en);
        }
    }

    public void showDialog() {
        // Touching outside does not close the dialog, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View v) {
        // The dialog stays open after the jump callback, so the listener must dismiss it if
        // needed. Nothing happens when no listener was given.
        if (v.getId() == R.id.link_board_btn_jump) {
            if (clickListener != null) {
                clickListener.onClick(this, 0);
            }
        } else if (v.getId() == R.id.link_board_close) {
            dismiss();
        }
    }

}
