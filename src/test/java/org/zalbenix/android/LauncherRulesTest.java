/*
 * Exercises the launcher's plain-Java rules with no Android runtime. GameData.validate checks a
 * game folder and throws a ValidationException whose problem names the first failing check, and
 * writeFailed turns a failed write step into a problem from the exception and the free space.
 * BundledFolder.read parses a tab-separated hash manifest from the in-memory assets map. install
 * then copies the listed files under the Languages folder and returns a JSON manifest that the
 * next install takes back as its previous state. DeviceTier.of picks a tier from a renderer string
 * and a memory size.
 */
package org.zalbenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.zalbenix.android.Fixtures.read;
import static org.zalbenix.android.Fixtures.write;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The launcher's rules: game-folder validation, bundled-folder installs, device tiers. */
public class LauncherRulesTest {
    /**
     * A fresh root for each test, so game folders and installed files from one test never reach
     * the next.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Keyed by asset path such as "languages.tsv" or "languages/a.ini"; bundle() and the manifest
     * test fill it before BundledFolder reads through open.
     */
    private final Map<String, byte[]> assets = new HashMap<>();
    /**
     * An asset absent from the map throws FileNotFoundException, so BundledFolder sees an I/O
     * failure rather than a null stream.
     */
    private final BundledFolder.Assets open = path -> {
        byte[] bytes = assets.get(path);
        if (bytes == null)
            throw new FileNotFoundException(path);
        return new ByteArrayInputStream(bytes);
    };

    @Test
    public void validateNamesEveryProblem() throws Exception {
        File sot = Fixtures.gameFolder(temp.newFolder("sot"), Game.SANDS_OF_TIME);
        // validate returns the canonical folder, so "sot/../sot" comes back equal to sot itself.
        assertEquals(sot.getCanonicalFile(), GameData.validate(new File(sot, "../sot"), Game.SANDS_OF_TIME));
        assertEquals(List.of("prince.bf", "POPData.bf", "Sound/Sound.FAT", "Sound/Sound.BIG", "Sound/SoundLocal.FAT", "Sound/SoundLocal.BIG"),
                GameData.requiredFiles(Game.SANDS_OF_TIME));
        // After a passing validate, no entry with the .zalbenix-write- prefix is left in the
        // folder.
        assertFalse(List.of(sot.list()).stream().anyMatch(name -> name.startsWith(".zalbenix-write-")));
        assertProblem(GameData.Problem.FOLDER, new File(sot, "none"), Game.SANDS_OF_TIME);
        assertProblem(GameData.Problem.WRONG_GAME, sot, Game.WARRIOR_WITHIN);
        File t2t = Fixtures.gameFolder(temp.newFolder("t2t"), Game.THE_TWO_THRONES);
        assertProblem(GameData.Problem.WRONG_GAME, t2t, Game.WARRIOR_WITHIN);
        // A Warrior Within folder checked as The Two Thrones reports MISSING_ARCHIVE, while the
        // Sands of Time folder in the line above gives WRONG_GAME.
        assertProblem(GameData.Problem.MISSING_ARCHIVE, Fixtures.gameFolder(temp.newFolder("ww"), Game.WARRIOR_WITHIN), Game.THE_TWO_THRONES);
        File archive = new File(sot, "prince.bf");
        // The three headers differ in one way each: the first stops after five bytes, the second
        // reads BIX, and the third has 39 where the others have 37. Each of them must give
        // INVALID_ARCHIVE.
        for (byte[] header : new byte[][] {{'B', 'I', 'G', 0, 37}, {'B', 'I', 'X', 0, 37, 0, 0, 0}, {'B', 'I', 'G', 0, 39, 0, 0, 0}}) {
            Files.write(archive.toPath(), header);
            assertProblem(GameData.Problem.INVALID_ARCHIVE, sot, Game.SANDS_OF_TIME);
        }
        // Rebuilding the fixture in the same folder restores prince.bf, so the next check fails
        // only on POPData.bf.
        Fixtures.gameFolder(sot, Game.SANDS_OF_TIME);
        Files.write(new File(sot, "POPData.bf").toPath(), new byte[0]);
        assertProblem(GameData.Problem.POPDATA, sot, Game.SANDS_OF_TIME);
        Fixtures.gameFolder(sot, Game.SANDS_OF_TIME);
        Files.delete(new File(sot, "Sound/SoundLocal.FAT").toPath());
        Files.delete(new File(sot, "Sound/Sound.BIG").toPath());
        // The files are deleted in one order but reported in requiredFiles order, Sound.BIG before
        // SoundLocal.FAT.
        var missing = assertProblem(GameData.Problem.MISSING_FILES, sot, Game.SANDS_OF_TIME);
        assertEquals(List.of("Sound/Sound.BIG", "Sound/SoundLocal.FAT"), missing.files);
    }

