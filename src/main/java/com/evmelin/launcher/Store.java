/*
 * Keeps the launcher's saved connections and four settings in memory and round-trips them through
 * one JSON file. load builds a Store from the file, reading each field with str and num so a
 * missing or wrongly typed value falls back to a default instead of failing. save turns the same
 * fields back into ordered maps and replaces the file through a sibling temp file. Callers change
 * the public fields directly and then call save; nothing reaches disk until they do.
 */
package com.evmelin.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** What we remember between runs: the connections and the user's small idea of settings. */
public final class Store {

    /**
     * One saved server entry; toMap and from must use the same keys, or a saved field silently
     * comes back as its default on the next load.
     */
    public static final class Connection {
        /**
         * Each new instance gets a random UUID; from keeps it only when the stored map has no
         * string id.
         */
        public String id = UUID.randomUUID().toString();
        public String name = "";
        public String address = "";
        public String username = "";
        public int memoryMb;
        public String fingerprint = ""; // pinned SHA-256
        public long trustedAt;
        public long lastOpened;
        public String serverVersion = "";

        Map<String, Object> toMap() {
            // LinkedHashMap keeps insertion order, so the written JSON lists the fields in exactly
            // this order.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("address", address);
            m.put("username", username);
            m.put("memoryMb", memoryMb);
            m.put("fingerprint", fingerprint);
            m.put("trustedAt", trustedAt);
            m.put("lastOpened", lastOpened);
            m.put("serverVersion", serverVersion);
            return m;
        }

        static Connection from(Map<?, ?> m) {
            Connection c = new Connection();
            c.id = str(m.get("id"), c.id);
            c.name = str(m.get("name"), "");
            c.address = str(m.get("address"), "");
            c.username = str(m.get("username"), "");
            // The long is narrowed to int, so a stored value outside int range wraps instead of
            // failing.
            c.memoryMb = (int) num(m.get("memoryMb"), 0);
            c.fingerprint = str(m.get("fingerprint"), "");
            c.trustedAt = num(m.get("trustedAt"), 0);
            c.lastOpened = num(m.get("lastOpened"), 0);
            c.serverVersion = str(m.get("serverVersion"), "");
            return c;
        }
    }

    /** Memory choices offered in the UI, in MB. */
    public static final int[] MEMORY_CHOICES = { 512, 1024, 2048, 4096 };

    public final List<Connection> connections = new ArrayList<>();
    /**
     * These are the defaults for a fresh store, and load falls back to the same values when a key
     * is missing.
     */
    public int defaultMemoryMb = 1024;
    public boolean hideAfterOpen = true;
    public boolean checkUpdates = true;
    public String selected = "";

    private final Path file;

    public Store(Path file) {
        this.file = file;
    }

    public static Store load(Path file) {
        Store s = new Store(file);
        // A missing file, or a directory at that path, counts as a first run: the defaults are
        // returned without touching disk.
        if (!Files.isRegularFile(file)) return s;
        try {
            Object root = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            if (root instanceof Map<?, ?> m) {
                if (m.get("connections") instanceof List<?> list) {
                    // Entries that aren't objects are skipped one by one, so a single bad entry
                    // doesn't drop the others.
                    for (Object o : list) if (o instanceof Map<?, ?> cm) s.connections.add(Connection.from(cm));
                }
                // Not checked against MEMORY_CHOICES: any number is kept, e.g. 3000 stays 3000.
                s.defaultMemoryMb = (int) num(m.get("defaultMemoryMb"), 1024);
                // Only a stored false turns the option off; a missing key, null or the string
                // "false" all leave it on.
                s.hideAfterOpen = !Boolean.FALSE.equals(m.get("hideAfterOpen"));
                s.checkUpdates = !Boolean.FALSE.equals(m.get("checkUpdates"));
                s.selected = str(m.get("selected"), "");
            }
        } catch (IOException | RuntimeException e) {
            // A damaged file shouldn't stop the launcher: start clean, keep the damaged copy for
            // anyone who wants to recover from it.
            try {
                // Overwrites any earlier .damaged copy; if even the copy fails, load still returns
                // the store built so far.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".damaged"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
        return s;
    }

    /**
     * Synchronized so two threads saving at once don't interleave writes to the same .tmp file.
     */
    public synchronized void save() {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        for (Connection c : connections) list.add(c.toMap());
        root.put("connections", list);
        root.put("defaultMemoryMb", defaultMemoryMb);
        root.put("hideAfterOpen", hideAfterOpen);
        root.put("checkUpdates", checkUpdates);
        root.put("selected", selected);
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits beside the target, so the move is a rename within one directory
            // and, when the atomic move is supported, a reader sees either the whole old file or
            // the whole new one.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback still replaces the file, but without the all-or-nothing guarantee.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Surfaced as an unchecked exception carrying the IO message; the in-memory fields
            // keep their values.
            throw new IllegalStateException("Couldn't save your connections: " + e.getMessage(), e);
        }
    }

    public Connection byId(String id) {
        // A linear scan returns the first match, or null when nothing matches, including for a
        // null id.
        for (Connection c : connections) if (c.id.equals(id)) return c;
        return null;
    }

    private static String str(Object o, String d) {
        return o instanceof String s ? s : d;
    }

    private static long num(Object o, long d) {
        // Any Number is accepted and truncated, e.g. 1024.9 becomes 1024; a string such as "1024"
        // falls back to the default.
        return o instanceof Number n ? n.longValue() : d;
    }
}
