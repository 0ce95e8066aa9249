/*
 * Lists the supported games with their short id, expected archive name and archive version; fromId
 * maps an id back to its game, or to null if unknown.
 */
package org.zalbenix.android;

/** Supported games and their expected archive. */
enum Game {
	SANDS_OF_TIME("sot", "prince.bf", 37),
	WARRIOR_WITHIN("ww", "prince.bf", 38),
	THE_TWO_THRONES("t2t", "pop3.bf", 38);

	final String id, archiveName; final int archiveVersion;

	Game(String id, String archiveName, int archiveVersion) {
		this.id = id; this.archiveName = archiveName; this.archiveVersion = archiveVersion;
	}

	static Game fromId(String id) {
		for (Game game : values()) if (game.id.equals(id)) return game;
		return null;
	}
}
