/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. One pointer event of a batch for Editor.pointerEvents.
 */
package com.myscript.iink;

public final class PointerEvent {

    public PointerEventType eventType;
    public float x;
    public float y;
    /** Time in ms. */
    public long t;
    /** Pressure. */
    public float f;
    public PointerType pointerType;
    public int pointerId;

    public PointerEvent(PointerEventType eventType, float x, float y, long t, float f,
                        PointerType pointerType, int pointerId) {
        this.eventType = eventType;
        this.x = x;
        this.y = y;
        this.t = t;
        this.f = f;
        this.pointerType = pointerType;
        this.pointerId = pointerId;
    }
}
