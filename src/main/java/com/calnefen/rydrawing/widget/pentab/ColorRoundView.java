/*
 * Draws a color wheel bitmap that the user spins to pick one of 20 colors, each occupying an
 * 18-degree slot. Horizontal drags rotate it through a shared Matrix and an accumulated angle. On
 * release, handler messages keep it coasting and then step it 3 degrees every 10 ms until a slot
 * lines up, and a tap on the outer ring steps the tapped slot to the top. The listener hears
 * onTouchStart, onColorChanging whenever the nearest slot changes, and onColorSelected plus
 * onTouchEnd when motion stops. The view must be measured before it draws, and a listener must be
 * set before the first touch.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.utils.LogUtils;

public class ColorRoundView extends View {
    private static final String TAG = "ColorRoundView";
    /**
     * Converts the smoothed finger velocity in pixels into degrees per rotation, e.g. a velocity
     * of 24 rotates 6 degrees.
     */
    private final float ANGLE_DIVISOR = 4.0F;
    private final int MSG_SETTLE = 0;
    private final int MSG_STEP_FORWARD = 1;
    private final int MSG_STEP_BACKWARD = 2;
    /**
     * Rotation per tick of the stepping animation, which advances every 10 ms.
     */
    private final float STEP_DEGREES = 3F;
    /**
     * Set by setInitialIndex while the view is hidden and consumed by the next onDraw.
     */
    boolean pendingRestore;
    private Bitmap bitmap;
    private Paint paint;
    private PaintFlagsDrawFilter drawFilter;
    private Matrix matrix;
    private int viewSize;
    private float centerX;
    private float centerY;
    private float scale;
    private float touchX;
    private float touchY;
    private float velocity;
    /**
     * Total rotation in degrees applied to the matrix so far; it is never wrapped, so it can pass
     * 360 or -360.
     */
    private float angle;
    /**
     * Non-negative degrees still to turn in the current stepping animation; the direction comes
     * from which step message is queued.
     */
    private float remainingAngle;
    /**
     * Signed slot index as last tracked by rotateBy, or the index given to setInitialIndex.
     */
    private int selectedIndex;
    private boolean dragging;
    /**
     * True while a step animation runs; touches that start during it are ignored.
     */
    private boolean animating;
    /**
     * -1 marks a gesture whose ACTION_DOWN arrived during an animation, so its up and cancel
     * events are skipped.
     */
    private int activePointerId;
    private ColorSelectedListener ColorSelectedListener;
    private boolean needsSetup = true;

    public ColorRoundView(Context context) {
        this(context, null);
    }


    public ColorRoundView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorRoundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initBitmap() {
        InputStream in = getResources().openRawResource(R.raw.color_cicle);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        matrix = new Matrix();
        // Scales the bitmap so its width fills the measured width. Both center coordinates come
        // from the width, so the wheel is laid out as if the view were square, e.g. a 600 px
        // bitmap in a 300 px view is scaled by 0.5.
        int w = bitmap.getWidth();
        viewSize = getMeasuredWidth();
        centerX = viewSize / 2;
        centerY = viewSize / 2;
        scale = viewSize / (float) w;
        matrix.postScale(scale, scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Setup runs only on the first measure; later size changes keep the original scale and
        // center.
        if (needsSetup) {
            needsSetup = false;
            initBitmap();
        }
    }

    /**
     * Takes effect only while the view is not shown; the rotation itself is applied on the next
     * draw.
     */
    public void setInitialIndex(int index) {
        if (!isShown()) {
            pendingRestore = true;
            selectedIndex = index;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Forces a draw so the pending rotation from setInitialIndex becomes visible.
        if (pendingRestore) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (pendingRestore) {
            pendingRestore = false;
            // Rebuilds the matrix from scratch so earlier rotations are discarded, e.g. index 3
            // sets the wheel to -54 degrees.
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postRotate(-selectedIndex * 18, viewSize / 2, viewSize / 2);
            angle = -selectedIndex * 18;
            remainingAngle = 0;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.log(TAG, "event" + event);
        // getAction is compared unmasked, so secondary-pointer down and up events fall through to
        // default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (animating) {
                    activePointerId = -1;
                    break;
                }

                ColorSelectedListener.onTouchStart();
                activePointerId = event.getPointerId(event.getActionIndex());
                // Cancels coasting left over from a previous fling, so the new touch stops the
                // wheel.
                handler.removeMessages(MSG_SETTLE);
                velocity = 0;
                touchX = event.getX();
                touchY = event.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                // Compares the pointer id at the action index with the one captured on
                // ACTION_DOWN.
                int pointerIndex = event.getPointerId(event.getActionIndex());
                if (pointerIndex != activePointerId) {
                    break;
                }
                float x = event.getX();
                float dx = x - touchX;
                // Moves under 8 px return without updating touchX, so slow drags accumulate until
                // they cross the threshold; only horizontal motion rotates the wheel.
                if (Math.abs(dx) < 8f) {
                    break;
                }
                dragging = true;
                // Exponential smoothing that weights the new delta at 60% and the previous
                // velocity at 40%: dx 40 from rest gives a velocity of 24.
                velocity = dx * 0.6f + 0.4f * velocity;

                rotateBy(velocity / ANGLE_DIVISOR);
                touchX = x;
                break;
            case MotionEvent.ACTION_UP:
                if (activePointerId == -1) {
                    break;
                }
                // dragging stays true here and is cleared only once coasting settles.
                if (dragging) {
                    handler.sendEmptyMessage(MSG_SETTLE);
                } else {
                    // A tap on the outer ring rotates the tapped color to the top
                    float clickScope = centerY * .75f;
                    x = touchX - centerX;
                    // y is flipped so upward is positive, making atan2(x, y) the angle measured
                    // from the top, positive to the right.
                    float y = -(touchY - centerY);
                    double r = Math.sqrt(x * x + y * y);
                    // This local variable shadows the rotation field.
                    double angle;
                    if (r > clickScope) {
                        double e = Math.atan2(x, y);
                        angle = e / Math.PI * 180;
                        // Counts 18-degree slots away from the top, e.g. 40 degrees gives (31 / 18
                        // + 1), truncated to 2, so the wheel turns 36 degrees; taps within 9
                        // degrees of the top give 0.
                        int i = (int) ((Math.abs(angle) - 9) / 18 + 1);
                        if (i == 0) {
                            ColorSelectedListener.onTouchEnd();
                            break;
                        }
                        // Taps right of the top rotate the wheel backward and taps left of it
                        // rotate it forward, 18 degrees per slot.
                        if (angle > STEP_DEGREES * 3) {
                            remainingAngle = STEP_DEGREES * 6 * i;
                            animating = true;
                            handler.sendEmptyMessage(MSG_STEP_BACKWARD);
                        } else if (angle < -(STEP_DEGREES * 3)) {
                            remainingAngle = STEP_DEGREES * 6 * i;
                            animating = true;
                            handler.sendEmptyMessage(MSG_STEP_FORWARD);
                        }
                    } else {
                        // Taps within three quarters of the center distance select nothing.
                        ColorSelectedListener.onTouchEnd();
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (activePointerId == -1) {
                    break;
                }
                if (dragging) {
                    handler.sendEmptyMessage(MSG_SETTLE);
                } else {
                    ColorSelectedListener.onTouchEnd();
                }
                break;
            default:
                break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Created without an explicit Looper, so messages run on the thread that built the view;
     * chained delayed messages form the animation loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETTLE:
                    // Coasting caps velocity at 50 in either direction and decays it by 1 every 10
                    // ms, each tick rotating velocity / 4 degrees, e.g. 30 becomes 29 and turns
                    // 7.25 degrees.
                    if (velocity > 10) {
                        if (velocity >= 50) {
                            velocity = 50;
                        }
                        velocity -= 1;
                        rotateBy(velocity / ANGLE_DIVISOR);
                        handler.sendEmptyMessageDelayed(MSG_SETTLE, 10);
                    } else if (velocity < -10) {
                        if (velocity <= -50) {
                            velocity = -50;
                        }
                        velocity += 1;
                        rotateBy(velocity / ANGLE_DIVISOR);
                        handler.sendEmptyMessageDelayed(MSG_SETTLE, 10);
                    } else {
                        dragging = false;
                        // Snap to the nearest 18 degree color slot
                        float f = angle - (int) angle / 18 * 18;
                        // The wheel is already aligned, so the color is reported without
                        // animating.
                        if (f == 0) {
                            remainingAngle = 0;
                            if (ColorSelectedListener != null) {
                                // Maps the angle to a color index: 54 degrees gives slot 3 and
                                // reports 17, while -54 gives -3 and reports 3.
                                int i = (int) (angle / 18) % 20;
                                if (i > 0) {
                                    i = 20 - i;
                                } else {
                                    i *= -1;
                                }
                                ColorSelectedListener.onColorSelected(i);
                                ColorSelectedListener.onTouchEnd();
                            }
                        } else if (f < -9) {
                            remainingAngle = f + 18;
                            animating = true;
                            handler.sendEmptyMessageDelayed(MSG_STEP_BACKWARD, 10);
                        } else if (f < 0) {
                            remainingAngle = -f;
                            animating = true;
                            handler.sendEmptyMessageDelayed(MSG_STEP_FORWARD, 10);
                        } else if (f < 9) {
                            remainingAngle = f;
                            animating = true;
                            handler.sendEmptyMessageDelayed(MSG_STEP_BACKWARD, 10);
                        } else {
                            remainingAngle = 18 - f;
                            animating = true;
                            handler.sendEmptyMessageDelayed(MSG_STEP_FORWARD, 10);
                        }
                    }
                    break;
                case MSG_STEP_FORWARD:
                    // Moves 3 degrees per tick, then finishes with the leftover fraction so the
                    // total turned equals remainingAngle.
                    if (remainingAngle > STEP_DEGREES) {
                        remainingAngle = remainingAngle - STEP_DEGREES;
                        rotateBy(STEP_DEGREES);
                        handler.sendEmptyMessageDelayed(MSG_STEP_FORWARD, 10);
                    } else {
                        rotateBy(remainingAngle);
                        remainingAngle = 0;
                        animating = false;
                        if (ColorSelectedListener != null) {
                            // Rounding absorbs float drift from the accumulated steps, where
                            // truncating a quotient of 2.9999 would give slot 2.
                            int i = Math.round(angle / 18) % 20;
                            if (i > 0) {
                                i = 20 - i;
                            } else {
                                i *= -1;
                            }
                            ColorSelectedListener.onColorSelected(i);
                            ColorSelectedListener.onTouchEnd();
                        }
                    }
                    break;
                case MSG_STEP_BACKWARD:
                    // Mirror of the forward step, rotating by negative amounts.
                    if (remainingAngle > STEP_DEGREES) {
                        remainingAngle = remainingAngle - STEP_DEGREES;
                        rotateBy(-STEP_DEGREES);
                        handler.sendEmptyMessageDelayed(MSG_STEP_BACKWARD, 10);
                    } else {
                        rotateBy(-remainingAngle);
                        remainingAngle = 0;
                        animating = false;
                        if (ColorSelectedListener != null) {
                            int i = Math.round(angle / 18) % 20;
                            if (i > 0) {
                                i = 20 - i;
                            } else {
                                i *= -1;
                            }
                            ColorSelectedListener.onColorSelected(i);
                            ColorSelectedListener.onTouchEnd();
                        }
                    }
                    break;

            }
        }
    };

    private void rotateBy(float angleAmount) {
        // Pivots on the center derived from the measured width, the same pivot onDraw uses.
        matrix.postRotate(angleAmount, viewSize / 2, viewSize / 2);
        angle += angleAmount;
        invalidate();
        if (ColorSelectedListener != null) {
            // Rounds the angle to the nearest slot: a remainder beyond 9 degrees moves it one slot
            // further from zero, and the result is then wrapped into -19..19.
            int i = (int) (angle / 18);
            float f = angle % 18;
            if (angle > 0) {
                if (f > 9) {
                    i = i + 1;
                }
                i = i % 20;
                if (i != selectedIndex) {
                    selectedIndex = i;
                    // Positive angles report (20 - slot) % 20, while zero or negative ones report
                    // the negated slot, matching the onColorSelected mapping: 50 degrees reports
                    // 17 and -50 reports 3.
                    ColorSelectedListener.onColorChanging((20 - selectedIndex) % 20);
                }
            } else {
                if (f < -9) {
                    i = i - 1;
                }
                i = i % 20;
                if (i != selectedIndex) {
                    selectedIndex = i;
                    ColorSelectedListener.onColorChanging(-selectedIndex);
                }
            }
        }
    }

    public void setColorSelectedListener(ColorSelectedListener ColorSelectedListener) {
        this.ColorSelectedListener = ColorSelectedListener;
    }

}
