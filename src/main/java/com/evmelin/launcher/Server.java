/*
 * Handles every network contact with a server over HTTPS: turning typed input into a canonical
 * base URI, reading the certificate it presents, and opening requests under either default CA
 * trust or a certificate pin. A pin is the colon-separated uppercase SHA-256 of the leaf
 * certificate. open installs a trust manager that accepts only that fingerprint, and a mismatch is
 * thrown as Changed, which reachProblem finds in the cause chain and reports as CERT_CHANGED.
 * inspect accepts any chain so the leaf can be shown to a person, and publiclyTrusted then decides
 * through a request under default trust. Failures become Problem values worded for the user.
 */
package com.evmelin.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * Talking to a Connect Hub server over HTTPS: GET /webstart.jnlp and the
 * extensions and jars it lists. Connections time out instead of hanging,
 * and on private PKI the server is trusted by the sha256 of its
 * certificate, which is also what detects a changed certificate.
 */
public final class Server {

    /** @param pin colon-separated sha256, or null to rely on the public CAs */
    public record Trust(String pin) {
        /**
         * With a null pin, open keeps the JVM's default HTTPS trust and hostname checks.
         */
        public static final Trust PUBLIC = new Trust(null);
    }

    public static final int DEFAULT_PORT = 9448;
    /**
     * CONNECT_MS bounds connecting, and in inspect and publiclyTrusted also reading; READ_MS
     * bounds reads only on connections made by open.
     */
    public static final int CONNECT_MS = 10_000;
    public static final int READ_MS = 60_000;

    private Server() { }

    /**
     * Accept "https://host:9448", "host:9448", "host" and an address ending
     * in /webstart.jnlp. A path is kept, so a hub served under one resolves
     * its files beneath it.
     */
    public static URI normalize(String raw) {
        // A null input is treated like an empty one.
        var input = raw == null ? "" : raw.trim();
        if (input.isEmpty()) throw new IllegalArgumentException("Type the server address.");
        // Without a scheme, "host:9448" would parse with "host" as the scheme and no host at all.
        if (!input.contains("://")) input = "https://" + input;
        URI uri;
        try {
            uri = new URI(input);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("That isn't a server address.");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Use an https:// address. Connect Hub only answers over HTTPS.");
        }
        var host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("That isn't a server address.");
        }
        if (uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Use only the server's address and port.");
        }
        // Trailing slashes are dropped, so "h/hub/" and "h/hub" give the same base.
        var path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        // For example "h/hub/webstart.jnlp" leaves the path "/hub", and "h/webstart.jnlp" leaves
        // it empty.
        if (path.endsWith("/webstart.jnlp")) {
            path = path.substring(0, path.length() - "/webstart.jnlp".length());
        }
        // Each segment may contain only letters, digits and ._~- characters; anything that would
        // need percent-encoding is refused.
        if (!path.isEmpty() && !path.matches("(/[A-Za-z0-9._~-]+)+")) {
            throw new IllegalArgumentException("That isn't a server address.");
        }
        // getPort returns -1 when no port was given.
        int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
        try {
            return new URI("https", null, host.toLowerCase(Locale.ROOT), port,
                    path.isEmpty() ? null : path, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("That isn't a server address.");
        }
    }

    public static String display(URI server) {
        // The path is included so that two hubs on one host and port show differently.
        return server.getHost() + ":" + server.getPort()
                + (server.getPath() == null ? "" : server.getPath());
    }

