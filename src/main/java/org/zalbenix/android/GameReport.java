package org.zalbenix.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/**
 * The text of a report, built from labelled fields and sections, plus helpers that read
 * log tails and pick the failure out of a log.
 */
final class GameReport {
    static final String LOG_DIRECTORY = "logs";
    static final String GAME_LOGCAT = "game-logcat.txt";
    /**
     * 768 KiB, or 786,432 bytes.
     */
    static final int LOG_BYTES = 768 * 1_024;
    /** How much of the saved file's end {@link #complete} reads to find its last lines. */
    static final int FAILURE_BYTES = 64 * 1_024;
    /**
     * How many error lines name a failure at most; also how many of the saved file's
     * last lines {@link #complete} looks for in logcat.
     */
    private static final int FAILURE_LINES = 3;
    /** Longer error messages are cut off with an ellipsis. */
    private static final int FAILURE_LINE_LENGTH = 300;
    /** The line prefixes that mark an error. */
    private static final String[] ERROR_LEVELS = {"[error] ", "[critical] "};

    private final StringBuilder text = new StringBuilder();

    GameReport(String buildFacts) {
        text.append(buildFacts).append('\n');
    }

    /**
     * A null or empty value shows as "-".
     */
    GameReport field(String label, String value) {
        text.append(label).append(": ")
            .append(value == null || value.isEmpty() ? "-" : value).append('\n');
        return this;
    }

    /**
     * An empty body shows as "(none)"; a body always ends with a newline.
     */
    GameReport section(String label, String body) {
        text.append("\n--- ").append(label).append(" ---\n");
        if (body == null || body.isEmpty()) {
            text.append("(none)\n");
        } else {
            text.append(body);
            if (!body.endsWith("\n")) text.append('\n');
        }
        return this;
    }

    String text() {
        return text.toString();
    }

