/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), which no registry serves: not
 * the real SDK. Only the members the app calls. See SonicEngine. The engine's settings: the app sets
 * none, and this replacement has none (they are all about the cache).
 */
package com.tencent.sonic.sdk;

public class SonicConfig {

    private SonicConfig() {
    }

    public static class Builder {

        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
