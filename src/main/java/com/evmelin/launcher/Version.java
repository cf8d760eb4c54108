package com.evmelin.launcher;

/** The launcher's own version: what the update check compares against. */
public final class Version {
    private Version() {
    }

    /**
     * Keep this dotted and numeric: newer() parses every part with Integer.parseInt.
     */
    public static final String VERSION = "1.0.0";
}
