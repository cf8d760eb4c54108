/*
 * Stand-in for a Connect Hub server, which can't be had here: an HTTPS server on loopback that
 * serves a webstart description, one extension description and the signed jars they list, as the
 * launcher reads them. It also answers the launcher's update feed from stubs/latest.json.
 *
 *   java stubs/Hub.java [port] [--foreign-signer] [--tamper]      (run from the project folder)
 *
 * The port defaults to 9448; 0 takes a free one. The TLS certificate is self-signed, made with
 * keytool into stubs/work/tls-<port>.p12 on first start and reused after; delete that file for a
 * new certificate. Beside it, tls-<port>.trust.p12 holds the certificate alone, as a trust store
 * (password "changeit"). The jars are built at each start: stubs/StandInAdministrator.java compiled,
 * and a small extension jar, both signed with stubs/publisher.p12. --foreign-signer signs them with
 * a fresh key that no publisher table holds; --tamper adds an entry to the Administrator's jar
 * after signing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

import jdk.security.jarsigner.JarSigner;

public class Hub {

    static final String VERSION = "4.5.2";
    static final String NAME = "Stand-in Hub";
    static final char[] PUBLISHER_PASSWORD = "brightfield".toCharArray();
    static final char[] TLS_PASSWORD = "changeit".toCharArray();

    static final Path STUBS = Path.of("stubs");
    static final Path WORK = STUBS.resolve("work");

    /** What the server answers, by path. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 9448;
        boolean foreign = false, tamper = false;
        for (var arg : args) {
            switch (arg) {
                case "--foreign-signer" -> foreign = true;
                case "--tamper" -> tamper = true;
                default -> port = Integer.parseInt(arg);
            }
        }
        Files.createDirectories(WORK);

        var signer = foreign ? foreignSigner() : signer(STUBS.resolve("publisher.p12"), PUBLISHER_PASSWORD);
        var admin = signed(jar(compileAdministrator()), signer);
        if (tamper) {
            try (var zip = FileSystems.newFileSystem(admin)) {
                Files.writeString(zip.getPath("standin", "added-later.txt"), "added after signing\n");
            }
        }
        var extension = signed(jar(Map.of("standin/extension.txt",
                "loaded from extension.jar\n".getBytes(StandardCharsets.UTF_8))), signer);

        FILES.put("/lib/administrator.jar", Files.readAllBytes(admin));
        FILES.put("/lib/extension.jar", Files.readAllBytes(extension));
        Files.delete(admin);
        Files.delete(extension);
        FILES.put("/extension.jnlp", utf8("""
                <?xml version="1.0" encoding="UTF-8"?>
                <jnlp spec="7.0" version="%s">
                  <information>
                    <title>Connect Hub Administrator extension</title>
                    <vendor>Brightfield</vendor>
                  </information>
                  <resources>
                    <jar href="lib/extension.jar" sha256="%s"/>
                  </resources>
                  <component-desc/>
                </jnlp>
                """.formatted(VERSION, sha256(FILES.get("/lib/extension.jar")))));
        FILES.put("/webstart.jnlp", utf8("""
                <?xml version="1.0" encoding="UTF-8"?>
                <jnlp spec="7.0" version="%s">
                  <information>
                    <title>Connect Hub Administrator %s</title>
                    <vendor>Brightfield</vendor>
                    <description>%s</description>
                  </information>
                  <security>
                    <all-permissions/>
                  </security>
                  <resources>
                    <j2se version="17+"/>
                    <jar href="lib/administrator.jar" main="true" sha256="%s"/>
                    <extension name="extension" href="extension.jnlp"/>
                  </resources>
                  <application-desc main-class="standin.StandInAdministrator"/>
                </jnlp>
                """.formatted(VERSION, VERSION, NAME, sha256(FILES.get("/lib/administrator.jar")))));
        FILES.put("/connect-hub/launcher/latest.json", Files.readAllBytes(STUBS.resolve("latest.json")));

        var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(port)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Hub::answer);
        server.start();
        System.out.println("Stand-in hub on https://localhost:" + server.getAddress().getPort() + "/"
                + (foreign ? " (foreign signer)" : "") + (tamper ? " (tampered)" : ""));
    }

    static void answer(HttpExchange ex) throws IOException {
        try (ex) {
            var body = FILES.get(ex.getRequestURI().getPath());
            var method = ex.getRequestMethod();
            System.out.println(method + " " + ex.getRequestURI() + " " + (body == null ? 404 : 200));
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(405, -1);
            } else if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        }
    }

    /** The server's certificate: made once per port with keytool, then reused. */
    static SSLContext tls(int port) throws Exception {
        var store = WORK.resolve("tls-" + port + ".p12");
        var made = !Files.exists(store);
        if (made) {
            keytool("-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                    "-dname", "CN=" + NAME, "-ext", "SAN=dns:localhost,dns:downloads.vendor.example",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit");
        }
        var keys = load(store, TLS_PASSWORD);
        if (made) {
            var trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("hub", keys.getCertificate("hub"));
            try (var out = Files.newOutputStream(WORK.resolve("tls-" + port + ".trust.p12"))) {
                trust.store(out, TLS_PASSWORD);
            }
        }
        var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, TLS_PASSWORD);
        var context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A key that is nobody's publisher, made fresh at each start. */
    static JarSigner foreignSigner() throws Exception {
        var store = WORK.resolve("foreign-signer.p12");
        Files.deleteIfExists(store);
        keytool("-genkeypair", "-alias", "foreign", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Unknown Publisher", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit");
        return signer(store, TLS_PASSWORD);
    }

    static JarSigner signer(Path p12, char[] password) throws Exception {
        var keys = load(p12, password);
        var alias = keys.aliases().nextElement();
        var entry = (KeyStore.PrivateKeyEntry) keys.getEntry(alias, new KeyStore.PasswordProtection(password));
        return new JarSigner.Builder(entry).build();
    }

    static KeyStore load(Path p12, char[] password) throws Exception {
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(p12)) {
            keys.load(in, password);
        }
        return keys;
    }

    /** Compiles the stand-in Administrator; its classes by entry name. */
    static Map<String, byte[]> compileAdministrator() throws Exception {
        var out = Files.createTempDirectory("stand-in-administrator");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d",
                out.toString(), STUBS.resolve("StandInAdministrator.java").toString());
        if (rc != 0) throw new IllegalStateException("StandInAdministrator.java didn't compile");
        var classes = new java.util.TreeMap<String, byte[]>();
        try (Stream<Path> files = Files.walk(out)) {
            for (var f : files.filter(Files::isRegularFile).toList()) {
                classes.put(out.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
            }
        }
        return classes;
    }

    static Path jar(Map<String, byte[]> entries) throws IOException {
        var file = Files.createTempFile(WORK, "unsigned-", ".jar");
        var manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (var jar = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (var e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
                jar.closeEntry();
            }
        }
        return file;
    }

    static Path signed(Path unsigned, JarSigner signer) throws IOException {
        var file = Files.createTempFile(WORK, "signed-", ".jar");
        try (var in = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(file)) {
            signer.sign(in, out);
        }
        Files.delete(unsigned);
        return file;
    }

    static void keytool(String... args) throws Exception {
        var command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
