/*
 * Checks that Updates.newer is true only for a strictly higher plain numeric version, and false
 * for equal, lower, shorter, suffixed or null input.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdatesTest {

    @Test void onlyAPlainHigherVersionIsNewer() {
        assertTrue(Updates.newer("1.1.0", "1.0.0"));
        // Parts compare as numbers: 10 beats 9, although as text "1.0.10" sorts before "1.0.9".
        assertTrue(Updates.newer("1.0.10", "1.0.9"));
        assertFalse(Updates.newer("1.0.0", "1.0.0"));
        assertFalse(Updates.newer("0.9.9", "1.0.0"));
        assertFalse(Updates.newer("1.0", "1.0.0"));
        assertFalse(Updates.newer("2.0-beta", "1.0.0"));
        assertFalse(Updates.newer(null, "1.0.0"));
    }
}
