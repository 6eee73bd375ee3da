/*
 * Shows paper styles as a horizontal RecyclerView strip that slides vertically in and out by
 * animating its translationY over the paper list height dimension. typeOrder maps each adapter
 * position to a paper type number. Selections reported to PaperTabListener and values returned by
 * getSelectedType are therefore type numbers, while indexOfType turns a type back into a position
 * for the adapter. The show and hide methods differ only in which callbacks run when the slide
 * starts or ends.
 */
package com.calnefen.rydrawing.widget;

import androidx.annotation.Nullable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.adapter.PaperRvAdapter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaperTabView extends RecyclerView {

    private PaperRvAdapter typeAdapter;
    private List<Integer> types;
    private PaperTabListener paperTabListener;
    /**
     * Adapter position to type number: position 0 is type 5 and position 3 is type 0.
     */
    private int[] typeOrder = new int[]{5, 8, 9, 0, 1, 2, 3, 4, 6, 7};

    public PaperTabView(Context context) {
        this(context, null);
    }

    public PaperTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaperTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAdapter(context);
    }

    /**
     * Animates translationY from its current value to the list height over 300 ms, moving the
     * strip downward out of view.
     */
    private void slideOut(Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "TranslationY",
                UiUtils.getDimension(getContext(), R.dimen.note_paper_list_height));
        objectAnimator.setDuration(300);
        if (listener != null) {
            objectAnimator.addListener(listener);
        }
        objectAnimator.start();
    }

    /**
     * Reverse of typeAt: -1 and any type missing from typeOrder both map to position 0. For
     * example, type 0 stops the scan at index 3, while type 42 ends the loop with i equal to the
     * length, which then resets to 0.
     */
    private int indexOfType(int type) {
        if (type == -1) {
            return 0;
        }
        int length = typeOrder.length;
        int i;
        for (i = 0; i < length; i++) {
            if (typeOrder[i] == type) {
                break;
            }
        }
        if (i >= length) {
            i = 0;
        }
        return i;
    }

    private void setupAdapter(Context context) {
        LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(lm);

        // Drawables shown by the adapter, one per position.
        types = new ArrayList<>(Arrays.asList(
                R.drawable.item_paper_drawing_0,
                R.drawable.item_paper_drawing_8,
                R.drawable.item_paper_drawing_9,
                R.drawable.item_paper_drawing_1,
                R.drawable.item_paper_drawing_2,
                R.drawable.item_paper_drawing_3,
                R.drawable.item_paper_drawing_4,
                R.drawable.item_paper_drawing_5,
                R.drawable.item_paper_drawing_6,
                R.drawable.item_paper_drawing_7,
                R.drawable.item_paper_more));
        typeAdapter = new PaperRvAdapter(context, types);
        // Translates the clicked position into a type before telling the listener.
        typeAdapter.setOnItemClickListener(new PaperRvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (paperTabListener != null) {
                    paperTabListener.onTypeSelected(typeAt(position));
                }
            }
        });
        setAdapter(typeAdapter);
    }

    private int typeAt(int position) {
        return typeOrder[position];
    }

    /**
     * Starts from the hidden offset and brings translationY back to 0 over 300 ms after a 100 ms
     * delay.
     */
    private void slideIn(Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "TranslationY",
                UiUtils.getDimension(getContext(), R.dimen.note_paper_list_height), 0);
        objectAnimator.setDuration(300);
        objectAnimator.setStartDelay(100);
        if (listener != null) {
            objectAnimator.addListener(listener);
        }
        objectAnimator.start();
    }

    /**
     * Plain show and hide run no listener callbacks and leave visibility unchanged.
     */
    public void show() {
        slideIn(null);
    }

    public void hide() {
        slideOut(null);
    }

    private void setSelectedType(int type) {
        typeAdapter.setSelectedPosition(indexOfType(type));
    }

    public int getSelectedType() {
        return typeAt(typeAdapter.getSelectedPosition());
    }

    public void showWithType(int type) {
        // onAnimationStart fires once the 100 ms delay has passed, so the adapter scroll, the
        // visibility change and onShown all happen as the slide begins.
        slideIn(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                typeAdapter.animateToPosition(indexOfType(type));
                setVisibility(VISIBLE);
                if (paperTabListener != null) {
                    paperTabListener.onShown();
                }
            }
        });
    }

    public void hideWithListener() {
        slideOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (paperTabListener != null) {
                    paperTabListener.onHidden();
                }
            }
        });
    }

    /**
     * The caller's callback runs before onHidden, and both run only after the 300 ms slide
     * finishes.
     */
    public void hideWithCallback(final Runnable callback) {
        slideOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (callback != null) {
                    callback.run();
                }
                if (paperTabListener != null) {
                    paperTabListener.onHidden();
                }
            }
        });
    }

    public void setPaperTabListener(PaperTabListener paperTabListener) {
        this.paperTabListener = paperTabListener;
    }

    /**
     * onTypeSelected receives a type number from typeOrder, not an adapter position.
     */
    public interface PaperTabListener {
        void onTypeSelected(int type);

        void onShown();

        void onHidden();
    }
}
