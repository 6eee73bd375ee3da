/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.model.base;

/**
 * How KwaiOpenAPI starts the Kuaishou app. The version and loading-page settings are kept but do
 * nothing here: this replacement checks no app version and shows no loading page.
 */
public class OpenSdkConfig {
    private final boolean goToMargetAppNotInstall;
    private final boolean goToMargetAppVersionNotSupport;
    private final boolean setNewTaskFlag;
    private final boolean setClearTaskFlag;
    private final boolean showDefaultLoading;

    private OpenSdkConfig(Builder builder) {
        goToMargetAppNotInstall = builder.goToMargetAppNotInstall;
        goToMargetAppVersionNotSupport = builder.goToMargetAppVersionNotSupport;
        setNewTaskFlag = builder.setNewTaskFlag;
        setClearTaskFlag = builder.setClearTaskFlag;
        showDefaultLoading = builder.showDefaultLoading;
    }

    /** Open the app market page of Kuaishou when no Kuaishou app is installed. */
    public boolean isGoToMargetAppNotInstall() {
        return goToMargetAppNotInstall;
    }

    /** Start Kuaishou in a new task. */
    public boolean isSetNewTaskFlag() {
        return setNewTaskFlag;
    }

    /** With a new task, clear it first. */
    public boolean isSetClearTaskFlag() {
        return setClearTaskFlag;
    }

    public static class Builder {
        private boolean goToMargetAppNotInstall;
        private boolean goToMargetAppVersionNotSupport;
        private boolean setNewTaskFlag;
        private boolean setClearTaskFlag;
        private boolean showDefaultLoading;

        public Builder setGoToMargetAppNotInstall(boolean value) {
            goToMargetAppNotInstall = value;
            return this;
        }

        public Builder setGoToMargetAppVersionNotSupport(boolean value) {
            goToMargetAppVersionNotSupport = value;
            return this;
        }

        public Builder setSetNewTaskFlag(boolean value) {
            setNewTaskFlag = value;
            return this;
        }

        public Builder setSetClearTaskFlag(boolean value) {
            setClearTaskFlag = value;
            return this;
        }

        public Builder setShowDefaultLoading(boolean value) {
            showDefaultLoading = value;
            return this;
        }

        public OpenSdkConfig build() {
            return new OpenSdkConfig(this);
        }
    }
}
