package com.evmelin.launcher;

/** One thing that can go wrong, with the words shown to the user. */
public final class Problem extends Exception {

    public enum Kind { NAME, REFUSED, TIMEOUT, TLS, NOT_ENGINE, CERT_CHANGED, PUBLISHER, TAMPERED, DOWNLOAD, START, CANCELLED }

    public final Kind kind;
    public final String detail;
    /**
     * Something the UI can act on: the seen fingerprint for CERT_CHANGED, or the file name for a
     * failed check. Otherwise it is "".
     */
    public final String extra;

    public Problem(Kind kind, String detail) { this(kind, detail, ""); }

    public Problem(Kind kind, String detail, String extra) {
        super(kind + ": " + detail);
        this.kind = kind;
        this.detail = detail;
        this.extra = extra;
    }
}
