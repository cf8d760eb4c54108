/*
 * Tests the whole opening path against three local hub processes run from stubs/Hub.java: an
 * ordinary one, one whose files carry another signer, and one whose files changed after signing.
 * The hubs start once for the whole class and are destroyed after it. Each prints its port on its
 * output, and address turns that into a normalized server URI. pin holds the ordinary hub's
 * certificate fingerprint. Each test gets its own empty cache folder, so the first prepare in a
 * test always downloads.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening a connection through the project's own classes, against stubs/Hub.java on free ports. */
class StandInHubTest {

    private static final List<Process> hubs = new ArrayList<>();
    private static URI hub, foreign, tampered;
    private static String pin;

    @TempDir Path cacheDir;

    @BeforeAll static void startHubs() throws Exception {
        var plain = start();
        var foreignSigner = start("--foreign-signer");
        var tamper = start("--tamper");
        hub = address(plain);
        foreign = address(foreignSigner);
        tampered = address(tamper);
        // The fingerprint is read from the hub itself and reused as the accepted trust in later
        // tests.
        pin = Server.inspect(hub).sha256();
    }

    @AfterAll static void stopHubs() {
        hubs.forEach(Process::destroy);
    }

    private static Process start(String... switches) throws Exception {
        // The JDK runs the single source file directly; the port the hub ends up on is read from
        // its output.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Hub.java", "0"));
        command.addAll(List.of(switches));
        // Merging stderr lets address show startup failures in the text it throws.
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        hubs.add(process);
        return process;
    }

    private static URI address(Process process) throws Exception {
        var out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        var seen = new StringBuilder();
        for (var line = out.readLine(); line != null; line = out.readLine()) {
            var m = Pattern.compile("https://localhost:(\\d+)/").matcher(line);
            if (m.find()) {
                // Keep reading its request log so the hub never blocks on a full pipe.
                Thread t = new Thread(() -> out.lines().forEach(l -> { }));
                t.setDaemon(true);
                t.start();
                return Server.normalize("localhost:" + m.group(1));
            }
            seen.append(line).append('\n');
        }
        // The stream ended without that line, so the hub exited; its output is kept in the
        // message.
        throw new IllegalStateException("The stand-in hub didn't start:\n" + seen);
    }

    private Opener opener() {
        return new Opener(new JarCache(cacheDir), Publishers.builtIn());
    }

    private static Problem problem(Opener opener, URI server, String pin) {
        // Steps are ignored; the call must throw a Problem, which is returned so callers can check
        // its kind and extra.
        return assertThrows(Problem.class, () -> opener.prepare(server, new Server.Trust(pin), (step, detail) -> { }));
    }

    @Test void firstContactWithASelfSignedServerAsksForTrust() {
        // The first contact is expected to raise NeedsTrust, carrying a certificate that is
        // self-signed, not publicly trusted, and has the fingerprint read at startup.
        var asked = assertThrows(Opener.NeedsTrust.class, () -> Opener.trustFor(hub, ""));
        assertTrue(asked.cert.selfSigned());
        assertFalse(asked.cert.publicTrust());
        assertEquals(pin, asked.cert.sha256());
    }

    @Test void openingDownloadsBothDescriptionsJarsOnceAndVerifiesThem() throws Exception {
        var steps = new ArrayList<Opener.Step>();
        var ready = opener().prepare(hub, new Server.Trust(pin), (step, detail) -> steps.add(step));
        // The order of progress steps expected for a first opening.
        assertEquals(List.of(Opener.Step.REACH, Opener.Step.LIST, Opener.Step.DOWNLOAD, Opener.Step.VERIFY), steps);
        assertEquals(2, ready.files());
        // Both files were fetched, one for each description.
        assertEquals(2, ready.downloaded());
        assertEquals("Brightfield", ready.publisher());
        assertEquals("standin.StandInAdministrator", ready.jnlp().mainClass);
        assertEquals("Connect Hub", ready.jnlp().product());
        assertEquals(2, ready.classpath().size());
        for (var file : ready.classpath()) assertTrue(Files.isRegularFile(file), file.toString());

        steps.clear();
        // A fresh Opener on the same cache folder finds both files by digest, so nothing downloads
        // and the classpath points at the same cached files.
        var again = opener().prepare(hub, new Server.Trust(pin), (step, detail) -> steps.add(step));
        assertEquals(0, again.downloaded());
        assertFalse(steps.contains(Opener.Step.DOWNLOAD));
        assertEquals(ready.classpath(), again.classpath());
    }

    @Test void aChangedCertificateIsReportedWithTheFingerprintSeen() {
        // The first two hex digits are replaced, so the trusted fingerprint no longer matches what
        // the hub presents.
        var wrong = "00" + pin.substring(2);
        var p = problem(opener(), hub, wrong);
        assertEquals(Problem.Kind.CERT_CHANGED, p.kind);
        // extra carries the fingerprint actually seen, so the user can be shown it.
        assertEquals(pin, p.extra);
    }

    @Test void filesFromAnotherPublisherOrChangedAfterSigningAreRefused() throws Exception {
        var foreignPin = Server.inspect(foreign).sha256();
        var p = problem(opener(), foreign, foreignPin);
        // The refused jar's name comes back in extra.
        assertEquals(Problem.Kind.PUBLISHER, p.kind);
        assertEquals("administrator.jar", p.extra);

        var tamperedPin = Server.inspect(tampered).sha256();
        // Files altered after signing are refused with their own kind, TAMPERED.
        assertEquals(Problem.Kind.TAMPERED, problem(opener(), tampered, tamperedPin).kind);
    }

    @Test void aDownloadIsRefusedForAWrongDigestAStatusOrAnotherServer() throws Exception {
        var cache = new JarCache(cacheDir);
        var url = Server.path(hub, "/lib/extension.jar");
        var wrong = "0".repeat(64);
        // The digest is well formed but is not the file's, so the download must fail verification.
        var p = assertThrows(Problem.class, () -> cache.download(hub, url, new Server.Trust(pin), wrong, n -> { }));
        assertEquals(Problem.Kind.DOWNLOAD, p.kind);
        // A failed download leaves nothing behind: no file under the digest and no leftover .part
        // bytes counted by size.
        assertNull(cache.cached(wrong));
        assertEquals(0, cache.size());

        var missing = Server.path(hub, "/lib/nothing.jar");
        // A path the hub doesn't serve is expected to fail with NOT_ENGINE.
        assertEquals(Problem.Kind.NOT_ENGINE, assertThrows(Problem.class,
                () -> cache.download(hub, missing, new Server.Trust(pin), wrong, n -> { })).kind);
        var elsewhere = URI.create("https://localhost:1/lib/extension.jar");
        // A URL on port 1 belongs to another server; the test expects NOT_ENGINE here too.
        assertEquals(Problem.Kind.NOT_ENGINE, assertThrows(Problem.class,
                () -> cache.download(hub, elsewhere, new Server.Trust(pin), wrong, n -> { })).kind);
    }

    @Test void aPortNobodyListensOnIsRefused() throws Exception {
        int free;
        // Binding to port 0 yields a free port, and closing the socket leaves nothing listening on
        // it.
        try (var socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        var nobody = Server.normalize("localhost:" + free);
        // Contacting that port is expected to fail with REFUSED.
        assertEquals(Problem.Kind.REFUSED, assertThrows(Problem.class, () -> Opener.trustFor(nobody, "")).kind);
    }
}
