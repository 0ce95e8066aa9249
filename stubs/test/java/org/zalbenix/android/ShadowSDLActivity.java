/*
 * Engine stand-in: SDL's native side and the engine library, as Robolectric shadows. nativeRunMain
 * runs only the engine library, libzalbenix.so (any other cannot be loaded, and it returns -1), and
 * reads --data-dir, --vulkan-driver and --fps-limit; without a game archive in the data dir it
 * writes an initialization failure to <data-dir>/zalbenix.log and returns 1, otherwise it presents
 * frames at the frame-rate limit (60 when none) until asked to quit, then returns 0. Every call is
 * logged under the tag "Engine".
 */
package org.zalbenix.android;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    static final String TAG = "Engine";

    /** What reached the engine; read by tests. */
    static volatile List<String> arguments;
    static volatile int presentedFrames;
    static volatile boolean menuOpen;
    static volatile int buttons;
    static volatile int leftX, leftY, rightX, rightY;
    private static volatile boolean quit;
    /** Counts runs, so that a run left over from an earlier test ends when the next starts. */
    private static volatile int run;

    static void log(String call, Object... values) {
        Log.i(TAG, call + Arrays.deepToString(values));
    }

    @Implementation
    protected static int nativeRunMain(String library, String function, Object args) {
        log("nativeRunMain", library, function, args);
        List<String> list = List.of((String[]) args);
        // Each run is a fresh engine: no frames yet, the menu open, nothing held.
        int mine;
        synchronized (ShadowSDLActivity.class) {
            mine = ++run;
            arguments = list;
            quit = false;
            presentedFrames = 0;
            menuOpen = true;
            buttons = leftX = leftY = rightX = rightY = 0;
        }
        if (!"libzalbenix.so".equals(library)) {
            Log.e(TAG, "nativeRunMain(): Couldn't load library " + library);
            return -1;
        }
        String dataDir = value(list, "--data-dir");
        String limit = value(list, "--fps-limit");
        int fps = limit != null ? Integer.parseInt(limit) : 60;
        File folder = new File(dataDir == null ? "" : dataDir);
        if (!new File(folder, "prince.bf").isFile() && !new File(folder, "pop3.bf").isFile()) {
            if (folder.isDirectory()) {
                try (var log = new FileWriter(new File(folder, "zalbenix.log"), true)) {
                    log.write("[info] Starting\n[error] Engine initialization failed: no game archive in "
                            + folder + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Cannot write the log", e);
                }
            }
            return 1;
        }
        while (!quit && run == mine) {
            try {
                Thread.sleep(1000L / fps);
            } catch (InterruptedException e) {
                break;
            }
            synchronized (ShadowSDLActivity.class) {
                if (run == mine)
                    presentedFrames++;
            }
        }
        return 0;
    }

    static String value(List<String> arguments, String name) {
        int index = arguments.indexOf(name);
        return index >= 0 && index + 1 < arguments.size() ? arguments.get(index + 1) : null;
    }

    @Implementation
    protected static void nativeSendQuit() {
        log("nativeSendQuit");
        quit = true;
    }

    @Implementation
    protected static void onNativeResize() {
        log("onNativeResize");
    }

    @Implementation
    protected static void nativeSetScreenResolution(int surfaceWidth, int surfaceHeight,
            int deviceWidth, int deviceHeight, float density, float rate) {
        log("nativeSetScreenResolution", surfaceWidth, surfaceHeight, deviceWidth, deviceHeight,
                density, rate);
    }
}
