/*
 * Holds one drawing operation's number, type, pen, point data as text, and status.
 */
package com.calnefen.rydrawing.model;

public class DrawingOperation {
    private int number;
    private int type;
    private Pen pen;
    private String pointsData;
    private int status;
}
