/*
 * Maps the launcher's files to fixed paths under one folder in the user's home. Every method reads
 * user.home again on each call, so tests that change that property get fresh paths.
 */
package com.evmelin.launcher;

import java.nio.file.Path;

/** Where the launcher keeps its files: one folder under the user's home. */
public final class AppDirs {
    private AppDirs() {
    }

    static Path root() {
        return Path.of(System.getProperty("user.home"), ".connect-hub-launcher");
    }

    /** The saved connections and settings. */
    public static Path store() {
        return root().resolve("connections.json");
    }

    /** Downloaded files, each named by its SHA-256. */
    public static Path cache() {
        return root().resolve("cache");
    }

    /** The Administrators' output, a file per start. */
    public static Path logs() {
        return root().resolve("logs");
    }
}
