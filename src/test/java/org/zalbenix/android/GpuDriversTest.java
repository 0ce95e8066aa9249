/*
 * Robolectric tests of GPU drivers as MainActivity handles them: installing through the settings
 * dialog and the document picker, removing, passing the chosen library to the game, and explaining
 * a game exit. install() drives the picker flow and returns the dialog message, installed() writes
 * a driver straight into the activity's drivers folder and selects it in preferences, and launch()
 * saves a valid game folder and taps the game's tile. settings holds the open settings dialog for
 * the helpers that click its rows.
 */
package org.zalbenix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbenix.android.Fixtures.*;
import static org.zalbenix.android.GpuDriversRulesTest.*;

import android.app.Activity;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GPU drivers in the launcher: install and launch, remove, a crash in the driver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GpuDriversTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A fresh launcher is built before each test, so preferences and files start empty unless a
     * test writes them.
     */
    private MainActivity activity;
    private Dialog settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowAlertDialog latest() {
        return shadowOf(dialog());
    }

    private void clickInstall() {
        click(settings, text(R.string.gpu_driver));
        // The driver chooser's last item is the install entry, as the item list checked in
        // installAndLaunch shows.
        latest().clickOnItem(latest().getItems().length - 1);
    }

    /** Picks the package and returns the message shown once the install ends. */
    private CharSequence install(byte[] zip) throws Exception {
        clickInstall();
        // The launcher asks for a document; the test answers with a Uri of a temporary file
        // holding the zip, as a picker would.
        var picked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.getAction());
        var file = temp.newFile();
        Files.write(file.toPath(), zip);
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The install runs in the background; the message is read only after the progress dialog
        // has gone.
        awaitProgress();
        return message();
    }

    private GpuDrivers.Driver installed() throws Exception {
        // Installed directly with API level 35 and no bundled driver, then selected by storing its
        // id under GPU_DRIVER.
        var driver = new GpuDrivers(new File(activity.getFilesDir(), "drivers"), null, null, 35)
                .install(new ByteArrayInputStream(zip("meta.json", meta("Turnip", "24.1", ""), LIBRARY, ARM64)));
        preferences().edit().putString(MainActivity.GPU_DRIVER, driver.id).commit();
        return driver;
    }

    /** Taps the game's tile with a valid folder and returns the game's intent. */
    private Intent launch() throws Exception {
        saveFolder(Game.SANDS_OF_TIME, gameFolder(new File(storage(activity, true), "sot"), Game.SANDS_OF_TIME));
        return Fixtures.launch(activity, Game.SANDS_OF_TIME);
    }

    @Test
    public void installAndLaunch() throws Exception {
        settings = openSettings(activity);
        clickInstall();
        // With no app to handle the picker intent, the launcher shows a toast and starts no
        // activity.
        assertEquals(text(R.string.picker_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Registers a handler for an openable document of any type, so later install attempts can
        // start the picker.
        handle(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));

        // A zip without meta.json is not a package.
        assertEquals(text(R.string.driver_not_package), install(zip(LIBRARY, ARM64)));
        assertEquals(text(R.string.driver_invalid_library),
                install(zip("meta.json", meta("x86", "1", ""), LIBRARY, elf(1, 3))));
        assertEquals(text(R.string.driver_android_too_old, 99),
                install(zip("meta.json", meta("New", "1", ",\"minApi\":99"), LIBRARY, ARM64)));
        // Failed installs neither select a driver nor add the remove row.
        assertNull(activity.chosenDriver());
        assertNull(row(settings, text(R.string.remove_driver)));

        install(zip("meta.json", meta("Turnip", "24.1", ""), LIBRARY, ARM64));
        assertEquals(text(R.string.driver_installed), ShadowToast.getTextOfLatestToast());
        var driver = activity.chosenDriver();
        assertEquals("Turnip", driver.name);
        assertTrue(driver.library.isFile());
        // The row's description joins the title with the driver's name and version.
        assertEquals(text(R.string.gpu_driver) + ", Turnip 24.1", row(settings, text(R.string.gpu_driver)).getContentDescription());
        assertNotNull(row(settings, text(R.string.remove_driver)));
        click(settings, text(R.string.gpu_driver));
        assertEquals(List.of(text(R.string.system_driver), "Turnip 24.1", text(R.string.install_driver)),
                List.of(latest().getItems()).stream().map(CharSequence::toString).toList());
        dialog().dismiss();
        settings.dismiss();

        var intent = launch();
        // The game intent carries the library's path, and the engine receives it right after
        // "--vulkan-driver".
        assertEquals(driver.library.getPath(), intent.getStringExtra(GameActivity.GPU_DRIVER));
        var game = startGame(intent).get();
        var arguments = ShadowSDLActivity.arguments;
        assertEquals(driver.library.getPath(), arguments.get(arguments.indexOf("--vulkan-driver") + 1));
        // Leaves the game by the back button and waits until it finishes, so it does not outlive
        // the test.
        game.onBackPressed();
        await(game::isFinishing);
    }

    @Test
    public void remove() throws Exception {
        var driver = installed();
        settings = openSettings(activity);
        click(settings, text(R.string.remove_driver));
        assertEquals("Turnip 24.1", latest().getItems()[0].toString());
        latest().clickOnItem(0);
        assertEquals(text(R.string.remove_driver_confirm, "Turnip 24.1"), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.driver_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(driver.library.getParentFile().exists());
        // After removal the choice falls back to SYSTEM in preferences and the description shows
        // the system driver.
        assertEquals(GpuDrivers.SYSTEM, preferences().getString(MainActivity.GPU_DRIVER, null));
        assertNull(row(settings, text(R.string.remove_driver)));
        assertEquals(text(R.string.gpu_driver) + ", " + text(R.string.system_driver),
                row(settings, text(R.string.gpu_driver)).getContentDescription());
    }

    @Test
    public void crashInDriver() throws Exception {
        var driver = installed();
        var intent = launch();
        // A native crash trace that names SIGSEGV and has a frame for vkQueueSubmit in the
        // installed driver's library path; the dialog is expected to blame the driver by its name,
        // Turnip.
        byte[] trace = proto(10, proto(1, 11, 2, "SIGSEGV", 4, "SEGV_MAPERR"), 16, proto(1, 3, 2,
                proto(1, 3, 4, proto(6, "/system/lib64/libc.so"), 4, proto(4, "vkQueueSubmit", 6, driver.library.getPath()))));
        exit(activity, ApplicationExitInfo.REASON_CRASH_NATIVE, null, trace);
        // The crash is recorded as an exit of the process, and the game returns RESULT_CANCELED
        // with no result intent.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.game_closed_title), title(dialog()));
        assertEquals(text(R.string.driver_crashed, "Turnip") + "\n\n" + text(R.string.driver_advice),
                message());

        intent = launch();
        // A normal result with exit code 1 and nothing presented shows the stopped dialog; since
        // the driver is still selected, its message also ends with the driver advice.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra(GameActivity.EXIT_CODE, 1).putExtra(GameActivity.PRESENTED, false));
        assertEquals(text(R.string.game_stopped_title), title(dialog()));
        assertTrue(message().endsWith("\n\n" + text(R.string.driver_advice)));
    }
}
