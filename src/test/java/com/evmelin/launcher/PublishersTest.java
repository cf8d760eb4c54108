/*
 * Builds a jar with a manifest and one text entry but no signature, and expects the built-in
 * publisher check to refuse it with kind PUBLISHER.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishersTest {

    @TempDir Path dir;

    private Path unsignedJar() throws Exception {
        var jar = dir.resolve("unsigned.jar");
        var manifest = new Manifest();
        // Manifest.write requires Manifest-Version among the main attributes.
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (var out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("admin/Main.txt"));
            out.write("the Administrator".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }

    @Test void anUnsignedJarIsRefused() throws Exception {
        // check reports the refusal through ok and kind instead of throwing.
        var result = Publishers.builtIn().check(unsignedJar());
        assertFalse(result.ok());
        assertEquals(Problem.Kind.PUBLISHER, result.kind());
    }
}
