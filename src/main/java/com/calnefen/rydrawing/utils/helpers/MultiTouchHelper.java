package com.calnefen.rydrawing.utils.helpers;

import android.view.MotionEvent;

/**
 * Two-finger rotation: fed every touch event of a view, it reports by how many degrees the line
 * through the first two pointers turned since the last event (clockwise positive, as
 * Matrix.preRotate takes it) with the x of the two pointers' midpoint.
 */
public class MultiTouchHelper {

    private final RotationListener listener;

    private boolean rotating;

    private float lastAngle;

    public MultiTouchHelper(RotationListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    rotating = true;
                    lastAngle = angleOf(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    float angle = angleOf(event);
                    float delta = angle - lastAngle;
                    // Crossing the -180/180 seam is a small turn, not a whole one.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    lastAngle = angle;
                    if (delta != 0 && listener != null) {
                        listener.onRotate(delta, (event.getX(0) + event.getX(1)) / 2);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() <= 2) {
                    rotating = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
            default:
                break;
        }
        return rotating;
    }

    private static float angleOf(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public interface RotationListener {
        void onRotate(float angle, float focusX);
    }
}
