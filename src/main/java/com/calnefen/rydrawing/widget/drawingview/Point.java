/*
 * Represents one sampled drawing point as public mutable fields: coordinates, an integer pressure
 * p, a timestamp and an integer type taken from the TYPE_ constants. Geometry helpers measure
 * straight-line distance and speed between points, and the Parcelable form carries x and y only.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a single drawing point: position, pressure, time and type.
 */
public class Point implements Parcelable {


    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;


    /**
     * The x-coordinate of the current position.
     */
    public float x;
    /**
     * The y-coordinate of the current position.
     */
    public float y;
    /**
     * The pressure of the current position.
     */
    public int p;
    /**
     * The time of the current position.
     */
    public long time;


    public int type;


    /**
     * Every constructor without a pressure argument sets p to 60000; this no-argument one also
     * marks the position as (-1, -1).
     */
    public Point() {
        x = -1f;
        y = -1f;
        p = 60000;
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
        p = 60000;
    }

    public Point(float x, float y, long time) {
        this.x = x;
        this.y = y;
        p = 60000;
        this.time = time;
    }

    public Point(float x, float y, int pressure, long time) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.time = time;
    }


    /**
     * Override Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Override Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Writes x then y; the Parcel constructor must read them back in this same order.
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        public Point createFromParcel(Parcel in) {
            return new Point(in);
        }

        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    protected Point(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }


    public float distanceTo(Point point) {
        // Euclidean distance, e.g. from (0, 0) to (3, 4) gives 5.
        return (float) Math.sqrt(Math.pow(point.x - x, 2) +
                Math.pow(point.y - y, 2));
    }

    public float distanceTo(float x, float y) {
        return (float) Math.sqrt(Math.pow(x - this.x, 2) +
                Math.pow(y - this.y, 2));
    }


    /**
     * Mutates this point in place and returns it so calls can be chained; p, time and type are
     * left unchanged.
     */
    public Point set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }


    /**
     * Distance divided by the time gap, e.g. 5 px over a gap of 10 gives 0.5. The division is in
     * float, so equal times yield Infinity, or NaN when the points also coincide, and a later
     * argument point gives a negative speed.
     */
    public float velocityFrom(Point point) {
        return distanceTo(point) / (time - point.time);
    }


    @Override
    public String toString() {
        return "Point{" +
                "x=" + x +
                ", y=" + y +
                ", p=" + p +
                ", time=" + time +
                ", type=" + type +
                '}';
    }

}
