/*
 * Decides whether a downloaded jar is signed throughout by one of a fixed set of certificates,
 * each known by its SHA-256 fingerprint and mapped to a publisher label. Fingerprints are
 * normalized to bare uppercase hex both when the table is built and when a signer is looked up, so
 * colon- or space-separated spellings match. check opens the jar with verification on and reads
 * every entry to the end so the JDK checks its digest. It then looks at each entry's signers and
 * returns the first failure as a Result instead of throwing.
 */
package com.evmelin.launcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * The signing certificates this launcher accepts, by SHA-256 fingerprint,
 * each with the label of its publisher.
 */
public class Publishers {

    /**
     * Keys are normalized fingerprints and values are labels; Map.copyOf makes the table immutable
     * and rejects null keys or labels.
     */
    private final Map<String, String> byFingerprint;

    public Publishers(Map<String, String> fingerprintToLabel) {
        // normalize each key once so check() can look fingerprints up directly
        var published = new LinkedHashMap<String, String>();
        // Two spellings of one fingerprint, such as "ab:cd" and "AB CD", both become "ABCD", so
        // the later label replaces the earlier one.
        fingerprintToLabel.forEach((fp, label) -> published.put(norm(fp), label));
        byFingerprint = Map.copyOf(published);
    }

    public static Publishers builtIn() {
        // The name is relative, so the resource is looked up in this class's own package.
        try (var in = Publishers.class.getResourceAsStream("publishers.properties")) {
            if (in == null) throw new IllegalStateException("publishers.properties is missing from the launcher");
            var props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            var map = new LinkedHashMap<String, String>();
            for (var key : props.stringPropertyNames()) map.put(key, props.getProperty(key));
            return new Publishers(map);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This build's table: fingerprint → label. */
    public Map<String, String> list() { return byFingerprint; }

    /**
     * Strips colons and spaces and uppercases, so "ab:cd ef" becomes "ABCDEF" and matches the
     * colon-separated form from Server.sha256.
     */
    static String norm(String sha256) {
        return sha256.replace(":", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }

    /**
     * On success, publisher is the label of the first signed entry and the other fields are null;
     * on failure, problem is a phrase that follows the jar's name and kind is the Problem kind to
     * raise.
     */
    public record Result(boolean ok, String publisher, String problem, Problem.Kind kind) { }

    /** Check one jar end to end: fully signed, one of ours, untouched. */
    public Result check(Path jar) {
        // label comes from the first signed entry, theirs is the subject of the last signer not in
        // the table, and unsigned is the first entry with no signers.
        String label = null, theirs = null, unsigned = null;
        int signed = 0;
        // true turns on verification, so reading an entry whose bytes don't match its signed
        // digest throws SecurityException.
        try (var jf = new JarFile(jar.toFile(), true)) {
            // a jar with no manifest can't carry a signature
            if (jf.getManifest() == null) {
                return new Result(false, null, "has no manifest, so it isn't signed", Problem.Kind.PUBLISHER);
            }
            // reading each jar entry forces its signature check
            var buffer = new byte[16_384];
            var entries = jf.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                try (var in = jf.getInputStream(entry)) {
                    // getCodeSigners reports signers only after the entry has been read to its
                    // end, so draining must come first.
                    while (in.read(buffer) > 0) { /* drained for verification */ }
                }
                // Directories and the signature files themselves carry no signers and would
                // otherwise count as unsigned.
                if (entry.isDirectory() || signatureFile(entry.getName())) continue;
                var signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    // covers both a wholly unsigned jar and something added
                    // after signing: the signature covered different bytes
                    if (unsigned == null) unsigned = entry.getName();
                    continue;
                }
                String entryLabel = null;
                // One signer in the table is enough for the entry to pass.
                for (var signer : signers) {
                    var got = byFingerprint.get(fingerprint(signer));
                    if (got != null) { entryLabel = got; break; }
                    theirs = subject(signer);
                }
                if (entryLabel == null) {
                    // A single entry signed only by unknown certificates fails the whole jar at
                    // once, before the remaining entries are read.
                    return new Result(false, null, "signed by " + theirs, Problem.Kind.PUBLISHER);
                }
                if (label == null) label = entryLabel;
                signed++;
            }
        } catch (SecurityException e) {
            return new Result(false, null, "was changed after it was signed (" + e.getMessage() + ")", Problem.Kind.TAMPERED);
        } catch (IOException e) {
            return new Result(false, null, "can't be read as a Java archive (" + e.getMessage() + ")", Problem.Kind.TAMPERED);
        }
        // With no signed entries the jar counts as unsigned (PUBLISHER); with some signed and some
        // not, the extra entries count as tampering.
        if (signed == 0) return new Result(false, null, "isn't signed", Problem.Kind.PUBLISHER);
        if (unsigned != null) {
            return new Result(false, null, "has " + unsigned
                    + ", which isn't signed: it was added after signing", Problem.Kind.TAMPERED);
        }
        return new Result(true, label, null, null);
    }

    /** The JAR signature machinery's own bookkeeping files, and only those. */
    static boolean signatureFile(String name) {
        // Matching ignores case and only direct children of META-INF count, so "META-INF/a.sf"
        // matches and "META-INF/sub/A.SF" does not.
        var upper = name.toUpperCase(Locale.ROOT);
        if (!upper.startsWith("META-INF/")) return false;
        var rest = upper.substring("META-INF/".length());
        return rest.equals("MANIFEST.MF") || (!rest.contains("/") && (rest.endsWith(".SF")
                || rest.endsWith(".RSA") || rest.endsWith(".DSA")
                || rest.endsWith(".EC") || rest.startsWith("SIG-")));
    }

    static String fingerprint(CodeSigner signer) {
        // The first certificate in the path is the signer's own; it is normalized so it can be
        // looked up in byFingerprint.
        return norm(Server.sha256((X509Certificate) signer.getSignerCertPath().getCertificates().get(0)));
    }

    static String subject(CodeSigner signer) {
        // Used only to name an unknown signer in the failure message.
        return ((X509Certificate) signer.getSignerCertPath().getCertificates().get(0))
                .getSubjectX500Principal().getName();
    }
}
