/*
 * Follows a failed game start and a later native crash through to a shared report. The game is
 * pointed at an empty saved folder, so it finishes with an initialization failure. Sharing is
 * first tried before any SEND handler is set up, which only shows a toast. After handle is given a
 * text/plain SEND intent and a native-crash exit with a tombstone is recorded, sharing starts a
 * chooser. The report is read back through the stream URI in the SEND intent and must contain the
 * failure, the tombstone summary, the game's own log and the cached logcat.
 */
package org.zalbenix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;

import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The support report after a failed run and a native crash, shared through ReportProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ReportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Clicks share in the settings dialog, then awaitProgress, so the toast or chooser exists
     * before the asserts run.
     */
    private static void share(Dialog settings) throws InterruptedException {
        click(settings, text(R.string.share_report));
        awaitProgress();
    }

    @Test
    public void shareReport() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var folder = temp.newFolder("sot");
        saveFolder(Game.SANDS_OF_TIME, folder);
        var game = startGame(GameActivityTest.intent(folder)).get();
        await(game::isFinishing);
        // The folder holds no game archive, hence this message, which the failed run also writes
        // to its zalbenix.log.
        String failure = "Engine initialization failed: no game archive in " + folder;
        assertEquals(failure, shadowOf(game).getResultIntent().getStringExtra(GameActivity.FAILURE));
        // A cached logcat file; the report heads it with the file name only.
        write(activity.getCacheDir(), "logs/game-logcat.txt", "I Engine: nativeRunMain\n");
        var settings = openSettings(activity);
        share(settings);
        assertEquals(text(R.string.share_unavailable), ShadowToast.getTextOfLatestToast());
        handle(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // Code -6 appears as "code -6" and field 14 as the Abort message line. The second frame
        // has no function, so only its BuildId follows the path.
        byte[] trace = proto(6, 4, 10, proto(1, 6, 2, "SIGABRT", 3, -6, 4, "SI_TKILL"), 14, "vk: device lost",
                15, proto(1, "abort called"), 16, proto(1, 4, 2, proto(1, 4, 2, "SDLThread",
                        4, proto(1, 0x4d2, 4, "abort", 5, 164, 6, "/apex/com.android.runtime/lib64/bionic/libc.so"),
                        4, proto(1, 0x10, 6, "/data/app/lib/arm64/libzalbenix.so", 8, "ab12"))));
        exit(activity, ApplicationExitInfo.REASON_CRASH_NATIVE, "crash", trace);
        share(settings);
        var chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        var send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report;
        try (var in = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            report = new String(in.readAllBytes(), UTF_8);
        }
        // The game log's header carries the full path, and its lines come from the failed run, not
        // from this test.
        for (String part : new String[] {
                "--- Game failure ---\n" + failure + "\n",
                "signal 6 (SIGABRT), code -6 (SI_TKILL)\nAbort message: 'vk: device lost'\nCause: abort called\n"
                        + "Thread 4 \"SDLThread\" backtrace:\n"
                        + "  #00 pc 00000000000004d2  /apex/com.android.runtime/lib64/bionic/libc.so (abort+164)\n"
                        + "  #01 pc 0000000000000010  /data/app/lib/arm64/libzalbenix.so (BuildId: ab12)\n",
                "--- " + new File(folder, "zalbenix.log") + " ---\n[info] Starting\n[error] " + failure + "\n",
                "--- game-logcat.txt ---\nI Engine: nativeRunMain\n"})
            assertTrue(report, report.contains(part));
    }
}
