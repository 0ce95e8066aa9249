/*
 * Engine stand-in: the touch-control hooks (see ShadowSDLActivity). The status is ready, with the
 * menu open at start; a press of START toggles the menu.
 */
package org.zalbenix.android;

import static org.zalbenix.android.ShadowSDLActivity.log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(TouchControls.class)
public class ShadowTouchControls extends ShadowView {
    @Implementation
    protected static void nativeSetController(String name, int vendorId, int productId) {
        log("nativeSetController", name, vendorId, productId);
    }

    @Implementation
    protected static void nativeSetEnabled(boolean enabled) {
        log("nativeSetEnabled", enabled);
    }

    @Implementation
    protected static void nativeSwipe(float dx, float dy) {
        log("nativeSwipe", dx, dy);
    }

    @Implementation
    protected static void nativeTap(float x, float y, int kind) {
        log("nativeTap", x, y, kind);
    }

    @Implementation
    protected static int nativeStatus() {
        return TouchInput.STATUS_READY | (ShadowSDLActivity.menuOpen ? TouchInput.STATUS_MENU : 0);
    }

    @Implementation
    protected static void nativeSetState(int buttons, int leftX, int leftY, int rightX, int rightY) {
        log("nativeSetState", buttons, leftX, leftY, rightX, rightY);
        int start = 1 << TouchInput.START;
        if ((buttons & start) != 0 && (ShadowSDLActivity.buttons & start) == 0)
            ShadowSDLActivity.menuOpen = !ShadowSDLActivity.menuOpen;
        ShadowSDLActivity.buttons = buttons;
        ShadowSDLActivity.leftX = leftX;
        ShadowSDLActivity.leftY = leftY;
        ShadowSDLActivity.rightX = rightX;
        ShadowSDLActivity.rightY = rightY;
    }
}
