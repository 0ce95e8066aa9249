/*
 * Passes the activity to s.g, logging rather than propagating any RuntimeException it throws.
 */
package org.lorvolin.port135347;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException exception) {
            // Errors from s.g are not caught here and still reach the caller.
            Log.w("AV-PORT-135347", "Update check unavailable", exception);
        }
    }
}
