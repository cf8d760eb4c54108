/*
 * Keeps downloaded files in one directory, each named by its lowercase SHA-256, so cached can
 * answer from the digest alone. download streams the bytes into a temporary .part file in the same
 * directory, hashing them as it writes. It renames the file onto its digest name only when the
 * digest matches. size and clear look only at the directory's top-level entries.
 */
package com.evmelin.launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

/** Downloaded files, each kept under its SHA-256, so a file is fetched once whatever its URL. */
public final class JarCache {

    private final Path dir;

    public JarCache(Path dir) {
        this.dir = dir;
    }

    /** The cached file with that digest, or null. */
    public Path cached(String sha256) {
        // Only exactly 64 hex digits pass, so a digest string can never name a path outside dir;
        // anything else, null included, counts as not cached.
        if (sha256 == null || !sha256.matches("[0-9A-Fa-f]{64}")) return null;
        // Lowercased because download names its files with HexFormat's lowercase output.
        var file = dir.resolve(sha256.toLowerCase(Locale.ROOT));
        return Files.isRegularFile(file) ? file : null;
    }

    /**
     * Fetches url from the server into the cache. The file is written beside the cache under a
     * temporary name and only moves into place once its digest matches sha256.
     */
    public Path download(URI server, URI url, Server.Trust trust, String sha256, LongConsumer progress) throws Problem {
        // The URL is checked against the server before any connection opens; StandInHubTest
        // expects a URL on another port to fail with NOT_ENGINE.
        Server.sameServer(server, url);
        var name = Opener.name(url);
        try {
            Files.createDirectories(dir);
            var con = Server.open(url, trust);
            int status = Server.status(con);
            if (status != 200) throw new Server.HttpStatus(url.getPath() + " answered " + status);
            // The temporary file sits in dir itself, so the final move stays on one file system
            // and can be a rename.
            var tmp = Files.createTempFile(dir, "download-", ".part");
            try {
                var digest = MessageDigest.getInstance("SHA-256");
                try (var in = con.getInputStream(); var out = Files.newOutputStream(tmp)) {
                    var buffer = new byte[65_536];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                        // progress gets each chunk's byte count, not a running total, so callers
                        // add the counts up.
                        progress.accept(read);
                    }
                }
                var got = HexFormat.of().formatHex(digest.digest());
                // Case is ignored so that a digest the server lists in uppercase still matches.
                if (!got.equalsIgnoreCase(sha256)) {
                    throw new Problem(Problem.Kind.DOWNLOAD, name + " arrived with SHA-256 " + got
                            + ", not the " + sha256 + " the server listed", name);
                }
                var target = dir.resolve(got);
                try {
                    // REPLACE_EXISTING lets a second download of the same digest overwrite the
                    // first; both hold the same bytes.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Where the file system can't rename atomically, a plain move is used instead.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return target;
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform provides SHA-256, so this branch is not expected to run.
                throw new IllegalStateException(e);
            } finally {
                // Runs on every path: after a good move there is nothing left to delete, and after
                // a mismatch or failure the partial file goes, so the cache never keeps unverified
                // bytes.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException e) {
            throw Server.reachProblem(server, e);
        }
    }

    /** Bytes held. */
    public long size() {
        // A missing directory and a failed listing both report 0 bytes.
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Empties the cache; the next opening downloads everything again. */
    public void clear() throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (var f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
        }
    }
}
