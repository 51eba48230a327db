/*
 * Stand-in for the JxBrowser renderer (com.teamdev.jxbrowser, a commercial Chromium renderer that no
 * registry serves), with only the members the player calls. Pages are shown in a JavaFX WebView.
 */
package com.teamdev.jxbrowser.engine;

import java.util.EnumSet;
import java.util.Set;

/**
 * Options of an {@link Engine}, made by {@link #newBuilder(RenderingMode)}.
 */
public final class EngineOptions {

    private final RenderingMode renderingMode;
    private final String licenseKey;
    private final Set<ProprietaryFeature> proprietaryFeatures;
    private final boolean autoplayEnabled;
    private final boolean webSecurityDisabled;
    private final boolean fileAccessFromFilesAllowed;

    private EngineOptions(Builder builder) {
        renderingMode = builder.renderingMode;
        licenseKey = builder.licenseKey;
        proprietaryFeatures = EnumSet.copyOf(builder.proprietaryFeatures);
        autoplayEnabled = builder.autoplayEnabled;
        webSecurityDisabled = builder.webSecurityDisabled;
        fileAccessFromFilesAllowed = builder.fileAccessFromFilesAllowed;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    public RenderingMode renderingMode() {
        return renderingMode;
    }

    /**
     * @return the licence key, null if none was given
     */
    public String licenseKey() {
        return licenseKey;
    }

    public Set<ProprietaryFeature> proprietaryFeatures() {
        return proprietaryFeatures;
    }

    public boolean isAutoplayEnabled() {
        return autoplayEnabled;
    }

    public boolean isWebSecurityDisabled() {
        return webSecurityDisabled;
    }

    public boolean isFileAccessFromFilesAllowed() {
        return fileAccessFromFilesAllowed;
    }

    /**
     * Builder of {@link EngineOptions}.
     */
    public static final class Builder {

        private final RenderingMode renderingMode;
        private String licenseKey;
        private final Set<ProprietaryFeature> proprietaryFeatures = EnumSet.noneOf(ProprietaryFeature.class);
        private boolean autoplayEnabled;
        private boolean webSecurityDisabled;
        private boolean fileAccessFromFilesAllowed;

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature) {
            proprietaryFeatures.add(feature);
            return this;
        }

        public Builder enableAutoplay() {
            autoplayEnabled = true;
            return this;
        }

        public Builder disableWebSecurity() {
            webSecurityDisabled = true;
            return this;
        }

        public Builder allowFileAccessFromFiles() {
            fileAccessFromFilesAllowed = true;
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
