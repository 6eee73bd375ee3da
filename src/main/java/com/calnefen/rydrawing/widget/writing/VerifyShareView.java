/*
 * Builds a horizontal row of equal-width text items, one per entry in LABELS, and reports a tap as
 * that item's index. The constructor creates every item once. The listener can be set or replaced
 * afterwards, because each click reads the field at the moment it happens.
 */
package com.calnefen.rydrawing.widget.writing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

/**
 * The bar under the recognised text with what can be done with it, each reported by its index:
 * 0 copy, 1 WeChat, 2 PDF, 3 text file, 4 Messenger, 5 Evernote.
 */
public class VerifyShareView extends LinearLayout {

    /**
     * The array order is the index contract: moving an entry changes the number reported for it.
     */
    private static final int[] LABELS = {
            R.string.drawboard_recognition_share_copy,
            R.string.drawboard_recognition_share_wechat,
            R.string.drawboard_recognition_share_pdf,
            R.string.drawboard_recognition_share_txt,
            R.string.drawboard_recognition_share_messenger,
            R.string.drawboard_recognition_share_evernote,
    };

    private ShareViewListener listener;

    public VerifyShareView(Context context) {
        this(context, null);
    }

    public VerifyShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < LABELS.length; i++) {
            // A per-iteration final copy, so each click handler keeps its own index rather than
            // the loop counter.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(LABELS[i]);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onShareTypeSelected(index);
                }
            });
            // Zero width with weight 1 splits the row evenly among the items.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnShareViewListener(ShareViewListener listener) {
        this.listener = listener;
    }

    public interface ShareViewListener {
        void onShareTypeSelected(int index);
    }
}
