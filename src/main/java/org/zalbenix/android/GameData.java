/*
 * Checks whether a folder holds a playable game and turns each failure into a typed Problem. The
 * status method is a quiet scan that lists which required files are absent. The validate method is
 * strict: it resolves the folder, rejects another game's folder, checks the archive header and
 * version, then POPData.bf and the sound files, and finally proves the folder writable. The first
 * failing check throws a ValidationException carrying its Problem, and write failures also carry a
 * stage and a reason.
 */
package org.zalbenix.android;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Required-file validation for game folders. */
final class GameData {
	/**
	 * The kinds of failure validate reports; the last three come only from writeFailed.
	 */
	enum Problem {
		FOLDER,
		MISSING_ARCHIVE,
		INVALID_ARCHIVE,
		WRONG_GAME,
		POPDATA,
		MISSING_FILES,
		STORAGE_FULL,
		READ_ONLY,
		NOT_WRITABLE
	}

	/**
	 * The scan result for a chosen folder. Ordinary states, not exceptions -
	 * callers present them.
	 */
	static final class Status {
		final boolean folderFound;
		final List<String> missing;
		/**
		 * True when a Video subfolder exists; it does not affect playable.
		 */
		final boolean video;

		Status(boolean found, List<String> missing, boolean video) {
			this.folderFound = found;
			this.missing = missing;
			this.video = video;
		}

		/**
		 * A folder that was not found also has an empty missing list, so folderFound must be
		 * checked as well.
		 */
		boolean playable() {
			return folderFound && missing.isEmpty();
		}
	}

	static final class ValidationException extends IOException {
		final Problem problem;
		final List<String> files;
		final String reason;

		ValidationException(Problem problem) {
			this(problem, List.of(), null, null);
		}

		ValidationException(Problem problem, List<String> files) {
			this(problem, files, null, null);
		}

		private ValidationException(Problem problem, List<String> files, String reason, String stage) {
			// For example, the message reads "NOT_WRITABLE at write: Permission denied" when there
			// is a reason, and just "FOLDER" when there is none.
			super(reason == null ? problem.name() : problem.name() + " at " + stage + ": " + reason);
			this.problem = problem;
			this.files = files;
			this.reason = reason;
		}

		/**
		 * Builds the reason from the most specific source available, falling back to the
		 * exception's class name so the reason is never null.
		 */
		static ValidationException writeFailed(File folder, String stage, Exception cause) {
			String reason;
			if (cause instanceof AccessDeniedException) {
				reason = "Permission denied";
			} else if (cause instanceof FileSystemException) {
				reason = ((FileSystemException) cause).getReason();
			} else {
				reason = cause.getMessage();
			}
			if (reason == null)
				reason = cause.getClass().getSimpleName();

			Problem problem;
			// Free space is checked before the message, so under 1 MiB is reported as STORAGE_FULL
			// whatever the cause says.
			if (folder.getUsableSpace() < MIN_FREE_SPACE)
				problem = Problem.STORAGE_FULL;
			else if (reason.contains("Read-only file system"))
				problem = Problem.READ_ONLY;
			else
				problem = Problem.NOT_WRITABLE;

			var validation = new ValidationException(problem, List.of(), reason, stage);
			validation.initCause(cause);
			return validation;
		}
	}

	/** The sound archives every game folder needs. */
	static final List<String> SOUND_FILES = List.of(
			"Sound/Sound.FAT",
			"Sound/Sound.BIG",
			"Sound/SoundLocal.FAT",
			"Sound/SoundLocal.BIG");

	static final String VIDEO = "Video";
	private static final long MIN_FREE_SPACE = 1024L * 1024L;

	private GameData() {
	}

	/** The files a playable game folder needs. */
	static List<String> requiredFiles(Game game) {
		// Six names: the game's archive, POPData.bf, then the four sound files.
		List<String> files = new ArrayList<>(List.of(game.archiveName, "POPData.bf"));
		files.addAll(SOUND_FILES);
		return files;
	}

