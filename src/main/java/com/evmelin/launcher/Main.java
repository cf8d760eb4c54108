/*
 * Entry point: opens the launcher window through LauncherFrame and does nothing else.
 */
package com.evmelin.launcher;

import com.evmelin.launcher.ui.LauncherFrame;

/** Starts the launcher window. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        LauncherFrame.open();
    }
}
