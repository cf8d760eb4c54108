/*
 * Runs ChildAdministrator as a real child JVM through AdminProcess.command, start and onExit. It
 * then checks the ending, the exit code, the last error, and the log's name and content. Before
 * each test user.home points at a fresh temporary folder, so logs and pruning touch only that
 * folder, and afterwards the old home is put back.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminProcessTest {

    @TempDir Path home;
    private String realHome;

    /**
     * setProperty returns the previous value, and restoreHome writes that value back.
     */
    @BeforeEach void useTempHome() { realHome = System.setProperty("user.home", home.toString()); }

    @AfterEach void restoreHome() { System.setProperty("user.home", realHome); }

    private static AdminProcess.Exit run(String ending, String username, int memoryMb) throws Exception {
        // A minimal description holding just a version and a main class, so the child gets 4.5.2
        // as its second argument.
        var jnlp = Jnlp.parse("<jnlp version='4.5.2'><application-desc main-class='"
                + ChildAdministrator.class.getName() + "'/></jnlp>", URI.create("https://hub:9448/webstart.jnlp"));
        // The folder or jar the test classes load from becomes the whole classpath;
        // ChildAdministrator lives there.
        var classes = Path.of(ChildAdministrator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        var ready = new Opener.Ready(URI.create("https://hub:9448"), jnlp, List.of(classes), "Brightfield", 1, 0);
        // The ending's name travels as the server argument, which ChildAdministrator switches on.
        var proc = AdminProcess.start(AdminProcess.command(ready, ending, username, memoryMb, "Prod"),
                AdminProcess.slug("Prod East #2"));
        var exit = new CompletableFuture<AdminProcess.Exit>();
        proc.onExit(exit::complete);
        // Waits at most 60 seconds for the exit callback, so a child that hangs fails the test
        // instead of blocking it.
        return exit.get(60, TimeUnit.SECONDS);
    }

    @Test void aCleanExitIsClosedAndTheLogHoldsItsArguments() throws Exception {
        var exit = run("closed", "alice", 256);
        assertEquals(AdminProcess.Ending.CLOSED, exit.ending());
        assertEquals("", exit.lastError());
        assertTrue(exit.log().getFileName().toString().startsWith("prod-east-2-"));
        // The child prints its arguments first: server "closed", version "4.5.2", then the
        // username.
        assertTrue(Files.readString(exit.log()).startsWith("closed 4.5.2 alice"));
    }

    @Test void endingsAreReadFromTheLog() throws Exception {
        // A 64 MB heap runs out after a handful of the child's 8 MiB arrays.
        var oom = run("out-of-memory", "", 64);
        assertEquals(AdminProcess.Ending.OUT_OF_MEMORY, oom.ending());
        assertTrue(oom.lastError().contains("java.lang.OutOfMemoryError"), oom.lastError());

        var session = run("session", "", 256);
        assertEquals(AdminProcess.Ending.SESSION, session.ending());

        var error = run("error", "", 256);
        assertEquals(AdminProcess.Ending.ERROR, error.ending());
        assertEquals(1, error.code());
        assertTrue(error.lastError().endsWith("java.lang.IllegalArgumentException: Broken on purpose"), error.lastError());
    }

    @Test void logsPastFourteenDaysGoAtTheNextStart() throws Exception {
        var logs = Files.createDirectories(AppDirs.logs());
        var old = Files.writeString(logs.resolve("old.log"), "x");
        var recent = Files.writeString(logs.resolve("recent.log"), "x");
        // 15 days is past the 14-day limit and 13 days is inside it, so only the older file should
        // go when run starts the next Administrator.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));
        Files.setLastModifiedTime(recent, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(13)));
        run("closed", "", 256);
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
    }
}