    public static String sha256(X509Certificate cert) {
        try {
            // Produces the uppercase colon-separated form, such as "AB:CD:…", which is the pin
            // format compared in open.
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- first contact -------------------------------------------------

    public record Cert(X509Certificate leaf, String sha256, boolean publicTrust) {
        /** CN of the subject, which is what a person recognizes. */
        public String subject() { return cn(leaf.getSubjectX500Principal().getName()); }
        public String issuer() {
            // Issuer and subject are compared as whole principals, not only by CN.
            return selfSigned() ? "Same (self-signed)" : cn(leaf.getIssuerX500Principal().getName());
        }
        public boolean selfSigned() { return leaf.getSubjectX500Principal().equals(leaf.getIssuerX500Principal()); }

        /**
         * Returns the value of the first component that starts with "CN=", or the whole DN when
         * there is none.
         */
        private static String cn(String dn) {
            for (var part : dn.split(",")) {
                if (part.trim().startsWith("CN=")) return part.trim().substring(3);
            }
            return dn;
        }
    }

    /** read the presented certificate without trusting it, and test public trust */
    public static Cert inspect(URI server) throws Problem {
        // A one-slot holder lets the anonymous trust manager hand the chain back out.
        var captured = new X509Certificate[1][];
        var collector = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException { throw new CertificateException("no client"); }
            // Every chain is accepted; this handshake only reads the certificate and sends no
            // request.
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {
                captured[0] = chain; // first contact: a human decides what this is
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            var context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[] { collector }, null);
            try (var socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                // createSocket() returns an unconnected socket, so connect can take an explicit
                // timeout.
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_MS);
                socket.setSoTimeout(CONNECT_MS);
                // SNI names must be host names, so IP literals are sent without one.
                if (!isIp(server.getHost())) {
                    var params = socket.getSSLParameters();
                    params.setServerNames(List.of(new SNIHostName(server.getHost())));
                    socket.setSSLParameters(params);
                }
                socket.startHandshake();
            }
        } catch (IOException e) {
            throw reachProblem(server, e);
        } catch (GeneralSecurityException e) {
            throw new Problem(Problem.Kind.TLS, e.getMessage());
        }
        if (captured[0] == null || captured[0].length == 0) {
            throw new Problem(Problem.Kind.TLS, "The server sent no certificate.");
        }
        var leaf = captured[0][0];
        // The leaf is the first certificate in the chain the server presented.
        return new Cert(leaf, sha256(leaf), publiclyTrusted(server));
    }

    /**
     * True only if a HEAD request for webstart.jnlp under default trust gets any status back; any
     * IOException, whether a failed trust check, a refusal or a timeout, gives false.
     */
    private static boolean publiclyTrusted(URI server) {
        try {
            var con = (HttpsURLConnection) server.resolve(path(server, "/webstart.jnlp"))
                    .toURL().openConnection();
            con.setConnectTimeout(CONNECT_MS);
            con.setReadTimeout(CONNECT_MS);
            con.setRequestMethod("HEAD");
            con.getResponseCode();
            con.disconnect();
            return true;
        } catch (IOException e) {
            return false; // self-signed / private PKI fails default trust by design
        }
    }

    // ---- every request -------------------------------------------------

    /** A pinned server presented a certificate with another fingerprint. */
    static final class Changed extends CertificateException {
        /**
         * The fingerprint actually presented, carried into the Problem so it can be shown.
         */
        final String seen;
        Changed(String seen) { super("certificate changed"); this.seen = seen; }
    }

