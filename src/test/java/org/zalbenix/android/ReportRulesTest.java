/*
 * Checks three report pieces against inputs built here. Tombstone turns a protobuf crash record
 * into a text summary or a one-line headline, and refuses malformed bytes with an IOException.
 * GameReport trims a log to its tail, splices a logcat dump onto an unfinished log, and picks the
 * error lines that explain a failure. ReportProvider serves files from one cache directory,
 * read-only. Records come from Fixtures.proto, whose arguments alternate field numbers and values;
 * crash supplies a shared signal-plus-thread shape that the headline and rejection cases build on.
 */
package org.zalbenix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.zalbenix.android.Fixtures.proto;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of Tombstone, GameReport and ReportProvider. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    private static final String LIBC = "/apex/com.android.runtime/lib64/bionic/libc.so";
    /**
     * In crash this driver frame sits below a libc frame, and headlines name it rather than libc.
     */
    private static final String DRIVER = "/data/user/0/org.zalbenix.android/files/drivers/0a/libvulkan_turnip.so";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a record with the signal in field 10 and one thread in field 16, holding a memcpy
     * frame in libc above a vkQueueSubmit frame in the driver. The fixed part is four array
     * entries. copyOf grows the array by more.length and arraycopy appends the extra pairs after
     * them, so crash(sig, 14, "x") gives six entries.
     */
    private static byte[] crash(byte[] signal, Object... more) {
        var fields = Arrays.copyOf(new Object[] {10, signal, 16, proto(2, proto(1, 3, 4, proto(1, 8, 4, "memcpy", 5, 4, 6, LIBC),
                4, proto(1, 0x20, 4, "vkQueueSubmit", 5, 16, 6, DRIVER)))}, 4 + more.length);
        System.arraycopy(more, 0, fields, 4, more.length);
        return proto(fields);
    }

    /**
     * Both entry points must throw with the same message, so any change to parse errors has to
     * keep the two in step.
     */
    private static void fails(String message, byte[] report) {
        assertEquals(message, assertThrows(IOException.class, () -> Tombstone.summarize(report)).getMessage());
        assertEquals(message, assertThrows(IOException.class, () -> Tombstone.headline(report)).getMessage());
    }

    @Test
    public void tombstoneSummary() throws IOException {
        var thread = new ByteArrayOutputStream();
        // Thread id 9 and name, followed by 66 frames in field 4; only the first frame has a
        // function, offset and build id.
        thread.writeBytes(proto(1, 9, 2, "RenderThread"));
        for (int i = 0; i < 66; i++)
            thread.writeBytes(proto(4, i == 0 ? proto(1, 0x1000, 4, "abort", 5, 8, 6, LIBC, 8, "ab12") : proto(1, 0x1000 + i, 6, DRIVER)));
        // Field 6 (9) equals RenderThread's id, so that thread is summarized and the main thread
        // with libmain.so is left out.
        String text = Tombstone.summarize(proto(1, "arm64", 6, 9,
                10, proto(1, 11, 2, "SIGSEGV", 3, 1, 4, "SEGV_MAPERR", 8, 1, 9, 0xdead), 15, proto(1, "null pointer dereference"),
                16, proto(1, 2, 2, proto(1, 2, 2, "main", 4, proto(6, "libmain.so"))), 16, proto(1, 9, 2, thread.toByteArray())));
        // The fault address and each pc are padded to 16 hex digits, and the frame's function
        // shows as (abort+8) before its build id.
        assertTrue(text, text.startsWith("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x000000000000dead\n"
                + "Cause: null pointer dereference\nThread 9 \"RenderThread\" backtrace:\n"
                + "  #00 pc 0000000000001000  " + LIBC + " (abort+8) (BuildId: ab12)\n  #01 pc 0000000000001001  " + DRIVER + "\n"));
        // Of 66 frames only #00 to #63 are listed, 64 in all, and the other 2 are counted on one
        // line.
        assertTrue(text, text.endsWith("  #63 pc 000000000000103f  " + DRIVER + "\n  … 2 more frames\n"));
        assertFalse(text.contains("libmain.so"));
        // A thread entry holding an empty thread message still prints a header, with id 0, an
        // empty name and no frames.
        assertEquals("Thread 0 \"\" backtrace:\n", Tombstone.summarize(proto(16, proto(2, new byte[0]))));
    }

    @Test
    public void tombstoneHeadlines() throws IOException {
        // The abort message in field 14 takes precedence over the cause in field 15, and no frame
        // location is added to the text, though library still names the driver.
        var abort = Tombstone.headline(crash(proto(1, 6, 2, "SIGABRT", 4, "SI_TKILL"), 14, "vk: device lost", 15, proto(1, "ignored")));
        assertEquals("SIGABRT (SI_TKILL): vk: device lost", abort.text);
        assertEquals(DRIVER, abort.library);
        // With an empty abort message the cause is used, followed by the library's file name and
        // function+offset. The libc memcpy frame is on top, yet the driver frame below it is
        // chosen.
        var cause = Tombstone.headline(crash(proto(1, 11, 2, "SIGSEGV", 4, "SEGV_MAPERR"), 14, "", 15, proto(1, "null pointer dereference")));
        assertEquals("SIGSEGV (SEGV_MAPERR): null pointer dereference in libvulkan_turnip.so (vkQueueSubmit+16)", cause.text);
        assertEquals(DRIVER, cause.library);
        // A signal number without a name prints as "signal 7". libc is named here because it is
        // the only frame.
        var plain = Tombstone.headline(proto(10, proto(1, 7), 16, proto(2, proto(4, proto(6, LIBC)))));
        assertEquals("signal 7 in libc.so", plain.text);
        assertEquals(LIBC, plain.library);
        // With no threads, the text is the signal name alone and library is null.
        var bare = Tombstone.headline(proto(10, proto(2, "SIGBUS")));
        assertEquals("SIGBUS", bare.text);
        assertNull(bare.library);
        // An empty signal message reads as signal 0.
        assertEquals("signal 0 in libvulkan_turnip.so (vkQueueSubmit+16)", Tombstone.headline(crash(new byte[0])).text);
        // Without a signal field the text begins with "crash".
        assertEquals("crash in libc.so", Tombstone.headline(proto(16, proto(2, proto(4, proto(6, LIBC))))).text);
    }

    @Test
    public void tombstoneRejects() {
        // Empty input and a parseable message that is not the expected tombstone shape get the
        // same message.
        fails("Not a tombstone", new byte[0]);
        fails("Not a tombstone", proto(1, "arm64", 2, 5, 10, 1));
        // A lone key byte of wire type 3 is refused by its type.
        fails("Unsupported tombstone wire type 3", new byte[] {0x0b});
        byte[] whole = crash(proto(1, 11, 2, "SIGSEGV"));
        // Cutting the last byte of a valid record, ending a varint on a continuation byte, and a
        // value shorter than its wire type needs all count as truncation.
        fails("Truncated tombstone", Arrays.copyOf(whole, whole.length - 1));
        fails("Truncated tombstone", new byte[] {0x08, (byte) 0x80});
        fails("Truncated tombstone", new byte[] {0x19, 1, 2});
        // A key byte is followed by ten bytes with the continuation bit set. That is longer than
        // any 64-bit varint, so it is reported as invalid rather than truncated.
        var endless = new byte[11];
        Arrays.fill(endless, 1, 11, (byte) 0x80);
        endless[0] = 0x08;
        fails("Invalid tombstone varint", endless);
    }

    @Test
    public void gameReportTails() throws IOException {
        var lines = new StringBuilder();
        // 1000 lines of five bytes each, 5000 bytes in all.
        for (int i = 0; i < 1000; i++)
            lines.append(String.format("l%03d\n", i));
        var file = temp.newFile();
        Files.write(file.toPath(), lines.toString().getBytes(UTF_8));
        // The last 12 bytes start mid-line at "7\n". That partial line is dropped, leaving 10
        // bytes, and 5000 - 10 = 4990 are reported as left out.
        String tail = "(4990 earlier bytes left out)\nl998\nl999\n";
        assertEquals(tail, GameReport.tail(file, 12));
        assertEquals(tail, GameReport.tail(new ByteArrayInputStream(lines.toString().getBytes(UTF_8)), 12));
        // A limit equal to the size returns the text unchanged, with no header line.
        assertEquals(lines.toString(), GameReport.tail(file, 5000));
        assertEquals(lines.toString(), GameReport.tail(new ByteArrayInputStream(lines.toString().getBytes(UTF_8)), 5000));
        // The 3-byte tail "99\n" holds no whole line, so only the header remains.
        assertEquals("(5000 earlier bytes left out)\n", GameReport.tail(file, 3));
        assertNull(GameReport.tail(new File(temp.getRoot(), "missing"), 12));
    }

    @Test
    public void gameReportComplete() throws IOException {
        var file = temp.newFile();
        // The log ends in an unterminated line.
        Files.write(file.toPath(), "a\nb\nc\nd\npartial".getBytes(UTF_8));
        // The file's last complete lines b, c, d occur twice in the dump. The partial line is
        // removed and only what follows the later occurrence, e, is appended.
        GameReport.complete(file, "x\nb\nc\nd\nb\nc\nd\ne\n".getBytes(UTF_8));
        assertEquals("a\nb\nc\nd\ne\n", Files.readString(file.toPath()));
        Files.write(file.toPath(), "a\n".getBytes(UTF_8));
        GameReport.complete(file, "z\n".getBytes(UTF_8));
        // With no overlap, the whole dump follows a separator line.
        assertEquals("a\n--------- the last lines again, from logcat -d\nz\n", Files.readString(file.toPath()));
        var missing = new File(temp.getRoot(), "missing");
        // A missing log is not created.
        GameReport.complete(missing, "z\n".getBytes(UTF_8));
        assertFalse(missing.exists());
    }

    @Test
    public void gameReportFailure() {
        assertNull(GameReport.failure(null));
        // Only lowercase [error] and [critical] tags count; [ERROR] yields nothing.
        assertNull(GameReport.failure("[info] fine\n[ERROR] loud\n[warning] soft\n"));
        // A run of four error lines keeps its last three.
        assertEquals("b\nc\nd", GameReport.failure("[error] a\n[error] b\n[critical] c\n[error] d\n[info] after"));
        // The result holds p and the Engine execution failed line, without their CRLF endings. o,
        // before the info line, and "later", after the engine failure, are left out.
        assertEquals("p\nEngine execution failed: q", GameReport.failure(
                "[error] o\n[info] x\n[critical] p\r\n[error] Engine execution failed: q\r\n[error] later\n"));
        // Longer text is cut to 300 characters plus an ellipsis.
        assertEquals("x".repeat(300) + "…", GameReport.failure("[error] " + "x".repeat(301)));
    }

    @Test
    public void reportProvider() throws IOException {
        // Attaches the provider under AUTHORITY with a Robolectric context; reports live in
        // DIRECTORY under its cache directory.
        var provider = Robolectric.setupContentProvider(ReportProvider.class, ReportProvider.AUTHORITY);
        var directory = new File(provider.getContext().getCacheDir(), ReportProvider.DIRECTORY);
        // Also creates the report directory itself, plus a subdirectory whose name is tried as a
        // report below.
        Files.createDirectories(new File(directory, "sub").toPath());
        Fixtures.write(directory, "report-1.txt", "hello");
        Fixtures.write(directory, ".hidden", "x");
        var uri = ReportProvider.uri("report-1.txt");
        // Each of these must fail openFile with FileNotFoundException and make query return null:
        // a parent step, a dot file, a name with a space, a missing file, a directory, an extra
        // path segment, and a hand-built URI with DIRECTORY in its path, which is not the form
        // uri() yields.
        for (Uri bad : new Uri[] {ReportProvider.uri("../report-1.txt"), ReportProvider.uri(".hidden"), ReportProvider.uri("a b.txt"),
                ReportProvider.uri("missing.txt"), ReportProvider.uri("sub"), uri.buildUpon().appendPath("x").build(),
                Uri.parse("content://" + ReportProvider.AUTHORITY + "/" + ReportProvider.DIRECTORY + "/report-1.txt")}) {
            assertThrows(bad.toString(), FileNotFoundException.class, () -> provider.openFile(bad, "r"));
            assertNull(provider.query(bad, null, null, null, null));
        }
        // Every mode that writes, appends or truncates is refused, even for an existing report.
        for (String mode : new String[] {"w", "wt", "wa", "rw", "rwt"})
            assertEquals("Reports are read-only", assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, mode)).getMessage());
        try (var read = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r"))) {
            assertEquals("hello", new String(read.readAllBytes(), UTF_8));
        }
        assertEquals("text/plain", provider.getType(uri));

        // The default projection gives display name and size; the size is the 5 bytes of "hello".
        try (var cursor = provider.query(uri, null, null, null, null)) {
            assertArrayEquals(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("report-1.txt", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }
        // An unknown column in the projection is kept, and its value is null.
        try (var cursor = provider.query(uri, new String[] {OpenableColumns.SIZE, "_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getLong(0));
            assertTrue(cursor.isNull(1));
        }
        // The provider refuses changes made through the resolver API.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    }
}
