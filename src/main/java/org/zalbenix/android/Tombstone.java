/*
 * Parses a protobuf-encoded Android tombstone into a small crash model and renders it two ways: a
 * multi-line summary with the signal, abort text, causes and a capped backtrace, and a one-line
 * headline paired with the path of the blamed library. Both entry points call parse, which walks
 * top-level fields with a Reader cursor and passes nested messages to the signal, thread and frame
 * decoders before picking the crashed thread. Every Reader is a bounded window over one shared
 * byte array, so nested readers share bytes but keep their own position. Field and wire-type pairs
 * that are not matched are skipped by wire type, and truncated input or a bad varint raises
 * IOException.
 */
package org.zalbenix.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads Android protobuf tombstones with a minimal wire-format reader.
 *
 * <p>Fields the reader does not recognize are skipped. The headline uses the field numbers for
 * signals, backtraces, frames, and abort text.
 */
final class Tombstone {
    /**
     * Base names of system runtime libraries, matched exactly against the text after the last
     * slash of a frame's file, so the headline can blame the first frame outside them.
     */
    private static final Set<String> RUNTIMES = Set.of(
            "libc.so",
            "libm.so",
            "libdl.so",
            "libc++.so",
            "libc++_shared.so",
            "linker64");

    /**
     * Caps the frames printed by summarize; with 70 frames, 64 lines are printed followed by "… 6
     * more frames".
     */
    private static final int MAX_FRAMES = 64;

    private Tombstone() {
    }

    /**
     * Emits the signal line, the abort line, one line per cause and then the crashed thread's
     * backtrace, each ending in a newline; sections whose data is absent are left out.
     */
    static String summarize(byte[] report) throws IOException {
        Crash crash = parse(report);
        StringBuilder text = new StringBuilder();
        if (crash.signal != null) {
            text.append(signal(crash.signal)).append('\n');
        }
        // An empty abort string is treated the same as a missing one.
        if (crash.abort != null && !crash.abort.isEmpty()) {
            text.append("Abort message: '").append(crash.abort).append("'\n");
        }
        for (String cause : crash.causes) {
            text.append("Cause: ").append(cause).append('\n');
        }
        TrackedThread thread = crash.crashed;
        if (thread != null) {
            text.append("Thread ").append(thread.id).append(" \"").append(thread.name)
                    .append("\" backtrace:\n");
            int shown = Math.min(thread.backtrace.size(), MAX_FRAMES);
            for (int i = 0; i < shown; i++) {
                text.append(frame(i, thread.backtrace.get(i))).append('\n');
            }
            if (thread.backtrace.size() > shown) {
                text.append("  … ").append(thread.backtrace.size() - shown)
                        .append(" more frames\n");
            }
        }
        return text.toString();
    }

    /**
     * Builds the title from the signal name, or "signal N" when the name is empty, plus the code
     * name, then adds either the abort text or the first cause and the owner frame; e.g. SIGSEGV,
     * SEGV_MAPERR, cause "null pointer dereference", owner /data/libfoo.so in bar at offset 12
     * gives "SIGSEGV (SEGV_MAPERR): null pointer dereference in libfoo.so (bar+12)".
     */
    static Headline headline(byte[] report) throws IOException {
        Crash crash = parse(report);
        StringBuilder title = new StringBuilder();
        if (crash.signal == null) {
            title.append("crash");
        } else {
            title.append(crash.signal.name.isEmpty()
                    ? "signal " + crash.signal.number
                    : crash.signal.name);
            if (!crash.signal.codeName.isEmpty()) {
                title.append(" (").append(crash.signal.codeName).append(')');
            }
        }
        // Prefer the first frame outside the system runtime libraries.
        Frame owner = crash.crashed == null || crash.crashed.backtrace.isEmpty()
                ? null
                : crash.crashed.backtrace.get(0);
        // If every frame is in RUNTIMES, owner stays at frame 0; it is null only when there is no
        // crashed thread or its backtrace is empty.
        if (crash.crashed != null) {
            for (Frame frame : crash.crashed.backtrace) {
                if (!RUNTIMES.contains(fileName(frame))) {
                    owner = frame;
                    break;
                }
            }
        }
        // The library is the frame's full path, while the title shows only its base name.
        String library = owner == null ? null : owner.file;
        // With an abort message the title stops here, so causes and the frame location are left
        // out, but the library is still returned.
        if (crash.abort != null && !crash.abort.isEmpty()) {
            return new Headline(title.append(": ").append(crash.abort).toString(), library);
        }
        if (!crash.causes.isEmpty()) {
            title.append(": ").append(crash.causes.get(0));
        }
        if (owner != null) {
            title.append(" in ").append(fileName(owner));
            if (!owner.function.isEmpty()) {
                title.append(" (").append(owner.function).append('+').append(owner.functionOffset)
                        .append(')');
            }
        }
        return new Headline(title.toString(), library);
    }

