/*
 * Plays the Administrator in AdminProcessTest: it prints its arguments as one line, then ends in
 * the way args[0] names.
 */
package com.evmelin.launcher;

import java.util.ArrayList;
import java.util.List;

/** Started by AdminProcessTest as the Administrator: the "server" argument picks how it ends. */
public final class ChildAdministrator {
    public static void main(String[] args) {
        System.out.println(String.join(" ", args));
        switch (args[0]) {
            case "out-of-memory" -> {
                // Each array holds 1<<20 longs (8 MiB) and stays reachable, so the heap fills
                // until an OutOfMemoryError ends the JVM.
                List<long[]> heap = new ArrayList<>();
                while (true) heap.add(new long[1 << 20]);
            }
            // An uncaught exception prints its trace to stderr and ends the JVM with code 1; the
            // word "session" in the message makes AdminProcess.exit report SESSION.
            case "session" -> throw new IllegalStateException("The server ended this session");
            case "error" -> throw new IllegalArgumentException("Broken on purpose");
            default -> System.out.println("closed normally");
        }
    }
}
