package org.zalbenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;

/** Shared test data: game folders and the all-files permission. */
final class Fixtures {
    private Fixtures() {
    }

    /** A game folder that validates for the game: archive header, POPData.bf, sound files. */
    static File gameFolder(File folder, Game game) throws IOException {
        Files.createDirectories(new File(folder, "Sound").toPath());
        Files.write(new File(folder, game.archiveName).toPath(),
                new byte[] {'B', 'I', 'G', 0, (byte) game.archiveVersion, 0, 0, 0});
        Files.write(new File(folder, "POPData.bf").toPath(), new byte[] {1});
        for (String name : GameData.SOUND_FILES)
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        return folder;
    }

    /** Mounts the external storage (Robolectric has none) and sets the all-files access. */
    static File storage(Context context, boolean filesAccess) {
        File storage = ShadowEnvironment.addExternalDir("storage");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), filesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        return storage;
    }
}