    /**
     * lastIndexOf gives -1 when there is no slash, so the whole string is returned; an empty file
     * gives an empty name.
     */
    private static String fileName(Frame frame) {
        return frame.file.substring(frame.file.lastIndexOf('/') + 1);
    }

    /**
     * Top-level fields read: 6 is the selected thread id, 10 the signal, 14 the abort text, 15 a
     * cause message and 16 a thread map entry. A key splits into field number (key >>> 3) and wire
     * type (low 3 bits); key 0x52 (82) is field 10, wire 2.
     */
    private static Crash parse(byte[] report) throws IOException {
        Reader root = new Reader(report, 0, report.length);
        // Sentinel for "no field 6": unless a thread's id is also -1, the first tracked thread
        // stays selected.
        long selectedThread = -1L;
        Crash crash = new Crash();
        List<TrackedThread> tracked = new ArrayList<>();
        while (root.more()) {
            long key = root.varint();
            int number = (int) (key >>> 3);
            int wire = (int) (key & 7L);
            if (number == 6 && wire == 0) {
                selectedThread = root.varint();
            } else if (number == 10 && wire == 2) {
                crash.signal = signal(root.message());
            } else if (number == 14 && wire == 2) {
                crash.abort = root.string();
            } else if (number == 15 && wire == 2) {
                Reader reason = root.message();
                while (reason.more()) {
                    long reasonKey = reason.varint();
                    // Inside a cause message only field 1 strings are kept.
                    if (reasonKey >>> 3 == 1 && (reasonKey & 7L) == 2) {
                        crash.causes.add(reason.string());
                    } else {
                        reason.skip((int) (reasonKey & 7L));
                    }
                }
            } else if (number == 16 && wire == 2) {
                Reader map = root.message();
                while (map.more()) {
                    long mapKey = map.varint();
                    if (mapKey >>> 3 == 2 && (mapKey & 7L) == 2) {
                        // A map entry's value (field 2) is a thread; its key field is skipped.
                        tracked.add(thread(map.message()));
                    } else {
                        map.skip((int) (mapKey & 7L));
                    }
                }
            } else {
                root.skip(wire);
            }
        }
        // A report with a signal but no threads still parses, with crashed left null.
        if (crash.signal == null && tracked.isEmpty()) {
            throw new IOException("Not a tombstone");
        }
        // Defaults to the first thread; the loop does not break, so the last thread whose id
        // matches field 6 wins.
        crash.crashed = tracked.isEmpty() ? null : tracked.get(0);
        for (TrackedThread thread : tracked) {
            if (thread.id == selectedThread) {
                crash.crashed = thread;
            }
        }
        return crash;
    }

    private static Signal signal(Reader reader) throws IOException {
        Signal signal = new Signal();
        while (reader.more()) {
            long key = reader.varint();
            int number = (int) (key >>> 3);
            int wire = (int) (key & 7L);
            if (number == 1 && wire == 0) {
                signal.number = reader.varint();
            } else if (number == 2 && wire == 2) {
                signal.name = reader.string();
            } else if (number == 3 && wire == 0) {
                signal.code = (int) reader.varint();
            } else if (number == 4 && wire == 2) {
                signal.codeName = reader.string();
            } else if (number == 8 && wire == 0) {
                // Field 8 is a presence flag, and the fault address is printed only when it is
                // nonzero, even if field 9 was read.
                signal.hasFaultAddress = reader.varint() != 0L;
            } else if (number == 9 && wire == 0) {
                signal.faultAddress = reader.varint();
            } else {
                reader.skip(wire);
            }
        }
        return signal;
    }

    /**
     * E.g. number 11, SIGSEGV, code 1, SEGV_MAPERR with fault address 0x10 gives "signal 11
     * (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0000000000000010".
     */
    private static String signal(Signal signal) {
        String text = String.format(Locale.ROOT, "signal %d (%s), code %d (%s)", signal.number,
                signal.name, signal.code, signal.codeName);
        if (signal.hasFaultAddress) {
            text += String.format(Locale.ROOT, ", fault addr 0x%016x", signal.faultAddress);
        }
        return text;
    }

    /**
     * Frames (field 4) are appended in encounter order, which is the order printed and searched by
     * headline; the id varint is truncated to int before widening back to long.
     */
    private static TrackedThread thread(Reader reader) throws IOException {
        TrackedThread thread = new TrackedThread();
        while (reader.more()) {
            long key = reader.varint();
            int number = (int) (key >>> 3);
            int wire = (int) (key & 7L);
            if (number == 1 && wire == 0) {
                thread.id = (int) reader.varint();
            } else if (number == 2 && wire == 2) {
                thread.name = reader.string();
            } else if (number == 4 && wire == 2) {
                thread.backtrace.add(frame(reader.message()));
            } else {
                reader.skip(wire);
            }
        }
        return thread;
    }

