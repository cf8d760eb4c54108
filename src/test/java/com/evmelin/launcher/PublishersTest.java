package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishersTest {

    @TempDir Path dir;

    private Path unsignedJar() throws Exception {
        var jar = dir.resolve("unsigned.jar");
        var manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (var out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("admin/Main.txt"));
            out.write("the Administrator".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }

    @Test void aJarSignedByTheStandInPublisherPasses() throws Exception {
        var keys = KeyStore.getInstance("PKCS12");
        var password = "brightfield".toCharArray();
        try (var in = Files.newInputStream(Path.of("stubs/publisher.p12"))) {
            keys.load(in, password);
        }
        var entry = (KeyStore.PrivateKeyEntry) keys.getEntry("brightfield", new KeyStore.PasswordProtection(password));
        var signed = dir.resolve("signed.jar");
        try (var in = new ZipFile(unsignedJar().toFile()); var out = Files.newOutputStream(signed)) {
            new JarSigner.Builder(entry).build().sign(in, out);
        }
        var result = Publishers.builtIn().check(signed);
        assertTrue(result.ok(), result.problem());
        assertEquals("Brightfield", result.publisher());
    }

    @Test void anUnsignedJarIsRefused() throws Exception {
        var result = Publishers.builtIn().check(unsignedJar());
        assertFalse(result.ok());
        assertEquals(Problem.Kind.PUBLISHER, result.kind());
    }
}
