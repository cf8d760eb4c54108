/*
 * Checks that Store writes connections and settings to its JSON file and reads them back
 * unchanged. It also checks that a damaged file is set aside while loading starts again from the
 * defaults.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

    @TempDir Path dir;

    @Test void connectionsAndSettingsComeBackAsSaved() {
        // The launcher folder doesn't exist yet, so save has to create it.
        var file = dir.resolve("launcher/connections.json");
        var store = new Store(file);
        var c = new Store.Connection();
        c.name = "Prod";
        c.address = "hub.example:9448";
        c.username = "alice";
        c.memoryMb = 2048;
        c.fingerprint = "AB:CD";
        c.lastOpened = 1_765_000_000_123L;
        c.serverVersion = "Connect Hub 4.5.2";
        store.connections.add(c);
        store.defaultMemoryMb = 4096;
        store.hideAfterOpen = false;
        store.selected = c.id;
        store.save();

        var back = Store.load(file);
        var d = back.byId(c.id);
        // Comparing toMap covers every connection field at once.
        assertEquals(c.toMap(), d.toMap());
        assertEquals(4096, back.defaultMemoryMb);
        assertFalse(back.hideAfterOpen);
        // checkUpdates was never set, so this checks that its default of true survives the round
        // trip.
        assertTrue(back.checkUpdates);
        assertEquals(c.id, back.selected);
    }

    @Test void aDamagedFileStartsCleanAndIsKeptAside() throws Exception {
        var file = dir.resolve("connections.json");
        // The JSON stops partway through an object, so parsing fails.
        Files.writeString(file, "{\"connections\": [ {\"name\": \"Prod\"");
        var store = Store.load(file);
        assertTrue(store.connections.isEmpty());
        // A fresh store uses 1024 MB as its default memory.
        assertEquals(1024, store.defaultMemoryMb);
        // connections.json.damaged is expected to hold the same text as connections.json.
        assertEquals(Files.readString(file), Files.readString(dir.resolve("connections.json.damaged")));
    }
}
