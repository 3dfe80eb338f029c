// Stand-in for Play services Cast's LaunchOptions (served nowhere): receiver launch flags.
package com.google.android.gms.cast;

/**
 * No getters, unlike Play services' LaunchOptions.
 */
public class LaunchOptions {
    private boolean relaunchIfRunning;

    public static class Builder {
        private final LaunchOptions options = new LaunchOptions();

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            options.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return options;
        }
    }
}
