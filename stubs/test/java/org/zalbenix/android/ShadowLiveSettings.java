/* Engine stand-in: the running game's live-settings hooks, logged (see ShadowSDLActivity). */
package org.zalbenix.android;

import static org.zalbenix.android.ShadowSDLActivity.log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LiveSettings.class)
public class ShadowLiveSettings {
    @Implementation
    protected static void nativeSetVideo(String[] keys, String[] values) {
        log("nativeSetVideo", keys, values);
    }

    @Implementation
    protected static void nativeApplyDisplay() {
        log("nativeApplyDisplay");
    }

    @Implementation
    protected static void nativeSetFrameRateLimit(int limit) {
        log("nativeSetFrameRateLimit", limit);
    }
}
