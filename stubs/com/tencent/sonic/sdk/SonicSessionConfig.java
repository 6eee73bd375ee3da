/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), which no registry serves: not
 * the real SDK. Only the members the app calls. See SonicEngine. A session's settings.
 */
package com.tencent.sonic.sdk;

public class SonicSessionConfig {

    /**
     * Whether the session may serve the page from its own local copy. This replacement keeps no
     * copy, so the page always comes from the WebView's own request.
     */
    final boolean SUPPORT_LOCAL_SERVER;

    private SonicSessionConfig(Builder builder) {
        SUPPORT_LOCAL_SERVER = builder.supportLocalServer;
    }

    public static class Builder {

        private boolean supportLocalServer;

        public Builder setSupportLocalServer(boolean enable) {
            supportLocalServer = enable;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(this);
        }
    }
}
