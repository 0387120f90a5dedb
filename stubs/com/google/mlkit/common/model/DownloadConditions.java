/*
 * Stand-in for com.google.mlkit.common.model.DownloadConditions (ML Kit is not available in this
 * build). Nothing is fetched by the stand-in translator, so the conditions are only recorded.
 */
package com.google.mlkit.common.model;

public class DownloadConditions {
    private final boolean wifiRequired;

    private DownloadConditions(boolean wifiRequired) {
        this.wifiRequired = wifiRequired;
    }

    public boolean isWifiRequired() {
        return wifiRequired;
    }

    public static class Builder {
        private boolean wifi;

        public Builder requireWifi() {
            wifi = true;
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions(wifi);
        }
    }
}
