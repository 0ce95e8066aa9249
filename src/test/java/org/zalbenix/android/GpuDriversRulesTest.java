/*
 * Plain JUnit tests of GpuDrivers, with no Android runtime: each test builds driver packages in
 * memory with zip(), meta() and elf(), installs them into temp/drivers, and checks the result.
 * drivers() makes an instance that assumes API level 30 and, when meta text is given, also has a
 * bundled driver folder holding an ARM64 library. The tests cover which packages install() rejects
 * and with which Problem, how identical packages and leftover ".install-" folders are handled, and
 * which driver resolve() returns for each id. GpuDriversTest reuses LIBRARY, ARM64, elf(), meta()
 * and zip().
 */
package org.zalbenix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.zalbenix.android.GpuDrivers.Problem.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of GpuDrivers: package checks, identical packages, abandoned installs, resolve. */
public class GpuDriversRulesTest {
    static final String LIBRARY = "libvulkan_test.so";
    /**
     * A header for the 64-bit class with machine 183; install() accepts it throughout these tests.
     */
    static final byte[] ARM64 = elf(2, 183);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** An ELF header: class 1 is 32-bit and 2 is 64-bit, little-endian, with the machine. */
    static byte[] elf(int elfClass, int machine) {
        // Sixty-four zero bytes, with only the fields set below filled in.
        var header = new byte[64];
        // The magic, the class byte, then 1 for little-endian and 1 for the header version.
        System.arraycopy(new byte[] {0x7f, 'E', 'L', 'F', (byte) elfClass, 1, 1}, 0, header, 0, 7);
        // Offset 16 holds the type field.
        header[16] = 3;
        // The machine is a little-endian 16-bit value at offsets 18 and 19, so 183 gives bytes 183
        // and 0.
        header[18] = (byte) machine;
        header[19] = (byte) (machine >> 8);
        return header;
    }

    static String meta(String name, String version, String extra) {
        // The JSON is built by concatenation with no escaping, so name and version must not
        // contain quotes or backslashes, and extra is spliced in raw and must begin with a comma.
        return "{\"libraryName\":\"" + LIBRARY + "\",\"name\":\"" + name + "\",\"driverVersion\":\"" + version + "\"" + extra + "}";
    }

