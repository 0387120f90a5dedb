/*
 * Stand-in for com.google.mlkit.common.model.DownloadConditions (ML Kit is not available in this
 * build). Nothing is fetched by the stand-in translator, so the conditions change nothing.
 */
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public Builder requireWifi() {
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
