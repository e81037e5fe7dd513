// Stand-in for the Flurry analytics SDK: only what SettingActivity calls. It records and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
