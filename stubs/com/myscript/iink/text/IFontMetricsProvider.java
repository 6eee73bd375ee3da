/*
 * Stand-in of MyScript iink (com.myscript.iink.text), which no registry serves: not the real SDK.
 * Only the members the app calls. What the engine asks for text metrics; Editor.setFontMetricsProvider
 * takes one. No Engine is ever made (see com.myscript.iink.Engine), so nothing asks.
 */
package com.myscript.iink.text;

public interface IFontMetricsProvider {
}