    private static Frame frame(Reader reader) throws IOException {
        Frame frame = new Frame();
        while (reader.more()) {
            long key = reader.varint();
            int number = (int) (key >>> 3);
            int wire = (int) (key & 7L);
            if (number == 1 && wire == 0) {
                frame.relativePc = reader.varint();
            } else if (number == 4 && wire == 2) {
                frame.function = reader.string();
            } else if (number == 5 && wire == 0) {
                frame.functionOffset = reader.varint();
            } else if (number == 6 && wire == 2) {
                frame.file = reader.string();
            } else if (number == 8 && wire == 2) {
                frame.buildId = reader.string();
            } else {
                reader.skip(wire);
            }
        }
        return frame;
    }

    /**
     * E.g. number 3, pc 0x1a2c, file libfoo.so gives "  #03 pc 0000000000001a2c  libfoo.so";
     * function and build id are appended only when non-empty.
     */
    private static String frame(int number, Frame frame) {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT,
                "  #%02d pc %016x  %s", number, frame.relativePc, frame.file));
        if (!frame.function.isEmpty()) {
            text.append(" (").append(frame.function).append('+').append(frame.functionOffset)
                    .append(')');
        }
        if (!frame.buildId.isEmpty()) {
            text.append(" (BuildId: ").append(frame.buildId).append(')');
        }
        return text.toString();
    }

    /**
     * abort stays null when field 14 is absent, and crashed is null when no thread was tracked.
     */
    private static final class Crash {
        Signal signal;
        String abort;
        final List<String> causes = new ArrayList<>();
        TrackedThread crashed;
    }

    private static final class Signal {
        long number;
        String name = "";
        long code;
        String codeName = "";
        long faultAddress;
        boolean hasFaultAddress;
    }

    private static final class TrackedThread {
        long id;
        String name = "";
        final List<Frame> backtrace = new ArrayList<>();
    }

    private static final class Frame {
        long relativePc;
        String function = "";
        long functionOffset;
        String file = "";
        String buildId = "";
    }

    static final class Headline {
        final String text;
        final String library;

        Headline(String text, String library) {
            this.text = text;
            this.library = library;
        }
    }

    /**
     * Cursor over the half-open range [position, end) of a shared array; the end is fixed, so
     * reads cannot pass the enclosing message.
     */
    private static final class Reader {
        private final byte[] bytes;
        private final int end;
        private int position;

        Reader(byte[] bytes, int start, int end) {
            this.bytes = bytes;
            this.position = start;
            this.end = end;
        }

        boolean more() {
            return position < end;
        }

        /**
         * Decodes a little-endian base-128 varint: each byte adds its low 7 bits at the next shift
         * and a set high bit means more follow. For example 0xAC 0x02 gives 44 + (2 << 7) = 300.
         * More than ten bytes is rejected as invalid.
         */
        long varint() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= end) {
                    throw new IOException("Truncated tombstone");
                }
                // The byte is sign-extended into int, but the 0x7f and 0x80 masks only look at its
                // low eight bits.
                int part = bytes[position++];
                value |= (long) (part & 0x7f) << shift;
                if ((part & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("Invalid tombstone varint");
        }

        /**
         * Reads a length prefix, checks it fits in the remaining bytes and returns a reader over
         * that slice. The parent then moves past the slice, whatever the nested reader consumes.
         */
        Reader message() throws IOException {
            long length = varint();
            // Comparing as long also rejects lengths above the int range before the cast.
            if (length < 0 || length > end - position) {
                throw new IOException("Truncated tombstone");
            }
            Reader nested = new Reader(bytes, position, position + (int) length);
            position += (int) length;
            return nested;
        }

        /**
         * Reuses message for the bounds check and decodes the slice as UTF-8.
         */
        String string() throws IOException {
            Reader stringBytes = message();
            return new String(bytes, stringBytes.position, stringBytes.end - stringBytes.position,
                    StandardCharsets.UTF_8);
        }

        /**
         * Wire 0 is a varint, 1 a fixed 8 bytes, 2 length-delimited and 5 a fixed 4 bytes; group
         * types 3 and 4 and any other value throw.
         */
        void skip(int wire) throws IOException {
            switch (wire) {
                case 0 -> varint();
                case 1 -> advance(8);
                case 2 -> message();
                case 5 -> advance(4);
                default -> throw new IOException("Unsupported tombstone wire type " + wire);
            }
        }

        private void advance(int count) throws IOException {
            if (count > end - position) {
                throw new IOException("Truncated tombstone");
            }
            position += count;
        }
    }
}
