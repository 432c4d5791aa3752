package com.mitetec.ReportCheckView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The notice texts that the Telegram and Discord managers send, built from the locale, and the
 * HTTP POST that carries them off the main thread.
 */
public final class BotNotice {

    private BotNotice() {
    }

    public static String newReport(Main plugin, Report report) {
        return plugin.getLocaleManager().getMessage("notifications.new-report")
                .replace("%id%", report.getId().toString().substring(0, 8))
                .replace("%reporter%", String.valueOf(report.getReporterName()))
                .replace("%reported%", report.getReported())
                .replace("%reason%", report.getReason())
                .replace("%location%", report.getFormattedLocation());
    }

    public static String resolved(Main plugin, Report report, String resolverName) {
        return plugin.getLocaleManager().getMessage("notifications.report-resolved")
                .replace("%id%", report.getId().toString().substring(0, 8))
                .replace("%reported%", report.getReported())
                .replace("%moderator%", resolverName);
    }

    public static String check(Main plugin, String key, String moderator, String target) {
        return plugin.getLocaleManager().getMessage(key)
                .replace("%moderator%", moderator)
                .replace("%target%", target);
    }

    /**
     * A refusal or a failed connection is logged and nothing else happens.
     */
    public static void post(Main plugin, String service, String url, String authorization, String json) {
        SchedulerCompat.runAsync(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (authorization != null) conn.setRequestProperty("Authorization", authorization);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                if (status / 100 != 2) {
                    try (InputStream err = conn.getErrorStream()) {
                        String body = err != null ? new String(err.readAllBytes(), StandardCharsets.UTF_8) : "";
                        plugin.getLogger().warning("[" + service + "] Notice refused: HTTP " + status + " " + body);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[" + service + "] Notice failed: " + e);
            }
        });
    }
}