    /** A zip of names each followed by a String or byte[] content. */
    static byte[] zip(Object... entries) throws IOException {
        // entries must alternate name and content; an odd count fails at entries[i + 1].
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private GpuDrivers drivers(String bundledMeta) throws IOException {
        // With null meta there is no bundled folder and no meta supplier, so the instance has only
        // installed drivers.
        File bundled = null;
        if (bundledMeta != null) {
            bundled = temp.newFolder();
            Files.write(new File(bundled, LIBRARY).toPath(), ARM64);
        }
        // The supplier opens a new stream on each call, so the meta can be read more than once; 30
        // is the API level that minApi is compared against.
        return new GpuDrivers(new File(temp.getRoot(), "drivers"), bundled,
                bundledMeta == null ? null : () -> new ByteArrayInputStream(bundledMeta.getBytes(UTF_8)), 30);
    }

    private static void rejects(GpuDrivers drivers, GpuDrivers.Problem problem, byte[] zip) {
        // Wraps the bytes as the stream install() reads and checks which Problem it reports.
        var e = assertThrows(GpuDrivers.PackageException.class, () -> drivers.install(new ByteArrayInputStream(zip)));
        assertEquals(problem, e.problem);
    }

    @Test
    public void packageContent() throws IOException {
        var drivers = drivers(null);
        // ZipOutputStream refuses two entries with one name, so the second library is written
        // under a name with every 't' in upper case and then renamed in the raw bytes.
        byte[] twice = zip("meta.json", meta("A", "1", ""), LIBRARY, ARM64, LIBRARY.replace('t', 'T'), ARM64);
        // ISO-8859-1 maps each byte to one char and back, and both names are 17 characters long,
        // so the replacement keeps every offset and leaves a readable zip in which LIBRARY appears
        // twice.
        var text = new String(twice, "ISO-8859-1").replace(LIBRARY.replace('t', 'T'), LIBRARY);
        rejects(drivers, NOT_A_PACKAGE, text.getBytes("ISO-8859-1"));
        rejects(drivers, NOT_A_PACKAGE, "not a zip".getBytes(UTF_8));
        // meta.json that is a JSON array rather than an object is not a package.
        rejects(drivers, NOT_A_PACKAGE, zip("meta.json", "[1]", LIBRARY, ARM64));
        // The meta names a library at the zip's root, but the only copy is inside a folder.
        rejects(drivers, NOT_A_PACKAGE, zip("meta.json", meta("A", "1", ""), "lib/arm64-v8a/" + LIBRARY, ARM64));
        // Names that climb out of the folder, sit in a subfolder, lack the .so suffix, start with
        // a dot, or match no entry in the zip are all rejected as NOT_A_PACKAGE.
        for (String name : new String[] {"../" + LIBRARY, "sub/" + LIBRARY, "libvulkan_test", ".hidden.so", "libother.so"})
            rejects(drivers, NOT_A_PACKAGE,
                    zip("meta.json", meta("A", "1", "").replace(LIBRARY, name), LIBRARY, ARM64, "libother.txt", "x"));
        // A second .so whose header carries another machine (62) makes the package invalid even
        // though the named library is valid.
        rejects(drivers, INVALID_LIBRARY, zip("meta.json", meta("A", "1", ""), LIBRARY, ARM64, "libextra.so", elf(2, 62)));
        // A file holding only the four magic bytes is too short to be a valid library.
        rejects(drivers, INVALID_LIBRARY, zip("meta.json", meta("A", "1", ""), LIBRARY, new byte[] {0x7f, 'E', 'L', 'F'}));
        // minApi 31 is above the instance's level of 30, so the exception carries 31 in
        // requiredApi.
        var e = assertThrows(GpuDrivers.PackageException.class, () -> drivers.install(new ByteArrayInputStream(
                zip("meta.json", meta("A", "1", ",\"minApi\":31"), LIBRARY, ARM64))));
        assertEquals(31, e.requiredApi);
        // No rejected package may leave a folder behind in drivers, not even an unfinished one.
        assertArrayEquals(new String[0], new File(temp.getRoot(), "drivers").list());

        // minApi 30 equals the instance's level and is accepted; a blank name falls back to the
        // library's file name, while an empty version is kept as "".
        var driver = drivers.install(new ByteArrayInputStream(zip("meta.json", meta(" ", "", ",\"minApi\":30"), LIBRARY, ARM64, "readme.txt", "x")));
        assertEquals(LIBRARY, driver.name);
        assertEquals("", driver.version);
        assertEquals(new File(new File(temp.getRoot(), "drivers/" + driver.id), LIBRARY), driver.library);
        // The id is 16 lowercase hex digits and also names the driver's folder.
        assertTrue(driver.id.matches("[0-9a-f]{16}"));
        // Only the library and meta are kept, so extra files such as readme.txt are not extracted.
        assertFalse(new File(driver.library.getParentFile(), "readme.txt").exists());
    }

    @Test
    public void identicalPackagesAndAbandonedInstalls() throws IOException {
        var drivers = drivers(null);
        var root = new File(temp.getRoot(), "drivers");
        // A leftover install folder: install() must delete it, and list() must ignore such
        // folders.
        var abandoned = new File(root, ".install-123");
        Files.createDirectories(abandoned.toPath());
        Files.write(new File(abandoned, LIBRARY).toPath(), ARM64);
        byte[] zip = zip("meta.json", meta("Zeta", "2", ""), LIBRARY, ARM64);
        var first = drivers.install(new ByteArrayInputStream(zip));
        assertFalse(abandoned.exists());
        var second = drivers.install(new ByteArrayInputStream(zip));
        // Installing the same bytes again yields the same id and does not add a second entry.
        assertEquals(first.id, second.id);
        assertEquals(1, drivers.list().size());
        var other = drivers.install(new ByteArrayInputStream(zip("meta.json", meta("alpha", "1", ""), LIBRARY, ARM64)));
        Files.createDirectories(new File(root, ".install-456/x").toPath());
        assertEquals(2, drivers.list().size());
        // "alpha" sorts before "Zeta", which plain String order would not give, since 'Z' (90)
        // comes before 'a' (97).
        assertEquals("alpha", drivers.list().get(0).name);
        // Folders whose names start with ".install-" are not drivers, even when looked up by name.
        assertNull(drivers.find(".install-456"));
        drivers.remove(other);
        assertFalse(new File(root, other.id).exists());
        assertEquals(1, drivers.list().size());
    }

    @Test
    public void resolveFallbacks() throws IOException {
        var none = drivers(null);
        var installed = none.install(new ByteArrayInputStream(zip("meta.json", meta("Mesa", "24", ""), LIBRARY, ARM64)));
        // Without a bundled driver, SYSTEM, null, an unknown id and BUNDLED all resolve to null;
        // only an installed id finds a driver.
        assertNull(none.bundled());
        assertNull(none.resolve(GpuDrivers.SYSTEM));
        assertNull(none.resolve(null));
        assertNull(none.resolve("0123456789abcdef"));
        assertNull(none.resolve(GpuDrivers.BUNDLED));
        assertEquals(installed.library, none.resolve(installed.id).library);

        var drivers = drivers(meta("Built in", "1", ""));
        // With a bundled driver, null, an unknown id, a path that escapes the folder and BUNDLED
        // all fall back to it.
        var bundled = drivers.resolve(null);
        assertTrue(bundled.bundled);
        assertEquals(GpuDrivers.BUNDLED, bundled.id);
        assertEquals(GpuDrivers.BUNDLED, drivers.resolve("0123456789abcdef").id);
        assertEquals(GpuDrivers.BUNDLED, drivers.resolve("../" + installed.id).id);
        assertEquals(GpuDrivers.BUNDLED, drivers.resolve(GpuDrivers.BUNDLED).id);
        assertEquals(installed.id, drivers.resolve(installed.id).id);
        // SYSTEM still resolves to null, so callers use no custom driver.
        assertNull(drivers.resolve(GpuDrivers.SYSTEM));
        // The bundled driver and the one installed driver make two.
        assertEquals(2, drivers.available().size());
        assertThrows(IOException.class, () -> drivers.remove(bundled));
        // Without its meta.json an installed folder stops being a driver: resolve falls back to
        // the bundled one and list() is empty.
        Files.delete(new File(installed.library.getParentFile(), "meta.json").toPath());
        assertEquals(GpuDrivers.BUNDLED, drivers.resolve(installed.id).id);
        assertTrue(drivers.list().isEmpty());

        // A bundled meta that needs a newer API, or that is not JSON, leaves no bundled driver to
        // fall back to.
        assertNull(drivers(meta("Too new", "1", ",\"minApi\":31")).resolve(null));
        assertNull(drivers("not json").resolve(null));
    }
}
