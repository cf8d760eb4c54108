/*
 * Pins down how Server.normalize turns a typed address into an https base URI.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test void addressesAreNormalizedToTheHubsHttpsBase() {
        // Trimmed and lowercased, with https and port 9448 added when they are absent.
        assertEquals(URI.create("https://hub.example:9448"), Server.normalize(" Hub.Example "));
        assertEquals(URI.create("https://hub.example:8443/apps"),
                Server.normalize("https://hub.example:8443/apps/webstart.jnlp"));
        // Plain http and addresses with a query are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Server.normalize("http://hub.example"));
        assertThrows(IllegalArgumentException.class, () -> Server.normalize("https://hub.example/a?b=c"));
    }
}
