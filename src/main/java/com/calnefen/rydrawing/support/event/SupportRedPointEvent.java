package com.calnefen.rydrawing.support.event;

/**
 * Shows (mode 1) or hides (mode 2) the red dot on the support entry of the settings tab.
 */
public class SupportRedPointEvent {

    public int mode;
}