    /**
     * One request to the server. Redirects are not followed, and with a pin
     * only a certificate of that fingerprint is accepted.
     */
    static HttpsURLConnection open(URI uri, Trust trust) throws IOException {
        var con = (HttpsURLConnection) uri.toURL().openConnection();
        con.setConnectTimeout(CONNECT_MS);
        con.setReadTimeout(READ_MS);
        // Redirects are not followed, so a request never leaves the checked host; a 3xx reaches
        // text as a status other than 200.
        con.setInstanceFollowRedirects(false);
        con.setUseCaches(false);
        con.setRequestProperty("User-Agent", "Connect Hub Launcher/" + Version.VERSION);
        if (trust.pin() != null) {
            var pin = trust.pin();
            var pinning = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                        throws CertificateException { throw new CertificateException("no client"); }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    if (chain == null || chain.length == 0) throw new CertificateException("no certificate");
                    var got = sha256(chain[0]);
                    // Only the leaf's fingerprint is compared, ignoring case; the rest of the
                    // chain and its dates are not examined.
                    if (!got.equalsIgnoreCase(pin)) throw new Changed(got);
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            try {
                var context = SSLContext.getInstance("TLS");
                context.init(null, new X509TrustManager[] { pinning }, null);
                con.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            // Name checks are switched off only on the pinned path, where the fingerprint match
            // has already decided trust.
            con.setHostnameVerifier((host, session) -> true); // the pin is the trust
        }
        return con;
    }

    /** a small on-server file as text; anything but a 200 is "not a launcher-shaped server" */
    public static String text(URI server, URI uri, Trust trust, int limit) throws Problem {
        // Checked before connecting, because extension URIs come from the server's own
        // description.
        sameServer(server, uri);
        try {
            var con = open(uri, trust);
            int status = con.getResponseCode();
            if (status != 200) {
                throw new Problem(Problem.Kind.NOT_ENGINE, uri.getPath() + " answered " + status);
            }
            try (var in = con.getInputStream()) {
                var out = new ByteArrayOutputStream();
                var buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    // The size is checked after each chunk, so at most one buffer's worth past the
                    // limit is read before failing.
                    if (out.size() > limit) {
                        throw new Problem(Problem.Kind.NOT_ENGINE, uri.getPath() + " is larger than expected");
                    }
                }
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw reachProblem(server, e);
        }
    }

    /** the target must be https on the server's own host and port */
    static void sameServer(URI server, URI target) throws Problem {
        // server always has an explicit port from normalize, while a target without one counts as
        // 443; so a target with no port on a 9448 server is refused.
        if (!"https".equalsIgnoreCase(target.getScheme())
                || !server.getHost().equalsIgnoreCase(target.getHost())
                || server.getPort() != (target.getPort() > 0 ? target.getPort() : 443)) {
            throw new Problem(Problem.Kind.NOT_ENGINE,
                    "The server pointed to another address: " + target.getScheme() + "://" + target.getHost());
        }
    }

    public static URI path(URI server, String suffix) {
        // Only host, port and path of server are kept; the suffix starts with "/", so base path
        // "/hub" gives ".../hub/webstart.jnlp".
        return URI.create("https://" + server.getHost() + ":" + server.getPort()
                + (server.getPath() == null ? "" : server.getPath()) + suffix);
    }

    /** Turns a failed connection into a Problem in plain words. */
    static Problem reachProblem(URI server, IOException error) {
        // a pin mismatch may arrive wrapped in other exceptions
        for (var cause = (Throwable) error; cause != null; cause = cause.getCause()) {
            // The trust manager's exception usually arrives wrapped, for example inside an
            // SSLHandshakeException, so the whole cause chain is searched.
            if (cause instanceof Changed changed) {
                return new Problem(Problem.Kind.CERT_CHANGED, "The server's certificate is " + changed.seen, changed.seen);
            }
        }
        var host = server.getHost();
        // Handled before building where, since resolving the name again would also fail.
        if (error instanceof UnknownHostException) {
            return new Problem(Problem.Kind.NAME, host + " doesn't resolve to an address");
        }
        // Reads as host, then its resolved address in parentheses, then "· port" and the number.
        var where = host + resolved(host) + " · port " + server.getPort();
        if (error instanceof ConnectException) {
            return new Problem(Problem.Kind.REFUSED, where + " · connection refused");
        }
        if (error instanceof SocketTimeoutException) {
            return new Problem(Problem.Kind.TIMEOUT, where + " · no answer within 10 seconds");
        }
        if (error instanceof SSLException) {
            return new Problem(Problem.Kind.TLS, where + " · " + error.getMessage());
        }
        // HttpStatus messages are already in words meant for the user, so they are passed through
        // unchanged.
        if (error instanceof HttpStatus status) {
            return new Problem(Problem.Kind.NOT_ENGINE, status.getMessage());
        }
        // Any other I/O failure is reported with its exception class name and message.
        return new Problem(Problem.Kind.DOWNLOAD, where + " · " + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    static final class HttpStatus extends IOException {
        HttpStatus(String message) { super(message); }
    }

    private static String resolved(String host) {
        // IP literals need no lookup and would only repeat themselves.
        if (isIp(host)) return "";
        try {
            // A fresh name lookup runs here, on the error path, purely for the message.
            return " (" + InetAddress.getByName(host).getHostAddress() + ")";
        } catch (IOException e) {
            return "";
        }
    }

    static boolean isIp(String host) {
        // Digits and dots match IPv4 and a colon marks IPv6, so a name made only of digits and
        // dots also counts as an address.
        return host.matches("[0-9.]+") || host.contains(":");
    }

    static int status(HttpURLConnection con) throws IOException { return con.getResponseCode(); }
}
