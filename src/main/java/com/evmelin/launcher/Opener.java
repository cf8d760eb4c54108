package com.evmelin.launcher;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gets a server's files ready to start: lists them, downloads the missing
 * ones and verifies who signed each. Fetches and checks run on a small pool;
 * results are read back in list order, so the first failing file is reported.
 */
public final class Opener {

    /**
     * prepare reports these in this order, but skips DOWNLOAD when every file is already cached.
     */
    public enum Step { REACH, LIST, DOWNLOAD, VERIFY, START }

    public interface Listener {
        void step(Step step, String detail);
        /**
         * prepare passes -1 as total, since the combined size of the missing files isn't known up
         * front. This is called from fetch threads, concurrently.
         */
        default void bytes(long downloaded, long total) { }
    }

    /** First contact with an unknown server: it needs a human before we pin anything. */
    public static final class NeedsTrust extends Exception {
        public final Server.Cert cert;
        NeedsTrust(Server.Cert cert) { super("needs trust"); this.cert = cert; }
    }

    private final JarCache cache;
    private final Publishers publishers;

    public Opener(JarCache cache, Publishers publishers) {
        this.cache = cache;
        this.publishers = publishers;
    }

    /** Trust for a host we may have met before: pinned, or checked against the public CAs. */
    public static Server.Trust trustFor(URI server, String pin) throws Problem, NeedsTrust {
        // A stored pin wins without any network contact. A blank pin counts as no pin.
        if (pin != null && !pin.isBlank()) return new Server.Trust(pin);
        var cert = Server.inspect(server);
        if (cert.publicTrust()) return Server.Trust.PUBLIC;
        throw new NeedsTrust(cert); // private PKI: a human chooses whether to trust this pin
    }

    /**
     * What prepare leaves ready to start: the server, its description, the
     * verified files in order and who published them.
     */
    public record Ready(URI base, Jnlp jnlp, List<Path> classpath, String publisher,
                        int files, int downloaded) { }

    public Ready prepare(URI server, Server.Trust trust, Listener progress) throws Problem {
        progress.step(Step.REACH, Server.display(server));
        var webstart = Server.path(server, "/webstart.jnlp");
        // The description is capped at 2,000,000 bytes and each extension at 500,000. Past that,
        // text() fails with NOT_ENGINE.
        var jnlp = Jnlp.parse(
                Server.text(server, webstart, trust, 2_000_000), webstart);
        // Without jars or a main class there is nothing to start, so stop before any fetch.
        if (jnlp.jars.isEmpty() || jnlp.mainClass.isEmpty()) {
            throw new Problem(Problem.Kind.NOT_ENGINE, "The server's description lists no Administrator.");
        }

        // Daemon threads, so a fetch left running can't keep the JVM alive. The finally's
        // shutdownNow interrupts whatever is still queued or running when a step fails.
        var pool = Executors.newFixedThreadPool(6, r -> {
            var t = new Thread(r, "launcher-fetch");
            t.setDaemon(true);
            return t;
        });
        try {
            // 1. the whole file list: root's own jars, then every extension's
            var jars = new LinkedHashMap<URI, Jnlp.Jar>();
            // Keyed by URL, the first listing wins and order is kept, so a jar listed by the root
            // and by an extension is fetched and checked once.
            jnlp.jars.forEach(jar -> jars.putIfAbsent(jar.url(), jar));
            var listed = new ArrayList<Future<Jnlp>>();
            for (var ext : jnlp.extensions) {
                listed.add(pool.submit(() ->
                        Jnlp.parse(Server.text(server, ext, trust, 500_000), ext)));
            }
            // Extensions are parsed in parallel but merged in their listed order, so the file list
            // comes out the same on every run.
            for (var f : listed) get(f).jars.forEach(jar -> jars.putIfAbsent(jar.url(), jar));
            var list = new ArrayList<>(jars.values());

            // 2. fetch the ones we don't hold
            var missing = new ArrayList<Jnlp.Jar>();
            for (var jar : list) {
                // The cache is looked up by the listed sha256, not by URL.
                if (cache.cached(jar.sha256()) == null) missing.add(jar);
            }
            progress.step(Step.LIST, list.size() + " files · "
                    + (list.size() - missing.size()) + " already on this computer");
            var downloaded = new LinkedHashMap<URI, Path>();
            if (!missing.isEmpty()) {
                progress.step(Step.DOWNLOAD, missing.size() + " file"
                        + (missing.size() == 1 ? "" : "s"));
                var doneBytes = new AtomicLong();
                var fetches = new ArrayList<Future<Path>>();
                for (var jar : missing) {
                    fetches.add(pool.submit(() -> cache.download(server, jar.url(),
                            trust, jar.sha256(),
                            n -> progress.bytes(doneBytes.addAndGet(n), -1))));
                }
                // fetches.get(i) belongs to missing.get(i). Waiting in order throws the first
                // failing file's problem.
                for (int i = 0; i < missing.size(); i++) {
                    downloaded.put(missing.get(i).url(), get(fetches.get(i)));
                }
            }
            var paths = new ArrayList<Path>();
            for (var jar : list) {
                // paths.get(i), checks.get(i) and list.get(i) are the same file, which is how a
                // failure gets its name below.
                paths.add(downloaded.containsKey(jar.url())
                        ? downloaded.get(jar.url()) : cache.cached(jar.sha256()));
            }

            // 3. verify. This proves the signer, and (tamper) refuses a jar
            //    signed by someone else or with files added after signing.
            progress.step(Step.VERIFY, paths.size() + " files");
            var checks = new ArrayList<Future<Publishers.Result>>();
            for (var jar : paths) checks.add(pool.submit(() -> publishers.check(jar)));
            String publisher = null;
            for (int i = 0; i < checks.size(); i++) {
                var result = get(checks.get(i));
                var name = name(list.get(i).url());
                if (!result.ok()) {
                    throw new Problem(result.kind(), name + " " + result.problem(), name);
                }
                // Only the first file's publisher is kept. Later files just have to pass.
                if (publisher == null || i == 0) publisher = result.publisher();
            }
            return new Ready(server, jnlp, paths, publisher, list.size(), missing.size());
        } finally {
            pool.shutdownNow();
        }
    }

    // ---- helpers -------------------------------------------------------

    static String name(URI jar) {
        // Last path segment: "/apps/admin.jar" gives "admin.jar".
        var path = jar.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A task's own Problem is rethrown so its kind reaches the user. Any other failure is reported
     * as DOWNLOAD.
     */
    private static <T> T get(Future<T> future) throws Problem {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restore the flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            throw new Problem(Problem.Kind.CANCELLED, "Cancelled");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Problem problem) throw problem;
            throw new Problem(Problem.Kind.DOWNLOAD, String.valueOf(e.getCause()));
        }
    }
}
