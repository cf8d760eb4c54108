/*
 * Checks Jnlp.parse against a full application description, a component description, and two texts
 * that are not descriptions at all.
 */
package com.evmelin.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class JnlpTest {

    @Test void readsJarsExtensionsAndMainClassAgainstTheAddressItCameFrom() throws Exception {
        var at = URI.create("https://hub.example:9448/apps/webstart.jnlp");
        // hrefs here resolve against at's /apps/ directory unless they start with a slash; the
        // short sha256 values pass because parse keeps digests as given without checking them.
        var jnlp = Jnlp.parse("""
                <?xml version="1.0" encoding="UTF-8"?>
                <jnlp spec="7.0" version="4.5.2">
                  <information>
                    <title>Connect Hub Administrator 4.5.2</title>
                    <description>Prod East</description>
                  </information>
                  <resources>
                    <jar href="lib/administrator.jar" main="true" sha256="aa11"/>
                    <jar href="/other/core.jar" sha256="bb22"/>
                    <extension name="ext" href="extension.jnlp"/>
                  </resources>
                  <application-desc main-class="com.example.Administrator"/>
                </jnlp>
                """, at);
        assertEquals(List.of(
                new Jnlp.Jar(URI.create("https://hub.example:9448/apps/lib/administrator.jar"), "aa11"),
                new Jnlp.Jar(URI.create("https://hub.example:9448/other/core.jar"), "bb22")), jnlp.jars);
        assertEquals(List.of(URI.create("https://hub.example:9448/apps/extension.jnlp")), jnlp.extensions);
        assertEquals("com.example.Administrator", jnlp.mainClass);
        assertEquals("4.5.2", jnlp.version);
        // The title up to the word Administrator, trimmed.
        assertEquals("Connect Hub", jnlp.product());
        assertEquals("Prod East", jnlp.serverName());
    }

    @Test void aComponentDescriptionHasNoMainClassOrName() throws Exception {
        // The component-desc section is skipped and there is no information section, so the main
        // class and server name stay empty.
        var jnlp = Jnlp.parse("<jnlp><resources><jar href='a.jar' sha256='cc'/></resources><component-desc/></jnlp>",
                URI.create("https://hub:9448/extension.jnlp"));
        assertEquals("", jnlp.mainClass);
        assertEquals("", jnlp.serverName());
    }

    @Test void textThatIsNoDescriptionIsNotAnEngine() {
        var at = URI.create("https://hub:9448/webstart.jnlp");
        // The HTML is well-formed XML, so it parses and then fails the root-tag check.
        assertEquals(Problem.Kind.NOT_ENGINE,
                assertThrows(Problem.class, () -> Jnlp.parse("<html><body>Welcome</body></html>", at)).kind);
        // JSON is not XML at all, so it fails inside the parser; both cases must give NOT_ENGINE.
        assertEquals(Problem.Kind.NOT_ENGINE,
                assertThrows(Problem.class, () -> Jnlp.parse("{\"status\": \"ok\"}", at)).kind);
    }
}
