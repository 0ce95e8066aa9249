/*
 * Manages GPU driver packages, each a directory holding meta.json and the library named by its
 * "libraryName" field: installed ones live under root, and an optional bundled one has its
 * metadata supplied by a MetaSource. install unzips a stream into a hidden ".install-" directory
 * and validates the metadata, the API level and every extracted library. It then moves the result
 * into a directory named from a SHA-256 of file names and contents, so identical packages share
 * one directory. list, find and resolve read directories back and drop any that fail to parse.
 * Loading problems yield null, while install reports them through PackageException.
 */
package org.zalbenix.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Custom GPU drivers installed from packages, plus the one bundled with the app. */
final class GpuDrivers {
    /**
     * Opened afresh on every bundled() call, which closes the returned stream itself.
     */
    interface MetaSource {
        InputStream open() throws IOException;
    }

    /**
     * Reserved ids understood by resolve: "system" yields no driver and "bundled" skips the
     * installed lookup.
     */
    static final String SYSTEM = "system";
    static final String BUNDLED = "bundled";

    enum Problem {NOT_A_PACKAGE, INVALID_LIBRARY, ANDROID_TOO_OLD}

    /**
     * For installed drivers id is the directory name (the content hash), for the bundled one it is
     * BUNDLED; version may be empty.
     */
    static final class Driver {
        final String id;
        final String name;
        final String version;
        final File library;
        final boolean bundled;

