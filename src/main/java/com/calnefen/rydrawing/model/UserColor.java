package com.calnefen.rydrawing.model;

/**
 * One of the user's recent colours (ARGB) with the time it was last used, as UserColors keeps
 * them.
 */
public class UserColor {

    private final int color;
    private long time;

    public UserColor(int color, long time) {
        this.color = color;
        this.time = time;
    }

    public int getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
