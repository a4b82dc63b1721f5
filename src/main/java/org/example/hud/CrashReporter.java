package org.example.hud;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.example.VersionInfo;

/**
 * Crash reporting: tees the standard streams into a buffer of the most recent log lines
 * and writes crash reports with the version, the system, the settings and those lines
 * into the <code>crashes</code> directory, remembering the last one as pending.
 */
public final class CrashReporter {

    /** How many of the most recent log lines go into the report. */
    static final int maxLogLines = 200;
    /** The frame at which {@link #checkCrashTest} throws on purpose
     *  ({@code -Dcragnarok.crashAt}); -1 for never. */
    static final int crashFrame = Integer.getInteger("cragnarok.crashAt", -1);

    /** The last log lines, fed from the stream tees. */
    private static final ArrayDeque<String> recentLines = new ArrayDeque<>();
    /** The current unfinished line. */
    private static final StringBuilder partialLine = new StringBuilder();
    private static boolean installed;

    /** The graphics setup, for the report. */
    static volatile String graphicsInfo = "?";

    /** What the game was doing, for the report. */
    static volatile String currentTask = "starting";

    private CrashReporter() {}

    /**
     * Installs the stream tees and the default exception handler: an uncaught exception on
     * the main thread gets a crash report, one on any other thread is only logged.
     */
    public static synchronized void install() {
        // A second call returns here, so the streams are never teed twice.
        if (installed) return;
        installed = true;
        System.setOut(teeStream(System.out));
        System.setErr(teeStream(System.err));
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("Uncaught exception in thread " + thread.getName() + ": " + error);
            // Only a thread named "main" triggers a report; any other thread only gets its stack
            // trace printed.
            if (thread.getName().equals("main")) writeCrashReport(error);
            else {
                StringWriter stack = new StringWriter();
                error.printStackTrace(new PrintWriter(stack));
                System.err.print(stack);
            }
        });
    }

    /** A tee stream: feeds the recent lines and passes everything through. */
    private static PrintStream teeStream(PrintStream target) {
        // Auto-flush is on and the encoding is UTF-8, which matches the decoding in
        // recordLogBytes.
        return new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                target.write(b);
                recordLogBytes(new byte[]{(byte) b}, 0, 1);
            }
            @Override public void write(byte[] bytes, int offset, int length) {
                target.write(bytes, offset, length);
                recordLogBytes(bytes, offset, length);
            }
            @Override public void flush() {
                target.flush();
            }
        }, true, StandardCharsets.UTF_8);
    }

    private static void recordLogBytes(byte[] bytes, int offset, int length) {
        String chunk = new String(bytes, offset, length, StandardCharsets.UTF_8);
        // This lock guards both recentLines and partialLine; writeCrashReport takes the same one
        // to read them.
        synchronized (recentLines) {
            for (int i = 0; i < chunk.length(); i++) {
                char c = chunk.charAt(i);
                // A newline completes a line, and the oldest lines are dropped beyond 200. '\r' is
                // discarded, and a line keeps at most 2000 characters; the rest is dropped until
                // the next newline.
                if (c == '\n') {
                    recentLines.addLast(partialLine.toString());
                    partialLine.setLength(0);
                    while (recentLines.size() > maxLogLines) recentLines.removeFirst();
                } else if (c != '\r' && partialLine.length() < 2000) partialLine.append(c);
            }
        }
    }

    /** The directory of the crash reports, inside the settings home. */
    static java.nio.file.Path crashDir() {
        return GameSettings.settingsHome().resolve("crashes");
    }

    private static java.nio.file.Path pendingFile() {
        return crashDir().resolve("pending.txt");
    }

    /** Writes the crash report and returns its file - {@code null} if it could not be written. */
    public static Path writeCrashReport(Throwable error) {
        try {
            java.nio.file.Path dir = crashDir();
            Files.createDirectories(dir);
            // The name only resolves to the second, so two reports in the same second share a file
            // name.
            java.nio.file.Path report = dir.resolve("crash-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".log");
            StringBuilder text = new StringBuilder();
            text.append("Cragnarok").append(" crash report\n");
            text.append("Time:     ").append(LocalDateTime.now()).append('\n');
            text.append("Version:  ").append(VersionInfo.VERSION_STRING)
                    .append(" (build ").append(VersionInfo.BUILD).append(")\n");
            text.append("Mapping:  ").append(mappingInfo()).append('\n');
            text.append("Java:     ").append(System.getProperty("java.version"))
                    .append(' ').append(System.getProperty("java.vendor")).append('\n');
            text.append("System:   ").append(System.getProperty("os.name")).append(' ')
                    .append(System.getProperty("os.version")).append(' ')
                    .append(System.getProperty("os.arch")).append(", ")
                    .append(Runtime.getRuntime().availableProcessors()).append(" cores, heap max ")
                    .append(Runtime.getRuntime().maxMemory() >> 20).append(" MB\n");
            text.append("Graphics: ").append(graphicsInfo).append('\n');
            text.append("Doing:    ").append(currentTask).append("\n\n");
            text.append("---- What went wrong\n");
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            text.append(stack).append('\n');
            text.append("---- Settings\n");
            // Every non-comment line of the settings files, prefixed with the file's name.
            for (String name : new String[]{"settings.properties", "polish.properties"}) {
                java.nio.file.Path file = GameSettings.settingsHome().resolve(name);
                if (Files.exists(file)) {
                    // A settings file that fails to read is skipped where it failed, and the
                    // report is still written.
                    try (Stream<String> entries = Files.lines(file, StandardCharsets.UTF_8)) {
                        entries.filter((Predicate<String>) line -> !line.startsWith("#"))
                                .forEach(line -> text.append(name.replace(".properties", ""))
                                        .append(": ").append(line).append('\n'));
                    } catch (IOException | UncheckedIOException ignored) {}
                }
            }
            text.append("\n---- The last ").append(maxLogLines).append(" log lines\n");
            synchronized (recentLines) {
                for (String line : recentLines) text.append(line).append('\n');
                // The unfinished last line goes in too, since it is often the message printed just
                // before the crash.
                if (!partialLine.isEmpty()) text.append(partialLine).append('\n');
            }
            Files.writeString(report, text, StandardCharsets.UTF_8);
            // The marker holds only the path of the latest report and is overwritten by each new
            // one.
            Files.writeString(pendingFile(), report.toString(), StandardCharsets.UTF_8);
            System.err.println("Crash report written to " + report);
            return report;
        } catch (Throwable reportError) {
            System.err.println("Could not write the crash report: " + reportError);
            return null;
        }
    }

    /** What the report says about where its stack trace leads. */
    static String mappingInfo() {
        // A negative BUILD means a development build.
        return VersionInfo.BUILD < 0
                ? "none (a development build: the names are the real ones)"
                : "releases/Cragnarok-windows-" + VersionInfo.VERSION_STRING
                        + "-proguard-map.txt";
    }

    /** The crash report marked as pending, or {@code null} if there is none or it is gone. */
    static java.nio.file.Path pendingCrashPath() {
        try {
            java.nio.file.Path marker = pendingFile();
            if (!Files.exists(marker)) return null;
            java.nio.file.Path report = java.nio.file.Path.of(
                    Files.readString(marker, StandardCharsets.UTF_8).trim());
            return Files.exists(report) ? report : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Removes the pending marker. */
    static void clearPending() {
        try {
            Files.deleteIfExists(pendingFile());
        } catch (IOException ignored) {}
    }

    /** Crash test: throws at the frame set by {@code -Dcragnarok.crashAt}. */
    static void checkCrashTest(int frame) {
        // The default of -1 fails the >= 0 check, so the test never throws unless the property is
        // set.
        if (crashFrame >= 0 && frame == crashFrame)
            throw new IllegalStateException("Dev crash test at frame " + frame
                    + " (-Dcragnarok.crashAt)");
    }
}