    /**
     * The file's tail, cut at the first whole line; null when there is no file.
     */
    static String tail(File file, int maximumBytes) throws IOException {
        if (!file.isFile()) return null;
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            long size = reader.length();
            // A 1,000-byte file read with a 768-byte limit starts at byte 232.
            long start = Math.max(0, size - maximumBytes);
            // The cast holds because the length never exceeds maximumBytes.
            byte[] tail = new byte[(int) (size - start)];
            reader.seek(start);
            reader.readFully(tail);
            return fromLineStart(tail, start > 0, start);
        }
    }

    /**
     * Drops an unfinished last line from {@code file} and appends what {@code logcat}
     * has after the file's last lines; when those lines are not found in logcat, all of
     * it follows a separator line instead.
     */
    static void complete(File file, byte[] logcat) throws IOException {
        if (!file.isFile()) return;
        try (RandomAccessFile saved = new RandomAccessFile(file, "rw")) {
            long start = Math.max(0, saved.length() - FAILURE_BYTES);
            byte[] window = new byte[(int) (saved.length() - start)];
            saved.seek(start);
            saved.readFully(window);
            // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets and the
            // text writes back unchanged.
            String savedText = new String(window, StandardCharsets.ISO_8859_1);
            String logcatText = new String(logcat, StandardCharsets.ISO_8859_1);
            // Everything after the last newline is dropped; with no newline in the window, the
            // whole window goes.
            int end = savedText.lastIndexOf('\n') + 1;
            int firstOfWindow = end;
            // Subtracting 2 skips the newline ending the line above. For "a\nb\nc\n" the start
            // moves from 6 to 4, 2 and then 0.
            for (int i = 0; i < FAILURE_LINES && firstOfWindow > 0; i++)
                firstOfWindow = savedText.lastIndexOf('\n', firstOfWindow - 2) + 1;
            String last = savedText.substring(firstOfWindow, end);
            // With no whole line to match, all of logcat is appended; lastIndexOf picks the latest
            // copy of those lines.
            int overlap = last.isEmpty() ? -1 : logcatText.lastIndexOf(last);
            String append = overlap >= 0
                ? logcatText.substring(overlap + last.length())
                : "--------- the last lines again, from logcat -d\n" + logcatText;
            long trimmedLength = start + end;
            saved.setLength(trimmedLength);
            saved.seek(trimmedLength);
            saved.write(append.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * The failure the log records: the last engine failure line, or else the last error,
     * together with the error lines right before it, up to {@link #FAILURE_LINES} in all;
     * null when the log has no error.
     */
    static String failure(String log) {
        if (log == null) return null;
        // Splits on both LF and CRLF endings.
        String[] lines = log.split("\r?\n");
        int culmination = lastError(lines,
            line -> line.startsWith("Engine execution failed: ")
                || line.startsWith("Engine initialization failed: "));
        // Engine failure lines win over a later ordinary error.
        if (culmination < 0) culmination = lastError(lines, line -> true);
        if (culmination < 0) return null;
        int first = culmination;
        // Extends backwards only over unbroken error lines, up to FAILURE_LINES including the
        // culmination.
        while (first > 0 && culmination - first + 1 < FAILURE_LINES
            && errorMessage(lines[first - 1]) != null) {
            first--;
        }
        StringBuilder failure = new StringBuilder();
        for (int i = first; i <= culmination; i++) {
            // Not null, because every line in this range passed errorMessage.
            String error = errorMessage(lines[i]);
            if (error.length() > FAILURE_LINE_LENGTH)
                error = error.substring(0, FAILURE_LINE_LENGTH) + "…";
            failure.append(i == first ? "" : "\n").append(error);
        }
        return failure.toString();
    }

    /**
     * The index of the last error line whose message passes the test, or -1.
     */
    private static int lastError(String[] lines, Predicate<String> culminating) {
        for (int i = lines.length - 1; i >= 0; i--) {
            String error = errorMessage(lines[i]);
            if (error != null && culminating.test(error)) return i;
        }
        return -1;
    }

    /**
     * The message after the level prefix, or null when the line is not an error; matching is
     * case-sensitive and includes the space.
     */
    private static String errorMessage(String line) {
        for (String level : ERROR_LEVELS)
            if (line.startsWith(level)) return line.substring(level.length());
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1_024];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * The stream's last {@code maximumBytes} bytes, cut at the first whole line.
     */
    static String tail(InputStream source, int maximumBytes) throws IOException {
        ByteArrayOutputStream window = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1_024];
        long streamed = 0;
        for (int n; (n = source.read(buffer)) > 0;) {
            window.write(buffer, 0, n);
            streamed += n;
            // Keeps memory near twice maximumBytes: with a limit of 100, the window is cut back to
            // its last 100 bytes once it exceeds 200.
            if (window.size() > maximumBytes * 2) {
                byte[] kept = window.toByteArray();
                window.reset();
                window.write(kept, kept.length - maximumBytes, maximumBytes);
            }
        }
        byte[] kept = window.toByteArray();
        int  start = Math.max(0, kept.length - maximumBytes);
        byte[] text = new byte[kept.length - start];
        System.arraycopy(kept, start, text, 0, text.length);
        // Bytes streamed beyond those kept count as left out.
        return fromLineStart(text, streamed > text.length, streamed - text.length);
    }

    /**
     * A newline byte never occurs inside a UTF-8 sequence, so cutting after one decodes cleanly.
     * Without a newline the excerpt is empty. Example: start 232 and a first newline at index 10
     * give "(243 earlier bytes left out)".
     */
    private static String fromLineStart(byte[] tail, boolean truncated, long truncatedAt) {
        int start = 0;
        if (truncated) {
            while (start < tail.length && tail[start] != '\n') start++;
            start = Math.min(start + 1, tail.length);
        }
        String excerpt = new String(tail, start, tail.length - start,
            StandardCharsets.UTF_8);
        return truncated
            ? "(" + (truncatedAt + start) + " earlier bytes left out)\n" + excerpt : excerpt;
    }
}
