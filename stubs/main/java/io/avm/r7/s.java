/*
 * Stand-in for the update-check SDK (io.avm.r7), which cannot be had here. g() shows, on the
 * given activity, a dialog saying that no update is available.
 */
package io.avm.r7;

import android.app.Activity;
import android.app.AlertDialog;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("No update is available.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