        Driver(String id, String name, String version, File library, boolean bundled) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.library = library;
            this.bundled = bundled;
        }
    }

    /**
     * requiredApi stays 0 except for ANDROID_TOO_OLD, where it carries the package's minApi; the
     * message is the enum name.
     */
    static final class PackageException extends IOException {
        final Problem problem;
        final int requiredApi;

        PackageException(Problem problem) {
            this(problem, 0);
        }

        PackageException(Problem problem, int requiredApi) {
            super(problem.name());
            this.problem = problem;
            this.requiredApi = requiredApi;
        }
    }

    private static final String META = "meta.json";
    private static final int EM_AARCH64 = 183;
    /**
     * Accepts only a flat name starting with a letter or digit and ending in .so, so names never
     * contain a slash or begin with a dot; "libvk.so" passes, "../x.so", ".hidden.so" and
     * "lib/x.so" fail.
     */
    private static final Pattern LIBRARY_NAME =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]*\\.so");
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final File root;
    private final File bundledDirectory;
    private final MetaSource bundledMeta;
    private final int sdkInt;

    /**
     * A null bundledDirectory or bundledMeta means no bundled driver; sdkInt is compared against
     * each package's minApi.
     */
    GpuDrivers(File root, File bundledDirectory, MetaSource bundledMeta, int sdkInt) {
        this.root = root;
        this.bundledDirectory = bundledDirectory;
        this.bundledMeta = bundledMeta;
        this.sdkInt = sdkInt;
    }

    /**
     * Parses the metadata on every call and gives null when it is absent, unreadable, not JSON,
     * needs a newer API, or names a missing library.
     */
    Driver bundled() {
        if (bundledDirectory == null || bundledMeta == null) {
            return null;
        }
        try (InputStream input = bundledMeta.open()) {
            JSONObject meta = parseMeta(input);
            // A missing minApi defaults to 0 and therefore always passes.
            return meta.optInt("minApi", 0) <= sdkInt
                    ? driver(BUNDLED, meta, bundledDirectory, true) : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Puts the bundled driver first, then the installed drivers in list() order.
     */
    List<Driver> available() {
        List<Driver> result = new ArrayList<>();
        Driver bundled = bundled();
        if (bundled != null) {
            result.add(bundled);
        }
        result.addAll(list());
        return result;
    }

    /**
     * Any other id, including null or one whose directory is gone, falls back to the bundled
     * driver, which can itself be null; "bundled" goes straight there.
     */
    Driver resolve(String id) {
        if (SYSTEM.equals(id)) {
            return null;
        }
        Driver requested = BUNDLED.equals(id) ? null : find(id);
        return requested != null ? requested : bundled();
    }

    List<Driver> list() {
        List<Driver> drivers = new ArrayList<>();
        // Hidden entries are skipped, which also hides in-progress ".install-" directories;
        // listFiles gives null when root cannot be listed.
        File[] children = root.listFiles(path ->
                path.isDirectory() && !path.getName().startsWith("."));
        if (children != null) {
            for (File child : children) {
                Driver driver = read(child);
                if (driver != null) {
                    drivers.add(driver);
                }
            }
        }
        // Orders by name ignoring case, then by version with case; "alpha" sorts before "Beta".
        drivers.sort(Comparator.comparing((Driver driver) -> driver.name,
                String.CASE_INSENSITIVE_ORDER)
                .thenComparing(driver -> driver.version));
        return drivers;
    }

    Driver find(String id) {
        // Ids with a slash or leading dot are refused so the lookup stays inside root and never
        // reaches a temp directory; "../x" fails on its dot.
        if (id == null || id.startsWith(".") || id.contains("/")) {
            return null;
        }
        return read(new File(root, id));
    }

    Driver install(InputStream source) throws IOException {
        Files.createDirectories(root.toPath());
        // Clears temp directories left by interrupted earlier installs before creating a new one.
        removeAbandonedInstalls();
        // Creating the temp directory inside root keeps it on the destination's file system, which
        // the atomic move below relies on.
        Path temp = Files.createTempDirectory(root.toPath(), ".install-");
        try {
            unpack(source, temp);
            JSONObject meta = readMeta(temp.resolve(META));
            String library = meta.optString("libraryName");
            // A missing libraryName reads as "" and fails the pattern; the name must also match an
            // extracted file.
            if (!LIBRARY_NAME.matcher(library).matches()
                    || !Files.isRegularFile(temp.resolve(library))) {
                throw new PackageException(Problem.NOT_A_PACKAGE);
            }
            int minApi = meta.optInt("minApi", 0);
            if (minApi > sdkInt) {
                throw new PackageException(Problem.ANDROID_TOO_OLD, minApi);
            }
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> children = Files.newDirectoryStream(temp)) {
                children.forEach(files::add);
            }
            // Sorting by path fixes the order fed to contentId, so the hash does not depend on
            // directory listing order; meta.json is hashed too.
            files.sort(Comparator.comparing(Path::toString));
            for (Path file : files) {
                // Every extracted file other than meta.json must be an arm64 library, not only the
                // one named in the metadata.
                if (!file.getFileName().toString().equals(META)) {
                    requireArm64Library(file);
                }
            }
            // Packages are stored under a directory named after their content hash.
            File destination = new File(root, contentId(files));
            // When the same content is already installed, that directory is reused and the fresh
            // copy is discarded in the finally block.
            if (!destination.exists()) {
                for (Path file : files) {
                    // Libraries are made read-only before the move, while meta.json stays
                    // writable; deleteRecursively restores write permission when removing.
                    if (!file.getFileName().toString().equals(META)
                            && !file.toFile().setReadOnly()) {
                        throw new IOException("Cannot make "
                                + file.getFileName() + " read-only");
                    }
                }
                Files.move(temp, destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            // Reading back the final directory yields a Driver whose id is the content hash.
            Driver driver = read(destination);
            if (driver == null) {
                throw new IOException("Installed driver is unreadable");
            }
            return driver;
        } finally {
            // Runs on success and failure; after a successful move temp no longer exists, so this
            // is a no-op.
            deleteRecursively(temp);
        }
    }

    /**
     * Installed drivers are located by id under root; the bundled one is refused.
     */
    void remove(Driver driver) throws IOException {
        if (driver.bundled) {
            throw new IOException("The bundled driver is part of the APK");
        }
        deleteRecursively(new File(root, driver.id).toPath());
    }

    /**
     * Any IOException, PackageException included, turns into null so one broken directory does not
     * stop a listing.
     */
    private static Driver read(File directory) {
        try {
            return driver(directory.getName(), readMeta(new File(directory, META).toPath()),
                    directory, false);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Null when libraryName is invalid or the file is absent; a blank name falls back to the
     * library file name.
     */
    private static Driver driver(String id, JSONObject meta, File directory, boolean bundled) {
        String library = meta.optString("libraryName");
        File file = new File(directory, library);
        if (!LIBRARY_NAME.matcher(library).matches() || !file.isFile()) {
            return null;
        }
        String name = meta.optString("name").trim();
        return new Driver(id, name.isEmpty() ? library : name,
                meta.optString("driverVersion").trim(), file, bundled);
    }

    private static JSONObject readMeta(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new PackageException(Problem.NOT_A_PACKAGE);
        }
        try (InputStream input = Files.newInputStream(path)) {
            return parseMeta(input);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and maps malformed JSON to NOT_A_PACKAGE.
     */
    private static JSONObject parseMeta(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        try {
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException ignored) {
            throw new PackageException(Problem.NOT_A_PACKAGE);
        }
    }

    /**
     * 512 MiB, that is 536,870,912 bytes, counted over the uncompressed data of all kept entries
     * together.
     */
    private static final long MAX_PACKAGE_BYTES = 512L * 1024 * 1024;

    /**
     * Keeps only top-level meta.json and library entries and skips directories and anything else;
     * a package with no kept entry is rejected.
     */
    private static void unpack(InputStream source, Path out) throws IOException {
        boolean empty = true;
        try {
            try (ZipInputStream zip = new ZipInputStream(source)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (entry.isDirectory()
                            || !(name.equals(META) || LIBRARY_NAME.matcher(name).matches())) {
                        continue;
                    }
                    Path target = out.resolve(name);
                    // A repeated entry name is rejected instead of overwriting the earlier file.
                    if (Files.exists(target)) {
                        throw new PackageException(Problem.NOT_A_PACKAGE);
                    }
                    try (OutputStream output = Files.newOutputStream(target)) {
                        for (int read; (read = zip.read(buffer)) > 0; ) {
                            total += read;
                            if (total > MAX_PACKAGE_BYTES) {
                                throw new PackageException(Problem.NOT_A_PACKAGE);
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // Set only after a kept entry is written, so an archive of only skipped
                    // entries still counts as empty.
                    empty = false;
                }
            }
        } catch (IllegalArgumentException ignored) {
            // ZipInputStream rejects invalid UTF-8 names before returning the entry.
            throw new PackageException(Problem.NOT_A_PACKAGE);
        }
        if (empty) {
            throw new PackageException(Problem.NOT_A_PACKAGE);
        }
    }

    /**
     * A file shorter than the 20 header bytes fails readFully and is rejected as INVALID_LIBRARY.
     * e_machine sits in bytes 18 and 19, low byte first: 0xB7 then 0x00 gives 183.
     */
    private static void requireArm64Library(Path path) throws IOException {
        byte[] header = new byte[20];
        try (DataInputStream input = new DataInputStream(Files.newInputStream(path))) {
            input.readFully(header);
        } catch (EOFException ignored) {
            throw new PackageException(Problem.INVALID_LIBRARY);
        }
        boolean elf = header[0] == 0x7f && header[1] == 'E'
                && header[2] == 'L' && header[3] == 'F';
        // 64-bit, little-endian ELF whose e_machine is AArch64.
        int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
        // Byte 4 value 2 marks 64-bit and byte 5 value 1 marks little-endian.
        if (!elf || header[4] != 2 || header[5] != 1 || machine != EM_AARCH64) {
            throw new PackageException(Problem.INVALID_LIBRARY);
        }
    }

    /**
     * Hashes each file's name, a zero byte separating it from the contents, then the contents, in
     * list order, and keeps the first 8 digest bytes as 16 lowercase hex characters.
     */
    private static String contentId(List<Path> files) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (Path file : files) {
                digest.update(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                try (InputStream input = Files.newInputStream(file)) {
                    for (int read; (read = input.read(buffer)) > 0; ) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            byte[] bytes = digest.digest();
            char[] result = new char[16];
            // Each byte gives two characters, high nibble first; a byte 0x3a becomes "3a".
            for (int index = 0; index < result.length; index += 2) {
                result[index] = HEX[(bytes[index / 2] >> 4) & 0x0f];
                result[index + 1] = HEX[bytes[index / 2] & 0x0f];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Deletes every ".install-" entry under root and does nothing when root cannot be listed.
     */
    private void removeAbandonedInstalls() throws IOException {
        File[] abandoned = root.listFiles(path -> path.getName().startsWith(".install-"));
        if (abandoned == null) {
            return;
        }
        for (File directory : abandoned) {
            deleteRecursively(directory.toPath());
        }
    }

    /**
     * A missing path is a no-op; files are deleted first, and each directory after its contents.
     */
    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                // Restores the write permission install removed; the result of setWritable is
                // ignored.
                file.toFile().setWritable(true);
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure)
                    throws IOException {
                // An error while listing a directory is rethrown and ends the walk.
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
