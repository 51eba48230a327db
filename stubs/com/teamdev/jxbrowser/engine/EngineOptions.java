// Stand-in for the JxBrowser renderer, which needs a licence this build does not have: Engine.newInstance refuses.
package com.teamdev.jxbrowser.engine;

public final class EngineOptions {

    private EngineOptions() {
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder licenseKey(String licenseKey) {
            return this;
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature) {
            return this;
        }

        public Builder enableAutoplay() {
            return this;
        }

        public Builder disableWebSecurity() {
            return this;
        }

        public Builder allowFileAccessFromFiles() {
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions();
        }
    }
}
