/* Engine stand-in: GameActivity's native frame count (see ShadowSDLActivity). */
package org.zalbenix.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowSDLActivity {
    @Implementation
    protected static int nativePresentedFrames() {
        log("nativePresentedFrames");
        return presentedFrames;
    }
}
