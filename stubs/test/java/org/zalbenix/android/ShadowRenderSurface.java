/* Engine stand-in: the render surface's size hook, logged (see ShadowSDLActivity). */
package org.zalbenix.android;

import static org.zalbenix.android.ShadowSDLActivity.log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(RenderSurface.class)
public class ShadowRenderSurface extends ShadowSurfaceView {
    @Implementation
    protected static void nativeSetSurfaceSize(int width, int height) {
        log("nativeSetSurfaceSize", width, height);
    }
}
