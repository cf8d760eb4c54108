/*
 * Builds the command line for an Administrator, starts it as a child JVM whose stdout and stderr
 * go together into a fresh log file under AppDirs.logs(), and works out how it ended by reading
 * that log back. A caller calls command, then start with a name from slug, then onExit. start
 * prunes logs older than KEEP_LOGS_MS before it creates the new one. exit reads the log only after
 * the process has ended, so it sees the whole file.
 */
package com.evmelin.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** One running Administrator: a separate Java process whose output goes to its own log. */
public final class AdminProcess {

    /** How an Administrator ended. ERROR is any ending the others don't name. */
    public enum Ending { CLOSED, OUT_OF_MEMORY, SESSION, ERROR }

    /** lastError is the log's last error line, "" when there is none. */
    public record Exit(Ending ending, int code, String lastError, Path log) {
    }

    /** Settings says "Kept for 14 days". */
    static final long KEEP_LOGS_MS = TimeUnit.DAYS.toMillis(14);

    /** When it started, in ms. */
    public final long started;
    /**
     * The file this run writes to; the same path is handed to exit and comes back in Exit.
     */
    public final Path log;
    private final Process process;

    private AdminProcess(Process process, Path log, long started) {
        this.process = process;
        this.log = log;
        this.started = started;
    }

    /** This JVM's own java, the memory and name asked for, the verified files, then the arguments. */
    public static List<String> command(Opener.Ready ready, String server, String username, int memoryMb, String title) {
        var command = new ArrayList<String>();
        // Uses the java launcher of the JVM the launcher itself runs on, so the Administrator gets
        // the same Java installation without any PATH lookup.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Xmx" + memoryMb + "m");
        command.add("-Dapple.awt.application.name=" + title);
        command.add("-cp");
        var classpath = new ArrayList<String>();
        for (var jar : ready.classpath()) classpath.add(jar.toString());
        // Entries are joined with the platform separator: ':' on Unix-like systems and ';' on
        // Windows.
        command.add(String.join(File.pathSeparator, classpath));
        command.add(ready.jnlp().mainClass);
        // The Administrator's positional arguments are server, then version, then an optional
        // username; the log check "closed 4.5.2 alice" in AdminProcessTest relies on this order.
        command.add(server);
        command.add(ready.jnlp().version);
        // A null or blank username adds nothing, so the child gets two arguments rather than an
        // empty third.
        if (username != null && !username.isBlank()) command.add(username);
        return command;
    }

    /** The connection name made safe for a file name: "Prod East #2" gives "prod-east-2". */
    public static String slug(String name) {
        // Runs of anything other than a-z and 0-9 become one dash, and dashes at either end are
        // removed: "prod east #2" becomes "prod-east-2".
        var slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (slug.length() > 40) slug = slug.substring(0, 40);
        // A name with no letters or digits, such as "###", leaves nothing and falls back to
        // "connection", so a log name never starts with a bare dash.
        return slug.isEmpty() ? "connection" : slug;
    }

    public static AdminProcess start(List<String> command, String slug) throws Problem {
        var logs = AppDirs.logs();
        long now = System.currentTimeMillis();
        try {
            Files.createDirectories(logs);
            // Pruning runs before the new log exists and only when an Administrator starts, so old
            // logs stay until the next start.
            prune(logs, now);
            // The milliseconds in the stamp keep two starts of the same connection within one
            // second from sharing a file.
            var log = logs.resolve(slug + "-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss-SSS").format(new Date(now)) + ".log");
            // Merging stderr puts the traces of uncaught exceptions into the log, which exit
            // depends on; writing to a file also means no pipe has to be drained while the child
            // runs.
            var process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
            return new AdminProcess(process, log, now);
        } catch (IOException e) {
            throw new Problem(Problem.Kind.START, e.getMessage());
        }
    }

    /** Runs once when the process ends, on whatever thread notices. */
    public void onExit(Consumer<Exit> then) {
        // exitValue can't fail here because onExit completes only after the process has ended; the
        // consumer runs on the thread that completes that future, so a consumer that touches a UI
        // must switch threads itself.
        process.onExit().thenAccept(p -> then.accept(exit(p.exitValue(), log)));
    }

    /**
     * Exit code 0 is a close. Otherwise an OutOfMemoryError anywhere in the log is running out
     * of memory, a last error that speaks of the session is the server ending it, and anything
     * else is an error.
     */
    static Exit exit(int code, Path log) {
        var lastError = "";
        var outOfMemory = false;
        try (var in = new BufferedReader(new InputStreamReader(Files.newInputStream(log), StandardCharsets.UTF_8))) {
            for (var line = in.readLine(); line != null; line = in.readLine()) {
                var text = line.trim();
                // Stack frames ("at ...") and lines naming neither Exception nor Error are
                // skipped, so lastError ends as the last message line, such as "Exception in
                // thread "main" java.lang.IllegalArgumentException: Broken on purpose".
                if (text.startsWith("at ") || !(text.contains("Exception") || text.contains("Error"))) continue;
                lastError = text;
                // Once set the flag stays set, so an OutOfMemoryError followed by other errors
                // still counts as running out of memory.
                if (text.contains("OutOfMemoryError")) outOfMemory = true;
            }
        } catch (IOException ignored) {
            // No log to read: the exit code alone decides.
        }
        // The order matters: a zero code wins over anything in the log, and running out of memory
        // wins over a message about the session.
        Ending ending = code == 0 ? Ending.CLOSED
                : outOfMemory ? Ending.OUT_OF_MEMORY
                : lastError.toLowerCase(Locale.ROOT).contains("session") ? Ending.SESSION
                : Ending.ERROR;
        return new Exit(ending, code, lastError, log);
    }

    private static void prune(Path logs, long now) {
        try (Stream<Path> files = Files.list(logs)) {
            for (var f : (Iterable<Path>) files::iterator) {
                if (f.toString().endsWith(".log") && now - f.toFile().lastModified() > KEEP_LOGS_MS) {
                    Files.deleteIfExists(f);
                }
            }
        } catch (IOException ignored) {
            // A log that can't go now goes on a later start.
        }
    }
}
