/*
 * Holds a pen's drawing settings (type, alpha, color, color category, width and an interval) and
 * makes them copyable, comparable and transportable through Java serialization and Parcel.
 * Equality and hashCode cover every field except interval, and sorting compares by type alone.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.NonNull;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Pen implements Serializable, Parcelable, Comparable<Pen> {
    /**
     * Java serialization rejects stored pens whose version number differs from this one.
     */
    public static final long serialVersionUID = 3L;

    private int type;           //pen type
    private int alpha;          //透明度
    /**
     * Stored as long but taken as int by the five-argument constructor and returned cut to int by
     * getLineColor, so only the low 32 bits come back.
     */
    private long lineColor;         //线条颜色
    private int colorCategory;  //颜色类型
    private float lineWidth;    //线条宽度
    private long interval;


    public Pen() {
    }

    /**
     * Copies every field, interval included; a null pen throws.
     */
    public void copyPen(Pen pen) {
        alpha = pen.getAlpha();
        lineColor = pen.getLineColor();
        colorCategory = pen.getColorCategory();
        lineWidth = pen.getLineWidth();
        type = pen.getType();
        interval = pen.getInterval();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * interval is left out, so two pens differing only in interval are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Pen pen = (Pen) o;
        if (alpha != pen.alpha) return false;
        if (lineColor != pen.lineColor) return false;
        if (colorCategory != pen.colorCategory) return false;
        if (Float.compare(pen.lineWidth, lineWidth) != 0) return false;
        return type == pen.type;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getColorCategory() {
        return colorCategory;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Casts to int, so a stored 0xFFFF0000 comes back as -65536.
     */
    public int getLineColor() {
        return (int) lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal pens hash alike; both zero widths hash as 0.
        int result = alpha;
        result = 31 * result + colorCategory;
        result = 31 * result + (int) (lineColor ^ (lineColor >>> 32));
        result = 31 * result + (lineWidth != +0.0f ? Float.floatToIntBits(lineWidth) : 0);
        result = 31 * result + type;
        return result;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColorCategory(int colorCategory) {
        this.colorCategory = colorCategory;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLineColor(long lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Write order must match the Parcel constructor's read order: alpha, color, category, width,
     * type, interval.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.alpha);
        dest.writeLong(this.lineColor);
        dest.writeInt(this.colorCategory);
        dest.writeFloat(this.lineWidth);
        dest.writeInt(this.type);
        dest.writeLong(this.interval);
    }

    /**
     * interval is left at 0.
     */
    public Pen(int type, int alpha, int lineColor, int colorCategory, float lineWidth) {
        this.type = type;
        this.alpha = alpha;
        this.lineColor = lineColor;
        this.colorCategory = colorCategory;
        this.lineWidth = lineWidth;
    }

    /**
     * Sorts by type only, ascending; pens of the same type compare as 0 even when equals says they
     * differ.
     */
    @Override
    public int compareTo(@NonNull Pen pen) {
        return this.type - pen.type;
    }


    public static final Creator<Pen> CREATOR = new Creator<Pen>() {
        @Override
        public Pen createFromParcel(Parcel source) {
            return new Pen(source);
        }

        @Override
        public Pen[] newArray(int size) {
            return new Pen[size];
        }
    };


    protected Pen(Parcel in) {
        this.alpha = in.readInt();
        this.lineColor = in.readLong();
        this.colorCategory = in.readInt();
        this.lineWidth = in.readFloat();
        this.type = in.readInt();
        this.interval = in.readLong();
    }
}
