package com.evmelin.launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Checks for a newer launcher quietly: never blocks anything, never interrupts. A launcher
 * that waves an update notice at people has to be careful to only ever point somewhere real.
 */
public final class Updates {
    private Updates() {
    }

    public record Available(String version, String notes, String url) {
    }

    public static final URI LATEST = URI.create(
            "https://downloads.vendor.example/connect-hub/launcher/latest.json");

    /** Fires once in the background; {@code ready} runs on the checking thread, so hop to the UI. */
    public static void check(Consumer<Available> ready) {
        Thread t = new Thread(() -> {
            try {
                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build();
                HttpResponse<String> res = http.send(HttpRequest.newBuilder(LATEST)
                        .timeout(Duration.ofSeconds(15))
                        .header("User-Agent", "Connect Hub Launcher/" + Version.VERSION)
                        .GET().build(), HttpResponse.BodyHandlers.ofString());
                // Anything but a 200 with a body of at most 10,000 characters is dropped silently.
                if (res.statusCode() != 200 || res.body().length() > 10_000) return;
                if (!(Json.parse(res.body()) instanceof Map<?, ?> m)) return;
                // A missing field becomes "null", which fails both the version pattern and the URL
                // prefixes.
                String version = String.valueOf(m.get("version"));
                String url = String.valueOf(m.get("url"));
                String notes = m.get("notes") instanceof String s ? s : "";
                // Never point anywhere but the vendor's own sites, and never "update" to something not newer.
                if (newer(version, Version.VERSION)
                        && (url.startsWith("https://downloads.vendor.example/")
                        || url.startsWith("https://www.vendor.example/"))) {
                    // Notes longer than 140 characters are cut to 140 plus an ellipsis.
                    ready.accept(new Available(version, notes.length() > 140 ? notes.substring(0, 140) + "…" : notes, url));
                }
            } catch (Exception ignored) {
                // An update check that fails is simply not a check: no toast, no retry.
            }
        }, "launcher-updates");
        // Daemon, so a slow check never keeps the launcher from exiting.
        t.setDaemon(true);
        t.start();
    }

    static boolean newer(String candidate, String current) {
        // Only 1–4 dot-separated parts of up to four digits count, so parseInt can't overflow;
        // "2.0-beta" is never newer. Missing parts read as 0, so "1.0" equals "1.0.0" and is not
        // newer.
        if (candidate == null || !candidate.matches("\\d{1,4}(\\.\\d{1,4}){0,3}")) return false;
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
