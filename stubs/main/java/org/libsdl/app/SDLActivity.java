/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry here serves.
 * It holds only what GameActivity uses: the libraries are loaded, the surface is laid out at
 * index 0 of mLayout, main() runs on a thread of its own once the activity runs and the activity
 * finishes when it returns; back and destroy ask the engine to quit. The natives stay native.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static boolean mBrokenLibraries = true;
    protected RelativeLayout mLayout;
    protected SDLSurface mSurface;
    private Thread mSDLThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (String library : getLibraries())
                System.loadLibrary(library);
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Cannot load the libraries", e);
            mBrokenLibraries = true;
            finish();
            return;
        }
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBrokenLibraries || mSDLThread != null)
            return;
        mSDLThread = new Thread(() -> {
            main();
            runOnUiThread(this::finish);
        }, "SDLThread");
        mSDLThread.start();
    }

    @Override
    public void onBackPressed() {
        nativeSendQuit();
    }

    @Override
    protected void onDestroy() {
        if (mSDLThread != null) {
            nativeSendQuit();
            try {
                mSDLThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    /** Runs the native main function; returns when the engine quits. */
    protected void main() {
        nativeRunMain(getMainSharedObject(), getMainFunction(), getArguments());
    }

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void nativeSendQuit();

    public static native void onNativeResize();

    public static native void nativeSetScreenResolution(int surfaceWidth, int surfaceHeight,
            int deviceWidth, int deviceHeight, float density, float rate);
}