	static Status status(File folder, Game game) {
		// A path that is not a directory yields no missing names and no video, so the result is
		// not playable.
		if (!folder.isDirectory())
			return new Status(false, List.of(), false);
		return new Status(true, missingFiles(folder, requiredFiles(game)),
				new File(folder, VIDEO).isDirectory());
	}

	private static List<String> missingFiles(File folder, List<String> names) {
		List<String> missing = new ArrayList<>();
		for (String name : names) {
			if (!new File(folder, name).isFile())
				missing.add(name);
		}
		return Collections.unmodifiableList(missing);
	}

	/**
	 * Returns the requested game's canonical folder, or throws a
	 * ValidationException naming the problem.
	 *
	 * The BIG archive's header version identifies the game.
	 */
	static File validate(File folder, Game game) throws ValidationException {
		File root;
		try {
			root = folder.getCanonicalFile();
		} catch (IOException | SecurityException e) {
			throw new ValidationException(Problem.FOLDER);
		}
		if (!root.isDirectory() || !root.canRead())
			throw new ValidationException(Problem.FOLDER);
		// A folder holding pop3.bf belongs to The Two Thrones.
		if (game != Game.THE_TWO_THRONES && new File(root, "pop3.bf").isFile())
			throw new ValidationException(Problem.WRONG_GAME);

		File archive = new File(root, game.archiveName);
		if (!archive.isFile() || !archive.canRead())
			throw new ValidationException(Problem.MISSING_ARCHIVE);
		// The header is "BIG", a zero byte, then a 32-bit little-endian version.
		byte[] header = new byte[8];
		try (var input = new DataInputStream(new FileInputStream(archive))) {
			input.readFully(header);
		} catch (EOFException e) {
			throw new ValidationException(Problem.INVALID_ARCHIVE);
		} catch (IOException e) {
			throw new ValidationException(Problem.MISSING_ARCHIVE);
		}
		if (header[0] != 'B' || header[1] != 'I' || header[2] != 'G' || header[3] != 0)
			throw new ValidationException(Problem.INVALID_ARCHIVE);
		// For example, the bytes 25 00 00 00 in hex give 37.
		int version = (header[4] & 0xff)
				| ((header[5] & 0xff) << 8)
				| ((header[6] & 0xff) << 16)
				| ((header[7] & 0xff) << 24);
		// An unknown version means a bad archive; a known version that differs from the game's own
		// means the wrong game.
		if (version != 37 && version != 38)
			throw new ValidationException(Problem.INVALID_ARCHIVE);
		if (version != game.archiveVersion)
			throw new ValidationException(Problem.WRONG_GAME);

		File popData = new File(root, "POPData.bf");
		// An empty POPData.bf fails the check just as a missing one does.
		if (!popData.isFile() || !popData.canRead() || popData.length() == 0)
			throw new ValidationException(Problem.POPDATA);

		List<String> missing = missingFiles(root, SOUND_FILES);
		if (!missing.isEmpty())
			throw new ValidationException(Problem.MISSING_FILES, missing);

		// The write probe runs last, only after every read check has passed.
		probeWrite(root);
		return root;
	}

	/** Proves the folder writable by creating, writing and deleting a temporary file. */
	private static void probeWrite(File folder) throws ValidationException {
		Path probe;
		try {
			probe = Files.createTempFile(folder.toPath(), ".zalbenix-write-", ".tmp");
		} catch (IOException | SecurityException e) {
			throw ValidationException.writeFailed(folder, "create", e);
		}

		// The probe is deleted even after a failed write, and a write failure takes precedence
		// over a delete failure; stage ends up naming the step whose failure is reported.
		Exception failure = null;
		String stage = "write";
		try {
			Files.write(probe, new byte[] {0});
			stage = null;
		} catch (IOException | SecurityException e) {
			failure = e;
		}
		try {
			Files.delete(probe);
		} catch (IOException | SecurityException e) {
			if (failure == null) {
				failure = e;
				stage = "delete";
			}
		}
		if (failure != null)
			throw ValidationException.writeFailed(folder, stage, failure);
	}
}
