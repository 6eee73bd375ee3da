package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * A pen of the pen list. Its "faction" (0 unselected .. 1 selected) is animated along with the
 * pen's slide: an unselected pen is drawn dimmed, a selected one at full opacity.
 */
public class PenImageView extends AppCompatImageView {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private float faction;

    public PenImageView(Context context) {
        this(context, null);
    }

    public PenImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getFaction() {
        return faction;
    }

    public void setFaction(float faction) {
        this.faction = faction;
        setImageAlpha((int) (255 * (UNSELECTED_ALPHA + (1 - UNSELECTED_ALPHA) * faction)));
    }
}