    @Test
    public void writeProbeFailuresAreNamed() {
        File folder = temp.getRoot();
        // The step name ("create") is carried into the message, and AccessDeniedException maps to
        // NOT_WRITABLE with the reason "Permission denied".
        var denied = GameData.ValidationException.writeFailed(folder, "create", new AccessDeniedException("x"));
        assertEquals(GameData.Problem.NOT_WRITABLE, denied.problem);
        assertEquals("Permission denied", denied.reason);
        assertEquals("NOT_WRITABLE at create: Permission denied", denied.getMessage());
        // A FileSystemException whose reason is "Read-only file system" gives READ_ONLY.
        var readOnly = GameData.ValidationException.writeFailed(folder, "write", new FileSystemException("x", null, "Read-only file system"));
        assertEquals(GameData.Problem.READ_ONLY, readOnly.problem);
        // Reports one byte less than 1 MiB of usable space, which is just under the full-storage
        // limit this case checks.
        File full = new File(folder.getPath()) {
            @Override
            public long getUsableSpace() {
                return 1024 * 1024 - 1;
            }
        };
        // The message says read-only, yet the low free space takes precedence and gives
        // STORAGE_FULL.
        var storageFull = GameData.ValidationException.writeFailed(full, "write", new IOException("Read-only file system"));
        assertEquals(GameData.Problem.STORAGE_FULL, storageFull.problem);
        // An IOException with no message, here on the delete step, falls back to NOT_WRITABLE.
        assertEquals(GameData.Problem.NOT_WRITABLE, GameData.ValidationException.writeFailed(folder, "delete", new IOException()).problem);
    }

    @Test
    public void bundledInstallsFreshThenLeavesUnchangedFolderAlone() throws Exception {
        var bundled = bundle("a.ini", "A", "sub/b.ini", "B");
        File root = temp.getRoot();
        // A null previous manifest means a first install. The returned JSON holds the bundle
        // version and a SHA-256 hex digest for each file, keyed by its relative name.
        String manifest = bundled.install(root, null, open);
        assertEquals("A", read(root, "Languages/a.ini"));
        assertEquals("B", read(root, "Languages/sub/b.ini"));
        var json = new JSONObject(manifest);
        assertEquals(bundled.version, json.getString("version"));
        assertEquals(sha("A"), json.getJSONObject("files").getString("a.ini"));
        // Installing again with the manifest just returned changes nothing and returns the same
        // text.
        assertEquals(manifest, bundled.install(root, manifest, open));
        Files.delete(new File(root, "Languages/a.ini").toPath());
        // A file deleted by the user is written again, and the manifest is still identical.
        assertEquals(manifest, bundled.install(root, manifest, open));
        assertEquals("A", read(root, "Languages/a.ini"));
    }

    @Test
    public void bundledKeepsUserChangesAndBacksUpUnknownFiles() throws Exception {
        File root = temp.getRoot();
        // This file exists before any install, so no manifest knows about it.
        write(root, "Languages/a.ini", "mine");
        String manifest = bundle("a.ini", "A", "b.ini", "B").install(root, null, open);
        assertEquals("A", read(root, "Languages/a.ini"));
        // The unknown file is kept as a.ini.bak before the bundled copy replaces it.
        assertEquals("mine", read(root, "Languages/a.ini.bak"));
        write(root, "Languages/a.ini", "edited");
        var update = bundle("a.ini", "A2", "b.ini", "B2");
        // In the update, a.ini no longer matches its recorded hash, so the user's edit is kept and
        // the manifest keeps the old sha("A"). b.ini still matches, so it is replaced by B2 and
        // gets the new hash.
        var files = new JSONObject(update.install(root, manifest, open)).getJSONObject("files");
        assertEquals("edited", read(root, "Languages/a.ini"));
        assertEquals(sha("A"), files.getString("a.ini"));
        assertEquals("B2", read(root, "Languages/b.ini"));
        assertEquals(sha("B2"), files.getString("b.ini"));
    }

