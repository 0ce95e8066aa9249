package org.lorvolin.port135348;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    /**
     * Starts the update check.
     *
     * @param anchor any Activity in the application; used to construct the dialog
     */
    public static void show(Activity anchor) {
        // Any RuntimeException is logged and swallowed, so a failed check never reaches the
        // caller.
        try {
            s.g(anchor);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135348", "Update check unavailable", e);
        }
    }
}
