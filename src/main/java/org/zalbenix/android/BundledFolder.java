/*
 * Installs bundled asset files into a folder on disk, guided by a tab-separated manifest of
 * SHA-256 hashes and relative paths. read parses and validates that manifest and derives a version
 * from the manifest bytes. install compares each file on disk with the bundled hash and with the
 * hash recorded at the last install, then rewrites only missing, unrecorded or unchanged files. It
 * returns JSON that the caller stores and passes back on the next call. Each file is streamed to a
 * temporary sibling and checked against its hash before it is moved into place.
 */
package org.zalbenix.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A bundled content folder. Manifest lines are "sha256<TAB>path", one per line. */
final class BundledFolder {
	/**
	 * Source of bundled files by asset path; the streams it opens are closed here by
	 * try-with-resources.
	 */
	interface Assets {
		InputStream open(String path) throws IOException;
	}

	/**
	 * Each kind pairs the asset directory holding its files and manifest with the folder name
	 * created under the install root.
	 */
	enum Kind {
		LANGUAGES("languages", "Languages"),
		FONTS("fonts", "Fonts"),
		LAYOUTS("layouts", "layouts");

		final String assetDirectory, folder;

		Kind(String assetDirectory, String folder) {
			this.assetDirectory = assetDirectory;
			this.folder = folder;
		}

		/**
		 * For example LANGUAGES reads languages.tsv from the asset root.
		 */
		String manifest() {
			return assetDirectory + ".tsv";
		}
	}

	static final class Entry {
		final String path, sha256;

		Entry(String path, String sha256) {
			this.path = path;
			this.sha256 = sha256;
		}
	}

	final Kind kind;
	final List<Entry> entries;
	/**
	 * Lowercase hex SHA-256 of the raw manifest bytes, so any edit to the manifest changes it and
	 * makes install recheck every file.
	 */
	final String version;

	private BundledFolder(Kind kind, List<Entry> entries, String version) {
		this.kind = kind;
		this.entries = entries;
		this.version = version;
	}

	static BundledFolder read(Kind kind, Assets assets) throws IOException {
		byte[] manifest;
		try (InputStream input = assets.open(kind.manifest())) {
			manifest = readAll(input);
		}

		var entries = new ArrayList<Entry>();
		// Splits on LF or CRLF, so either line ending parses the same way.
		for (String line : new String(manifest, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.isBlank())
				continue;
			int tab = line.indexOf('\t');
			// A tab anywhere but index 64 yields an empty hash, which the check below rejects.
			// With no tab, tab is -1, so path becomes the whole line and the hash is still empty.
			String sha256 = tab == 64 ? line.substring(0, tab) : "";
			String path = line.substring(tab + 1);
			// A corrupt manifest must never turn into a write or delete outside the folder.
			if (!sha256.matches("[0-9a-f]{64}") || path.isEmpty() || path.startsWith("/")
					|| ("/" + path + "/").contains("/../"))
				throw new IOException("Invalid " + kind.manifest() + " line: " + line);
			entries.add(new Entry(path, sha256));
		}
		return new BundledFolder(kind, entries, hex(digest().digest(manifest)));
	}

	/** Materialize every missing/out-of-date file and return the replacement manifest text. */
	String install(File root, String currentManifestText, Assets assets) throws IOException {
		// A null or unparsable stored manifest becomes an empty object, so every file is treated
		// as having no recorded hash.
		JSONObject current = parse(currentManifestText), oldFiles = current.optJSONObject("files");
		if (oldFiles == null)
			oldFiles = new JSONObject();
		File folder = new File(root, kind.folder);
		// Fast path: if the version is unchanged and every file exists, the stored text is
		// returned without hashing anything, so a file edited on disk is not noticed here.
		if (version.equals(current.optString("version")) && allPresent(folder))
			return currentManifestText;

		// installed[path] records the hash this manifest treats as installed. A file changed
		// since the last install keeps its recorded hash and is left alone.
		JSONObject installed = new JSONObject();
		try {
			for (var entry : entries) {
				File file = new File(folder, entry.path);
				String actual = file.isFile() ? sha256(file) : null;
				String known = oldFiles.optString(entry.path, null);
				// Cases: the file already matches the bundle, so record the bundle hash. The file
				// exists, has a record and differs from it, so it was changed locally and keeps
				// its old record. Otherwise the file is missing, unrecorded or unchanged since the
				// last install, and it is overwritten.
				if (entry.sha256.equals(actual)) {
					installed.put(entry.path, entry.sha256);
				} else if (actual != null && known != null && !actual.equals(known)) {
					installed.put(entry.path, known);
				} else {
					// preserve is true only when an existing file has no recorded hash, so that
					// unknown content is moved to a .bak sibling rather than lost.
					write(assets, kind, entry, file, actual != null && known == null);
					installed.put(entry.path, entry.sha256);
				}
			}
			// Only current manifest entries are recorded; records for paths no longer listed are
			// dropped, while their files stay on disk.
			return new JSONObject().put("version", version).put("files", installed).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private boolean allPresent(File folder) {
		for (var entry : entries)
			if (!new File(folder, entry.path).isFile())
				return false;
		return true;
	}

	private static void write(Assets assets, Kind kind, Entry entry, File file, boolean preserve)
			throws IOException {
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create " + parent);
		// The temporary file sits beside the target so the final move stays within one directory
		// and can be atomic.
		File temporary = new File(parent, file.getName() + ".tmp");
		MessageDigest digest = digest();
		try (InputStream input = assets.open(kind.assetDirectory + "/" + entry.path);
				OutputStream output = Files.newOutputStream(temporary.toPath())) {
			byte[] buffer = new byte[1 << 16];
			// The copy is hashed while it streams, so each bundled file is read only once.
			for (int read; (read = input.read(buffer)) > 0; ) {
				digest.update(buffer, 0, read);
				output.write(buffer, 0, read);
			}
		}
		// A copy whose hash differs from the manifest is deleted and never replaces the target.
		if (!entry.sha256.equals(hex(digest.digest()))) {
			Files.deleteIfExists(temporary.toPath());
			throw new IOException("The bundled " + entry.path + " does not match " + kind.manifest());
		}
		// The backup replaces any earlier .bak of the same file.
		if (preserve)
			Files.move(file.toPath(), new File(file.getPath() + ".bak").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// Requested as an atomic move, so the target is never seen half-written.
		Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	private static JSONObject parse(String manifest) {
		try {
			return manifest == null ? new JSONObject() : new JSONObject(manifest);
		} catch (JSONException damagedManifest) {
			return new JSONObject();
		}
	}

	private static String sha256(File file) throws IOException {
		MessageDigest digest = digest();
		try (InputStream input = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[1 << 16];
			for (int read; (read = input.read(buffer)) > 0; )
				digest.update(buffer, 0, read);
		}
		return hex(digest.digest());
	}

	private static byte[] readAll(InputStream input) throws IOException {
		var output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1 << 14];
		for (int read; (read = input.read(buffer)) > 0; )
			output.write(buffer, 0, read);
		return output.toByteArray();
	}

	/**
	 * Every Java platform is required to provide SHA-256, so the checked exception is rethrown as
	 * unchecked.
	 */
	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, e.g. byte 0xA7 gives "a7".
	 * The & 15 masks drop the sign extension of negative bytes, and the lowercase output matches
	 * the manifest check in read.
	 */
	private static String hex(byte[] bytes) {
		var hex = new StringBuilder(bytes.length * 2);
		for (byte value : bytes)
			hex.append(Character.forDigit((value >> 4) & 15, 16))
					.append(Character.forDigit(value & 15, 16));
		return hex.toString();
	}
}
