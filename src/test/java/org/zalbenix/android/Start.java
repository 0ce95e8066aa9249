/*
 * Renders the launcher activity of a landscape phone-sized window into an ARGB_8888 bitmap and
 * writes it to target/launcher.png under the working directory, printing the path. Nothing is
 * asserted; the test fails only if setup, drawing or writing throws. Native graphics mode is what
 * makes Robolectric draw real pixels.
 */
package org.zalbenix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: the launcher in a landscape phone window, its screen saved as a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launcher() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var screen = activity.getWindow().getDecorView();
        var bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        var file = new File("target/launcher.png").getAbsoluteFile();
        try (var output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Launcher screen: " + file);
    }
}
