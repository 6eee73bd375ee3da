/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.data;

/** Pen data of a board page. */
public class PointData {

    /** One pen point: board coordinates, pressure (0 = pen up) and time in ms. */
    public static class Point {
        public int x;
        public int y;
        public int pressure;
        public long time;

        public Point() {
        }
    }
}
