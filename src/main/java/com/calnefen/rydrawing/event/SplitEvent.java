package com.calnefen.rydrawing.event;

/**
 * Result of splitting a note: resultCode 10000 when done, -10000 when not.
 */
public class SplitEvent {

    public int resultCode;
}
