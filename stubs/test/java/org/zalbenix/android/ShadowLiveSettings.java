/*
 * Engine stand-in: the running game's live-settings hooks, logged (see ShadowSDLActivity).
 * nativeSetVideo also keeps the game's own settings file current: it sets each key in the [video]
 * section of settings.ini in the running game's --data-dir.
 */
package org.zalbenix.android;

import static org.zalbenix.android.ShadowSDLActivity.log;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LiveSettings.class)
public class ShadowLiveSettings {
    @Implementation
    protected static void nativeSetVideo(String[] keys, String[] values) {
        log("nativeSetVideo", keys, values);
        var arguments = ShadowSDLActivity.arguments;
        String dataDir = arguments == null ? null : ShadowSDLActivity.value(arguments, "--data-dir");
        if (dataDir == null)
            return;
        File ini = new File(dataDir, "settings.ini");
        try {
            IniFile file = new IniFile(ini.isFile() ? Files.readString(ini.toPath()) : "");
            for (int i = 0; i < keys.length; i++)
                file.set("video", keys[i], values[i]);
            Files.writeString(ini.toPath(), file.text(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(ShadowSDLActivity.TAG, "Cannot write " + ini, e);
        }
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
