/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLSurface): the SurfaceView the engine draws on,
 * holding only what RenderSurface uses.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    protected Display mDisplay;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mDisplay = context.getSystemService(WindowManager.class).getDefaultDisplay();
    }

    /**
     * Empty here, whereas SDL's callbacks pass surface creation, resizes and loss to native code.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