    @Test
    public void bundledRejectsBadManifestAndBadHash() throws Exception {
        String hash = sha("A");
        // Each line breaks one manifest rule: a missing tab, a space as separator, an uppercase
        // hash, an empty name, an absolute path, two paths that climb above the folder, and a
        // 63-character hash. read must throw IOException for every one.
        for (String line : new String[] {"a.ini", hash + " a.ini", hash.toUpperCase() + "\ta.ini", hash + "\t",
                hash + "\t/etc/a.ini", hash + "\t../a.ini", hash + "\tx/../../a.ini", hash.substring(1) + "\ta.ini"}) {
            assets.put("languages.tsv", ("\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
            assertThrows(line, IOException.class, () -> BundledFolder.read(BundledFolder.Kind.LANGUAGES, open));
        }
        // The asset's content no longer matches the hash in the manifest on the next line.
        assets.put("languages/a.ini", "tampered".getBytes(StandardCharsets.UTF_8));
        assets.put("languages.tsv", (hash + "\ta.ini\n").getBytes(StandardCharsets.UTF_8));
        var bundled = BundledFolder.read(BundledFolder.Kind.LANGUAGES, open);
        File root = temp.getRoot();
        // install checks the content against the hash and throws. Languages is left existing but
        // empty, because list() returning null would fail the array comparison.
        assertThrows(IOException.class, () -> bundled.install(root, null, open));
        assertArrayEquals(new String[0], new File(root, "Languages").list());
    }

    @Test
    public void deviceTierFromRendererAndMemory() {
        // 8 GiB is above the low-memory limit, so in the table only the renderer decides the tier.
        long big = 8L << 30;
        // Unrecognised renderers such as llvmpipe, and a null renderer, give no tier (null) when
        // memory is plentiful.
        Object[][] cases = {
                {"Adreno (TM) 730", HIGH}, {"Adreno (TM) 725", MEDIUM}, {"Adreno (TM) 650", HIGH}, {"Adreno (TM) 642", MEDIUM},
                {"Adreno (TM) 630", LOW}, {"Adreno (TM) 530", LOW}, {"Adreno (TM) 830", HIGH}, {"Adreno (TM) 810", MEDIUM},
                {"Mali-G715", HIGH}, {"Mali-G610 MC6", MEDIUM}, {"Mali-G510", LOW}, {"Mali-G78", MEDIUM}, {"Mali-G77", MEDIUM},
                {"Mali-G76", LOW}, {"Immortalis-G720", HIGH}, {"Samsung Xclipse 920", HIGH}, {"Samsung Xclipse 540", MEDIUM},
                {"PowerVR Rogue GE8320", LOW}, {"llvmpipe", null}, {null, null}};
        for (Object[] c : cases)
            assertEquals(String.valueOf(c[0]), c[1], DeviceTier.of((String) c[0], big));
        // One byte under LOW_MEMORY_BYTES forces LOW even for a HIGH renderer, and with 3 GiB a
        // null renderer also gets LOW. Exactly the limit, or 0, does not trigger it.
        assertEquals(LOW, DeviceTier.of("Adreno (TM) 750", DeviceTier.LOW_MEMORY_BYTES - 1));
        assertEquals(LOW, DeviceTier.of(null, 3L << 30));
        assertEquals(HIGH, DeviceTier.of("Adreno (TM) 750", DeviceTier.LOW_MEMORY_BYTES));
        assertEquals(HIGH, DeviceTier.of("Adreno (TM) 750", 0));
        // Each tier carries a preset and a render height, for example LOW gives the LOW preset at
        // 720 and MEDIUM renders at 1080.
        assertEquals(GraphicsPreset.LOW, LOW.preset);
        assertEquals(720, LOW.renderHeight);
        assertEquals(1080, MEDIUM.renderHeight);
    }

    private static final DeviceTier HIGH = DeviceTier.HIGH, MEDIUM = DeviceTier.MEDIUM, LOW = DeviceTier.LOW;

    /**
     * Returns the exception so that callers can check more fields, such as the missing-file list.
     */
    private static GameData.ValidationException assertProblem(GameData.Problem problem, File folder, Game game) {
        var e = assertThrows(GameData.ValidationException.class, () -> GameData.validate(folder, game));
        assertEquals(problem, e.problem);
        return e;
    }

    /** The languages bundle made of name, content pairs. */
    private BundledFolder bundle(String... files) throws Exception {
        // Arguments alternate name and content; an odd count runs past the array at files[i + 1].
        // Each pair becomes an asset under languages/ and a manifest line of the form hex digest,
        // tab, name.
        var manifest = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            assets.put("languages/" + files[i], files[i + 1].getBytes(StandardCharsets.UTF_8));
            manifest.append(sha(files[i + 1])).append('\t').append(files[i]).append('\n');
        }
        // This replaces any earlier languages.tsv, but asset files from an earlier call stay in
        // the map. The update test relies on this.
        assets.put("languages.tsv", manifest.toString().getBytes(StandardCharsets.UTF_8));
        return BundledFolder.read(BundledFolder.Kind.LANGUAGES, open);
    }

    /**
     * HexFormat.of() yields lowercase hex, which is the form the manifest accepts; the uppercase
     * variant in the reject test fails.
     */
    private static String sha(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
